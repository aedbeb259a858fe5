/*
 * Checked exception that PublishService's profile checks and import throw.
 */
package se.pelrabex.extensions.publish;

public class PublishProfileException extends Exception {

    public PublishProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
