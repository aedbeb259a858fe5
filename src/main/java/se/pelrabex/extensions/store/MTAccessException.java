/*
 * Checked exception for failed store access, with or without an underlying cause.
 */
package se.pelrabex.extensions.store;

public class MTAccessException extends Exception {

    public MTAccessException(String message) {
        super(message);
    }

    public MTAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
