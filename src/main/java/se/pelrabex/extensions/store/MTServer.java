package se.pelrabex.extensions.store;

import java.awt.Color;
import java.util.List;

public interface MTServer {

    /**
     * True for the local server, whose repositories are the local repository directories.
     */
    boolean isLocal();

    List<MTRepositoryHeader> findRepositoryHeaders() throws MTAccessException;

    /**
     * Transformers come from the server, so their implementation depends on it.
     */
    MTRgbColorTransformer createRgbColorTransformer(Color color);

    /**
     * Each argument is a shift between -1.0 and 1.0, as MTHsbColorTransformer states.
     */
    MTHsbColorTransformer createHsbColorTransformer(float hue, float saturation, float brightness);
}
