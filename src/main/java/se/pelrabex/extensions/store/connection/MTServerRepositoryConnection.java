/*
 * Repository connection that reaches its server connection and chooses a workspace by ID.
 */
package se.pelrabex.extensions.store.connection;

public interface MTServerRepositoryConnection extends MTRepositoryConnection {

    MTServerConnection getServerConnection();

    void setWorkspaceID(String workspaceID);
}
