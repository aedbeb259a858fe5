package se.pelrabex.mt.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class Dialogs {

    /**
     * Puts a button that closes the dialog under its content.
     */
    public static void addCloseButton(JDialog dialog, String text) {
        JButton close = new JButton(text);
        close.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel();
        buttons.add(close);
        // SOUTH relies on the dialog's default BorderLayout content pane; content added without a
        // constraint sits in CENTER.
        dialog.add(buttons, BorderLayout.SOUTH);
    }
}
