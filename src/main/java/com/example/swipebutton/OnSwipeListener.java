package com.example.swipebutton;

/**
 * Invoked from the touch listener on release, with at most one callback per release.
 */
public interface OnSwipeListener {

    /**
     * Called when the user hits the right side of the swipe
     * button
     */
    void onDismiss();

    /**
     * Called when the user hits the left side of the swipe button
     */
    void onSnooze();
}
