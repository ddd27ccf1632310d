package com.android.circlecolorview;

import com.jj.wancheng.R;

/**
 * Layout resource ids of ColorCircleView, taken from R.layout.
 */
final class Layouts {

    static final int circle_view = R.layout.circle_view;
}
