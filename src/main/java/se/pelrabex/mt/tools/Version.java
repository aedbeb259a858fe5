package se.pelrabex.mt.tools;

import java.util.Arrays;

/**
 * A dotted version number such as "8.0.1", compared part by part.
 */
public class Version implements Comparable<Version> {

    private final String name;
    private final int[] parts;

    private Version(String name, int[] parts) {
        this.name = name;
        this.parts = parts;
    }

    /**
     * Returns null when the text is not a dotted version number.
     */
    public static Version valueOf(String text) {
        // Only digits separated by dots: "8.0.1" passes, while "8.0-beta", "" and "8..1" give
        // null.
        if (text == null || !text.matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        return new Version(text, Arrays.stream(text.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public int compareTo(Version other) {
        // Compares part by part, and a shorter prefix sorts first: 8.0 < 8.0.1 and 8.10 > 8.9.
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public String toString() {
        return name;
    }
}
