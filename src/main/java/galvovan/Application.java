/*
 * Runs the start-up sequence shared by GUI and non-GUI launches, then hands control to a callback
 * supplied by the caller. run stores the USB and Web Start flags in static fields, which the
 * getters expose for the rest of the process. It then works strictly in order: optional splash,
 * application data, default and application profiles, extension framework, optional server
 * connection, callback. runGUI's callback posts creation of the RepositoryManager window to the
 * Swing event thread.
 */
package galvovan;

import galvovan.gui.SplashScreen;
import galvovan.repository.manager.RepositoryManager;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * Starts the program: splash (GUI only), application data, default profiles, the extension
 * framework, the remote server named by "-open", and then the callback on the calling thread.
 */
public class Application {

    /**
     * Decided once, from the os.name system property, when the class loads.
     */
    public static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");
    public static final boolean MAC_OS_X = System.getProperty("os.name").startsWith("Mac");

    private static final String VERSION_NAME = "8.0.0";

    private static boolean usbMode;
    private static boolean webStart;

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static boolean isUSBMode() {
        return usbMode;
    }

    public static boolean isWebStart() {
        return webStart;
    }

    /**
     * The base URL that Main sets from "-open -b".
     */
    public static Optional<String> getBaseUrl() {
        return Optional.ofNullable(System.getProperty("2c8.base.url"));
    }

    public static Optional<String> getBaseUrlUuid() {
        // Builds a name-based (MD5, version 3) UUID from the URL's UTF-8 bytes, so the same base
        // URL always maps to the same UUID. The result is empty when no base URL is set.
        return getBaseUrl().map(url -> UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    public static void runGUI(boolean usb, boolean jnlp, CommandLine cmd) {
        run(true, usb, jnlp, cmd, () -> SwingUtilities.invokeLater(() -> new RepositoryManager().setVisible(true)));
    }

    public static void run(boolean gui, boolean usb, boolean jnlp, CommandLine cmd, Runnable callback) {
        // Written before any other step, so code run later during start-up already sees them
        // through isUSBMode and isWebStart.
        usbMode = usb;
        webStart = jnlp;
        SplashScreen splash = null;
        if (gui) {
            splash = new SplashScreen();
            splash.show();
        }

        new AppData(Version.valueOf(VERSION_NAME));
        new DefaultProfiles().loadDefaultProfiles();
        // Rebuilds the application profile from scratch after the default profiles are loaded,
        // replacing any instance an earlier instance() call created.
        ApplicationProfileDudemeister.initProfile();

        ExtensionFramework.init();
        if (splash != null) {
            // Installed before startExtensions, so the splash listens on the context while the
            // extensions start.
            splash.installListener(ExtensionFramework.getContext());
        }
        ExtensionFramework.startExtensions();

        // Without a command line or a remote option, no connection is attempted.
        if (cmd != null && cmd.hasOption("remote")) {
            connectToServer(cmd, gui);
        }
        callback.run();
    }

    /**
     * A failure is shown to the user, and the start goes on without the server.
     */
    private static void connectToServer(CommandLine cmd, boolean gui) {
        try {
            Server server = new Server();
            server.setHostname(cmd.getOptionValue("host"));
            // A missing port makes parseInt throw, and a missing ssl value parses as false. Every
            // exception lands in the catch below and does not abort start-up.
            server.setHttpPort(Integer.parseInt(cmd.getOptionValue("port")));
            server.setSsl(Boolean.parseBoolean(cmd.getOptionValue("ssl")));
            MTServerConnection connection = ExtensionFramework.getService(MTConnectionFactory.class).connectToServer(server);
            connection.setUsername(cmd.getOptionValue("username"));
            connection.setPassword(cmd.getOptionValue("password"));
            connection.open();
        } catch (Exception ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, "Could not connect to the server", ex);
            if (gui) {
                String message = "Could not connect to the server: " + ex.getMessage();
                // Posted to the Swing event thread because run executes on the caller's thread. A
                // failed connection never keeps the callback from running.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, "Server", JOptionPane.ERROR_MESSAGE));
            }
        }
    }
}
