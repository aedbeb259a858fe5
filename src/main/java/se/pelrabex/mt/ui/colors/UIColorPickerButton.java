/*
 * Shows the current colour as a 16×12 swatch icon and, when clicked, opens a JColorChooser titled
 * with the button text and seeded with that colour. A chosen colour goes through setColor, which
 * repaints and fires the bound property "color". Cancelling the dialog returns null and changes
 * nothing. The icon reads the field each time it paints, so it always draws the latest colour.
 */
package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button that shows its colour and picks a new one with JColorChooser when clicked. A new
 * colour is fired as the property "color".
 */
public class UIColorPickerButton extends JButton {

    private Color color = Color.BLACK;

    public UIColorPickerButton() {
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(color);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.GRAY);
                // The outline is one pixel smaller than the fill because drawRect covers width+1
                // by height+1 pixels; 15×11 keeps it inside the 16×12 swatch.
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 12;
            }
        });
        addActionListener(e -> {
            Color picked = JColorChooser.showDialog(this, getText(), color);
            if (picked != null) {
                setColor(picked);
            }
        });
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        Color old = this.color;
        this.color = color;
        repaint();
        // Component.firePropertyChange sends no event when old and new are equal and non-null, so
        // choosing the same colour again notifies nobody.
        firePropertyChange("color", old, color);
    }
}
