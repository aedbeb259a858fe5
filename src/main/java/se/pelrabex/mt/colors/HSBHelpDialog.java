/*
 * Shows a dialog of localized help text on hue, saturation and brightness shifts, owned by either
 * a dialog or a frame. Both constructors end in the same layout: a read-only wrapped text area
 * with a close button below it.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import se.pelrabex.mt.ui.Dialogs;

/**
 * Explains how shifting hue, saturation and brightness changes the colours.
 */
public class HSBHelpDialog extends JDialog {

    /**
     * Held for the class, so every dialog uses the bundle returned when the class first loaded.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public HSBHelpDialog(JDialog owner, boolean modal) {
        super(owner, langBundle.getString("HSBHelpDialog.title"), modal);
        initComponents();
    }

    public HSBHelpDialog(Frame owner, boolean modal) {
        super(owner, langBundle.getString("HSBHelpDialog.title"), modal);
        initComponents();
    }

    private void initComponents() {
        JTextArea text = new JTextArea(langBundle.getString("HSBHelpDialog.text"), 6, 40);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(text);
        Dialogs.addCloseButton(this, langBundle.getString("Dialog.close"));
        pack();
    }
}
