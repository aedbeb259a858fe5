/*
 * Empty interface; an upload profile names its implementing class through getUploadService.
 */
package se.pelrabex.extensions.uploadservice;

public interface UploadService {
}
