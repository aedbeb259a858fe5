package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * Where a publish goes. upload copies the published directory there, first removing the earlier
 * files that the filter accepts.
 */
public interface UploadProfile {

    boolean isEditable();

    void save() throws IOException;

    void remove() throws IOException;

    String getTitle();

    String getDescription();

    URL getURL();

    /**
     * Existing files for which the filter returns true are removed before the contents of source
     * are copied.
     */
    void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException;

    Class<? extends UploadService> getUploadService();

    boolean isWebbable();

    boolean isBrowsable();

    /**
     * Declared to throw MalformedURLException when the browsable address cannot form a URL.
     */
    URL getBrowsableURL() throws MalformedURLException;
}
