/*
 * Stand-in for the extensions that add items to the Help menu, which are not part of this
 * source: one item lists the services registered in the extension framework.
 */
package standin.help;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.ui.HelpActionProvider;

public class HelpActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        HelpActionProvider provider = () -> {
            JMenuItem item = new JMenuItem("Extensions...");
            item.addActionListener(e -> JOptionPane.showMessageDialog(null, String.join("\n", services(context)), "Extensions", JOptionPane.INFORMATION_MESSAGE));
            return List.of(item);
        };
        context.registerService(HelpActionProvider.class, provider, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    /**
     * The interface names of the services registered in the framework, sorted.
     */
    private static TreeSet<String> services(BundleContext context) {
        TreeSet<String> names = new TreeSet<>();
        try {
            ServiceReference<?>[] references = context.getAllServiceReferences(null, null);
            for (ServiceReference<?> reference : references == null ? new ServiceReference<?>[0] : references) {
                names.addAll(Arrays.asList((String[]) reference.getProperty(Constants.OBJECTCLASS)));
            }
        } catch (InvalidSyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        return names;
    }
}
