package com.calsato.android;

import com.jj.wancheng.R;

/**
 * Styleable attribute arrays of the app's own views, taken from R.styleable.
 */
public final class Styleable {

    /**
     * Indexes: 0 = maxValue, 1 = minValue, 2 = unit (see values/settings.xml).
     */
    public static final int[] NumberPickerPreference = R.styleable.NumberPickerPreference;
}
