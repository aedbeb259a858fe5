/*
 * Titled repository entry that lists its workspaces or expands into a full repository.
 */
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTRepositoryHeader {

    String getTitle();

    List<MTWorkspaceHeader> findWorkspaceHeaders() throws MTAccessException;

    MTRepository expand() throws MTAccessException;
}
