/*
 * Shows a one-field dialog for the local repository path, read from the application profile and
 * saved back to it on OK. The field is disabled when the profile marks the preference as not
 * editable, and OK then only closes the dialog. Cancel discards the text.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the local repository path, unless the application profile locks it.
 */
public class ApplicationSettingsDialog extends JDialog {

    public ApplicationSettingsDialog(Frame owner, boolean modal) {
        super(owner, Babel.getInstance().getLanguageBundle().getString("Settings"), modal);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
        JTextField path = new JTextField(profile.getLocalRepositoryPath(), 40);
        path.setEnabled(profile.getEditability(ApplicationPreference.LocalRepositoryPath));
        JPanel fields = new JPanel(new BorderLayout(8, 8));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        fields.add(new JLabel(bundle.getString("ApplicationSettingsDialog.localRepositoryPath")), BorderLayout.WEST);
        fields.add(path);
        add(fields);
        JButton ok = new JButton(bundle.getString("Dialog.ok"));
        ok.addActionListener(e -> {
            try {
                String value = path.getText().trim();
                // Saves only when the field is editable, the trimmed text is non-empty and it
                // differs from the stored path; blank input or the unchanged path just closes the
                // dialog without a write.
                if (path.isEnabled() && !value.isEmpty() && !value.equals(profile.getLocalRepositoryPath())) {
                    profile.setPreference(ApplicationPreference.LocalRepositoryPath, value);
                }
                dispose();
            } catch (IOException ex) {
                Logger.getLogger(ApplicationSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton cancel = new JButton(bundle.getString("Dialog.cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the field triggers OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }
}
