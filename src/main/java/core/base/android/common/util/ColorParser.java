/*
 * Hands colour strings straight to Color.parseColor and returns its packed ARGB int.
 */
package core.base.android.common.util;

import android.graphics.Color;

/**
 * Parses colour strings such as "#rrggbb" or "#aarrggbb".
 */
public class ColorParser {
    public static int parse(String color) {
        return Color.parseColor(color);
    }
}
