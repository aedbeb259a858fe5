/*
 * Starts the program with -usb in this JVM, waits for the manager window and checks that the
 * splash JWindow is hidden by then. It then paints the splash into a 700×354 ARGB image and
 * samples its pixels. The middle must show the USB background and the bottom-right corner the
 * orange of a fully filled bar. Some pixel in x 15–149, y 332–344 must differ from the background,
 * where the version text is expected.
 */
package galvovan.gui;

import static galvovan.TestSupport.find;
import static galvovan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Main;
import galvovan.TestSupport;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JWindow;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.laf.UIColorScheme;

class SplashScreenTest {

    @Test
    void usbStartShowsTheUsbSplashWithVersionAndFullBarThenTheManager() throws Exception {
        TestSupport.freshHome();
        Main.main(new String[]{"-usb"});
        find(RepositoryManager.class);
        JWindow splash = (JWindow) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow).findFirst().get();
        // Gives the splash time to close after the manager appears.
        Thread.sleep(500);
        assertFalse(splash.isShowing());

        BufferedImage image = new BufferedImage(700, 354, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 700, 354);
        onEdt(() -> splash.paint(g));
        int usbBackground = 0xffe6e6e6;
        assertEquals(usbBackground, image.getRGB(350, 100));
        assertEquals(UIColorScheme.PELRABEX_ORANGE_MEDIUM.getRGB(), image.getRGB(690, 350));
        assertTrue(IntStream.range(15, 150).anyMatch(x -> IntStream.range(332, 345).anyMatch(y -> image.getRGB(x, y) != usbBackground)));
    }
}
