/*
 * Stand-in (stubs/) for net.margaritov.preference.colorpicker.ColorPickerPreference of the
 * android-colorpickerpreference library (not served). The app uses only its two converters
 * between a colour int and the "#AARRGGBB" text kept in the settings.
 */
package net.margaritov.preference.colorpicker;

import android.graphics.Color;

public class ColorPickerPreference {

    private ColorPickerPreference() {
    }

    /** "#AARRGGBB" for a colour. */
    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }

    /** The colour of "#RRGGBB", "#AARRGGBB" or a colour name; a malformed text throws. */
    public static int convertToColorInt(String argb) throws IllegalArgumentException {
        if (argb != null && !argb.startsWith("#") && argb.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            argb = "#" + argb;
        }
        return Color.parseColor(argb);
    }
}
