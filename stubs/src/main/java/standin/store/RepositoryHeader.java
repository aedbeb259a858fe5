/*
 * Stand-in store: a repository of the local server (no workspaces) or of a server.
 */
package standin.store;

import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

public class RepositoryHeader implements MTRepositoryHeader, MTRepository {

    final ServerConnection connection;
    private final String title;

    RepositoryHeader(ServerConnection connection, String title) {
        this.connection = connection;
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public List<MTWorkspaceHeader> findWorkspaceHeaders() throws MTAccessException {
        if (connection == null) {
            return List.of();
        }
        return connection.lines(path()).stream().map(Workspace::new).collect(Collectors.toList());
    }

    @Override
    public MTRepository expand() {
        return this;
    }

    String path() {
        return "/repositories/" + ServerConnection.encode(title) + "/workspaces";
    }

    /**
     * A workspace's ID is its name.
     */
    record Workspace(String name) implements MTWorkspaceHeader {

        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public String getID() {
            return name;
        }
    }
}
