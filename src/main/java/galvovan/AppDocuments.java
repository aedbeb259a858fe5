/*
 * Opens one of the bundled HTML pages in a read-only, scrolling editor pane inside a dialog. Each
 * AppDocType pairs a page in the docs/ resource folder with the bundle key of its title. Its
 * getAction builds a Swing action that creates a new modeless dialog each time it fires, owned by
 * the window that windowOf finds.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import se.pelrabex.mt.ui.Dialogs;

/**
 * Shows one of the HTML documents that ship with the program.
 */
public class AppDocuments extends JDialog {

    /**
     * Each constant's page resolves relative to this class as docs/<page>, and its key names both
     * the action label and the dialog title in the language bundle.
     */
    public enum AppDocType {
        USER_GUIDE("user_guide.html", "AppDocuments.userGuide"),
        SYSTEM_REQUIREMENTS("system_requirements.html", "AppDocuments.systemRequirements");

        private final String page;
        private final String key;

        AppDocType(String page, String key) {
            this.page = page;
            this.key = key;
        }

        /**
         * Shows the document in a dialog owned by the window of the component that fires it.
         */
        public Action getAction() {
            return new AbstractAction(Babel.getInstance().getLanguageBundle().getString(key)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new dialog is built on every firing, so repeated use opens several
                    // independent windows instead of reusing one.
                    AppDocuments dialog = new AppDocuments(windowOf(e.getSource()), false, AppDocType.this);
                    dialog.setLocationRelativeTo(dialog.getOwner());
                    dialog.setVisible(true);
                }
            };
        }
    }

    public AppDocuments(Window owner, boolean modal, AppDocType type) {
        super(owner, Babel.getInstance().getLanguageBundle().getString(type.key), modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        try {
            // A page that fails to load is logged, and the dialog still opens with an empty pane.
            pane.setPage(AppDocuments.class.getResource("docs/" + type.page));
        } catch (IOException ex) {
            Logger.getLogger(AppDocuments.class.getName()).log(Level.SEVERE, null, ex);
        }
        add(new JScrollPane(pane));
        Dialogs.addCloseButton(this, Babel.getInstance().getLanguageBundle().getString("Dialog.close"));
        setSize(640, 480);
    }

    /**
     * The window of a component, following a popup menu to the component that invoked it.
     */
    private static Window windowOf(Object source) {
        // A source that is not a Component, or a chain that never reaches a Window, gives null, so
        // the dialog has no owner and is centred on the screen.
        Component component = source instanceof Component c ? c : null;
        while (component != null && !(component instanceof Window)) {
            // Following the invoker instead of the popup's own parent leads back to the window the
            // menu was opened from, for example context-menu item, then popup, then invoker
            // component, up to the frame.
            component = component instanceof JPopupMenu popup ? popup.getInvoker() : component.getParent();
        }
        return (Window) component;
    }
}
