/*
 * Colour transformer described by a single RGB colour.
 */
package se.pelrabex.extensions.store;

import java.awt.Color;

public interface MTRgbColorTransformer extends MTColorTransformer {

    Color getColor();
}
