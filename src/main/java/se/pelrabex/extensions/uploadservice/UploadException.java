/*
 * Checked exception that UploadProfile.upload throws, with a message and cause.
 */
package se.pelrabex.extensions.uploadservice;

public class UploadException extends Exception {

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
