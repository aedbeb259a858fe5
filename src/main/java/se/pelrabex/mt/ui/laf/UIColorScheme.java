/*
 * Holds shared colour constants, each one opaque because it is built from a 24-bit RGB value.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

public class UIColorScheme {

    public static final Color PELRABEX_WINDOW_BORDER = new Color(0x8c8c8c);
    public static final Color PELRABEX_TEXT_COLOR = new Color(0x333333);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(0xf28c28);
}
