package com.calsato.android;

/**
 * One pass of alarmPattern lasts 0 + 400 + 200 + 400 = 1000 ms. Even indices are waits and odd
 * indices are vibrations.
 */
public class VibrationPatterns {

    /**
     * Vibration pattern in milliseconds.
     * Format: {startDelay, vibrateDuration, pauseDuration, vibrateDuration}
     */
    public static final long[] alarmPattern = new long[]{0, 400, 200, 400};
}
