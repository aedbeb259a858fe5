/*
 * Shows the installation's license key from the application properties, or a translated notice
 * when none is set, in a padded label with a close button.
 */
package galvovan.about;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.Frame;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

import se.pelrabex.mt.ui.Dialogs;

/**
 * Shows the license key of the installation (licenseKey in 2conciliate.properties).
 */
public class LicenseInfoDialog extends JDialog {

    public LicenseInfoDialog(Frame owner, boolean modal) {
        super(owner, Babel.getInstance().getLanguageBundle().getString("LicenseInfoDialog.title"), modal);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        String key = ApplicationProperties.getProperty("licenseKey");
        // Only a missing key selects the noKey text. An empty value still goes through the key
        // pattern and shows nothing in its place.
        JLabel label = new JLabel(key == null ? bundle.getString("LicenseInfoDialog.noKey") : MessageFormat.format(bundle.getString("LicenseInfoDialog.key"), key));
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(label);
        Dialogs.addCloseButton(this, bundle.getString("Dialog.close"));
        pack();
    }
}
