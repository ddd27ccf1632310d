/*
 * Receives a move between two adapter positions and the end of a drag.
 */
package com.calsato.android;

public interface ItemTouchListener {

    boolean moveItem(int oldPosition, int newPosition);

    void onDropped();
}
