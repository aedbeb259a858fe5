/*
 * Builds a read-only, two-column table of command names and key combinations by walking every menu
 * of the owner's menu bar, nested submenus included, and shows it with a close button.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import se.pelrabex.mt.ui.Dialogs;

/**
 * Lists the keyboard shortcuts of the owner's menu bar.
 */
public class ShortcutsDialog extends JDialog {

    public ShortcutsDialog(Frame owner, boolean modal) {
        super(owner, Babel.getInstance().getLanguageBundle().getString("ShortcutsDialog.title"), modal);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        List<String[]> rows = new ArrayList<>();
        // Only a JFrame exposes a menu bar here, so any other Frame owner gives an empty table.
        JMenuBar menuBar = owner instanceof JFrame frame ? frame.getJMenuBar() : null;
        for (int i = 0; menuBar != null && i < menuBar.getMenuCount(); i++) {
            collect(menuBar.getMenu(i), rows);
        }
        JTable table = new JTable(rows.toArray(new String[0][]), new String[]{bundle.getString("ShortcutsDialog.command"), bundle.getString("ShortcutsDialog.key")});
        // Disabled so that rows can be neither selected nor edited.
        table.setEnabled(false);
        add(new JScrollPane(table));
        Dialogs.addCloseButton(this, bundle.getString("Dialog.close"));
        setSize(420, 320);
    }

    private static void collect(JMenu menu, List<String[]> rows) {
        for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            // A submenu contributes its own items instead of a row. Separators come back as null
            // from getItem and are skipped, like items without an accelerator.
            if (item instanceof JMenu submenu) {
                collect(submenu, rows);
            } else if (item != null && item.getAccelerator() != null) {
                KeyStroke key = item.getAccelerator();
                String modifiers = InputEvent.getModifiersExText(key.getModifiers());
                // Example: Ctrl+Shift with N gives "Ctrl+Shift+N", while F2 with no modifiers
                // gives just "F2". The key names follow the platform's texts.
                rows.add(new String[]{item.getText(), (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(key.getKeyCode())});
            }
        }
    }
}
