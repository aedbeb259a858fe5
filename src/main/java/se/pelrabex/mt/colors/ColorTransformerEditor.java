/*
 * Shows a Swing panel where the user picks one of three colour treatments, and publishes the
 * result as a colour transformer through a "transformer" property change. Three grouped radio
 * buttons choose default colours (no transformer), an RGB transformer built from a picked colour,
 * or an HSB transformer built from three sliders. Each user change to the radios, sliders or
 * picker runs uiStateChanged, which enables the matching controls and asks the store's server for
 * a new transformer. Setting a transformer from outside works the other way:
 * updateUIFromTransformer writes it into the controls while suppressTransformerUpdate is raised,
 * so those writes build no replacement.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ColorTransformerEditor extends JPanel {

    /**
     * Labels and the border title are read from this bundle; getString throws
     * MissingResourceException for a missing key, so the panel cannot be built without them.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Its server builds both kinds of transformer in uiStateChanged.
     */
    private final MTStore store = ExtensionFramework.getStore();

    /**
     * Null stands for default colours; every change made through setTransformer is announced as
     * the "transformer" property with old and new value.
     */
    private MTColorTransformer transformer;

    private JSlider hueSlider;
    private JSlider satSlider;
    private JSlider brSlider;
    /**
     * Same object as btnPickColor, typed as the picker so its colour can be read and set.
     */
    private UIColorPickerButton colorPicker;

    /**
     * While true, uiStateChanged still updates enablement but builds no transformer. Without this,
     * showing a transformer would send back a rebuilt one: hue 0.257 shown as slider 25 would
     * return as 0.25.
     */
    private boolean suppressTransformerUpdate;

    // Variables declaration - do not modify
    private JButton btnHelp;
    private JButton btnPickColor;
    private ButtonGroup buttonGroup1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel pnlSliders;
    private JRadioButton rbDefault;
    private JRadioButton rbPickColor;
    private JRadioButton rbShiftHSB;
    // End of variables declaration//GEN-END:variables

    public ColorTransformerEditor () {
        // Must run first: it creates every control used below, including btnPickColor as a
        // UIColorPickerButton, which lets the next line's cast succeed.
        initComponents();
        colorPicker = (UIColorPickerButton) btnPickColor;

        // Replaces the fixed English texts set in initComponents with localized ones.
        rbDefault.setText(langBundle.getString("ColorTransformerEditor.defaultColors"));
        btnPickColor.setText(langBundle.getString("ColorTransformerEditor.pickColor"));
        rbShiftHSB.setText(langBundle.getString("ColorTransformerEditor.shiftColors"));

        // Replaces the GroupLayout that initComponents gave pnlSliders, so the three slider panels
        // stack vertically.
        pnlSliders.setLayout(new VerticalLayout());
        pnlSliders.add(createSliderPanel(hueSlider = createSlider(), langBundle.getString("ColorTransformerEditor.hue")));
        pnlSliders.add(createSliderPanel(satSlider = createSlider(), langBundle.getString("ColorTransformerEditor.saturation")));
        pnlSliders.add(createSliderPanel(brSlider = createSlider(), langBundle.getString("ColorTransformerEditor.brightness")));

        // Selecting a radio button also deselects the previous one; reacting only to SELECTED runs
        // uiStateChanged once per switch instead of twice.
        ItemListener il = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    uiStateChanged();
            }
        };
        rbDefault.addItemListener(il);
        rbPickColor.addItemListener(il);
        rbShiftHSB.addItemListener(il);

        // Fires on every value change, including each step of a drag, so a new transformer is
        // built and announced while the slider moves.
        ChangeListener cl = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                uiStateChanged();
            }
        };
        hueSlider.addChangeListener(cl);
        satSlider.addChangeListener(cl);
        brSlider.addChangeListener(cl);

        // Only the picker's "color" property is watched, so other property changes on the button
        // do not rebuild the transformer.
        colorPicker.addPropertyChangeListener("color", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                uiStateChanged();
            }
        });
       
        btnHelp.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/question.png")));
    }

    /**
     * Null while default colours are selected.
     */
    public MTColorTransformer getTransformer () {
        return transformer;
    }

    /**
     * Stores and announces the transformer, then rewrites the controls to show it; null or a
     * transformer of neither known kind selects default colours.
     */
    public void setTransformer (MTColorTransformer transformer) {
        setTransformer(transformer, true);
    }

    private JPanel createSliderPanel (JSlider slider, String heading) {
        JPanel panel = new JPanel();
        panel.setLayout(new VerticalLayout());
        JLabel label = new JLabel(heading);
        label.setHorizontalAlignment(JLabel.CENTER);
        panel.add(label);
        panel.add(slider);
        return panel;
    }

    private JSlider createSlider () {
        // The range -100..100 maps to a component shift of -1.0..1.0 in uiStateChanged; sliders
        // start disabled because default colours is the initial choice.
        JSlider slider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
        slider.setEnabled(false);
        return slider;
    }

    /**
     * Enablement is updated even when suppressed, so the controls follow the selected radio during
     * programmatic updates too.
     */
    private void uiStateChanged () {
        btnPickColor.setEnabled(rbPickColor.isSelected());
        hueSlider.setEnabled(rbShiftHSB.isSelected());
        satSlider.setEnabled(rbShiftHSB.isSelected());
        brSlider.setEnabled(rbShiftHSB.isSelected());

        if (!suppressTransformerUpdate) {

            // updateUI is false here because the controls already show this state and rewriting
            // them would re-enter this method.
            if (rbDefault.isSelected())
                setTransformer(null, false);

            else if (rbPickColor.isSelected()) {
                Color c = colorPicker.getColor();
                MTColorTransformer tr = store.getServer().createRgbColorTransformer(c);
                setTransformer(tr, false);

            } else {
                // Slider steps become fractions: hue 25, saturation -50 and brightness 100 give
                // 0.25, -0.5 and 1.0.
                float h = hueSlider.getValue() / 100f;
                float s = satSlider.getValue() / 100f;
                float b = brSlider.getValue() / 100f;

                MTColorTransformer tr = store.getServer().createHsbColorTransformer(h, s, b);
                setTransformer(tr, false);
            }
        }
    }

    /**
     * Records the new value and announces it with its predecessor; only with updateUI true are the
     * controls rewritten to match.
     */
    private void setTransformer (MTColorTransformer transformer, boolean updateUI) {
        MTColorTransformer old = this.transformer;
        this.transformer = transformer;
        firePropertyChange("transformer", old, transformer);

        if (updateUI)
            updateUIFromTransformer();
    }

    private void updateUIFromTransformer () {
        // Raised before any control is touched, since each setValue and setSelected below triggers
        // the listeners, which would otherwise build transformers from half-written controls.
        suppressTransformerUpdate = true;

        // Reset UI
        hueSlider.setValue(0);
        // Clearing all controls first leaves no values from an earlier transformer; an RGB
        // transformer, for example, leaves the sliders at 0.
        satSlider.setValue(0);
        brSlider.setValue(0);
        colorPicker.setColor(Color.WHITE);

        // Update UI based on transformer
        if (transformer instanceof MTHsbColorTransformer) {
            MTHsbColorTransformer impl = (MTHsbColorTransformer) transformer;
            rbShiftHSB.setSelected(true);
            // Components are scaled by 100 and truncated toward zero by the cast: 0.257 becomes
            // 25, -0.129 becomes -12; the slider model holds results beyond -100..100 at its
            // bounds.
            hueSlider.setValue((int) (impl.getHue() * 100));
            satSlider.setValue((int) (impl.getSaturation() * 100));
            brSlider.setValue((int) (impl.getBrightness() * 100));

        } else if (transformer instanceof MTRgbColorTransformer) {
            MTRgbColorTransformer impl = (MTRgbColorTransformer) transformer;
            rbPickColor.setSelected(true);
            colorPicker.setColor(impl.getColor());

        } else { // Default
            // Any other transformer is shown, and kept, as default colors: the field is cleared.
            transformer = null;
            rbDefault.setSelected(true);
        }

        // From here on, user edits build and announce transformers again.
        suppressTransformerUpdate = false;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // rbDefault is selected below, so the initial state is default colours, matching the null
        // transformer field.
        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        rbDefault = new JRadioButton();
        rbShiftHSB = new JRadioButton();
        btnHelp = new JButton();
        pnlSliders = new JPanel();
        jPanel2 = new JPanel();
        rbPickColor = new JRadioButton();
        btnPickColor = new UIColorPickerButton();

        jPanel1.setBorder(BorderFactory.createTitledBorder(langBundle.getString("ColorTransformerEditor.color")));

        buttonGroup1.add(rbDefault);
        rbDefault.setSelected(true);
        rbDefault.setText("Default colors");
        rbDefault.setBorder(null);

        buttonGroup1.add(rbShiftHSB);
        rbShiftHSB.setText("Shift color components");
        rbShiftHSB.setBorder(null);

        btnHelp.setBorderPainted(false);
        btnHelp.setFocusable(false);
        btnHelp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnHelpActionPerformed(evt);
            }
        });

        // Only reserves a 342 by 140 area; the constructor swaps in VerticalLayout before adding
        // the sliders.
        GroupLayout pnlSlidersLayout = new GroupLayout(pnlSliders);
        pnlSliders.setLayout(pnlSlidersLayout);
        pnlSlidersLayout.setHorizontalGroup(
            pnlSlidersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 342, Short.MAX_VALUE)
        );
        pnlSlidersLayout.setVerticalGroup(
            pnlSlidersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 140, Short.MAX_VALUE)
        );

        // rbPickColor gets no text; the picker button placed beside it in jPanel2 serves as its
        // label.
        buttonGroup1.add(rbPickColor);
        rbPickColor.setBorder(null);

        btnPickColor.setText("Pick a color...");
        // Starts disabled; uiStateChanged enables it only while rbPickColor is selected.
        btnPickColor.setEnabled(false);
        btnPickColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnPickColorActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(rbPickColor)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnPickColor, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(26, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(btnPickColor)
                .addComponent(rbPickColor))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The radio buttons and help button form the top row; the slider panel sits below,
        // indented 24 pixels.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(rbDefault)
                            .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(rbShiftHSB))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 138, Short.MAX_VALUE)
                        .addComponent(btnHelp))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(24, 24, 24)
                        .addComponent(pnlSliders, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(rbDefault)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(rbShiftHSB))
                    .addComponent(btnHelp))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSliders, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

/**
 * The help dialog is owned by the window holding this panel, using the JDialog constructor when
 * that window is a dialog and treating it as a Frame otherwise.
 */
private void btnHelpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnHelpActionPerformed
	HSBHelpDialog dialog = null;
	Window parent = SwingUtilities.getWindowAncestor(this);
	if (parent instanceof JDialog)
		dialog = new HSBHelpDialog((JDialog) parent, true);
	else
		dialog = new HSBHelpDialog((Frame) parent, true);

	// Center dialog
	dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
}//GEN-LAST:event_btnHelpActionPerformed

private void btnPickColorActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPickColorActionPerformed
}//GEN-LAST:event_btnPickColorActionPerformed
}
