package se.pelrabex.extensions.store;

/**
 * A repository on a server, as expanded from its header.
 */
public interface MTRepository {

    /**
     * Obtained from MTRepositoryHeader.expand, which may fail with MTAccessException.
     */
    String getTitle();
}
