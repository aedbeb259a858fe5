/*
 * Stand-in for Java Web Start's javax.jnlp API.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {

    public UnavailableServiceException(String message) {
        super(message);
    }
}
