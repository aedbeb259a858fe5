/*
 * Runs Main twice in separate java processes against a temporary home to check how older version
 * folders are taken over on first start. Before the first run it lays out roaming folders 7.2.0,
 * 7.9.1 and 7.10.0 plus a local 7.10.0 folder. Afterwards only the 7.10.0 content may appear under
 * the current version, which shows that versions compare numerically, since "7.10.0" sorts before
 * "7.9.1" as text. The local file must appear under the current version too. The second run, after
 * the copied file is deleted, must not copy again.
 */
package galvovan;

import static galvovan.TestSupport.runJava;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AppDataTest {

    /**
     * Writes a file whose content is its own name, creating the parent folders first.
     */
    static Path write(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, file.getFileName().toString());
    }

    @Test
    void firstStartCopiesTheNewestOlderVersionAndALaterStartDoesNot() throws Exception {
        Path home = Files.createDirectories(Files.createTempDirectory("home").resolve("a\\b"));
        Path other = Files.createTempDirectory("other");
        Path roaming = home.resolve(".2conciliate/roaming");
        Path local = home.resolve(".2conciliate/local");
        write(roaming.resolve("7.2.0/oldest.txt"));
        write(roaming.resolve("7.9.1/older.txt"));
        write(roaming.resolve("7.10.0/settings/newest.txt"));
        write(local.resolve("7.10.0/cache.txt"));

        // the trailing -user.home, named by a variable that holds a backslash, moves all of it away
        // from the process's own home
        String[] start = {"-cli", "-l", "-n", "None", "-ex", "list-items", "-user.home=%GV_HOME%"};
        Map<String, String> env = Map.of("GV_HOME", home.toString());
        runJava(env, other, Main.class, start);
        Path current = roaming.resolve(Application.getVersionName());
        assertTrue(Files.exists(current.resolve("settings/newest.txt")));
        assertFalse(Files.exists(current.resolve("older.txt")) || Files.exists(current.resolve("oldest.txt")));
        assertTrue(Files.exists(local.resolve(Application.getVersionName() + "/cache.txt")));
        // The process runs in the folder other, which must receive no data folder of its own.
        assertFalse(Files.exists(other.resolve(".2conciliate")));

        Files.delete(current.resolve("settings/newest.txt"));
        runJava(env, other, Main.class, start);
        assertFalse(Files.exists(current.resolve("settings/newest.txt")));
    }
}
