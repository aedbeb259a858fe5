/*
 * Starts the program once in this JVM with a fresh home and drives its manager window through
 * menus, dialogs and the repository tree. Every test shares that window and the local folder
 * returned by root(), so each test uses its own repository names. Most tests begin with select()
 * and no names to clear the selection, so that new items are created at the top level. Menu texts
 * come from the language bundle through t(). Clicks run later on the event thread, so each step
 * waits with find or until for the dialog, file or tree node it expects.
 */
package galvovan.repository.manager;

import static galvovan.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import galvovan.AppData;
import galvovan.Application;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.Main;
import galvovan.TestSupport;
import galvovan.language.Babel;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Drives the main window of the program started in this JVM.
 */
class RepositoryManagerTest {

    /**
     * Set once in start() and used by every menu click.
     */
    private static RepositoryManager manager;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        Main.main(new String[0]);
        manager = TestSupport.find(RepositoryManager.class);
    }

    @Test
    void opensCurrentRepositoriesAndRefusesOldOnes() throws Exception {
        select();
        create("newRepository", "Current", new File(root(), "Current"));
        create("newRepository", "Old", new File(root(), "Old"));
        // Rewriting the properties with format=0 turns Old into a repository of another format.
        Files.writeString(new File(root(), "Old/repository.properties").toPath(), "format=0\n");
        select("Current");
        menu(t("RepositoryActions.open"));
        // When a repository opens, the title becomes the manager title, then " - ", then the
        // repository name.
        until(() -> manager.getTitle().equals(t("RepositoryManager.title") + " - Current"));
        select("Old");
        menu(t("RepositoryActions.open"));
        assertEquals(t("RepositoryActions.oldVersion"), message());
        // The refused open leaves Current as the open repository.
        assertTrue(manager.getTitle().endsWith(" - Current"));
    }

    @Test
    void createsRepositoriesWithFreeNamesOnly() throws Exception {
        select();
        create("newRepository", "Fresh", new File(root(), "Fresh"));
        // An empty name and the name of an existing repository both get the bad-name message,
        // formatted with that name.
        for (String name : new String[]{"", "Fresh"}) {
            menu(t("RepositoryActions.newRepository"));
            answer(name);
            assertEquals(MessageFormat.format(t("RepositoryActions.badName"), name), message());
        }
    }

    @Test
    void createsRenamesAndRemovesFolders() throws Exception {
        select();
        create("newFolder", "Projects", new File(root(), "Projects"));
        select("Projects");
        create("newRepository", "Inner", new File(root(), "Projects/Inner"));
        select("Projects");
        menu(t("RepositoryActions.renameFolder"));
        answer("Work");
        // Renaming a folder keeps its contents, so Inner must still be a repository, now under
        // Work.
        until(() -> RepositoryManager.isRepository(new File(root(), "Work/Inner")) && nodes().contains("Work"));
        select("Work");
        menu(t("RepositoryActions.removeFolder"));
        // Confirms the removal with the look and feel's own Yes text.
        TestSupport.click(UIManager.getString("OptionPane.yesButtonText"));
        // Removing the folder also removes the repository inside it, both on disk and in the tree.
        until(() -> !new File(root(), "Work").exists() && !nodes().contains("Work") && !nodes().contains("Inner"));
    }

    @Test
    void renamesAndRemovesRepositories() throws Exception {
        select();
        create("newRepository", "R1", new File(root(), "R1"));
        create("newRepository", "R3", new File(root(), "R3"));
        select("R1");
        JTree tree = TestSupport.find(JTree.class);
        // F2 on the tree starts the rename. It is sent later because it opens a dialog, and
        // invokeAndWait would block on that dialog.
        SwingUtilities.invokeLater(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
        answer("R2");
        until(() -> RepositoryManager.isRepository(new File(root(), "R2")) && !new File(root(), "R1").exists() && nodes().contains("R2"));
        // Both repositories are selected so that a single action removes them together.
        select("R2", "R3");
        menu(t("RepositoryActions.removeRepositories"));
        TestSupport.click(UIManager.getString("OptionPane.yesButtonText"));
        until(() -> !new File(root(), "R2").exists() && !new File(root(), "R3").exists() && !nodes().contains("R3"));
    }

    @Test
    void backsUpAndRestoresRepositories() throws Exception {
        select();
        File saved = new File(root(), "Saved");
        create("newRepository", "Saved", saved);
        Files.writeString(saved.toPath().resolve("item.txt"), "item");
        File zip = Files.createTempDirectory("backup").resolve("backup.zip").toFile();
        select("Saved");
        menu(t("RepositoryActions.backup"));
        choose(zip);
        // The zip must hold the repository folder with its item and its properties file.
        until(() -> entries(zip).equals(List.of("Saved/item.txt", "Saved/repository.properties")));

        menu(t("RepositoryActions.restore"));
        choose(zip);
        // A restore is refused with the bad-name message while Saved still exists.
        assertEquals(MessageFormat.format(t("RepositoryActions.badName"), "Saved"), message());
        // Once the folder is deleted, the same restore succeeds.
        FileUtil.deltree(saved);
        menu(t("RepositoryActions.restore"));
        choose(zip);
        until(() -> RepositoryManager.isRepository(saved) && new File(saved, "item.txt").isFile());
    }

    @Test
    void restoresTheDemoRepository() throws Exception {
        menu(t("RepositoryActions.restoreDemo"));
        until(() -> RepositoryManager.isRepository(new File(root(), "Demo")) && nodes().contains("Demo"));
    }

    @Test
    void disablesTheAdminToolOnLinux() throws Exception {
        // On other systems the test is skipped, not failed.
        assumeTrue(System.getProperty("os.name").startsWith("Linux"));
        assertFalse(TestSupport.menuItem(manager, t("AdminTool...")).isEnabled());
    }

    @Test
    void settingsChangeTheRepositoryPath() throws Exception {
        // The original path is kept so that the finally block can put it back for the other tests
        // that share this window.
        String original = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
        Path other = Files.createTempDirectory("repos");
        Files.createDirectories(other.resolve("Elsewhere"));
        Files.writeString(other.resolve("Elsewhere/repository.properties"), "format=1\n");
        try {
            menu(t("Settings..."));
            JTextField field = TestSupport.find(JTextField.class);
            assertTrue(field.isEnabled());
            // The settings field starts out holding the current local repository path.
            assertEquals(original, field.getText());
            // answer types the new path into that same field and presses OK.
            answer(other.toString());
            until(() -> nodes().contains("Elsewhere"));
        } finally {
            ApplicationProfileDudemeister.instance().setPreference(ApplicationPreference.LocalRepositoryPath, original);
        }
        // Putting the preference back must make the tree drop the repository from the other path.
        until(() -> !nodes().contains("Elsewhere"));
    }

    @Test
    void helpMenuShowsDocumentsAndInformation() throws Exception {
        for (String key : new String[]{"AppDocuments.userGuide", "AppDocuments.systemRequirements"}) {
            menu(t(key));
            // Each document dialog must show a pane that contains the menu text itself.
            TestSupport.find(JEditorPane.class, pane -> pane.getText().contains(t(key)));
            TestSupport.click(t("Dialog.close"));
        }

        menu(t("ShortcutsDialog.title"));
        JTable table = TestSupport.find(JTable.class);
        List<String> commands = new ArrayList<>();
        TestSupport.onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // Each row becomes command=shortcut; the open action must be bound to a key ending
                // in O.
                commands.add(table.getValueAt(row, 0) + "=" + table.getValueAt(row, 1));
            }
        });
        assertTrue(commands.stream().anyMatch(c -> c.startsWith(t("RepositoryActions.open") + "=") && c.endsWith("O")), commands::toString);
        TestSupport.click(t("Dialog.close"));

        menu(t("repository.manager.help.menu.support"));
        // The support text must name the program version, the Java version and the repository
        // location property.
        TestSupport.find(JTextArea.class, area -> area.getText().contains(Application.getVersionName())
                && area.getText().contains(System.getProperty("java.version")) && area.getText().contains(System.getProperty(AppData.REPOS_PROPERTY)));
        TestSupport.click(t("Dialog.close"));

        menu(t("galvovan.repository.viewer.menu.licenseKey"));
        TestSupport.find(JLabel.class, label -> t("LicenseInfoDialog.noKey").equals(label.getText()));
        TestSupport.click(t("Dialog.close"));

        menu(t("galvovan.repository.viewer.menu.about"));
        TestSupport.find(JLabel.class, label -> label.getText().contains(Application.getVersionName()));
        TestSupport.click(t("Dialog.close"));

        menu("Extensions...");
        // The Extensions dialog is an option pane that lists the loaded class names, and message()
        // closes it.
        String extensions = message();
        assertTrue(extensions.contains(MTStore.class.getName()) && extensions.contains(HelpActionProvider.class.getName()), extensions);
    }

    /**
     * Looks the key up in the program's current language bundle, so the assertions follow the
     * language on screen.
     */
    private static String t(String key) {
        return Babel.getInstance().getLanguageBundle().getString(key);
    }

    /**
     * Reads the preference on each call, so the change made by the settings test is seen.
     */
    private static File root() {
        return new File(ApplicationProfileDudemeister.instance().getLocalRepositoryPath());
    }

    /**
     * Creates a repository or folder through the action, and waits for it on disk and in the tree.
     */
    private static void create(String action, String name, File target) throws Exception {
        menu(t("RepositoryActions." + action));
        answer(name);
        // Polls, because the action finishes on the event thread after the dialog's OK click.
        until(() -> target.isDirectory() && nodes().contains(name));
    }

    private static void menu(String text) throws Exception {
        TestSupport.clickMenu(manager, text);
    }

    private static List<String> nodes() throws Exception {
        JTree tree = TestSupport.find(JTree.class);
        List<String> names = new ArrayList<>();
        TestSupport.onEdt(() -> {
            for (int row = 0; row < tree.getRowCount(); row++) {
                // convertValueToText gives the text the tree shows for that node on that row.
                names.add(tree.convertValueToText(tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false));
            }
        });
        return names;
    }

    /**
     * Selects exactly the rows whose shown text is among the names; with no names it clears the
     * selection. The assertion fails if a name is missing or appears on more than one row, so
     * select("R2", "R3") needs exactly two matching rows.
     */
    private static void select(String... names) throws Exception {
        JTree tree = TestSupport.find(JTree.class);
        TestSupport.onEdt(() -> {
            List<TreePath> paths = new ArrayList<>();
            for (int row = 0; row < tree.getRowCount(); row++) {
                TreePath path = tree.getPathForRow(row);
                if (Arrays.asList(names).contains(tree.convertValueToText(path.getLastPathComponent(), false, false, true, row, false))) {
                    paths.add(path);
                }
            }
            assertEquals(names.length, paths.size());
            tree.setSelectionPaths(paths.toArray(new TreePath[0]));
        });
    }

    /**
     * Types the text into the showing dialog's text field and presses OK.
     */
    private static void answer(String text) throws Exception {
        JTextField field = TestSupport.find(JTextField.class);
        TestSupport.onEdt(() -> field.setText(text));
        TestSupport.click("OK");
    }

    /**
     * The message of the showing option pane, which is then closed.
     */
    private static String message() throws Exception {
        JOptionPane pane = TestSupport.find(JOptionPane.class);
        assertNotNull(pane.getMessage());
        TestSupport.click("OK");
        return pane.getMessage().toString();
    }

    private static void choose(File file) throws Exception {
        JFileChooser chooser = TestSupport.find(JFileChooser.class);
        // Selection and approval run later on the event thread, and this returns at once; callers
        // then wait for the result with until or message.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /**
     * Returns the entry names sorted. A zip that cannot be read yet gives an empty list, so until
     * keeps polling instead of failing.
     */
    private static List<String> entries(File zip) {
        try (ZipFile file = new ZipFile(zip)) {
            return file.stream().map(entry -> entry.getName()).sorted().toList();
        } catch (Exception ex) {
            return Collections.emptyList();
        }
    }
}
