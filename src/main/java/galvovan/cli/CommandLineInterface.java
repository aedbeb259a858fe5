/*
 * Headless entry point that validates command-line options, then opens a local or remote
 * repository inside the extension framework and runs one action against it: a custom export, a
 * script or a registered task. main parses and checks the options, applies each -D key=value as a
 * system property and collects it for the export, and on any problem prints help and exits with
 * 255. run prints banners and passes a callback to Application.run that connects, performs the
 * action and closes connections and the framework. run returns 1 if that callback caught an
 * exception, and the process exits with that status.
 */
package galvovan.cli;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * The main entrance to the CLI
 */
public class CommandLineInterface {

    /**
     * The exit status is 255 for invalid options and otherwise whatever run returns.
     */
    public static void main(String[] args) throws Exception {
        Options options = new Options();
        options.addOption(new Option("n", "repository", true, "Repository name"));
        options.addOption(new Option("l", "local", false, "Connect to a local repository"));
        options.addOption(new Option("r", "remote", false, "Connect to a remote repository"));
        options.addOption(new Option("u", "username", true, "User name (remote repository)"));
        options.addOption(new Option("p", "password", true, "Password (remote repository)"));
        options.addOption(new Option("h", "host", true, "Server address (remote repository)"));
        options.addOption(new Option("t", "web-port", true, "Server port number for webservice (remote repository)"));
        options.addOption(new Option("ssl","ssl",true,"SSL enabled for webservice (remote repository)"));
        options.addOption(new Option("w", "workspace", true, "Workspace (remote repository)"));
        options.addOption(new Option("pp", "publish-profile", true, "Export using the given publish profile"));
        options.addOption(new Option("ppf", "publish-profile-file", true, "Export using a custom export profile file"));
        options.addOption(new Option("s", "script", true, "Run script"));
        options.addOption(new Option("e", "export", false, "Run custom export"));
        options.addOption(new Option("ex", "execute", true, "Execute a CLI task"));
        options.addOption(new Option("o", "output", true, "Output directory/file"));
        // May be repeated, and each value is expected as key=value.
        options.addOption(new Option("D", "property", true, "Sets a java system property"));

        boolean failedMisserably = false;
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        Map<String,String> parameters = new HashMap<>();
        try {
            cmd = parser.parse(options, args);
            if(cmd.hasOption("property")){
                String[] params = cmd.getOptionValues("property");
                for(String paramPair : params){
                    // The split is at the first '=' only, so 'a=b=c' sets a to 'b=c'. A pair
                    // without '=' is skipped without a message.
                    int index = paramPair.indexOf("=");
                    if(index > -1){
                        String[] kv = paramPair.split("=", 2);
                        System.setProperty(kv[0], kv[1]);
                        parameters.put(kv[0], kv[1]);
                    }
                }
            }
            // Exactly one path through these checks must pass: local or remote must be given, and
            // one of export, script or execute must be given.
            if (cmd.hasOption("local") || cmd.hasOption("remote")) {
                if(cmd.hasOption("export") || cmd.hasOption("script") || cmd.hasOption("execute")){
                    if (!cmd.hasOption("repository")) {
                        System.out.println("No repository is specified");
                        failedMisserably = true;
                    } else {
                        // The remote-only checks run only when local is absent. They need host,
                        // web port, user name, password and workspace, and the chain stops at the
                        // first missing one, so only one message is printed.
                        if (!cmd.hasOption("local")) {
                            if (!cmd.hasOption("host")) {
                                System.out.println("No host specified");
                                failedMisserably = true;
                            } else if (!cmd.hasOption("web-port")) {
                                System.out.println("No port specified");
                                failedMisserably = true;
                            } else if (!cmd.hasOption("username")) {
                                System.out.println("No user name specified");
                                failedMisserably = true;
                            } else if (!cmd.hasOption("password")) {
                                System.out.println("No password specified");
                                failedMisserably = true;
                            } else if (!cmd.hasOption("repository")) {
                                System.out.println("No repository specified");
                                failedMisserably = true;
                            } else if (!cmd.hasOption("workspace")) {
                                System.out.println("No workspace specified");
                                failedMisserably = true;
                            }
                        }
                        
                        // Only one action is validated, chosen in the order script, export,
                        // execute, which is the same precedence run uses. The script path must
                        // already exist when validation runs.
                        if (cmd.hasOption("script")) {
                            if (cmd.getOptionValue("script")==null) {
                                System.out.println("No script specified");
                                failedMisserably = true;
                            }
                            if(!new File(cmd.getOptionValue("script")).exists()){
                                System.out.println("Script file not found");
                                failedMisserably = true;
                            }
                        } else if (cmd.hasOption("export")) {
                            if (!cmd.hasOption("output")) {
                                System.out.println("No output path specified");
                                failedMisserably = true;
                            }
                            // Either form of profile is enough. If both are given, run uses the
                            // named profile.
                            if (!cmd.hasOption("publish-profile") && !cmd.hasOption("publish-profile-file")) {
                                System.out.println("No profile specified");
                                failedMisserably = true;
                            }
                        } else if(cmd.hasOption("execute")) {
                            if(cmd.getOptionValue("execute") == null){
                                System.out.println("No task id specified for execution");
                                failedMisserably = true;
                            }
                        }
                    }
                } else {
                    System.out.println("No action specified. Run a script (-s), custom export (-e) or execute a task (-ex)");
                    failedMisserably = true;
                }
            } else {
                System.out.println("Local or remote repository not specified");
                failedMisserably = true;
            }
        } catch (ParseException ex) {
            System.out.println("Failed to parse command line: " + ex.getMessage());
            failedMisserably = true;
        }

        // Invalid input exits here, before run is called, so the framework is never started for
        // it.
        if (failedMisserably) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ModelingToolCli.exe", options);
            System.exit(255);
        } else {
            CommandLineInterface cli = new CommandLineInterface();
            int retval = cli.run(cmd, parameters);
            System.exit(retval);
        }
    }


    /**
     * Returns 0 on success and also when a local repository has the wrong version. Returns 1 if
     * the callback caught an exception. The status is kept in a one-element array because the
     * anonymous Runnable can only capture effectively final variables, and the array is read after
     * Application.run returns.
     */
    public int run(final CommandLine cmd, final Map<String,String> parameters) throws Exception {
        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Command line interface");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println(" ");

        final int[] status = new int[]{0};
        
        System.out.println(" ");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Starting extension framework");
        System.out.println("///////////////////////////////////////////////////");

        Application.run(false, false, false, null, new Runnable() {
            @Override
            public void run() {
                MTRepositoryConnection conn;
                
                try {
                    System.out.println(" ");
                    System.out.println("///////////////////////////////////////////////////");
                    System.out.println("// Running command line ");
                    System.out.println("///////////////////////////////////////////////////");

                    //
                    // Create connection
                    //
                    if (cmd.hasOption("remote")) {
                        conn = createRemoteConnection(cmd);
                    } else {
                        conn = createLocalConnection(cmd);
                        // A local repository of another version ends the action without being
                        // opened. The status stays 0, and the finally block still closes the
                        // framework.
                        if(!conn.isCurrentVersion()){
                            System.out.println("\nThe repository can not be opened with this version of the application.\n\n");
                            System.out.println("///////////////////////////////////////////////////");
                            System.out.println("// Shutting down");
                            System.out.println("///////////////////////////////////////////////////");
                            
                            return;
                        }
                    }
                    conn.open();

                    //
                    // Run custom export
                    //
                    if (cmd.hasOption("export") && !cmd.hasOption("script")) {
                        // Export runs only when no script is given, and it receives the -D
                        // parameters collected by main.
                        CustomExportCLI cecli = new CustomExportCLI(parameters);
                        if (cmd.hasOption("publish-profile")) {
                            cecli.setProfileName(cmd.getOptionValue("publish-profile"));
                        } else if (cmd.hasOption("publish-profile-file")){
                            File profileFile = new File(cmd.getOptionValue("publish-profile-file"));
                            cecli.setProfileFile(profileFile);
                        }

                        // The output directory is created with any missing parents before the
                        // export writes into it.
                        File output = new File(cmd.getOptionValue("output"));
                        output.mkdirs();
                        UploadProfile uploadProfile = new CustomExportCLI.CliFileUpload(output);
                        System.out.println(" ");
                        System.out.println("///////////////////////////////////////////////////");
                        System.out.println("// Running custom export");
                        System.out.println("///////////////////////////////////////////////////");
                        System.out.println(" ");
                        cecli.export(uploadProfile);
                    } else if(cmd.hasOption("script")){
                        runScript(new File(cmd.getOptionValue("script")));
                    } else if(cmd.hasOption("execute")){
                        executeTask(cmd);
                    }

                    System.out.println(" ");
                    System.out.println(" ");
                    System.out.println("///////////////////////////////////////////////////");
                    System.out.println("// Shutting down");
                    System.out.println("///////////////////////////////////////////////////");
                    System.out.println(" ");

                    // A remote connection also closes the server session opened in
                    // createRemoteConnection. When an exception occurs, these closes are skipped
                    // and only the framework is closed in finally.
                    conn.close();

                    if (conn instanceof MTServerRepositoryConnection) {
                        ((MTServerRepositoryConnection) conn).getServerConnection().close();
                    }

                } catch (Exception ex) {
                    // Any failure is logged and turned into status 1, including a non-numeric port
                    // or an unknown repository or workspace.
                    Logger.getLogger(CommandLineInterface.class.getName()).log(Level.INFO, null, ex);
                    status[0] = 1;
                } finally {
                    // Runs on every path, including the early return for a version mismatch.
                    ExtensionFramework.close();
                }
            }
        });

        return status[0];
    }

    /**
     * A relative name is resolved against the repositories path from the application profile, and
     * a missing path there raises an IOException. An absolute name is used as given. An unreadable
     * directory fails before the factory is asked for a connection.
     */
    private MTRepositoryConnection createLocalConnection(CommandLine cmd) throws IOException {
        String repository = cmd.getOptionValue("repository");

        File myRepository = new File(repository);

        if (!myRepository.isAbsolute()) {
            String repositoriesPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
            if(repositoriesPath == null){
                throw new IOException("2conciliate.properties does not contain the 'repositoriesPath' key");
            }
            File dir = new File(repositoriesPath);
            myRepository = new File(dir, repository);
        }

        if (!myRepository.canRead()) {
            throw new RuntimeException("Can not read from directory: " + myRepository.getAbsolutePath());
        }

        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        return connectionFactory.connectToLocalRepository(null, myRepository);
    }

    private MTRepositoryConnection createRemoteConnection(CommandLine cmd) throws Exception {
        String address = cmd.getOptionValue("host");
        // A non-numeric port throws NumberFormatException, which run turns into status 1. SSL is
        // enabled only when -ssl has a value that parseBoolean reads as true, such as 'true' or
        // 'TRUE'.
        int webPort = Integer.parseInt(cmd.getOptionValue("web-port"));
        boolean ssl = cmd.hasOption("ssl") ? Boolean.parseBoolean(cmd.getOptionValue("ssl")) : false;
        String username = cmd.getOptionValue("username");
        String password = cmd.getOptionValue("password");
        String repository = cmd.getOptionValue("repository");
        String workspace = cmd.getOptionValue("workspace");

        MTStore store = ExtensionFramework.getStore();

        DataSourceFactory factory = ExtensionFramework.getService(DataSourceFactory.class);
        
        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        
        Server server = new Server();
        server.setHostname(address);
        server.setHttpPort(webPort);
        server.setSsl(ssl);
        // Credentials are applied to the server connection before open is called.
        MTServerConnection serverConnection = connectionFactory.connectToServer(server);
        serverConnection.setUsername(username);
        serverConnection.setPassword(password);
        serverConnection.open();

        // Repository headers are listed only after the server session has been opened.
        MTServer mtServer = store.getServer();

        MTRepositoryHeader myRepository = null;
        // Titles are matched exactly and case-sensitively, and when titles repeat the first match
        // wins.
        for (MTRepositoryHeader header : mtServer.findRepositoryHeaders()) {
            if (header.getTitle().equals(repository)) {
                myRepository = header;
                break;
            }
        }

        // The server session is closed before throwing, and the workspace lookup below does the
        // same.
        if (myRepository == null) {
            serverConnection.close();
            throw new RuntimeException("No such repository: " + repository);
        }

        MTWorkspaceHeader myWorkspace = null;
        for (MTWorkspaceHeader header : myRepository.findWorkspaceHeaders()) {
            if (header.getTitle().equals(workspace)) {
                myWorkspace = header;
                break;
            }
        }

        if (myWorkspace == null) {
            serverConnection.close();
            throw new RuntimeException("No such workspace: " + workspace);
        }
        // The workspace ID is set on the repository connection before it is opened, and the
        // connection is returned already open.
        MTServerRepositoryConnection repConn = connectionFactory.connectToServerRepository(myRepository.expand());
        
        repConn.setWorkspaceID(myWorkspace.getID());

        repConn.open();
        return repConn;
    }

    /**
     * A missing file or an absent Actions service is only logged, and the method returns normally,
     * so the exit status stays 0.
     */
    private void runScript(File file) throws Exception {
        System.out.println(" ");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Running script");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println(" ");

        if(!file.exists()){
            Logger.getLogger(CommandLineInterface.class.getName()).log(Level.SEVERE, "File does not exist: {0}",file);
            return;
        }
        Actions actions = ExtensionFramework.getService(Actions.class);
        if (actions == null) {
            Logger.getLogger(CommandLineInterface.class.getName()).log(Level.SEVERE, "Actions module not loaded, can not run script");
            return;
        }

        actions.execute(file);

    }
    
    /**
     * Uses the first registered task whose id equals the -ex value. An unknown id is logged and
     * the method returns normally, with status 0.
     */
    private void executeTask(final CommandLine cmd) throws Exception{
        System.out.println(" ");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Executing task");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println(" ");
        
        String id = cmd.getOptionValue("execute");
        
        CommandLineTask task = null;
                
        for(CommandLineTask t : ExtensionFramework.getServices(CommandLineTask.class)){
            if(t.getId().equals(id)){
                task = t;
                break;
            }
        }
        
        if(task == null){
            Logger.getLogger(CommandLineInterface.class.getName()).log(Level.SEVERE, "Could not find task with id: {0}",id);
            return;
        } else {
            // The task gets a narrow view of the parsed options that delegates hasOption and
            // getOptionValue to cmd, so it sees the same options this class parsed, such as -o or
            // -D.
            task.run(new CommandLineTask.CommandLine(){

                @Override
                public boolean hasOption(String option) {
                    return cmd.hasOption(option);
                }

                @Override
                public String getOptionValue(String option) {
                    return cmd.getOptionValue(option);
                }
            });
            
        }
        
    }
}
