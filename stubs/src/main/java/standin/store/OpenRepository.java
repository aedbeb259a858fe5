/*
 * Stand-in store: the open repository, local or on a server.
 */
package standin.store;

import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;

public interface OpenRepository {

    String getTitle();

    List<String> getItems() throws MTAccessException;
}
