/*
 * Checks that color text is hex that ColorParser reads; matches tests the whole string.
 */
package runtime;

public final class ColorValidator {

    /** True for "#RRGGBB" or "#AARRGGBB", the form that ColorParser reads. */
    public static boolean isValidColor(String color) {
        return color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }
}
