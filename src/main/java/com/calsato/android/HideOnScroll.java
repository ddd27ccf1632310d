/*
 * Slides a floating action button out of view while a vertical nested scroll moves content down,
 * and back when it moves up. One hidden flag is kept so each direction animates only when the
 * state changes. When shown again, the button is lifted above the quick add layout in the same
 * coordinator if that layout is visible.
 */
package com.calsato.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jj.wancheng.R;

public class HideOnScroll extends FloatingActionButton.Behavior {

    private boolean hidden = false;

    /**
     * A constructor with this signature lets CoordinatorLayout create the behaviour from a layout
     * attribute.
     */
    public HideOnScroll(Context context, AttributeSet attrs) {

    }

    // Only react to vertical nested scrolling
    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                     @NonNull FloatingActionButton child,
                     @NonNull View directTargetChild,
                     @NonNull View target,
                     int nestedScrollAxes,
                     int type) {

        // Equality is exact, so a scroll that reports both axes is not tracked.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent,
                    @NonNull FloatingActionButton child,
                    @NonNull View dependency) {

        // Any RecyclerView sibling counts as a dependency of the button.
        return dependency instanceof RecyclerView;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                               @NonNull FloatingActionButton child,
                               @NonNull View target,
                               int dxConsumed,
                               int dyConsumed,
                               int dxUnconsumed,
                               int dyUnconsumed,
                               int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, type);

        if (dyConsumed > 0 && ! hidden) {
            // user is scrolling down and the FAB is currently shown
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

            int fabBottomMargin = params.bottomMargin;
            // The button moves down by its own height plus the gap below it, e.g. 56 + 16 = 72 px.
            int translation = child.getHeight() + fabBottomMargin;

            child.animate().translationY(translation).setInterpolator(new LinearInterpolator()).start();
            // Set right after starting the animation so further scroll events in the same
            // direction don't restart it.
            hidden = true;
        }
        else if (dyConsumed < 0 && hidden || dyConsumed == 0 && dyUnconsumed < 0 && hidden) {
            // user is scrolling up and the FAB is currently hidden
            float translation = 0;
            // Showing also fires when the list is already at its top, where nothing is consumed
            // and the upward delta is left unconsumed.
            LinearLayout quickAddView = coordinatorLayout.findViewById(R.id.quick_add_layout);
            if (quickAddView.getVisibility() == View.VISIBLE) {
                // A visible quick add bar 120 px tall gives -120, so the button rests above the
                // bar instead of over it.
                translation = -quickAddView.getHeight();
            }

            child.animate().translationY(translation).setInterpolator(new LinearInterpolator()).start();
            hidden = false;
        }
    }
}
