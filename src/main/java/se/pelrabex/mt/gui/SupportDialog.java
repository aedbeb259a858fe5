/*
 * Builds a read-only, copyable report of the program version, Java runtime, operating system and
 * four data directory properties, and shows it in a scrollable dialog with a close button. Labels
 * come from the bundle passed in and values from system properties, so an unset property prints as
 * null.
 */
package se.pelrabex.mt.gui;

import galvovan.AppData;
import galvovan.Application;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.pelrabex.mt.ui.Dialogs;

/**
 * The facts support asks for: versions, operating system and data directories, as copyable text.
 */
public class SupportDialog extends JDialog {

    public SupportDialog(Frame owner, boolean modal, ResourceBundle bundle) {
        super(owner, bundle.getString("SupportDialog.title"), modal);
        StringBuilder text = new StringBuilder()
                .append(bundle.getString("SupportDialog.version")).append(": ").append(Application.getVersionName()).append('\n')
                .append(bundle.getString("SupportDialog.java")).append(": ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.vendor")).append(")\n")
                .append(bundle.getString("SupportDialog.os")).append(": ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(")\n\n")
                .append(bundle.getString("SupportDialog.directories")).append(":\n");
        // Prints each key itself, not a translated label, followed by its value, one per line.
        for (String property : new String[]{AppData.LOCAL_PROPERTY, AppData.ROAMING_PROPERTY, AppData.SETTINGS, AppData.REPOS_PROPERTY}) {
            text.append(property).append(" = ").append(System.getProperty(property)).append('\n');
        }
        // The 10 rows and 60 columns set the preferred size; the scroll pane handles longer text.
        JTextArea area = new JTextArea(text.toString(), 10, 60);
        area.setEditable(false);
        add(new JScrollPane(area));
        Dialogs.addCloseButton(this, bundle.getString("Dialog.close"));
        pack();
    }
}
