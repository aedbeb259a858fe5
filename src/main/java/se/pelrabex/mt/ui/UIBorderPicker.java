/*
 * Builds a fixed set of dash strokes and draws them as horizontal lines in a list, one stroke per
 * entry. Array order follows DASHES, so index 0 is the solid stroke.
 */
package se.pelrabex.mt.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class UIBorderPicker {

    /**
     * Dash patterns as alternating on and off lengths in user-space units; null means solid, and
     * {8, 4, 2, 4} alternates a long and a short dash with gaps of 4.
     */
    private static final float[][] DASHES = {null, {4, 4}, {8, 4}, {2, 2}, {8, 4, 2, 4}};

    /**
     * The predefined dash strokes, solid first, each of width 1 and built as
     * StrokeEditor.createStroke builds a stroke, so that StrokeEditor finds them again.
     */
    public static BasicStroke[] createPredefinedStrokesList() {
        BasicStroke[] strokes = new BasicStroke[DASHES.length];
        for (int i = 0; i < DASHES.length; i++) {
            strokes[i] = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, DASHES[i], 0);
        }
        return strokes;
    }

    /**
     * Draws a list entry's stroke as a horizontal line.
     */
    public static class StrokeRenderer extends JComponent implements ListCellRenderer<Object> {

        private BasicStroke stroke;

        public StrokeRenderer() {
            setOpaque(true);
            setPreferredSize(new Dimension(100, 18));
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Any value that is not a BasicStroke clears the stroke, so the cell paints only its
            // background.
            stroke = value instanceof BasicStroke ? (BasicStroke) value : null;
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            // One component serves every cell, so the stroke and colours must be set again for
            // each value.
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (stroke != null) {
                Graphics2D g2 = (Graphics2D) g.create();
                // A disabled renderer draws in gray instead of the list's foreground.
                g2.setColor(isEnabled() ? getForeground() : Color.GRAY);
                g2.setStroke(stroke);
                g2.drawLine(4, getHeight() / 2, getWidth() - 4, getHeight() / 2);
                g2.dispose();
            }
        }
    }
}
