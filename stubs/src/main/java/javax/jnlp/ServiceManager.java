/*
 * Stand-in for Java Web Start's javax.jnlp API. Without Web Start no service is available, so
 * every lookup throws UnavailableServiceException.
 */
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException(name + " is not available outside Java Web Start");
    }
}
