/*
 * Stand-in for Java Web Start's javax.jnlp API, a host program that is not here: only the
 * members the program calls.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService {

    URL getCodeBase();
}
