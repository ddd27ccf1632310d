package com.android.circlecolorview;

import android.graphics.Color;

/**
 * Utility class for managing the color effects.
 */
public final class ColorUtils {

    /**
     * Darkens a given color.
     */
    static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Halving the HSV value, e.g. 0.8 to 0.4, keeps the hue. HSVToColor returns an opaque
        // color, so any input alpha is dropped.
        hsv[2] *= 0.5f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Checks whether the luminance of the color is below 0.45.
     *
     * @param color RGB value.
     * @return boolean.
     */
    public static boolean isLightColor(int color) {
        double lightnessRatio = androidx.core.graphics.ColorUtils.calculateLuminance(color);
        // Returns true only when the value computed above is below 0.45.
        return lightnessRatio < 0.45;
    }
}
