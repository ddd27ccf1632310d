/*
 * Turns a task's reminder time into a calendar event placed on the reminder's day.
 */
package com.calsato.android.view;

import com.example.collapsiblecalendar.data.Event;
import com.calsato.android.database.Task;

import org.joda.time.LocalDate;

public class ReminderDay extends Event {
    private long reminderMillis;

    public ReminderDay(Task task) {
        super();
        this.reminderMillis = task.getReminderLong();
    }

    @Override
    public LocalDate getDate() {
        // Joda converts the millis using the default time zone.
        return new LocalDate(reminderMillis);
    }
}
