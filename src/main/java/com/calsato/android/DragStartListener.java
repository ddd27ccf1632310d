/*
 * Callback that receives a RecyclerView view holder whose drag should begin.
 */
package com.calsato.android;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}
