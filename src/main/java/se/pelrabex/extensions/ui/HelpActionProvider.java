package se.pelrabex.extensions.ui;

import java.util.List;

import javax.swing.JMenuItem;

/**
 * Adds items to the Help menu.
 */
public interface HelpActionProvider {

    /**
     * Returns the items this provider adds to the Help menu.
     */
    List<JMenuItem> getHelpItems();
}
