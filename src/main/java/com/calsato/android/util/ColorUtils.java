/*
 * Static color helpers built on androidx ColorUtils and Android's Color class. They blend, darken
 * and classify ARGB ints, and pick list colors from resources or from a SubTaskList. Alpha inputs
 * are clamped to 0–255 before reaching androidx, which rejects out-of-range alpha.
 */
package com.calsato.android.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;

import java.util.Random;

public class ColorUtils {

    /**
     * Draws rgb2 at the given alpha over rgb1. Over an opaque rgb1, alpha 0 returns rgb1, 255
     * returns rgb2 fully opaque, and 128 gives roughly a half mix.
     */
    public static int blendWithAlpha(int rgb1, int rgb2, int alpha) {
        alpha = clampChannel(alpha);
        return androidx.core.graphics.ColorUtils.compositeColors(withAlpha(rgb2, alpha), rgb1);
    }

    public static int withAlpha(int argb, int alpha) {
        alpha = clampChannel(alpha);
        return androidx.core.graphics.ColorUtils.setAlphaComponent(argb, alpha);
    }

    /**
     * Example: 300 becomes 255, -5 becomes 0, and 128 is kept.
     */
    private static int clampChannel(int ch) {
        if (ch > 255) {
            ch = 255;
        } else if (ch < 0) {
            ch = 0;
        }
        return ch;
    }

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness to 85% while keeping hue and saturation, e.g. a value of 1.0 becomes
        // 0.85.
        hsv[2] *= 0.85f; // value component
        return Color.HSVToColor(hsv);
    }

    public static ColorStateList taskListColorStates(Context context) {
        // Order matters here. ColorStateList uses the first matching state set, and the empty set
        // matches every state, so it must come last.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{}  // unchecked
        };

        final int[] colors = new int[]{
                androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent),
                TaskHelper.resolveThemeDataValue(context, R.attr.colorIconTint)
        };

        return new ColorStateList(states, colors);
    }

    public static int listColor(Context context, SubTaskList subTaskList) {
        // Without a list, the theme's primary color is the fallback.
        if (subTaskList == null) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary);
        } else {
            return subTaskList.getColor();
        }
    }

    public static int randomListColor(Context context) {
        int[] colors = context.getResources().getIntArray(R.array.task_list_colors);
        Random rnd = new Random();
        // nextInt throws IllegalArgumentException if the resource array is empty.
        int index = rnd.nextInt(colors.length);
        return colors[index];
    }

    public static boolean isDarkColor(int color) {
        // Relative luminance runs from 0 for black to 1 for white, and anything below 0.45 counts
        // as dark.
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.45;
    }

}
