package com.android.circlecolorview;

import com.jj.wancheng.R;

/**
 * Styleable attributes of ColorCircleView, taken from R.styleable.
 */
final class Styleables {

    static final int[] ColorCircleView = R.styleable.ColorCircleView;

    static final int ColorCircleView_circle_color = R.styleable.ColorCircleView_circle_color;

    static final int ColorCircleView_circle_outlineWidth = R.styleable.ColorCircleView_circle_outlineWidth;

    static final int ColorCircleView_circle_outlineColor = R.styleable.ColorCircleView_circle_outlineColor;

    static final int ColorCircleView_circle_checkColor = R.styleable.ColorCircleView_circle_checkColor;
}
