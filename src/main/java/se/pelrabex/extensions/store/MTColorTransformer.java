package se.pelrabex.extensions.store;

/**
 * Changes the colours a view paints with: an RGB or an HSB transformer.
 */
public interface MTColorTransformer {
}
