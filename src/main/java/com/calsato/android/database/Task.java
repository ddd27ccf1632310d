/*
 * Holds one to-do item as a database row, with ORMLite column annotations and Gson names on the
 * sync fields, and works out its reminder schedule and completion state. Constructors set created
 * to now and taskId to the current millisecond. Reminder reads go through getReminderDate, which
 * uses the next hour when no reminder is stored. getNextAlarm moves that date forward by the
 * repeat rule, and isComplete and nextAlarmValid check the result against getRepeatUntilCalendar.
 * For repeating reminders, completion is judged from completedDate being today, not from the
 * stored flag alone, and toCsv and getShareContent turn the task into export and share text.
 */
package com.calsato.android.database;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.jj.wancheng.R;
import com.calsato.android.util.DateUtils2;

import java.util.Calendar;
import java.util.Date;

public class Task {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private Date created;
    @DatabaseField
    private Date modified;
    /**
     * Id stamped from the creation time in milliseconds, kept apart from the generated row id.
     */
    @DatabaseField(columnName = "task_id")
    private long taskId;
    /**
     * taskListId of the owning list, read and written through getSubTaskListId and
     * setSubTaskListId.
     */
    @DatabaseField(columnName = "list_id")
    private long taskListId;
    @DatabaseField
    private String title;
    @DatabaseField
    private String notes;
    @DatabaseField
    private boolean reminderEnabled;
    @DatabaseField
    private Date reminder;
    /**
     * Repeat code read by getNextAlarm: 0 never, 1 daily, 2 weekly, 3 monthly, 4 yearly, 5 chosen
     * weekdays, 6 hands over to advancedRepeatType.
     */
    @DatabaseField
    private int reminderRepeat;
    @DatabaseField
    private Date snoozeDate;
    /**
     * Boxed so it can be null; isComplete treats null as not complete.
     */
    @DatabaseField
    private Boolean completed;
    /**
     * Set to now by setCompleted(true) and cleared by setCompleted(false).
     */
    @DatabaseField
    private Date completedDate;
    @DatabaseField
    private boolean notificationVisible;
    @DatabaseField
    private int priority;
    @DatabaseField
    private boolean highlight;
    @DatabaseField
    private int userPriority;
    @DatabaseField
    @SerializedName("self_link")
    private String selfLink;
    @DatabaseField
    private String uuid;
    @DatabaseField
    @SerializedName("is_deleted")
    private boolean isDeleted;
    @DatabaseField
    private Date repeatUntil;
    /**
     * 0 means the series has no end date, 1 means it ends at repeatUntil, as isComplete and
     * nextAlarmValid read it.
     */
    @DatabaseField
    private int repeatUntilType;
    @DatabaseField
    private int interval;
    /**
     * Bitmask from DateUtils2.daysToBitmask, decoded by getDaysOfWeek.
     */
    @DatabaseField
    private int daysOfWeek;
    @DatabaseField
    private int reminderType;
    @DatabaseField
    private boolean dueDateEnabled;
    /**
     * Used only when reminderRepeat is 6: 0 day, 1 week, 2 month, 3 year, 4 minute, 5 hour, each
     * stepped by interval.
     */
    @DatabaseField
    private int advancedRepeatType;
    /**
     * Value 2 moves the alarm earlier through DateUtils2.subtractAdvance, using
     * reminderAdvanceInterval and reminderAdvance.
     */
    @DatabaseField
    private int reminderAdvanceType;
    @DatabaseField
    private int reminderAdvanceInterval;
    @DatabaseField
    private int reminderAdvance;
    /**
     * Snapshot of taskListId taken by setDeletedSubListId.
     */
    @DatabaseField
    private long deletedSubListId;
    @DatabaseField
    private String subTasks;
    @DatabaseField
    private boolean subTasksExpanded;

    /**
     * Starts with a reminder at the next hour but disabled. When complete is true, setCompleted
     * also stamps completedDate.
     */
    public Task(long taskListId, String title, String notes, boolean complete) {
        this.created = new Date();
        this.taskListId = taskListId;
        this.title = title;
        this.notes = notes;
        this.taskId = System.currentTimeMillis();
        this.reminderEnabled = false;
        this.reminder = DateUtils2.nextHour();
        setCompleted(complete);
    }

    /**
     * Unlike the four-argument form, leaves reminder null, so reads fall back to the next hour at
     * the time of the call.
     */
    public Task(long taskListId, String title, String notes) {
        this.created = new Date();
        this.taskListId = taskListId;
        this.title = title;
        this.notes = notes;
        this.taskId = System.currentTimeMillis();
        this.reminderEnabled = false;
        this.reminder = null;
        this.isDeleted = false;
        setCompleted(false);
    }

    /**
     * Uses empty title and notes rather than null, because getTitle and getNotes call trim.
     */
    public Task(long taskListId) {
        this.created = new Date();
        this.taskListId = taskListId;
        this.title = "";
        this.notes = "";
        this.taskId = System.currentTimeMillis();
        this.reminderEnabled = false;
        this.reminder = null;
        this.isDeleted = false;
        setCompleted(false);
    }

    /**
     * No-argument form lets ORMLite create the object before it fills the fields from a row.
     */
    public Task() { }

    /**
     * Copies a task into the same list under a new taskId and creation time. id, uuid, selfLink,
     * modified, notificationVisible and subTasks are not carried over, so isSynced is false for
     * the copy. The reminder is read through getReminderDate, so a source with no reminder gives
     * the copy a fixed next-hour date.
     */
    public Task(Task task) {
        this.created = new Date();
        this.taskListId = task.getSubTaskListId();
        this.title = task.getTitle();
        this.notes = task.getNotes();
        this.taskId = System.currentTimeMillis();
        this.reminder = task.getReminderDate();
        this.reminderEnabled = task.isReminderEnabled();
        this.reminderRepeat = task.getReminderRepeatType();
        this.priority = task.getPriority();
        this.highlight = task.isHighlight();
        this.userPriority = task.userPriority();
        this.snoozeDate = task.snoozeDate;
        this.completed = task.completed;
        this.completedDate = task.completedDate;
        this.repeatUntil = task.getRepeatUntil();
        this.repeatUntilType = task.getRepeatUntilType();
        this.interval = task.getInterval();
        this.daysOfWeek = task.getDaysOfWeekRaw();
        this.reminderType = task.getReminderType();
        this.dueDateEnabled = task.getDueDateEnabled();
        this.advancedRepeatType = task.getAdvancedRepeatType();
        this.reminderAdvanceType = task.getReminderAdvanceType();
        this.reminderAdvanceInterval = task.getReminderAdvanceInterval();
        this.reminderAdvance = task.getReminderAdvance();
        this.deletedSubListId = task.getDeletedSubListId();
        this.isDeleted = task.isDeleted();
        this.subTasksExpanded = task.getSubTasksExpanded();
    }

    /**
     * Same copy as the one-argument form, but placed in listId instead of the source's list.
     */
    public Task(Task task, long listId) {
        this.created = new Date();
        this.taskListId = listId;
        this.title = task.getTitle();
        this.notes = task.getNotes();
        this.taskId = System.currentTimeMillis();
        this.reminder = task.getReminderDate();
        this.reminderEnabled = task.isReminderEnabled();
        this.reminderRepeat = task.getReminderRepeatType();
        this.priority = task.getPriority();
        this.highlight = task.isHighlight();
        this.userPriority = task.userPriority();
        this.snoozeDate = task.snoozeDate;
        this.completed = task.completed;
        this.completedDate = task.completedDate;
        this.repeatUntil = task.getRepeatUntil();
        this.repeatUntilType = task.getRepeatUntilType();
        this.interval = task.getInterval();
        this.daysOfWeek = task.getDaysOfWeekRaw();
        this.reminderType = task.getReminderType();
        this.dueDateEnabled = task.getDueDateEnabled();
        this.advancedRepeatType = task.getAdvancedRepeatType();
        this.reminderAdvanceType = task.getReminderAdvanceType();
        this.reminderAdvanceInterval = task.getReminderAdvanceInterval();
        this.reminderAdvance = task.getReminderAdvance();
        this.deletedSubListId = task.getDeletedSubListId();
        this.isDeleted = task.isDeleted();
        this.subTasksExpanded = task.getSubTasksExpanded();
    }

    public int getId() {
        return this.id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Calendar calendar) {
        this.created = new Date(calendar.getTimeInMillis());
    }

    public Calendar getCreatedCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(created);
        return calendar;
    }

    public String getCreatedString(Context context) {
        return DateUtils2.formatDateTime(context, created);
    }

    public Date getModified() {
        return modified;
    }

    public long getTaskId() {
        return this.taskId;
    }

    /**
     * Trims on read as well as on write, so values set raw by constructors or updateValuesFrom
     * come back trimmed.
     */
    public String getTitle() {
        return this.title.trim();
    }

    public void setTitle(String title) {
        this.title = title.trim();
    }

    public String getNotes() {
        return this.notes.trim();
    }

    public void setNotes(String notes) {
        this.notes = notes.trim();
    }

    public boolean isReminderEnabled() {
        return reminderEnabled;
    }

    public void setReminderEnabled(boolean isReminderEnabled) {
        this.reminderEnabled = isReminderEnabled;
    }

    public int getReminderRepeatType() {
        return reminderRepeat;
    }

    public void setReminderRepeatType(int reminderRepeat) {
        this.reminderRepeat = reminderRepeat;
    }

    public int getReminderType() {
        return reminderType;
    }

    public void setReminderType(int type) {
        this.reminderType = type;
    }

    /**
     * Never returns null. With no stored reminder it computes DateUtils2.nextHour() on each call,
     * so two calls can return different times.
     */
    public Date getReminderDate() {
        if (reminder == null) {
            return DateUtils2.nextHour();
        }
        return reminder;
    }

    /**
     * Alarm moment. With reminderAdvanceType 2 it is the reminder moved earlier by the advance
     * settings; otherwise it is the reminder itself. With no reminder it is the next hour, and no
     * advance is applied.
     */
    public Date getReminderAdvanceDate() {
        if (reminder == null) {
            return DateUtils2.nextHour();
        } else if (reminderAdvanceType == 2) {
            return DateUtils2.subtractAdvance(reminder, reminderAdvanceInterval, reminderAdvance);
        } else {
            return reminder;
        }
    }

    /**
     * Builds a new Calendar on each call, so getNextAlarm can add to it without touching the
     * stored reminder.
     */
    public Calendar getReminderCalendar(boolean advanceReminder) {
        Calendar calendar = Calendar.getInstance();
        if (advanceReminder) {
            calendar.setTime(getReminderAdvanceDate());
        } else {
            calendar.setTime(getReminderDate());
        }
        return calendar;
    }

    public long getReminderLong() {
        return getReminderDate().getTime();
    }

    public void setReminder(Calendar calendar) {
        this.reminder = new Date(calendar.getTimeInMillis());
    }

    public void setReminder(Date reminder) {
        this.reminder = reminder;
    }

    /**
     * completed must be non-null here, because the if unboxes it. true stamps completedDate with
     * now; false clears it.
     */
    public void setCompleted(Boolean completed) {
        this.completed = completed;
        if (completed) {
            completedDate = new Date();
        } else {
            completedDate = null;
        }
    }

    /**
     * Replaces only completedDate and leaves the completed flag as it is.
     */
    public void setCompleted(Calendar calendar) {
        this.completedDate = calendar.getTime();
    }

    public Calendar getCompletedCalendar() {
        Calendar calendar = Calendar.getInstance();
        // Falls back to now when the task has no completion date.
        calendar.setTime(completedDate == null ? new Date() : completedDate);
        return calendar;
    }

    public String getCompletedDateString(Context context) {
        return DateUtils2.formatCompleted(context, completedDate);
    }

    /**
     * Raw stored flag, unboxed, so completed must be non-null. isComplete adds the repeat rules on
     * top.
     */
    public boolean getComplete() {
        return this.completed;
    }

    /**
     * For an enabled repeating reminder, the stored flag counts only once an end-dated series has
     * no alarm left before its end. Otherwise the task is complete only if completedDate is today
     * and the series either has no end or still has repeats. Example: a daily repeat of type 1
     * ending next week and completed yesterday has its next alarm before the end, but
     * completedToday is false, so it shows as not complete again.
     */
    public boolean isComplete() {
        boolean complete;
        // Check if repeats on a date
        if (isReminderEnabled() && taskRepeats()) {
            boolean repeatsUntilDate = getRepeatUntilType() == 1;
            boolean repeatsUntilCount = getRepeatUntilType() == 0;
            // The next alarm is stepped from the advance-adjusted time. With no repeatUntil, the
            // limit is the end of tomorrow.
            boolean hasMoreRepeats = getNextAlarm(true).before(getRepeatUntilCalendar());
            if (repeatsUntilDate && !hasMoreRepeats) {
                // Task is past end date
                complete = this.completed;
            } else {
                // Use completedDate for either repeating forever or has repeats remaining
                complete = completedToday() && (repeatsUntilCount || hasMoreRepeats);
            }
        } else {
            // A null flag counts as not complete.
            if (this.completed != null) {
                complete = this.completed;
            } else {
                complete = false;
            }
        }
        return complete;
    }

    public void setNotificationVisible(boolean isNotificationVisible) {
        this.notificationVisible = isNotificationVisible;
    }

    public boolean isNotificationVisible() {
        return this.notificationVisible;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public int userPriority() {
        return userPriority;
    }

    public void setUserPriority(int userPriority) {
        this.userPriority = userPriority;
    }

    public String getSelfLink() {
        return selfLink;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Treats the task as synced whenever a uuid is present; no other field is checked.
     */
    public boolean isSynced() {
        return uuid != null;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    public Date getRepeatUntil() {
        return repeatUntil;
    }

    public int getRepeatUntilType() {
        return repeatUntilType;
    }

    public int getInterval() {
        return interval;
    }

    public boolean[] getDaysOfWeek() {
        return DateUtils2.bitmaskToDays(daysOfWeek);
    }

    public int getDaysOfWeekRaw() {
        return daysOfWeek;
    }

    /**
     * With no end date it returns DateUtils2.endOfTomorrowCalendar(), and the comparisons in
     * isComplete and nextAlarmValid then test against that.
     */
    public Calendar getRepeatUntilCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (repeatUntil == null) {
            calendar = DateUtils2.endOfTomorrowCalendar();
        } else {
            calendar.setTime(repeatUntil);
        }
        return calendar;
    }

    public boolean getDueDateEnabled() {
        return dueDateEnabled;
    }

    public int getAdvancedRepeatType() {
        return advancedRepeatType;
    }

    public int getReminderAdvanceType() {
        return reminderAdvanceType;
    }

    public int getReminderAdvanceInterval() {
        return reminderAdvanceInterval;
    }

    public int getReminderAdvance() {
        return reminderAdvance;
    }

    /**
     * Moves the caller's calendar, in place, to 23:59:59.999 of its day, so alarms at any time on
     * the chosen day fall before the limit.
     */
    public void setRepeatUntil(Calendar calendar) {
        // Set time
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        this.repeatUntil = new Date(calendar.getTimeInMillis());
    }

    public void setRepeatUntilType(int type) {
        this.repeatUntilType = type;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * A selection that encodes to 0 (no days) is rejected: it returns false and keeps the previous
     * mask.
     */
    public boolean setDaysOfWeek(boolean[] days) {
        int bitmask = DateUtils2.daysToBitmask(days);
        if (bitmask > 0) {
            this.daysOfWeek = bitmask;
            return true;
        }
        return false;
    }

    public void setDueDateEnabled(boolean dueDateEnabled) {
        this.dueDateEnabled = dueDateEnabled;
    }

    public void setAdvancedRepeatType(int type) {
        this.advancedRepeatType = type;
    }

    public void setReminderAdvanceType(int type) {
        this.reminderAdvanceType = type;
    }

    public void setReminderAdvanceInterval(int interval) {
        this.reminderAdvanceInterval = interval;
    }

    public void setReminderAdvance(int reminderAdvance) {
        this.reminderAdvance = reminderAdvance;
    }

    public long getDeletedSubListId() {
        return deletedSubListId;
    }

    /**
     * Copies the current taskListId. Later calls to setSubTaskListId do not update it.
     */
    public void setDeletedSubListId() {
        this.deletedSubListId = getSubTaskListId();
    }

    /**
     * Copies every editable field but keeps this row's id, taskId, created, modified, uuid,
     * selfLink, notificationVisible and subTasks, so the row's identity and sync link stay the
     * same. Title and notes are copied without trimming.
     */
    public void updateValuesFrom(Task task) {
        this.taskListId = task.taskListId;
        this.completed = task.completed;
        this.completedDate = task.completedDate;
        this.reminder = task.reminder;
        this.reminderEnabled = task.reminderEnabled;
        this.reminderRepeat = task.reminderRepeat;
        this.snoozeDate = task.snoozeDate;
        this.title = task.title;
        this.notes = task.notes;
        this.priority = task.priority;
        this.highlight = task.highlight;
        this.userPriority = task.userPriority;
        this.repeatUntil = task.repeatUntil;
        this.repeatUntilType = task.repeatUntilType;
        this.interval = task.interval;
        this.daysOfWeek = task.daysOfWeek;
        this.reminderType = task.reminderType;
        this.dueDateEnabled = task.dueDateEnabled;
        this.advancedRepeatType = task.advancedRepeatType;
        this.reminderAdvanceType = task.reminderAdvanceType;
        this.reminderAdvanceInterval = task.reminderAdvanceInterval;
        this.reminderAdvance = task.reminderAdvance;
        this.deletedSubListId = task.deletedSubListId;
        this.isDeleted = task.isDeleted;
        this.subTasksExpanded = task.subTasksExpanded;
    }

    /**
     * Returns the list_id column itself; there is no separate sub-list field.
     */
    public long getSubTaskListId() {
        return taskListId;
    }

    public void setSubTaskListId(long listId) {
        this.taskListId = listId;
    }

    public boolean getSubTasksExpanded() {
        return subTasksExpanded;
    }

    public void setSubTasksExpanded(boolean expanded) {
        this.subTasksExpanded = expanded;
    }

    /**
     * modified stays null until this is called, and toCsv needs it to be non-null.
     */
    void updateModified() {
        modified = new Date();
    }

    /**
     * Compares only the calendar day, not the time: day of month, week of year and year must all
     * match. Example: 09:00 and 17:30 on the same date match. A task with no reminder compares as
     * the next hour.
     */
    public boolean reminderEquals(Date date) {
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(getReminderDate());
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(date);

        boolean daysEqual = currentCalendar.get(Calendar.DAY_OF_MONTH) == newCalendar.get(Calendar.DAY_OF_MONTH);
        boolean weeksEqual = currentCalendar.get(Calendar.WEEK_OF_YEAR) == newCalendar.get(Calendar.WEEK_OF_YEAR);
        boolean yearEqual = currentCalendar.get(Calendar.YEAR) == newCalendar.get(Calendar.YEAR);

        return daysEqual && weeksEqual && yearEqual;
    }

    /**
     * Code 6 uses the advanced units and every other code uses the basic switch. The result is the
     * occurrence after the current reminder (or its advance time), not after now.
     */
    public Calendar getNextAlarm(boolean advanceReminder) {
        int repeatTypeRaw = getReminderRepeatType();
        // Run advanced algorithm here if necessary
        if (repeatTypeRaw == 6) {
            return getNextAlarmAdvanced(getReminderCalendar(advanceReminder));
        } else {
            return getNextAlarm(getReminderCalendar(advanceReminder));
        }
    }

    /**
     * Changes and returns the calendar passed in. Code 0 and any unknown code return it unchanged.
     */
    private Calendar getNextAlarm(Calendar calendar) {
        switch (getReminderRepeatType()) {
            case 0:
                // Repeat Never - Do nothing
                break;
            case 1:
                // Repeat Daily
                calendar.add(Calendar.DAY_OF_MONTH, getInterval());
                break;
            case 2:
                // Repeat Weekly
                calendar.add(Calendar.WEEK_OF_YEAR, getInterval());
                break;
            case 3:
                // Repeat Monthly
                calendar.add(Calendar.MONTH, getInterval());
                break;
            case 4:
                // Repeat Yearly
                calendar.add(Calendar.YEAR, getInterval());
                break;
            case 5:
                // Repeat on the selected days of the week
                Calendar plusOne = (Calendar) calendar.clone();
                plusOne.add(Calendar.DAY_OF_MONTH, 1);
                int toAdd = plusOne.get(Calendar.DAY_OF_WEEK) - 1;
                boolean[] days = getDaysOfWeek();

                for (int i = 0; i < 7; i++) {
                    if (days[(i + toAdd) % 7]) {
                        calendar.add(Calendar.DAY_OF_MONTH, i + 1);
                        break;
                    }
                }
                break;
        }
        return calendar;
    }

    /**
     * Steps forward by interval in the unit that advancedRepeatType selects. Codes outside 0 to 5
     * leave the calendar unchanged.
     */
    private Calendar getNextAlarmAdvanced(Calendar calendar) {
        switch (getAdvancedRepeatType()) {
            case 0:
                // Day Repeat
                calendar.add(Calendar.DAY_OF_MONTH, getInterval());
                break;
            case 1:
                // Week Repeat
                calendar.add(Calendar.WEEK_OF_YEAR, getInterval());
                break;
            case 2:
                // Month Repeat
                calendar.add(Calendar.MONTH, getInterval());
                break;
            case 3:
                // Year Repeat
                calendar.add(Calendar.YEAR, getInterval());
                break;
            case 4:
                // Minute Repeat
                calendar.add(Calendar.MINUTE, getInterval());
                break;
            case 5:
                // Hour Repeat
                calendar.add(Calendar.HOUR_OF_DAY, getInterval());
                break;
        }
        return calendar;
    }

    /**
     * True only for an enabled repeating reminder whose series either has no end or has its next
     * alarm before the end date.
     */
    public boolean nextAlarmValid() {
        boolean repeatsForever = getRepeatUntilType() == 0;
        boolean inValidRange = getNextAlarm(true).before(getRepeatUntilCalendar());
        return isReminderEnabled() && taskRepeats() && (repeatsForever || inValidRange);
    }

    /**
     * Checks the advance-adjusted alarm against now, so a reminder whose advance time has already
     * passed is invalid even if the reminder date is still ahead.
     */
    public boolean isReminderValid() {
        return isReminderEnabled() && getReminderAdvanceDate().after(new Date());
    }

    public boolean taskRepeats() {
        return getReminderRepeatType() != 0;
    }

    private boolean completedToday() {
        // DateUtils.isToday compares against the device's current local day.
        return completedDate != null && DateUtils.isToday(completedDate.getTime());
    }

    /**
     * Title and notes are quoted by csvField. modified and completed must both be non-null here.
     */
    public String toCsv() {
        // Columns, in order: class name, created and modified in milliseconds, taskId, list id,
        // title, notes, completed flag.
        return Task.class.getSimpleName() + "," +
                this.getCreated().getTime() + "," +
                this.getModified().getTime() + "," +
                this.getTaskId() + "," +
                this.getSubTaskListId() + "," +
                csvField(this.getTitle()) + "," +
                csvField(this.getNotes()) + "," +
                this.getComplete() +
                "\n";
    }

    /**
     * A CSV field with a comma, a quote or a line break goes in quotes, its quotes doubled.
     */
    static String csvField(String value) {
        // (?s) lets the dot match across line breaks, so values spread over several lines are
        // still caught. Example: a"b becomes "a""b". Plain values and null are returned as they
        // are.
        return value != null && value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    public String toString() {
        // Reads the fields directly, so the title is shown untrimmed.
        return String.format("<Task Id=%s, taskId=%s, taskListId=%s, title=%s, uuid=%s, isDeleted=%s, " +
                        "notificationVisible=%s>",
                this.id, this.taskId, this.taskListId, this.title,
                this.uuid, this.isDeleted, this.notificationVisible);
    }

    /**
     * Builds the localized completed or not-completed label, then the title wrapped in asterisks.
     * " - notes" is added only when the trimmed notes are not empty.
     */
    public String getShareContent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("%s *%s*", context.getString(getComplete() ? R.string.misc_share_completed : R.string.misc_share_uncompleted), getTitle()));
        if (!getNotes().equals("")) {
            builder.append(String.format(" - %s", getNotes()));
        }
        return builder.toString();
    }
}
