/*
 * Turns color text into an ARGB int through Android's Color.parseColor.
 */
package com.solvavo.api.ui;

import android.graphics.Color;

public final class ColorParser {

    /** Parses "#RRGGBB" or "#AARRGGBB" into a color int. */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
