/*
 * Builds the repository manager's menu bar with File, Edit, Tools and Help menus. Repository
 * actions come from the shared RepositoryActions, while exit, settings, admin tool and the help
 * dialogs get actions created here. Profile flags from ApplicationProfileDudemeister decide which
 * folder, backup and restore items appear. Help items from extensions arrive through an OSGi
 * service binding that calls setHelpActionProviders; that work is moved onto the event dispatch
 * thread, and the help menu is rebuilt if createMenu has already made it.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.about.LicenseInfoDialog;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryMenu {

  private final ResourceBundle langBundle;
  private final RepositoryManager manager;
  private final RepositoryActions actions;
  /**
   * Starts empty so populateHelpMenu can run before any provider is bound; setHelpProviders
   * replaces the whole collection rather than adding to it.
   */
  private Collection<HelpActionProvider> helpActionProviders = new ArrayList<>();
  /**
   * Null until createMenu runs; setHelpProviders checks it before rebuilding, so providers bound
   * earlier are only stored and used when the menu is first built.
   */
  private JMenu helpMenu;
  /**
   * Set by populateHelpMenu, so it stays null before createMenu and gets a new instance on every
   * help menu rebuild.
   */
  private Action aboutAction;

  public RepositoryMenu(RepositoryManager manager, RepositoryActions actions) {
    langBundle = Babel.getInstance().getLanguageBundle();

    this.manager = manager;
    this.actions = actions;

    // The setter is named as a string, so renaming setHelpActionProviders would not be caught by
    // the compiler; it is called with the services that implement HelpActionProvider.
    OsgiServiceBinder serviceBinder = new OsgiServiceBinder(ExtensionFramework.getContext());
    serviceBinder.bind(this, "setHelpActionProviders", ServiceFilter.forInterface(HelpActionProvider.class.getName()));
  }

  public JMenuBar createMenu() {
    JMenuBar menuBar = new JMenuBar();

    JMenu fileMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.file"));
    fileMenu.add(actions.getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
    fileMenu.addSeparator();
    fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
    // Folder items depend on the same local folder view flag here and in the Edit menu, so the
    // create, rename and remove folder actions appear or vanish together.
    if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
      fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_FOLDER));
    }
    fileMenu.addSeparator();
    fileMenu.add(createExitAction());
    menuBar.add(fileMenu);

    JMenu editMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.edit"));
    editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
    editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
    editMenu.addSeparator();
    if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
      editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_FOLDER));
      editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
      editMenu.addSeparator();
    }
    editMenu.add(actions.getAction(RepositoryActions.ActionID.WORKSPACES));
    menuBar.add(editMenu);
    
    JMenu toolsMenu = new JMenu(langBundle.getString("Tools"));
    // Records whether any backup or restore item went in, so the admin tool is not preceded by a
    // separator at the top of an otherwise empty menu.
    boolean added = false;
    if(ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled()) {
      if (ApplicationProfileDudemeister.instance().isLocalRepositoryBackupEnabled()) {
        added = true;
        toolsMenu.add(actions.getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES));
      }
      if (ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreEnabled()) {
        added = true;
        toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES));
      }
      if (ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreDemoEnabled()) {
        added = true;
        toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY));
      }
    }
    // Separates the admin tool from the backup and restore items, only when one of them was added.
    Action adminToolAction = createAdminToolAction();
    if(added) {
      toolsMenu.addSeparator();
    }
    toolsMenu.add(adminToolAction);
    // The admin tool is always enabled on Windows and always disabled on other non-macOS systems.
    // On macOS it is enabled only if an admintool.app bundle exists in PlugIns under the parent of
    // the working directory. For example, a working directory of /A.app/Contents/Java leads to a
    // check for /A.app/Contents/PlugIns/admintool.app.
    if (Application.WINDOWS) {
      adminToolAction.setEnabled(true);
    } else if (Application.MAC_OS_X) {
      adminToolAction.setEnabled(new File(new File(System.getProperty("user.dir")).getParentFile(), "/PlugIns/admintool.app").isDirectory());
    } else {
      adminToolAction.setEnabled(false);
    }
    // The separator before the settings item is always added.
    toolsMenu.addSeparator();
    toolsMenu.add(createSettingsAction());
    menuBar.add(toolsMenu);

    // Kept in a field so later provider changes can repopulate the same menu instance already in
    // the bar.
    helpMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.help"));
    populateHelpMenu();
    menuBar.add(helpMenu);

    return menuBar;
  }

  public void dispose() {
  }

  public Action getAboutAction() {
    return aboutAction;
  }

  /**
   * The binder may call this from a thread other than the event dispatch thread, so the menu
   * update runs directly when already on it and is otherwise queued with invokeLater, keeping all
   * Swing changes on that thread.
   */
  public void setHelpActionProviders(final HelpActionProvider[] services) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        setHelpProviders(Arrays.asList(services));
      }
    };

    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }
  }

  private Action createSettingsAction() {
    Action ret = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(manager, true);
        dialog.setLocationRelativeTo(manager);
        dialog.setVisible(true);
      }
    };
    ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Settings"));
    ret.putValue(Action.NAME, langBundle.getString("Settings..."));
    ret.putValue(Action.SMALL_ICON, createIcon("wrench.png"));
    return ret;
  }
  
  private Action createAdminToolAction() {
    Action ret = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          if (Application.WINDOWS) {
            // On Windows the tool is launched only when both the running JRE's java.exe and a
            // matching administrator jar in the working directory exist. Otherwise the click does
            // nothing. The process runs in the working directory, so the bare jar file name
            // resolves there.
            Path javaExe = Paths.get(System.getProperty("java.home"), "bin/java.exe");
            Path userDir = Paths.get(System.getProperty("user.dir"));
            Path adminTool = findAdminTool(userDir);
            if (Files.exists(javaExe)) {
              if (adminTool != null && Files.exists(adminTool)) {
                String cmd = "\"" + javaExe + "\" -jar \"" + adminTool.getFileName() + "\"";
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(userDir.toFile());
                pb.start();
              }
            }
          } else if (Application.MAC_OS_X) {
            // On macOS the bundle path is built the same way as the enabled check in createMenu,
            // and it is opened with the system open command.
            ProcessBuilder opener = new ProcessBuilder("open", new File(new File(System.getProperty("user.dir")).getParentFile(), "/PlugIns/admintool.app").getAbsolutePath());
            opener.start();
          }
        } catch (IOException ex) {
          // Failures from listing the directory or starting the process are logged at SEVERE, and
          // the click then has no further effect.
          Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
    ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("AdminTool"));
    ret.putValue(Action.NAME, langBundle.getString("AdminTool..."));
    ret.putValue(Action.SMALL_ICON, createIcon("tools.png"));
    return ret;
  }
  
  /**
   * Returns any file whose name matches MTAdministrator-*.jar, or null when none does. If several
   * match, which one is picked is not defined. For example, MTAdministrator-3.jar matches, but
   * MTAdministrator.jar does not, because the dash is required. The try-with-resources closes the
   * directory stream that Files.list opens.
   */
  private Path findAdminTool(Path dir) throws IOException {
    try (Stream<Path> files = Files.list(dir)) {
      return files
            .filter((p) -> { return p.getFileName().toString().matches("MTAdministrator-(.*)\\.jar"); })
            .findAny()
            .orElse(null);
    }
  }

  private Action createSupportInformationAction() {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        SupportDialog support = new SupportDialog(manager, false, langBundle);
        support.pack();
        support.setLocationRelativeTo(manager);
        support.setVisible(true);
      }
    };

    action.putValue(Action.NAME, langBundle.getString("repository.manager.help.menu.support"));
    action.putValue(Action.SMALL_ICON, createIcon("user_message.png"));

    return action;
  }

  private Action createAboutDialogAction() {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AboutDialog dialog = new AboutDialog(manager, true);
        dialog.setLocationRelativeTo(manager);
        dialog.setVisible(true);
      }
    };

    action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.about"));
    action.putValue(Action.SMALL_ICON, createIcon("about.png"));

    return action;
  }

  private Action createLicenseAction() {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        LicenseInfoDialog dialog = new LicenseInfoDialog(manager, true);
        dialog.setLocationRelativeTo(manager);
        dialog.setVisible(true);
      }
    };

    action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.licenseKey"));
    action.putValue(Action.SMALL_ICON, createIcon("key2.png"));

    return action;
  }

  private Action createShortcutsAction() {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
        dialog.setLocationRelativeTo(manager);
        dialog.setVisible(true);
      }
    };

    action.putValue(Action.NAME, langBundle.getString("ShortcutsDialog.title"));
    action.putValue(Action.SMALL_ICON, createIcon("keyboard_key_a.png"));

    return action;
  }

  private Action createExitAction() {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.exit();
      }
    };

    String title = langBundle.getString("galvovan.repository.viewer.menu.exit");
    action.putValue(Action.NAME, title);
    action.putValue(Action.SHORT_DESCRIPTION, title);
    action.putValue(Action.SMALL_ICON, createIcon("door_exit.png"));

    return action;
  }

  /**
   * Icons are loaded through the icon: URL scheme at the t24 size. If that URL is rejected, for
   * example because no handler serves the scheme, null is returned and the action simply has no
   * icon.
   */
  private Icon createIcon(String name) {
    try {
      return new HiDpiIcon(new URL("icon:t24/" + name));
    } catch (MalformedURLException ex) {
      return null;
    }
  }

  /**
   * Only stores the list when the menu has not been built yet, because createMenu reads
   * helpActionProviders when it populates the menu.
   */
  private void setHelpProviders(Collection<HelpActionProvider> services) {
    this.helpActionProviders = services;
    if (helpMenu != null) {
      populateHelpMenu();
    }
  }

  /**
   * removeAll comes first so repeated rebuilds do not duplicate items. Fixed entries come first,
   * then provider items with their own trailing separator only when at least one exists, then
   * license and about. Every action here is recreated on each call, so an earlier getAboutAction
   * result is not the one in the rebuilt menu.
   */
  private void populateHelpMenu() {
    helpMenu.removeAll();
    helpMenu.add(AppDocuments.AppDocType.USER_GUIDE.getAction());
    helpMenu.add(createShortcutsAction());
    helpMenu.add(createSupportInformationAction());
    helpMenu.add(AppDocuments.AppDocType.SYSTEM_REQUIREMENTS.getAction());

    helpMenu.addSeparator();

    List<JMenuItem> otherItems = new ArrayList<JMenuItem>();

    // Items keep the iteration order of the providers, with each provider's items in the order its
    // getHelpItems returns them.
    for (HelpActionProvider provider : helpActionProviders) {
      otherItems.addAll(provider.getHelpItems());
    }

    if (!otherItems.isEmpty()) {
      for (JMenuItem item : otherItems) {
        helpMenu.add(item);
      }

      helpMenu.addSeparator();
    }

    helpMenu.add(createLicenseAction());

    helpMenu.add(aboutAction = createAboutDialogAction());
  }
}
