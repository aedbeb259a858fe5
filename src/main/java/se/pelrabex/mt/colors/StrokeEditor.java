/*
 * Edits an optional outline stroke (dash pattern and width) and an optional colour, reported as a
 * BasicStroke and a Color that are each null when switched off. Callers push values in with
 * setStroke and read them with getStroke and getColor. User edits to the checkboxes, dash combo,
 * width spinner or colour button raise a "custom-stroke" property change, while changes made
 * inside setStroke are muted by supressUpdate. With colorMandatory set, the colour checkbox is
 * hidden and the colour is active exactly when the stroke is.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.ui.UIBorderPicker;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;

public class StrokeEditor extends JPanel {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	
	/**
	 * When user manipulates a component, it will usually fire an update event.
	 * When properties are set directly (update), the update events are
	 * discarded by suppressing them.
	 */
	private boolean supressUpdate = false;

	/**
	 * Colour restored when the colour checkbox is ticked again; fixed by the first setStroke call,
	 * black if that call gave none.
	 */
	private Color initialColor;
	
	/**
	 * Stroke restored, width included, when the stroke checkbox is ticked again; fixed by the
	 * first setStroke call.
	 */
	private BasicStroke initialStroke;

	/**
	 * Lets only the first setStroke call record the initial values.
	 */
	private boolean initialized = false;

	/**
	 * When true, the colour has no checkbox of its own and follows the stroke checkbox.
	 */
	private boolean colorMandatory;

	public StrokeEditor(boolean colorMandatory) {
		System.out.println("Bye");
		this.colorMandatory = colorMandatory;
		
		initComponents();

		// Replaces the placeholder strings from initComponents with stroke objects, which
		// getStroke and setStroke cast to BasicStroke; a non-empty new model starts with its first
		// entry selected.
		strokeComboBox.setModel(
				new DefaultComboBoxModel<>(UIBorderPicker.createPredefinedStrokesList()));
		strokeComboBox.setRenderer(new UIBorderPicker.StrokeRenderer());

		// Both groups start disabled, matching the unticked checkboxes.
		setStrokeComponentsEnabled(false);
		setColorComponentsEnabled(false);

		// Every colour change, from the user or from setStroke, reaches fireUpdate, which drops
		// those made while supressUpdate is set.
		colorButton.addPropertyChangeListener("color", new PropertyChangeListener() {
			public void propertyChange (PropertyChangeEvent evt) {
				fireUpdate();
			}
		});
		
		strokeLabel.setText(langBundle.getString("BorderEditor.stroke"));
		widthLabel.setText(langBundle.getString("BorderEditor.width"));
		colorButton.setText(langBundle.getString("BorderEditor.color"));
		
		if (colorMandatory) {
			useColorCheckBox.setVisible(false);
		}
	}

	public void setTitle(String title) {
	}

	/* Getters & Setters */

	/**
	 * Returns the color, or null if none.
	 */
	public Color getColor () {
		// && binds tighter than ||, so this means: colour checkbox ticked in optional mode, or
		// stroke checkbox ticked in mandatory mode, where the hidden colour checkbox is ignored.
		if (!colorMandatory && useColorCheckBox.isSelected()
		    || colorMandatory && useStrokeCheckBox.isSelected()) {
			return ((UIColorPickerButton) colorButton).getColor();
		} else {
			return null;
		}
	}

	/**
	 * Returns the stroke, or null if none.
	 */
	public BasicStroke getStroke () {
		if (useStrokeCheckBox.isSelected()) {
			// Only the dash array comes from the combo entry; spinner 4 with a dashed entry gives
			// a round-capped stroke 4 wide with that dash array.
			BasicStroke selectedDashStroke = (BasicStroke) strokeComboBox.getSelectedItem();
			Number number = (Number) widthSpinner.getValue();
			int width = number.intValue();
			return createStroke(width, selectedDashStroke.getDashArray());
		} else {
			return null;
		}
	}

	/**
	 * Updates the GUI with new values.
	 * @param color The color, or null if none
	 * @param stroke The stroke, or null if none
	 */
	public void setStroke (Color color, BasicStroke stroke) {
		// On the first call, a missing color falls back to black, and a missing stroke falls back
		// to the current combo selection.
		if (!initialized) {
			initialColor = color;
			initialStroke = stroke;
			if (initialColor == null) {
				initialColor = Color.BLACK;
			}
			if (initialStroke == null) {
				initialStroke = (BasicStroke) strokeComboBox.getSelectedItem();
			}
			initialized = true;
		}

		// Raised while controls are written; otherwise the checkbox listeners would call setStroke
		// again and each control change would fire an update.
		supressUpdate = true;

		if (stroke == null) { // Use no stroke
			useStrokeCheckBox.setSelected(false);
			setStrokeComponentsEnabled(false);			
			// With no stroke, the disabled controls show the first entry and width 1.
			strokeComboBox.setSelectedIndex(0);
			widthSpinner.setValue(1);
		} else { // Use stroke
			useStrokeCheckBox.setSelected(true);
			setStrokeComponentsEnabled(true);
			// The dash is matched ignoring width; an unknown dash pattern falls back to the first
			// entry.
			int strokeIndex = getStrokeIndexInModel(strokeComboBox.getModel(), stroke);
			strokeComboBox.setSelectedIndex(strokeIndex > -1 ? strokeIndex : 0);
			// Width is rounded to the nearest integer: 2.5 becomes 3, 1.4 becomes 1.
			widthSpinner.setValue(Math.round(stroke.getLineWidth()));
		}

		// Color
		if (color == null) {
			// In mandatory mode setColorComponentsEnabled does nothing; the colour button was
			// already enabled or disabled together with the stroke controls.
			useColorCheckBox.setSelected(false);
			setColorComponentsEnabled(false);
			((UIColorPickerButton) colorButton).setColor(Color.BLACK);
		} else {
			useColorCheckBox.setSelected(true);
			setColorComponentsEnabled(true);
			((UIColorPickerButton) colorButton).setColor(color);
		}

		// Lowered at the end so later user edits report again; listeners that called setStroke
		// fire their own update once it returns.
		supressUpdate = false;
	}
	
	/**
	 * Switches mode at run time, showing or hiding the colour checkbox and taking the colour
	 * button's enablement from whichever checkbox now governs it.
	 */
	public void setColorMandatory (boolean colorMandatory) {
		this.colorMandatory = colorMandatory;
		if (colorMandatory) {
			useColorCheckBox.setVisible(false);
			colorButton.setEnabled(useStrokeCheckBox.isSelected());
		} else {
			useColorCheckBox.setVisible(true);
			colorButton.setEnabled(useColorCheckBox.isSelected());
		}
	}

	/* Private methods */
	
	private void setStrokeComponentsEnabled (boolean enabled) {
		strokeLabel.setEnabled(enabled);
		strokeComboBox.setEnabled(enabled);
		widthLabel.setEnabled(enabled);
		widthSpinner.setEnabled(enabled);
		if (colorMandatory)
			colorButton.setEnabled(enabled);
	}

	/**
	 * Acts only in optional mode; in mandatory mode colour enablement belongs to
	 * setStrokeComponentsEnabled.
	 */
	private void setColorComponentsEnabled (boolean enabled) {
		if (!colorMandatory)
			colorButton.setEnabled(enabled);
	}
	
	/**
	 * The literals "old" and "new" differ, so the event is never dropped as unchanged; listeners
	 * read the values through the getters, not from the event.
	 */
	private void fireUpdate () {
		if (!supressUpdate)
			firePropertyChange("custom-stroke", "old", "new");
	}

	/**
	 * Returns the index of the dash stroke in the model.
	 * If not found, -1 is returned.
	 * @param model
	 * @param stroke
	 * @return index or -1
	 */
	private int getStrokeIndexInModel (ComboBoxModel model, BasicStroke stroke) {
		// Create a stroke to be matched, with a width of 1.
		// Width is ignored, that will be handled by the width component.
		BasicStroke lookFor = createStroke(1, stroke.getDashArray());

		for (int i=0; i<model.getSize(); i++) {
			// BasicStroke.equals compares width, cap, join, miter limit, dash array and phase, so
			// an entry matches only if it equals the width-1 round stroke built above in all of
			// these.
			if (model.getElementAt(i).equals(lookFor))
				return i;
		}
		return -1;
	}

	/**
	 * Creates a BasicStroke using the provided values.
	 * @param width The stroke width
	 * @param dash A dash array (can be null)
	 * @return A new BasicStroke
	 */
	private static BasicStroke createStroke (float width, float[] dash) {
		// Round caps and joins, miter limit 1 and dash phase 0 every time; a null dash gives a
		// solid line.
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, dash, 0);
	}

	// Variables declaration - do not modify                     
    private JLabel strokeLabel;
    private JSpinner widthSpinner;
    private JLabel widthLabel;
    private JButton colorButton;
    private JCheckBox useColorCheckBox;
    private JCheckBox useStrokeCheckBox;
    private JComboBox strokeComboBox;
    // End of variables declaration                   
                             

	private void initComponents() {//GEN-BEGIN:initComponents
        strokeLabel = new JLabel();
        // Width is limited to 1..10 in steps of 1, starting at 1.
        widthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
        widthLabel = new JLabel();
        colorButton = new UIColorPickerButton();
        useColorCheckBox = new JCheckBox();
        useStrokeCheckBox = new JCheckBox();
        strokeComboBox = new JComboBox();

        strokeLabel.setText("Stroke:");

        widthSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                widthSpinnerStateChanged(evt);
            }
        });

        widthLabel.setText("Width:");

        colorButton.setText("Color");

        useColorCheckBox.setBorder(null);
        useColorCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                useColorCheckBoxItemStateChanged(evt);
            }
        });

        useStrokeCheckBox.setBorder(null);
        useStrokeCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                useStrokeCheckBoxItemStateChanged(evt);
            }
        });

        // Placeholder items; the constructor installs the real stroke list.
        strokeComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        strokeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                strokeComboBoxItemStateChanged(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(useColorCheckBox)
                            .addComponent(useStrokeCheckBox))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(colorButton, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                            .addComponent(strokeLabel))
                        .addGap(23, 23, 23))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(strokeComboBox, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(widthLabel)
                    .addComponent(widthSpinner, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(useStrokeCheckBox)
                    .addComponent(strokeLabel)
                    .addComponent(widthLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(widthSpinner, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(strokeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(colorButton)
                    .addComponent(useColorCheckBox))
                .addContainerGap())
        );

        // Gives the combo and spinner the same height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {strokeComboBox, widthSpinner});
    }//GEN-END:initComponents

    /**
     * Item events arrive after the checkbox has changed, so isSelected already holds the new
     * state.
     */
    private void useStrokeCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_useStrokeCheckBoxItemStateChanged
    	setStrokeComponentsEnabled(useStrokeCheckBox.isSelected());
		if (!supressUpdate) {
			// Unticking in mandatory mode drops the colour with the stroke, otherwise the colour
			// is kept; when ticking, getColor in mandatory mode already returns the button's
			// colour because the stroke box is ticked.
			if (!useStrokeCheckBox.isSelected())
				setStroke(colorMandatory ? null : getColor(), null);
			else
				// Use the initial stroke + current color
				setStroke(getColor(), initialStroke);
			// Runs after setStroke has lowered supressUpdate again, so one event reports the whole
			// change.
			fireUpdate();
		}
    }//GEN-LAST:event_useStrokeCheckBoxItemStateChanged

    private void strokeComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_strokeComboBoxItemStateChanged
        // A new combo selection produces both a DESELECTED and a SELECTED item event, so listeners
        // can get two updates per choice.
        fireUpdate();
    }//GEN-LAST:event_strokeComboBoxItemStateChanged

    private void widthSpinnerStateChanged(ChangeEvent evt) {//GEN-FIRST:event_widthSpinnerStateChanged
    	// Fires on every spinner value change, including those made by setStroke, which fireUpdate
    	// drops.
    	fireUpdate();
    }//GEN-LAST:event_widthSpinnerStateChanged

    private void useColorCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_useColorCheckBoxItemStateChanged
    	setColorComponentsEnabled(useColorCheckBox.isSelected());
    	// Unticking drops the colour and keeps the current stroke; ticking restores initialColor,
    	// black if the first setStroke gave none.
    	if (!supressUpdate) {
    		if (!useColorCheckBox.isSelected())
    			setStroke(null, getStroke());
    		else
    			// Use initial color + current stroke
    			setStroke(initialColor, getStroke());
    		fireUpdate();
    	}
    }//GEN-LAST:event_useColorCheckBoxItemStateChanged

}
