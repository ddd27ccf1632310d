package com.calsato.android.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jj.wancheng.R;

import i.d.a.a.a.g.a;

public class HeaderViewHolder extends a {
    private final TextView headerView;

    /**
     * Public and mutable. Reassigning it changes the view that j() returns.
     */
    public ConstraintLayout containerLayout;

    public HeaderViewHolder(View view) {
        super(view);
        headerView = view.findViewById(R.id.header);
        containerLayout = view.findViewById(R.id.container);
    }

    public void setHeaderText(String headerText) {
        headerView.setText(headerText);
    }

    @Override
    public View j() {
        return containerLayout;
    }
}
