package se.pelrabex.extensions.store;

import java.io.File;
import java.io.IOException;

/**
 * The repository store that the store extension registers. getServer() is the connected server,
 * or else the local one.
 */
public interface MTStore {

    /**
     * Returns the server of the open server connection, or else the local server.
     */
    MTServer getServer();

    /**
     * Creates an empty local repository in the directory, which must not exist yet.
     */
    void createLocalRepository(File directory) throws IOException;
}
