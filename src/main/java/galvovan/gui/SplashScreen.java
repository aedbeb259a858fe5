/*
 * Shows a centred, translucent splash window with the version text and an optional progress bar
 * along its bottom edge. show makes the window visible on the event thread and starts a watcher
 * thread that disposes it once any other window is visible. installListener registers a Progress
 * listener as an OSGi service; its file-install callbacks store a percent and repaint the window,
 * and paint reads that percent.
 */
package galvovan.gui;

import galvovan.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.ui.FileInstallListener;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class SplashScreen {

    private final JWindow mWindow;
    private final HiDpiIcon mImage;
    private Progress progress;
    /**
     * Read once from the look-and-feel defaults when the splash is built.
     */
    private Font font = UIManager.getFont("Label.font");

    public SplashScreen() {
        mWindow = new JWindow() {
            @Override
            public void paint(Graphics gr) {
                Graphics2D g2 = (Graphics2D) gr;
                // Clearing the clip with a fully transparent colour stops pixels from earlier
                // paints from remaining under the translucent image.
                g2.setBackground(new Color(0, 0, 0, 0));
                Rectangle clip = g2.getClipBounds();
                g2.clearRect(clip.x, clip.y, clip.width, clip.height);

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                mImage.paintIcon(this, g2, 0, 0);
                g2.setColor(UIColorScheme.PELRABEX_WINDOW_BORDER);
                g2.drawRect(clip.x, clip.y, clip.width - 1, clip.height - 1);

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(font);
                g2.setColor(UIColorScheme.PELRABEX_TEXT_COLOR);
                String str = "Version " + Application.getVersionName();
                g2.drawString(str, 15, 344);

                // A percent of -1 means nothing has been reported yet, so no bar is drawn. The bar
                // spans the width inside the 1-pixel border. On a full 700-wide paint, 50 percent
                // gives round(0.5 * 698) = 349 pixels, drawn 4 high just above the bottom border.
                if (progress != null && progress.getPercent() != -1) {
                    int width = Math.round((progress.getPercent() / 100f) * (clip.width - 2));
                    g2.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                    g2.fillRect(1, clip.height - 5, width, 4);
                }

            }
        };
        mWindow.setBackground(new Color(0, 0, 0, 0));
        mImage = Application.isUSBMode() ? new HiDpiIcon(getClass().getResource("/images/splashUSB.png"))
                : new HiDpiIcon(getClass().getResource("/images/new_splash.png"));
        // Fixed 700 by 354 size, centred on the default toolkit's screen size; show centres the
        // window again with setLocationRelativeTo.
        mWindow.setSize(700, 354);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = mWindow.getWidth();
        int height = mWindow.getHeight();
        int x = (screenSize.width - width) / 2;
        int y = (screenSize.height - height) / 2;
        mWindow.setBounds(x, y, width, height);
    }

    public void show() {
        SwingUtilities.invokeLater(() -> {
            mWindow.setLocationRelativeTo(null);
            mWindow.setVisible(true);
        });
        // Polls every 200 ms until a window other than the splash is visible, then disposes the
        // splash and ends the thread. The splash itself is skipped, so its own visibility does not
        // end the loop.
        new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window.isVisible() && window != mWindow) {
                        hide();
                        return;
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (Throwable e) {
                }
            }

        }).start();
    }

    public void installListener(BundleContext ctx) {
        // Must be called for the bar to appear; each listener callback repaints the whole window.
        progress = new Progress(ctx, mWindow::repaint);
    }

    private void hide() {
        // Skips a window that is already disposed.
        if (mWindow.isDisplayable()) {
            mWindow.dispose();
        }
    }

    /**
     * Registered under the FileInstallListener name while a scan runs.
     */
    private class Progress implements FileInstallListener {

        private final ServiceRegistration<?> sr;
        private final Runnable repaint;
        private int percent = -1;
        private String message = "";

        public Progress(BundleContext ctx, Runnable repaint) {
            this.repaint = repaint;
            String name = FileInstallListener.class.getName();
            sr = ctx.registerService(name, this, null);
        }

        public void scanStarted() {
            repaint.run();
        }

        public void scanStopped() {
            // Forces a full bar at the end and unregisters, so later scan events no longer reach
            // this splash.
            percent = 100;
            message = "";
            sr.unregister();
            repaint.run();
        }

        public void progress(int percent, String message) {
            this.percent = percent;
            this.message = message;
            repaint.run();
        }

        public int getPercent() {
            return percent;
        }

        public String getMessage() {
            return message;
        }
    }

}
