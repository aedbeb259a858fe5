package se.pelrabex.extensions.store;

/**
 * Shifts hue, saturation and brightness, each by -1.0 to 1.0.
 */
public interface MTHsbColorTransformer extends MTColorTransformer {

    /**
     * Each getter returns a shift between -1.0 and 1.0, not an absolute value.
     */
    float getHue();

    float getSaturation();

    float getBrightness();
}
