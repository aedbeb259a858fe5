/*
 * Starts the program with -open -r but with no user or password, against a local server. The
 * manager window must still appear, together with a label that reports the refused connection.
 */
package galvovan;

import static galvovan.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import galvovan.repository.manager.RepositoryManager;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class OpenWithoutUserTest {

    @Test
    void startGoesOnAndTheRefusedLoginIsShown() throws Exception {
        TestSupport.freshHome();
        Main.main(new String[]{"-open", "-r -h localhost -t " + TestSupport.startServer()});
        find(RepositoryManager.class);
        assertNotNull(find(JLabel.class, l -> l.getText() != null && l.getText().startsWith("Could not connect to the server")));
    }
}
