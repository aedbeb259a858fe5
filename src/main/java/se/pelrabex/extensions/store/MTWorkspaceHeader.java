/*
 * A workspace listed under a repository header, with title and ID.
 */
package se.pelrabex.extensions.store;

public interface MTWorkspaceHeader {

    String getTitle();

    String getID();
}
