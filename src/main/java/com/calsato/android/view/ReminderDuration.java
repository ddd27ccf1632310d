/*
 * Holds a reminder offset in minutes and turns it into a bare number plus an upper-cased unit
 * label. Both methods pick the largest unit, day before hour before minute, that divides the value
 * with no remainder. They test the same conditions in the same order, so a number from
 * formatCompact always pairs with the label from getUnitLabel.
 */
package com.calsato.android.view;

import android.content.res.Resources;

import com.jj.wancheng.R;

public class ReminderDuration {
    /**
     * Offset in minutes; days are 1440 minutes and hours 60.
     */
    private int minutes;

    public ReminderDuration(int duration) {
        minutes = duration;
    }

    public int getMinutes() {
        return minutes;
    }

    /**
     * For example, 2880 gives "2" (days), 120 gives "2" (hours), 90 gives "90" (minutes), and 0
     * falls through to "0".
     */
    public String formatCompact() {
        int days = minutes / (60 * 24);
        int daysRemainder = minutes % (60 * 24);
        if (days > 0 && daysRemainder == 0) {
            return Integer.toString(days);
        }

        int hours = minutes / 60;
        int hoursRemainder = minutes % 60;
        if (hours > 0 && hoursRemainder == 0) {
            return Integer.toString(hours);
        }

        return Integer.toString(minutes);
    }

    /**
     * Hours get three labels (one, two, more), with a separate string for exactly two; 0 minutes
     * uses the plural minutes label.
     */
    public String getUnitLabel(Resources resources) {
        int days = minutes / (60 * 24);
        int daysRemainder = minutes % (60 * 24);
        if (days == 1 && daysRemainder == 0) {
            return resources.getString(R.string.plural_day).toUpperCase();
        }
        if (days > 1 && daysRemainder == 0) {
            return resources.getString(R.string.plural_days).toUpperCase();
        }

        int hours = minutes / 60;
        int hoursRemainder = minutes % 60;
        if (hours == 1 && hoursRemainder == 0) {
            return resources.getString(R.string.plural_hour).toUpperCase();
        }
        if (hours == 2 && hoursRemainder == 0) {
            return resources.getString(R.string.plural_two_hours).toUpperCase();
        }
        if (hours > 2 && hoursRemainder == 0) {
            return resources.getString(R.string.plural_hours).toUpperCase();
        }

        if (minutes == 1) {
            return resources.getString(R.string.plural_minute).toUpperCase();
        }

        return resources.getString(R.string.plural_minutes).toUpperCase();
    }
}
