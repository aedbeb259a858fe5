package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.store.MTAccessException;

/**
 * An open connection is the store's open repository until it is closed.
 */
public interface MTRepositoryConnection {

    boolean isCurrentVersion();

    /**
     * Opening may fail with MTAccessException; until close, publishing uses this repository.
     */
    void open() throws MTAccessException;

    void close();
}
