/*
 * Exercises the -r remote mode against a repository server that is started once in this JVM. It
 * runs both the command line in separate processes and -open in this JVM, where it drives the
 * manager window. All command-line runs share the home and output folders made in server().
 * remote() builds the full option list so that each test varies only the password, repository,
 * workspace and action. Exit status 0 means success, 1 a failed login or lookup, and 255 a missing
 * option with the usage printed.
 */
package galvovan;

import static galvovan.TestSupport.click;
import static galvovan.TestSupport.clickMenu;
import static galvovan.TestSupport.find;
import static galvovan.TestSupport.onEdt;
import static galvovan.TestSupport.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.TestSupport.Result;
import galvovan.repository.manager.RepositoryManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTRepositoryHeader;

/**
 * The command line's -r mode and "-open -r" against the stand-in repository server.
 */
class RemoteServerTest {

    /**
     * Kept as a string because it goes straight into argument lists.
     */
    static String port;
    static Path home;
    static Path out;

    @BeforeAll
    static void server() throws Exception {
        port = String.valueOf(TestSupport.startServer());
        home = Files.createTempDirectory("home");
        out = Files.createTempDirectory("out");
    }

    /**
     * The action arguments go last, after -w. For example, remote("demo", "Demo", "Main", "-e",
     * ...) yields -cli -r -h localhost -t <port> -u demo -p demo -n Demo -w Main -e ...
     */
    static Result remote(String password, String repository, String workspace, String... action) throws Exception {
        List<String> args = new ArrayList<>(List.of("-cli", "-r", "-h", "localhost", "-t", port, "-u", "demo", "-p", password, "-n", repository, "-w", workspace));
        args.addAll(List.of(action));
        return runMain(home, args.toArray(new String[0]));
    }

    @Test
    void exportScriptAndTaskReadTheWorkspace() throws Exception {
        Result export = remote("demo", "Demo", "Main", "-e", "-pp", "Web", "-o", out.resolve("site").toString());
        assertEquals(0, export.status(), export.output());
        String page = Files.readString(out.resolve("site/index.html"));
        assertTrue(page.contains("<h1>Demo</h1>") && page.contains("<li>Processes.txt</li>") && page.contains("<li>Welcome.txt</li>"), page);

        Path written = out.resolve("script.txt");
        // The script writes the open repository's items to a file. Backslashes become forward
        // slashes so that a Windows path is not read as escapes inside the script's string
        // literal.
        Path script = Files.writeString(out.resolve("items.js"), "java.nio.file.Files.writeString(java.nio.file.Path.of('"
                + written.toString().replace("\\", "/") + "'), '' + store.getOpenRepository().getItems());\n");
        assertEquals(0, remote("demo", "Demo", "Draft", "-s", script.toString()).status());
        // The Draft workspace holds only Notes.txt, unlike Main, whose export listed Processes.txt
        // and Welcome.txt.
        assertEquals("[Notes.txt]", Files.readString(written));

        Result task = remote("demo", "Demo", "Draft", "-ex", "list-items");
        assertTrue(task.output().contains("Notes.txt"), task.output());
    }

    @Test
    void refusedLoginUnknownRepositoryOrWorkspaceAndBadPortEndWithStatusOne() throws Exception {
        assertEquals(1, remote("wrong", "Demo", "Main", "-ex", "list-items").status());
        assertEquals(1, remote("demo", "Nothing", "Main", "-ex", "list-items").status());
        assertEquals(1, remote("demo", "Demo", "Nothing", "-ex", "list-items").status());
        // A port given as the non-numeric text "port" also ends with 1, not with the usage status
        // 255.
        assertEquals(1, runMain(home, "-cli", "-r", "-h", "localhost", "-t", "port", "-u", "demo", "-p", "demo", "-n", "Demo", "-w", "Main", "-ex", "list-items").status());
    }

    @Test
    void missingRemoteOptionsPrintTheirMessageAndTheUsage() throws Exception {
        // Holds option and value pairs; pair i is left out to provoke messages[i]. For example, i
        // = 1 skips j = 2, the -t port pair, which gives "No port specified".
        String[] all = {"-h", "localhost", "-t", port, "-u", "demo", "-p", "demo", "-w", "Main"};
        String[] messages = {"No host specified", "No port specified", "No user name specified", "No password specified", "No workspace specified"};
        for (int i = 0; i < messages.length; i++) {
            List<String> args = new ArrayList<>(List.of("-cli", "-r", "-n", "Demo", "-ex", "list-items"));
            for (int j = 0; j < all.length; j += 2) {
                if (j != 2 * i) {
                    args.addAll(List.of(all[j], all[j + 1]));
                }
            }
            Result result = runMain(home, args.toArray(new String[0]));
            assertEquals(255, result.status(), messages[i]);
            assertTrue(result.output().contains(messages[i]) && result.output().contains("usage:"), result.output());
        }
    }

    @Test
    void openConnectsAtStartAndTheManagerOpensAServerRepository() throws Exception {
        TestSupport.freshHome();
        // The remote options are passed as a single argument string after -open.
        Main.main(new String[]{"-open", "-r -h localhost -t " + port + " -u demo -p demo"});
        RepositoryManager manager = find(RepositoryManager.class);
        JTree tree = find(JTree.class);
        // A one-element array lets the lambda on the event thread report the row back; -1 means no
        // Demo repository header was found.
        int[] row = {-1};
        onEdt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                Object node = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
                if (node instanceof MTRepositoryHeader header && header.getTitle().equals("Demo")) {
                    row[0] = i;
                }
            }
            tree.setSelectionRow(row[0]);
        });
        assertTrue(row[0] >= 0);

        clickMenu(manager, "Workspaces...");
        find(JLabel.class, l -> "Draft".equals(l.getText()));
        find(JLabel.class, l -> "Main".equals(l.getText()));
        click("OK");

        clickMenu(manager, "Open repository");
        JComboBox<?> workspaces = find(JComboBox.class);
        onEdt(() -> workspaces.setSelectedItem("Main"));
        click("OK");
        // Polls, because the repository opens only after the queued OK click closes the dialog.
        TestSupport.until(() -> manager.getTitle().endsWith(" - Demo"));
    }
}
