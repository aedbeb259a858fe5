package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import galvovan.Main;
import galvovan.TestSupport;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExitTest {

    /**
     * Starts the program and chooses File > Exit; ends with 3 if the program is still running.
     */
    public static void main(String[] args) throws Exception {
        // Runs in a child process started by exitEndsTheProgram. Only the Exit item can end it
        // with 0; if it is still alive after 30 seconds, it ends with 3.
        Main.main(new String[0]);
        TestSupport.clickMenu(TestSupport.find(RepositoryManager.class), "Exit");
        Thread.sleep(30000);
        System.exit(3);
    }

    @Test
    void exitEndsTheProgram() throws Exception {
        assertEquals(0, TestSupport.runJava(Map.of(), Files.createTempDirectory("home"), ExitTest.class).status());
    }
}
