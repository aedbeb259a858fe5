/*
 * Process entry point that sets JVM-wide properties and logs the arguments with password values
 * masked. It then dispatches on the first argument: no arguments start the GUI, -open parses a
 * single option string for a GUI session, -gui, -usb and -jnlp choose GUI modes, and anything else
 * goes to the command-line interface. Two optional arguments adjust the run: -jnlp in second
 * place, and a final -user.home= value whose %NAME% references are expanded. Helpers detect a
 * scaled display and log a thread's stack.
 */
package galvovan;

import galvovan.cli.CommandLineInterface;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import se.pelrabex.mt.proxy.ProxySetup;

public class Main {

    /**
     * A default transform on the default screen that is not the identity means drawing is scaled,
     * and that is reported as a high-density display.
     */
    public static boolean isHiDPIDisplay() {
        GraphicsConfiguration gfxConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        AffineTransform transform = gfxConfig.getDefaultTransform();
        return !transform.isIdentity();
    }

    /**
     * Logs the thread's stack trace.
     */
    public static void dumpThreadStack(Thread thread) {
        StringBuilder builder = new StringBuilder().append('\n');
        try {
            // If reading the stack throws a SecurityException, whatever was collected, at least
            // one newline, is still logged.
            for (StackTraceElement element : thread.getStackTrace()) {
                builder.append(element.toString()).append('\n');
            }
        } catch (SecurityException e) {
            // there is no point trying to deal with it, just catch it.
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, builder.toString());
    }

    public static void main(String[] args) throws Exception {

        // force saxon to be used
        System.setProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom", "net.sf.saxon.xpath.XPathFactoryImpl");

        // prefer COMPAT locale data over CLDR
        System.setProperty("java.locale.providers", "COMPAT,CLDR");

        // set up proxies
        ProxySetup.initialize();

        // passwords are masked before the arguments are logged
        String loggedArgs = String.join(" ", args).replaceAll("(^|\\s)(-p|--password)(\\s+)\\S+", "$1$2$3***");
        // The regex replaces the token after -p or --password with ***. For example, '-u bob -p
        // secret' is logged as '-u bob -p ***'.
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Running with arguments: {0}", loggedArgs);

        if (args.length > 0) {

            try {
                if ("-open".equals(args[0])) {
                    if (args.length > 1) {
                        // The second argument carries every option as one string split on single
                        // spaces, so option values cannot contain spaces.
                        args = args[1].split(" ");
                        
                        Options options = new Options();
                        options.addOption(new Option("b", "base_url", true, "Base URL for profiles"));
                        options.addOption(new Option("r", "remote", false, "Connect to a remote server"));
                        options.addOption(new Option("u", "username", true, "Username"));
                        options.addOption(new Option("p", "password", true, "Password"));
                        options.addOption(new Option("h", "host", true, "Server address"));
                        options.addOption(new Option("t", "port", true, "Server port number"));
                        options.addOption(new Option("ssl","ssl",true,"SSL enabled"));

                        boolean error = false;
                        CommandLineParser parser = new PosixParser();
                        CommandLine cmd = parser.parse(options, args);

                        // A base URL alone is enough. Otherwise remote, host and port are
                        // required, and a missing one prints help and ends the process with status
                        // 255. The checks form one else-if chain, so only the first gap is
                        // reported, and a missing username or password is only logged.
                        if (cmd.hasOption("base_url")) {
                            System.setProperty("2c8.base.url", cmd.getOptionValue("base_url"));
                        } else if (!cmd.hasOption("remote")) {
                            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "remote not specified");
                            error = true;
                        } else if (!cmd.hasOption("host")) {
                            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "No host specified");
                            error = true;
                        } else if (!cmd.hasOption("port")) {
                            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "No port specified");
                            error = true;
                        } else if (!cmd.hasOption("username")) {
                            Logger.getLogger(Main.class.getName()).log(Level.INFO, "No username specified");
                        } else if (!cmd.hasOption("password")) {
                            Logger.getLogger(Main.class.getName()).log(Level.INFO, "No password specified");
                        }

                        if (error) {
                            HelpFormatter formatter = new HelpFormatter();
                            formatter.printHelp("ModelingTool", options);
                            System.exit(255);
                        }

                        // The parsed options are passed to the GUI with the second flag set to
                        // true.
                        Application.runGUI(false, true, cmd);
                    } else {
                        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Failed to parse arguments!");
                    }
                } else {
                    boolean jnlp = false;
                    if (args.length > 1) {
                        if ("-jnlp".equals(args[1])) {
                            jnlp = true;
                        }
                        // Only the last argument is checked for a user.home override. A value that
                        // contains another '=' splits into more than two parts and is ignored.
                        int index = args.length - 1;
                        if (args[index].startsWith("-user.home=")) {
                            String[] home = args[index].split("=");
                            if (home.length == 2) {
                                String expandedHome = expandEnv(home[1]);
                                System.setProperty("user.home", expandedHome);
                            }
                        }
                    }


                    if ("-gui".equals(args[0])) {
                        Application.runGUI(false, jnlp, null);
                    } else if ("-usb".equals(args[0])) {
                        Application.runGUI(true, jnlp, null);
                    } else if ("-jnlp".equals(args[0]) && !jnlp) {
                        Application.runGUI(false, true, null);
                    } else {
                        // The first argument is dropped, whatever it is, so the CLI sees only the
                        // remaining tokens, including any -jnlp or -user.home= tokens.
                        CommandLineInterface.main(Arrays.copyOfRange(args, 1, args.length));
                    }
                }
            } catch (ParseException ex) {
                System.out.println("Failed to parse command line: " + ex.getMessage());
            }
        } else {
            Application.runGUI(false, false, null);
        }
    }

    /**
     * Replaces each %NAME% token with the environment variable of the upper-cased name, or with
     * nothing when that variable is unset. For example, '%home%/x' becomes the value of HOME
     * followed by '/x'. The matcher walks the original string while each replacement rewrites
     * every occurrence of that token in s, so a repeated token is replaced at its first find and
     * later finds change nothing.
     */
    private static String expandEnv(String s) {
        Pattern expr = Pattern.compile("\\%([A-Za-z0-9_]+)\\%");
        Matcher matcher = expr.matcher(s);

        while (matcher.find()) {
            String envValue = System.getenv(matcher.group(1).toUpperCase());

            if (envValue == null) {
                envValue = "";
            }

            Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
            s = subexpr.matcher(s).replaceAll(Matcher.quoteReplacement(envValue));
        }

        return s;
    }
}
