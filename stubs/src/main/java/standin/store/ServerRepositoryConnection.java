/*
 * Stand-in store: a connection to a workspace of a server repository; its items are the files
 * in the workspace on the server.
 */
package standin.store;

import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;

public class ServerRepositoryConnection implements MTServerRepositoryConnection, OpenRepository {

    private final Store store;
    private final RepositoryHeader repository;
    private String workspaceID;

    ServerRepositoryConnection(Store store, RepositoryHeader repository) {
        this.store = store;
        this.repository = repository;
    }

    @Override
    public MTServerConnection getServerConnection() {
        return repository.connection;
    }

    @Override
    public void setWorkspaceID(String workspaceID) {
        this.workspaceID = workspaceID;
    }

    @Override
    public boolean isCurrentVersion() {
        return true;
    }

    @Override
    public void open() throws MTAccessException {
        getItems();
        store.setOpenRepository(this);
    }

    @Override
    public void close() {
        store.closed(this);
    }

    @Override
    public String getTitle() {
        return repository.getTitle();
    }

    @Override
    public List<String> getItems() throws MTAccessException {
        return repository.connection.lines(repository.path() + "/" + ServerConnection.encode(workspaceID) + "/items");
    }
}
