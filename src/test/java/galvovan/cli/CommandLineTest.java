/*
 * Runs Main with -cli in separate java processes that all share one home. Its roaming repos folder
 * holds two local repositories built in repositories(): Sales in format 1 and Old in format 0.
 * cli() puts -cli in front of every argument list. The tests cover export by profile name and by
 * profile file, scripts, tasks, option checks and the refusal of another format. Exit status 0 is
 * success, 1 a failed action, and 255 a failed option check that also prints the usage.
 */
package galvovan.cli;

import static galvovan.TestSupport.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.TestSupport;
import galvovan.TestSupport.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command line, run as a user runs it: Main in a separate java process.
 */
class CommandLineTest {

    static Path home;
    static Path repos;
    static Path out;

    @BeforeAll
    static void repositories() throws Exception {
        home = Files.createTempDirectory("home");
        // Repositories placed here are found by bare name, as -n Sales shows; exportByProfileFile
        // also passes a full path.
        repos = home.resolve(".2conciliate/roaming/repos");
        out = Files.createTempDirectory("out");
        repository(repos.resolve("Sales"), "1", "orders.txt", "customers.txt");
        repository(repos.resolve("Old"), "0", "legacy.txt");
    }

    /**
     * A repository here is a folder with repository.properties holding its format, plus one file
     * per item, each containing its own name.
     */
    static void repository(Path dir, String format, String... items) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("repository.properties"), "format=" + format + "\n");
        for (String item : items) {
            Files.writeString(dir.resolve(item), item);
        }
    }

    static Result cli(String... args) throws Exception {
        // The array is one slot longer than args so that -cli can sit at index 0;
        // {"-l","-n","Sales"} becomes {"-cli","-l","-n","Sales"}.
        String[] all = new String[args.length + 1];
        all[0] = "-cli";
        System.arraycopy(args, 0, all, 1, args.length);
        return runMain(home, all);
    }

    static String read(Path file) throws Exception {
        return Files.readString(file);
    }

    @Test
    void exportByProfileNameListsItemsAndProperties() throws Exception {
        Path target = out.resolve("byName");
        // The -D value contains a second equals sign, and the page must show it whole as
        // audience=a=b.
        Result result = cli("-l", "-n", "Sales", "-e", "-pp", "web", "-o", target.toString(), "-D", "audience=a=b");
        assertEquals(0, result.status(), result.output());
        String page = read(target.resolve("index.html"));
        assertTrue(page.contains("<li>customers.txt</li>") && page.contains("<li>orders.txt</li>") && page.contains("Sales"), page);
        assertTrue(page.contains("audience=a=b") && result.output().contains("90% 100% "), page + result.output());
        // An unknown profile name fails with status 1, not with the usage status.
        assertEquals(1, cli("-l", "-n", "Sales", "-e", "-pp", "No such profile", "-o", target.toString()).status());
    }

    @Test
    void exportByProfileFile() throws Exception {
        Path profile = out.resolve("custom.publishx");
        Files.writeString(profile, "title=Custom report\n");
        Path target = out.resolve("byFile");
        // Here -n gets the repository's full path instead of its name.
        Result result = cli("-l", "-n", repos.resolve("Sales").toString(), "-e", "-ppf", profile.toString(), "-o", target.toString());
        assertEquals(0, result.status(), result.output());
        assertTrue(read(target.resolve("index.html")).contains("<title>Custom report</title>"));
        // The same kind of content in a file ending in .txt ends with status 1.
        Path other = Files.writeString(out.resolve("custom.txt"), "title=x\n");
        assertEquals(1, cli("-l", "-n", "Sales", "-e", "-ppf", other.toString(), "-o", target.toString()).status());
    }

    @Test
    void scriptReachesTheOpenRepository() throws Exception {
        Path written = out.resolve("script.txt");
        // The script reads the target path from the system property set by -D and writes the open
        // repository's title and items there.
        Path script = Files.writeString(out.resolve("items.js"),
                "var repo = store.getOpenRepository();\n"
                + "java.nio.file.Files.writeString(java.nio.file.Path.of(java.lang.System.getProperty('target')), repo.getTitle() + ':' + repo.getItems());\n");
        Result result = cli("-l", "-n", "Sales", "-s", script.toString(), "-D", "target=" + written);
        assertEquals(0, result.status(), result.output());
        // The items appear as customers.txt, orders.txt, which is the reverse of the order they
        // were created in.
        assertEquals("Sales:[customers.txt, orders.txt]", read(written));

        Result missing = cli("-l", "-n", "Sales", "-s", out.resolve("missing.js").toString());
        // A missing script file counts as an option error: status 255 with the usage.
        assertEquals(255, missing.status());
        assertTrue(missing.output().contains("Script file not found") && missing.output().contains("usage: ModelingToolCli.exe"));
    }

    @Test
    void taskListsItemsToOutputOrFile() throws Exception {
        Result printed = cli("-l", "-n", "Sales", "-ex", "list-items");
        assertEquals(0, printed.status(), printed.output());
        assertTrue(printed.output().contains("customers.txt\norders.txt"), printed.output());

        Path file = out.resolve("items.txt");
        assertEquals(0, cli("-l", "-n", "Sales", "-ex", "list-items", "-o", file.toString()).status());
        // With -o the items go to the file instead, each line ending in a newline.
        assertEquals("customers.txt\norders.txt\n", read(file));

        Result unknown = cli("-l", "-n", "Sales", "-ex", "no-such-task");
        // An unknown task id still ends with status 0 and only prints a message.
        assertEquals(0, unknown.status());
        assertTrue(unknown.output().contains("Could not find task with id: no-such-task"));
    }

    @Test
    void optionChecksPrintTheirMessageAndTheUsage() throws Exception {
        // Each row holds the expected message first, followed by the arguments that should provoke
        // it.
        String[][] cases = {
            {"Local or remote repository not specified", "-n", "Sales", "-e"},
            {"No action specified", "-l", "-n", "Sales"},
            {"No repository is specified", "-l", "-e", "-pp", "Web", "-o", "x"},
            {"No output path specified", "-l", "-n", "Sales", "-e", "-pp", "Web"},
            {"No profile specified", "-l", "-n", "Sales", "-e", "-o", "x"},
        };
        for (String[] c : cases) {
            // Copies everything after c[0], so only the arguments reach cli().
            String[] args = new String[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            Result result = cli(args);
            assertEquals(255, result.status(), c[0]);
            assertTrue(result.output().contains(c[0]) && result.output().contains("usage: ModelingToolCli.exe"), result.output());
        }
    }

    @Test
    void repositoryOfAnotherFormatIsNotOpened() throws Exception {
        Path file = out.resolve("old.txt");
        Result result = cli("-l", "-n", "Old", "-ex", "list-items", "-o", file.toString());
        assertTrue(result.output().contains("The repository can not be opened with this version of the application."), result.output());
        // The output file must not exist, because the refused repository was never opened.
        assertFalse(Files.exists(file));
    }

    @Test
    void openWithoutRemoteHostOrPortPrintsTheUsage() throws Exception {
        // -open takes its options as one string. Without -r, or with -r but without a host or
        // port, it prints the window program's usage and exits with status 255.
        for (String options : new String[]{"-u someone", "-r -u someone", "-r -h localhost"}) {
            Result result = runMain(home, "-open", options);
            assertEquals(255, result.status(), options);
            assertTrue(result.output().contains("usage: ModelingTool"), result.output());
        }
    }
}
