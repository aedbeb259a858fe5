/*
 * Builds one Swing action per ActionID, each with a translated label, an optional accelerator and
 * a task that acts on the manager's current tree selection. Every task runs inside a common
 * wrapper that logs and shows any exception, so no failure escapes into Swing. update recomputes
 * which actions apply, and the tasks rely on it: they take the first selected object, or cast all
 * of them to File, without checking again. Tasks that change the disk end by calling the manager's
 * refresh, which rebuilds the tree and calls update again.
 */
package galvovan.repository.manager;

import static galvovan.repository.manager.RepositoryActions.ActionID.*;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * The actions of the repository manager, enabled by the tree selection.
 */
public class RepositoryActions {

    public enum ActionID {
        OPEN_REPOSITORY, NEW_REPOSITORY, NEW_FOLDER, RENAME_REPOSITORY, REMOVE_REPOSITORIES, RENAME_FOLDER,
        REMOVE_FOLDER, WORKSPACES, BACKUP_REPOSITORIES, RESTORE_REPOSITORIES, RESTORE_DEMO_REPOSITORY
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the handlers can declare
     * IOException and leave the reporting to add's wrapper.
     */
    private interface Task {
        void run() throws Exception;
    }

    private final ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
    /**
     * The constructor fills this map for every ActionID, so getAction and enable never meet a
     * missing entry.
     */
    private final Map<ActionID, Action> actions = new EnumMap<>(ActionID.class);
    private final RepositoryManager manager;

    public RepositoryActions(RepositoryManager manager) {
        this.manager = manager;
        // The platform's menu shortcut modifier, Ctrl or Command depending on the system. For
        // example, NEW_FOLDER becomes that modifier plus Shift plus N.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        add(OPEN_REPOSITORY, "open", KeyStroke.getKeyStroke(KeyEvent.VK_O, menu), this::open);
        add(NEW_REPOSITORY, "newRepository", KeyStroke.getKeyStroke(KeyEvent.VK_N, menu), () -> create(false));
        add(NEW_FOLDER, "newFolder", KeyStroke.getKeyStroke(KeyEvent.VK_N, menu | InputEvent.SHIFT_DOWN_MASK), () -> create(true));
        add(RENAME_REPOSITORY, "renameRepository", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), () -> rename(false));
        add(REMOVE_REPOSITORIES, "removeRepositories", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), () -> remove("RepositoryActions.confirmRemoveRepositories"));
        add(RENAME_FOLDER, "renameFolder", null, () -> rename(true));
        add(REMOVE_FOLDER, "removeFolder", null, () -> remove("RepositoryActions.confirmRemoveFolder"));
        add(WORKSPACES, "workspaces", null, this::showWorkspaces);
        add(BACKUP_REPOSITORIES, "backup", KeyStroke.getKeyStroke(KeyEvent.VK_B, menu), this::backup);
        add(RESTORE_REPOSITORIES, "restore", null, this::restore);
        // The demo archive ships as a resource next to this class and goes through the same
        // restore path as a user backup.
        add(RESTORE_DEMO_REPOSITORY, "restoreDemo", null, () -> restore(RepositoryActions.class.getResourceAsStream("demo.zip")));
    }

    public Action getAction(ActionID id) {
        return actions.get(id);
    }

    /**
     * Enables the actions that fit the tree selection.
     */
    void update() {
        List<Object> selection = manager.getSelection();
        boolean one = selection.size() == 1;
        // True only for a non-empty selection in which every object is a File holding a
        // repository.properties file. Adding a folder, a section label or a server repository
        // makes it false.
        boolean repositories = !selection.isEmpty() && selection.stream().allMatch(o -> o instanceof File file && RepositoryManager.isRepository(file));
        boolean folder = one && selection.get(0) instanceof File file && !RepositoryManager.isRepository(file);
        boolean server = one && selection.get(0) instanceof MTRepositoryHeader;
        boolean local = ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled();
        // Example: one local repository selected enables open, rename, remove and backup. Two
        // selected enable only remove and backup. One server repository enables open and
        // workspaces.
        enable(one && (repositories || server), OPEN_REPOSITORY);
        // Creating and restoring do not depend on the selection, only on whether the profile
        // enables local repositories.
        enable(local, NEW_REPOSITORY, NEW_FOLDER, RESTORE_REPOSITORIES, RESTORE_DEMO_REPOSITORY);
        enable(one && repositories, RENAME_REPOSITORY);
        enable(repositories, REMOVE_REPOSITORIES, BACKUP_REPOSITORIES);
        enable(folder, RENAME_FOLDER, REMOVE_FOLDER);
        enable(server, WORKSPACES);
    }

    private void enable(boolean enabled, ActionID... ids) {
        for (ActionID id : ids) {
            actions.get(id).setEnabled(enabled);
        }
    }

    private void add(ActionID id, String key, KeyStroke accelerator, Task task) {
        Action action = new AbstractAction(bundle.getString("RepositoryActions." + key)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    task.run();
                } catch (Exception ex) {
                    Logger.getLogger(RepositoryActions.class.getName()).log(Level.SEVERE, null, ex);
                    message("RepositoryActions.failed", ex.getMessage() != null ? ex.getMessage() : ex.toString());
                }
            }
        };
        action.putValue(Action.ACCELERATOR_KEY, accelerator);
        actions.put(id, action);
    }

    private void open() throws Exception {
        Object selected = manager.getSelection().get(0);
        MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
        if (selected instanceof File directory) {
            // Only repositories of the current version are handed to the manager. Older ones get a
            // message, and the manager's open is never called for them.
            MTRepositoryConnection connection = factory.connectToLocalRepository(null, directory);
            if (connection.isCurrentVersion()) {
                manager.open(connection, directory.getName());
            } else {
                message("RepositoryActions.oldVersion");
            }
            return;
        }
        MTRepositoryHeader header = (MTRepositoryHeader) selected;
        List<MTWorkspaceHeader> workspaces = header.findWorkspaceHeaders();
        if (workspaces.isEmpty()) {
            message("RepositoryActions.noWorkspaces");
            return;
        }
        Object[] titles = workspaces.stream().map(MTWorkspaceHeader::getTitle).toArray();
        // The user picks a workspace by title. Cancelling returns null, and nothing is opened.
        Object title = JOptionPane.showInputDialog(manager, bundle.getString("RepositoryActions.workspace"), header.getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, titles, titles[0]);
        if (title != null) {
            MTServerRepositoryConnection connection = factory.connectToServerRepository(header.expand());
            // The chosen title maps back to its workspace by position, so when titles repeat, the
            // first workspace with that title is used.
            connection.setWorkspaceID(workspaces.get(Arrays.asList(titles).indexOf(title)).getID());
            manager.open(connection, header.getTitle());
        }
    }

    /**
     * Creates a folder or repository in the selected folder, or beside the selected repository.
     */
    private void create(boolean folder) throws IOException {
        List<Object> selection = manager.getSelection();
        // The default target is the repository root, used when the selection is empty, holds
        // several items, or is a section label or a server repository.
        File directory = manager.getRepositoryRoot();
        if (selection.size() == 1 && selection.get(0) instanceof File file) {
            // A selected repository places the new entry beside it, and a selected folder places
            // it inside.
            directory = RepositoryManager.isRepository(file) ? file.getParentFile() : file;
        }
        File target = askName(folder, directory, "");
        if (target != null) {
            if (folder) {
                Files.createDirectories(target.toPath());
            } else {
                ExtensionFramework.getStore().createLocalRepository(target);
            }
            manager.refresh();
        }
    }

    private void rename(boolean folder) throws IOException {
        File file = (File) manager.getSelection().get(0);
        // The current name is offered for editing. Keeping it unchanged is refused, because an
        // entry with that name exists.
        File target = askName(folder, file.getParentFile(), file.getName());
        if (target != null) {
            // Moving within the same parent renames the directory together with its contents.
            // Files.move throws if the name was taken after the check.
            Files.move(file.toPath(), target.toPath());
            manager.refresh();
        }
    }

    /**
     * Asks for the name of a new entry of the directory. Returns null when cancelled, or when the
     * name is refused because it is empty, not a plain name or already taken.
     */
    private File askName(boolean folder, File directory, String initial) {
        String name = (String) JOptionPane.showInputDialog(manager, bundle.getString(folder ? "RepositoryActions.folderName" : "RepositoryActions.repositoryName"),
                bundle.getString("RepositoryManager.title"), JOptionPane.QUESTION_MESSAGE, null, null, initial);
        if (name == null) {
            return null;
        }
        name = name.trim();
        File target = new File(directory, name);
        // Comparing with getName rejects any name that contains a path separator: "a/b" has the
        // last part "b". An empty name or an existing entry is refused as well.
        if (name.isEmpty() || !new File(name).getName().equals(name) || target.exists()) {
            message("RepositoryActions.badName", name);
            return null;
        }
        return target;
    }

    private void remove(String confirmKey) throws IOException {
        List<File> files = selectedFiles();
        String names = files.stream().map(File::getName).collect(Collectors.joining(", "));
        // Example: repositories alpha and beta fill "alpha, beta" into the confirmation. Any
        // answer but Yes leaves the disk untouched.
        if (JOptionPane.showConfirmDialog(manager, MessageFormat.format(bundle.getString(confirmKey), names), bundle.getString("RepositoryManager.title"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                for (File file : files) {
                    FileUtil.deltree(file);
                }
            } finally {
                manager.refresh();
            }
        }
    }

    private void showWorkspaces() throws Exception {
        MTRepositoryHeader header = (MTRepositoryHeader) manager.getSelection().get(0);
        String titles = header.findWorkspaceHeaders().stream().map(MTWorkspaceHeader::getTitle).collect(Collectors.joining("\n"));
        // A server repository without workspaces shows the noWorkspaces text instead of an empty
        // box.
        JOptionPane.showMessageDialog(manager, titles.isEmpty() ? bundle.getString("RepositoryActions.noWorkspaces") : titles, header.getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Zips the selected repositories into the file the user names, as "repository/file" entries.
     */
    private void backup() throws IOException {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(manager) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(chooser.getSelectedFile()))) {
            for (File repository : selectedFiles()) {
                Path base = repository.toPath();
                List<Path> files;
                try (Stream<Path> walk = Files.walk(base)) {
                    // The paths are collected into a list inside the try, so the walk is closed
                    // before writing, and sorting gives a stable entry order. Only regular files
                    // are kept, so empty directories are not stored.
                    files = walk.filter(Files::isRegularFile).sorted().toList();
                }
                for (Path file : files) {
                    // Entry names use "/" on every platform and start with the repository's name.
                    // Example: sub\a.txt on Windows in repository alpha becomes "alpha/sub/a.txt".
                    // Restore relies on this single top-level directory per repository.
                    zip.putNextEntry(new ZipEntry(repository.getName() + "/" + base.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        }
    }

    private void restore() throws IOException {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(manager) == JFileChooser.APPROVE_OPTION) {
            // The file stream is closed by the ZipInputStream that wraps it in the restore method
            // taking the stream.
            restore(new FileInputStream(chooser.getSelectedFile()));
        }
    }

    /**
     * Extracts a backup into a temporary directory, then copies each repository in it into the
     * repositories root unless its name is taken there.
     */
    private void restore(InputStream in) throws IOException {
        Path temp = Files.createTempDirectory("restore");
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                Path path = temp.resolve(entry.getName());
                // Parent directories are created for file entries because an archive, including
                // one written by backup, may hold no directory entries.
                Files.createDirectories(entry.isDirectory() ? path : path.getParent());
                if (!entry.isDirectory()) {
                    // Copies the current entry up to its end. With no replace option, a second
                    // entry of the same name fails with FileAlreadyExistsException.
                    Files.copy(zip, path);
                }
            }
            // Only top-level directories are restored, so loose files at the archive's root are
            // ignored.
            for (File repository : temp.toFile().listFiles(File::isDirectory)) {
                File target = new File(manager.getRepositoryRoot(), repository.getName());
                // A name already present in the root is reported and skipped, and the remaining
                // repositories are still copied.
                if (target.exists()) {
                    message("RepositoryActions.badName", repository.getName());
                } else {
                    FileUtil.copyOverwriteDirectory(repository, target);
                }
            }
        } finally {
            // The temporary copy is deleted and the tree refreshed whether or not extraction
            // succeeded.
            FileUtil.deltree(temp.toFile());
            manager.refresh();
        }
    }

    private List<File> selectedFiles() {
        // Casts each selected object to File. The actions that call this are enabled by update
        // only for selections made of Files.
        return manager.getSelection().stream().map(File.class::cast).toList();
    }

    private void message(String key, Object... arguments) {
        // The arguments fill the translated pattern's placeholders; for example, badName receives
        // the refused name.
        JOptionPane.showMessageDialog(manager, MessageFormat.format(bundle.getString(key), arguments), bundle.getString("RepositoryManager.title"),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
