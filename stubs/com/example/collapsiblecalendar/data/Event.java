package com.example.collapsiblecalendar.data;

import org.joda.time.LocalDate;

/**
 * Stands in for the Event class of the collapsible calendar library (not served by any registry):
 * something that falls on a day. CollapsibleCalendarView marks each such day with a dot.
 */
public abstract class Event {

    public abstract LocalDate getDate();
}
