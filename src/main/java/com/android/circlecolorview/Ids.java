package com.android.circlecolorview;

import com.jj.wancheng.R;

/**
 * View ids of ColorCircleView's layout, taken from R.id.
 */
final class Ids {

    static final int selected_checkmark = R.id.selected_checkmark;
}
