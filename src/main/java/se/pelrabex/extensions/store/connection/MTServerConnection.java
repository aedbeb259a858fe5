package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.store.MTAccessException;

/**
 * While open, the store's server is this connection's server.
 */
public interface MTServerConnection {

    void setUsername(String username);

    void setPassword(String password);

    /**
     * While open, MTStore.getServer returns this connection's server.
     */
    void open() throws MTAccessException;

    void close();
}
