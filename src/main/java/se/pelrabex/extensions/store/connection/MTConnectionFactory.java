package se.pelrabex.extensions.store.connection;

import java.io.File;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;

public interface MTConnectionFactory {

    /**
     * The header may be null; the directory names the repository.
     */
    MTRepositoryConnection connectToLocalRepository(MTRepositoryHeader header, File directory);

    /**
     * The Server holds only host, HTTP port and SSL; credentials are set on the returned
     * connection.
     */
    MTServerConnection connectToServer(Server server);

    MTServerRepositoryConnection connectToServerRepository(MTRepository repository);
}
