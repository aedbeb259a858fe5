/*
 * Shows the program version, filled into the translated AboutDialog.version pattern, in a padded
 * label inside a dialog sized to fit.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Frame;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

import se.pelrabex.mt.ui.Dialogs;

public class AboutDialog extends JDialog {

    public AboutDialog(Frame owner, boolean modal) {
        super(owner, Babel.getInstance().getLanguageBundle().getString("AboutDialog.title"), modal);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        // MessageFormat puts the version name in place of the pattern's first argument
        // placeholder.
        JLabel label = new JLabel(MessageFormat.format(bundle.getString("AboutDialog.version"), Application.getVersionName()));
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(label);
        Dialogs.addCloseButton(this, bundle.getString("Dialog.close"));
        pack();
    }
}
