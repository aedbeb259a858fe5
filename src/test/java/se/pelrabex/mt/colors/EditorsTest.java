/*
 * Tests the colour transformer editor and the stroke editor by driving their Swing controls and
 * checking the values the editors give back. A @BeforeAll starts the application, takes the
 * store's server and shows one dialog with a shared ColorTransformerEditor above a StrokeEditor.
 * The colour tests all use that shared editor, so each starts from whatever state the last one
 * left; the stroke tests build their own editors through strokeEditor. Controls are found by type
 * and position with the recursive all helper, so the tests depend on the order in which the
 * editors add their radio buttons, sliders and check boxes.
 */
package se.pelrabex.mt.colors;

import static galvovan.TestSupport.click;
import static galvovan.TestSupport.find;
import static galvovan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Application;
import galvovan.TestSupport;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTServer;

/**
 * Both editors in one dialog, as the program's dialogs embed them.
 */
class EditorsTest {

    /**
     * Static so the EDT lambda in show can assign it and every colour test works on the same
     * editor instance.
     */
    static ColorTransformerEditor colors;
    /**
     * Builds the expected transformers, which the editor's results must equal by equals.
     */
    static MTServer server;

    @BeforeAll
    static void show() throws Exception {
        TestSupport.freshHome();
        Application.run(false, false, false, null, () -> { });
        server = ExtensionFramework.getStore().getServer();
        // The dialog is built inside onEdt, and colors is assigned inside that lambda; the tests
        // read it afterwards.
        onEdt(() -> {
            JDialog dialog = new JDialog();
            dialog.add(colors = new ColorTransformerEditor(), BorderLayout.NORTH);
            dialog.add(new StrokeEditor(false), BorderLayout.SOUTH);
            dialog.pack();
            dialog.setVisible(true);
        });
    }

    /**
     * Walks the tree depth first and adds each match before its descendants, so positions follow
     * the tree order: a panel holding radio A and then a subpanel with radio B gives [A, B]. A
     * container with no match gives an empty list.
     */
    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // Every Swing JComponent is a Container, so the walk also enters matched components
            // such as buttons.
            if (child instanceof Container inner) {
                found.addAll(all(inner, type));
            }
        }
        return found;
    }

    /**
     * A one-element array lets the lambda store the editor, because a lambda may only capture
     * effectively final locals.
     */
    static StrokeEditor strokeEditor(boolean colorMandatory) throws Exception {
        StrokeEditor[] editor = new StrokeEditor[1];
        onEdt(() -> editor[0] = new StrokeEditor(colorMandatory));
        return editor[0];
    }

    /**
     * The lookup and the doClick both run inside the onEdt lambda; index counts in the order all
     * returns.
     */
    static void clickIn(Container container, Class<? extends AbstractButton> type, int index) throws Exception {
        onEdt(() -> all(container, type).get(index).doClick());
    }

    @Test
    void colorTransformerFromDefaultPickedColorAndSliders() throws Exception {
        List<JRadioButton> radios = all(colors, JRadioButton.class);
        // the radio buttons: default, picked colour, shifted components
        clickIn(colors, JRadioButton.class, 1);
        click("Pick a color...");
        JColorChooser chooser = find(JColorChooser.class);
        onEdt(() -> chooser.setColor(Color.ORANGE));
        click("OK");
        // This RGB check goes through TestSupport.until rather than an immediate assertEquals,
        // unlike the slider check below.
        TestSupport.until(() -> server.createRgbColorTransformer(Color.ORANGE).equals(colors.getTransformer()));

        onEdt(radios.get(2)::doClick);
        List<JSlider> sliders = all(colors, JSlider.class);
        // The assertion expects each slider value divided by 100: 25, -100 and 50 give an HSB
        // transformer of 0.25, -1 and 0.5.
        onEdt(() -> {
            sliders.get(0).setValue(25);
            sliders.get(1).setValue(-100);
            sliders.get(2).setValue(50);
        });
        assertEquals(server.createHsbColorTransformer(0.25f, -1f, 0.5f), colors.getTransformer());

        onEdt(radios.get(0)::doClick);
        // Selecting the default radio leaves no transformer at all.
        assertNull(colors.getTransformer());
    }

    @Test
    void setTransformerFillsTheControlsAndFires() throws Exception {
        // Counts transformer property changes; three setTransformer calls with three different
        // values are expected to fire three times.
        AtomicInteger fired = new AtomicInteger();
        colors.addPropertyChangeListener("transformer", e -> fired.incrementAndGet());
        List<JRadioButton> radios = all(colors, JRadioButton.class);
        List<JSlider> sliders = all(colors, JSlider.class);
        // The reverse of the slider mapping: 0.3, 0.1 and -0.2 select the shifted radio and set
        // the sliders to 30, 10 and -20.
        onEdt(() -> colors.setTransformer(server.createHsbColorTransformer(0.3f, 0.1f, -0.2f)));
        assertTrue(radios.get(2).isSelected());
        assertEquals(List.of(30, 10, -20), sliders.stream().map(JSlider::getValue).toList());

        onEdt(() -> colors.setTransformer(server.createRgbColorTransformer(Color.BLUE)));
        assertTrue(radios.get(1).isSelected());
        // An RGB transformer selects the picked radio and puts all three sliders back to zero.
        assertEquals(List.of(0, 0, 0), sliders.stream().map(JSlider::getValue).toList());
        onEdt(() -> colors.setTransformer(null));
        assertTrue(radios.get(0).isSelected());
        assertEquals(3, fired.get());
    }

    @Test
    void helpButtonOpensTheHsbHelp() throws Exception {
        // The help button is the first JButton with empty text in tree order; get throws if there
        // is none.
        JButton button = all(colors, JButton.class).stream().filter(b -> b.getText().isEmpty()).findFirst().get();
        // invokeLater only queues the click, so the test thread goes on at once to find the
        // HSBHelpDialog it opens.
        SwingUtilities.invokeLater(button::doClick);
        JDialog help = find(JDialog.class, d -> d instanceof HSBHelpDialog);
        click("Close");
        TestSupport.until(() -> !help.isShowing());
    }

    @Test
    void strokeComesBackRoundedAndUnknownDashFallsBack() throws Exception {
        StrokeEditor strokes = strokeEditor(false);
        float[] dash = {8, 4};
        onEdt(() -> strokes.setStroke(Color.RED, new BasicStroke(2.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0)));
        // A width of 2.6 comes back as 3, while the {8, 4} dash and the colour come back
        // unchanged.
        assertEquals(3f, strokes.getStroke().getLineWidth());
        assertArrayEquals(dash, strokes.getStroke().getDashArray());
        assertEquals(Color.RED, strokes.getColor());

        // {7, 7} is the unknown dash of the test's name: the stroke comes back with no dash array,
        // and a null colour gives a null colour.
        onEdt(() -> strokes.setStroke(null, new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{7, 7}, 0)));
        assertNull(strokes.getStroke().getDashArray());
        assertNull(strokes.getColor());
    }

    @Test
    void checkBoxesRestoreTheInitialStrokeAndColor() throws Exception {
        StrokeEditor strokes = strokeEditor(false);
        AtomicInteger fired = new AtomicInteger();
        // The listener is added before both setStroke calls; the count is 2 after the two
        // stroke-box clicks and 4 after the two colour-box clicks.
        strokes.addPropertyChangeListener("custom-stroke", e -> fired.incrementAndGet());
        onEdt(() -> strokes.setStroke(Color.GREEN, new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{2, 2}, 0)));
        // The stroke as the editor returns it from the first setStroke, which the check boxes must
        // restore.
        BasicStroke initial = strokes.getStroke();
        onEdt(() -> strokes.setStroke(Color.BLUE, new BasicStroke(1)));
        // the check boxes: colour first, then stroke
        clickIn(strokes, JCheckBox.class, 1);
        assertNull(strokes.getStroke());
        // Turning the stroke box back on restores the first stroke, not the BasicStroke(1) set
        // later, while the colour stays the later BLUE.
        clickIn(strokes, JCheckBox.class, 1);
        assertEquals(List.of(2, initial, Color.BLUE), List.of(fired.get(), strokes.getStroke(), strokes.getColor()));
        clickIn(strokes, JCheckBox.class, 0);
        assertNull(strokes.getColor());
        // The colour box likewise restores GREEN from the first setStroke rather than the later
        // BLUE.
        clickIn(strokes, JCheckBox.class, 0);
        assertEquals(List.of(4, initial, Color.GREEN), List.of(fired.get(), strokes.getStroke(), strokes.getColor()));

        StrokeEditor noStroke = strokeEditor(false);
        // An editor given a colour and no stroke still gets its colour back after the colour box
        // is turned off and on.
        onEdt(() -> noStroke.setStroke(Color.RED, null));
        clickIn(noStroke, JCheckBox.class, 0);
        clickIn(noStroke, JCheckBox.class, 0);
        assertEquals(Color.RED, noStroke.getColor());
    }

    @Test
    void mandatoryColorFollowsTheStrokeCheckBox() throws Exception {
        StrokeEditor mandatory = strokeEditor(true);
        onEdt(() -> mandatory.setStroke(Color.MAGENTA, new BasicStroke(1)));
        assertEquals(Color.MAGENTA, mandatory.getColor());
        clickIn(mandatory, JCheckBox.class, 1);
        assertNull(mandatory.getColor());
        // The hidden colour box still counts in all, so the stroke box keeps position 1 as in an
        // editor whose colour is not mandatory.
        assertTrue(!all(mandatory, JCheckBox.class).get(0).isVisible());
    }
}
