package se.pelrabex.extensions.ui;

/**
 * Told of the extensions' start: scanStarted, progress per extension, scanStopped.
 */
public interface FileInstallListener {

    void scanStarted();

    void scanStopped();

    /**
     * percent rises to 100; message is the class name of the extension just handled.
     */
    void progress(int percent, String message);
}
