/*
 * Hooks a view holder implements to react when it is picked up and dropped.
 */
package com.calsato.android;

public interface DragViewHolder {

    void onSelected();

    void onRelease();
}
