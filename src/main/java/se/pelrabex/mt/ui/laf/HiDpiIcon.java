/*
 * Reads the image once in the constructor with ImageIO and paints it unscaled at the given
 * position, reporting the image's own pixel size. A null URL, a read that throws IOException
 * (logged as a warning) or a format ImageIO cannot decode leaves the image null. The icon then
 * reports 0×0 and paints nothing.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Paints the image at a URL. An image that can not be read paints nothing.
 */
public class HiDpiIcon implements Icon {

    private BufferedImage image;

    public HiDpiIcon(URL url) {
        try {
            image = url == null ? null : ImageIO.read(url);
        } catch (IOException ex) {
            Logger.getLogger(HiDpiIcon.class.getName()).log(Level.WARNING, "Can not read image " + url, ex);
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, c);
        }
    }

    @Override
    public int getIconWidth() {
        return image == null ? 0 : image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image == null ? 0 : image.getHeight();
    }
}
