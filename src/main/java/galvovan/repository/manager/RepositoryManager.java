/*
 * Shows a window whose tree lists the local repositories and folders under the configured
 * repository root and, when the store's server is not local, that server's repositories. refresh
 * rebuilds the whole tree at start, after RepositoryActions changes the disk and when the user
 * saves a new repository path. Every selection change and every refresh feed
 * RepositoryActions.update. open keeps at most one repository connection, and closing the window
 * ends the process through exit.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The main window: the local repositories (File nodes, folders allow children) and the connected
 * server's repositories (MTRepositoryHeader nodes).
 */
public class RepositoryManager extends JFrame {

    private final ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
    private final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    /**
     * The model asks each node whether it allows children, so an empty folder still shows as a
     * folder. Repository and server nodes, made with allowsChildren false, are leaves.
     */
    private final DefaultTreeModel model = new DefaultTreeModel(rootNode, true);
    private final JTree tree;
    private final RepositoryActions actions;
    private MTRepositoryConnection connection;

    public RepositoryManager() {
        tree = new JTree(model) {
            @Override
            public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                Object object = ((DefaultMutableTreeNode) value).getUserObject();
                if (object instanceof File file) {
                    return file.getName();
                }
                return object instanceof MTRepositoryHeader header ? header.getTitle() : String.valueOf(object);
            }
        };
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // F2 is the rename action's accelerator, not the tree's cell editing.
        tree.getInputMap().put(KeyStroke.getKeyStroke("F2"), "none");
        // The actions are built after the tree and before refresh, because update reads the tree's
        // selection and refresh calls update.
        actions = new RepositoryActions(this);
        tree.addTreeSelectionListener(e -> actions.update());
        setJMenuBar(new RepositoryMenu(this, actions).createMenu());
        add(new JScrollPane(tree));
        // Closing the window runs exit instead of merely disposing the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        ApplicationProfileDudemeister.addPropertyChangeListener(e -> {
            if (ApplicationPreference.LocalRepositoryPath.name().equals(e.getPropertyName())) {
                // setPreference fires on whatever thread calls it, so the refresh is moved to the
                // Swing event thread.
                SwingUtilities.invokeLater(this::refresh);
            }
        });
        setTitle(bundle.getString("RepositoryManager.title"));
        refresh();
        setSize(500, 450);
        setLocationRelativeTo(null);
    }

    public void exit() {
        // The extension framework is closed before the JVM stops.
        ExtensionFramework.close();
        System.exit(0);
    }

    public static boolean isRepository(File directory) {
        // A directory counts as a repository when it directly contains a regular file named
        // repository.properties.
        return new File(directory, "repository.properties").isFile();
    }

    public File getRepositoryRoot() {
        return new File(ApplicationProfileDudemeister.instance().getLocalRepositoryPath());
    }

    /**
     * The user objects of the selected nodes: File (a local repository or folder),
     * MTRepositoryHeader (a server repository) or the label of a section.
     */
    public List<Object> getSelection() {
        List<Object> selection = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        // With nothing selected the paths are null, which becomes an empty list.
        for (TreePath path : paths == null ? new TreePath[0] : paths) {
            selection.add(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
        }
        return selection;
    }

    /**
     * Closes the open repository and opens the connection in its place.
     */
    public void open(MTRepositoryConnection newConnection, String name) throws MTAccessException {
        if (connection != null) {
            // The old connection is closed and cleared first. If the new one fails to open, the
            // window then holds no connection and shows the bare title.
            connection.close();
            connection = null;
        }
        setTitle(bundle.getString("RepositoryManager.title"));
        newConnection.open();
        connection = newConnection;
        setTitle(bundle.getString("RepositoryManager.title") + " - " + name);
    }

    /**
     * Rebuilds the tree from the file system and the connected server.
     */
    public void refresh() {
        // Every rebuild discards the whole tree, and the update at the end brings the actions in
        // line with the rebuilt tree.
        rootNode.removeAllChildren();
        ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
        if (profile.isLocalRepositoryEnabled()) {
            DefaultMutableTreeNode local = new DefaultMutableTreeNode(bundle.getString("RepositoryManager.local"));
            File root = getRepositoryRoot();
            // The root directory is created if missing, so a fresh installation shows an empty
            // local section.
            root.mkdirs();
            // With folder view off, only repositories directly in the root are listed, and folders
            // are left out.
            addDirectories(local, root, profile.isLocalRepositoryFolderViewEnabled());
            rootNode.add(local);
        }
        MTServer server = ExtensionFramework.getStore().getServer();
        if (!server.isLocal()) {
            DefaultMutableTreeNode serverNode = new DefaultMutableTreeNode(bundle.getString("RepositoryManager.server"));
            try {
                for (MTRepositoryHeader header : server.findRepositoryHeaders()) {
                    serverNode.add(new DefaultMutableTreeNode(header, false));
                }
            } catch (MTAccessException ex) {
                Logger.getLogger(RepositoryManager.class.getName()).log(Level.SEVERE, null, ex);
            }
            rootNode.add(serverNode);
        }
        model.reload();
        // getRowCount is re-read on each pass because expanding a row adds rows below it, so
        // nested folders are expanded too.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        actions.update();
    }

    private void addDirectories(DefaultMutableTreeNode node, File directory, boolean folders) {
        // listFiles returns null for an unreadable directory, which then adds nothing.
        File[] files = directory.listFiles(File::isDirectory);
        if (files == null) {
            return;
        }
        // Case-insensitive order gives alpha, Beta, gamma, not Beta, alpha, gamma.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : files) {
            if (isRepository(file)) {
                // A repository becomes a leaf, and its contents are not scanned.
                node.add(new DefaultMutableTreeNode(file, false));
            } else if (folders) {
                DefaultMutableTreeNode folder = new DefaultMutableTreeNode(file, true);
                addDirectories(folder, file, true);
                node.add(folder);
            }
        }
    }
}
