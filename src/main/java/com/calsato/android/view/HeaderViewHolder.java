/*
 * Holds a section header row in a draggable, swipeable list, setting its text and giving the swipe
 * library the container it moves.
 */
package com.calsato.android.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jj.wancheng.R;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

public class HeaderViewHolder extends AbstractDraggableSwipeableItemViewHolder {
    private final TextView headerView;

    /**
     * Public and mutable. Reassigning it changes the view that getSwipeableContainerView() returns.
     */
    public ConstraintLayout containerLayout;

    /**
     * Both views are looked up once here, so the layout must contain the header and container ids.
     */
    public HeaderViewHolder(View view) {
        super(view);
        headerView = view.findViewById(R.id.header);
        containerLayout = view.findViewById(R.id.container);
    }

    public void setHeaderText(String headerText) {
        headerView.setText(headerText);
    }

    @Override
    public View getSwipeableContainerView() {
        return containerLayout;
    }
}
