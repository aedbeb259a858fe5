/*
 * Checked exception that PublishService.publish throws, with a message and cause.
 */
package se.pelrabex.extensions.publish.custom;

public class CustomPublishException extends Exception {

    public CustomPublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
