/*
 * Imports publish profiles from files, tests files and profiles for compatibility, and publishes
 * with a profile. Profile checks and import fail with PublishProfileException. publish reports
 * through the progress callback and can fail on store access, in a custom publish step or on I/O.
 */
package se.pelrabex.extensions.publish;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public interface PublishService {

    boolean isImportCompatible(File file) throws PublishProfileException;

    PublishProfile importProfile(File file) throws PublishProfileException;

    boolean isCompatible(PublishProfile profile) throws PublishProfileException;

    /**
     * Publishes the store's open repository with the profile and hands the result to the upload
     * profile.
     */
    void publish(PublishProfile profile, UploadProfile upload, ProgressCallback progress, Map<String, Object> properties)
            throws MTAccessException, CustomPublishException, IOException;
}
