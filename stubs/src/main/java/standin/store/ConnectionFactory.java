/*
 * Stand-in store: connections to local repositories, servers and server repositories.
 */
package standin.store;

import java.io.File;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;

public class ConnectionFactory implements MTConnectionFactory {

    private final Store store;

    public ConnectionFactory(Store store) {
        this.store = store;
    }

    @Override
    public MTRepositoryConnection connectToLocalRepository(MTRepositoryHeader header, File directory) {
        return new LocalConnection(store, directory);
    }

    @Override
    public MTServerConnection connectToServer(Server server) {
        return new ServerConnection(store, server);
    }

    @Override
    public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {
        return new ServerRepositoryConnection(store, (RepositoryHeader) repository);
    }
}
