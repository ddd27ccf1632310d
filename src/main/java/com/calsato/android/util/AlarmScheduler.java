/*
 * Sets and clears AlarmManager broadcasts for task reminders and sub-task list summaries, and
 * shows a due task as a notification or a full-screen alarm. Every alarm is a broadcast
 * PendingIntent keyed by a receiver class plus an id: the task id, or the list's notification id.
 * Cancelling rebuilds the same pair so it matches what scheduling created. Repeating reminders are
 * moved forward with the task's own next-alarm calculation, saved through TaskRepo when one is
 * given, and then scheduled again.
 */
package com.calsato.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calsato.android.Placeholder;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.receivers.AlarmReceiver;
import com.calsato.android.receivers.AlarmSummaryReceiver;
import com.calsato.android.receivers.SnoozeReceiver;

import java.util.Calendar;

public class AlarmScheduler {

    /**
     * PendingIntents match on component and request code, not on extras, so the notification_id
     * extra added at scheduling time need not be repeated here. Without an AlarmManager service
     * nothing is cancelled.
     */
    private static void cancelAlarm(Context context, Intent intent, int id) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);
        }
    }

    private static void cancelSubTaskListAlarm(Context context, Intent intent, SubTaskList subTaskList) {
        if (subTaskList != null) {
            cancelAlarm(context, intent, subTaskList.getNotificationId());
        }
    }

    private static void cancelTaskAlarm(Context context, Intent intent, Task task) {
        if (task != null) {
            cancelAlarm(context, intent, task.getId());
        }
    }

    public static void cancelSubTaskListSummary(Context context, SubTaskList subTaskList) {
        Intent intent = new Intent(context, AlarmSummaryReceiver.class);
        cancelSubTaskListAlarm(context, intent, subTaskList);
    }

    /**
     * The reminder and the snooze broadcast use different receiver classes, so they are two
     * separate alarms under the same task id, and both must be cancelled.
     */
    public static void cancelTaskAlarms(Context context, Task task) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        cancelTaskAlarm(context, intent, task);
        intent = new Intent(context, SnoozeReceiver.class);
        cancelTaskAlarm(context, intent, task);
    }

    public static void cancelTaskOnReceiver(Context context, Task task) {
        Intent intent = new Intent(context, Placeholder.class);
        cancelTaskAlarm(context, intent, task);
    }

    /**
     * Returns the task untouched when its reminder already lies after the boundary computed below.
     * Otherwise it keeps storing getNextAlarm results until the reminder is no longer before that
     * boundary. Example with repeat type 1: at 10:00 the boundary becomes 00:00 of the next day,
     * so any reminder before that is pushed forward.
     */
    private static Task advanceReminderPastNow(Context context, Task task) {
        Calendar now = Calendar.getInstance();
        int intervalType = task.getReminderRepeatType();
        // Moves now in place to the start of the next day, week, month or year. Unknown types
        // leave it at the current time.
        DateUtils2.advanceCalendarByRepeat(now, intervalType);
        if (task.getReminderCalendar(false).after(now)) {
            return task;
        }
        Calendar reminder = task.getNextAlarm(false);
        task.setReminder(reminder);
        while (reminder.before(now)) {
            reminder = task.getNextAlarm(false);
            task.setReminder(reminder);
        }
        return task;
    }

    /**
     * The id is both the extra and the request code. Scheduling the same receiver and id again
     * therefore replaces the earlier alarm instead of adding a second one.
     */
    public static void scheduleAlarm(Context context, Intent intent, int id, Calendar calendar) {
        intent.putExtra("notification_id", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // An exact wake-up alarm in wall-clock time that also fires while the device is in
            // Doze idle mode.
            androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Tasks whose reminder is invalid, or that sit in the deleted-items list, get no alarm.
     */
    private static void scheduleTaskReminder(Context context, Intent intent, Task task, boolean visibility) {
        if (task.isReminderValid() && !TaskHelper.isDeletedItemsListId(task.getSubTaskListId())) {
            scheduleAlarm(context, intent, task.getId(), task.getReminderCalendar(visibility));
        }
    }

    /**
     * Scheduled only while the list's reminder is enabled, using the list's notification id and
     * the summary receiver.
     */
    public static void scheduleSubTaskListSummary(Context context, SubTaskList subTaskList) {
        if (subTaskList.isReminderEnabled()) {
            Intent intent = new Intent(context, AlarmSummaryReceiver.class);
            scheduleAlarm(context, intent, subTaskList.getNotificationId(), subTaskList.getReminderCalendar());
        }
    }

    public static void scheduleTaskAlarm(Context context, Task task, boolean visibility) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (!TaskHelper.isDeletedItemsListId(task.getSubTaskListId())) {
            scheduleTaskReminder(context, intent, task, visibility);
        }
    }

    /**
     * Only when auto-increment is on. The next alarm is stored and persisted before scheduling, so
     * the saved task and the armed alarm agree.
     */
    public static void rescheduleTaskAlarm(Context context, TaskRepo taskRepo, Task task) {
        if (AppPreferences.isAutoIncrementReminder(context)) {
            task.setReminder(task.getNextAlarm(false));
            taskRepo.update(task);
            scheduleTaskAlarm(context, task, true);
        }
    }

    // Moves a repeating reminder that lies in the past forward and reschedules it
    public static Task advanceRepeatingReminder(Context context, TaskRepo taskRepo, Task task) {
        if (task.isReminderEnabled() && task.taskRepeats()) {
            task = advanceReminderPastNow(context, task);

            if (task.nextAlarmValid()) {
                // With a null repo the moved reminder is still scheduled but not saved. The
                // returned object is the same task, possibly mutated.
                if (taskRepo != null) {
                    taskRepo.update(task);
                }
                scheduleTaskAlarm(context, task, true);
            }
        }
        return task;
    }

    /**
     * With force set, the reminder is first moved to its next occurrence (when the preference
     * allows) and re-armed, before anything is shown.
     */
    public static void scheduleReminderNotification(Context context, TaskRepo taskRepo, Task task, boolean force) {
        boolean isCompleted = task.getComplete();

        if (force) {
            rescheduleTaskAlarm(context, taskRepo, task);
        }

        // Completed tasks with repeat type 0 stop here. isCompleted was read before the
        // reschedule, and the check below also requires isComplete to be false.
        if (!isCompleted || task.getReminderRepeatType() != 0) {

            if (!task.isComplete() && !TaskHelper.isDeletedItemsListId(task.getSubTaskListId())) {

                // Reminder type 0 shows a notification, 1 a full-screen alarm unless in a call
                if (task.getReminderType() == 0) {

                    TaskNotifications.showTaskNotification(context, task, taskRepo);

                } else if (task.getReminderType() == 1) {

                    // During a phone call the full-screen alarm gives way to an ordinary
                    // notification. Reminder types other than 0 and 1 show nothing.
                    if (!TaskHelper.isInPhoneCall(context)) {
                        TaskNotifications.showAlarm(context, task);
                    } else {
                        TaskNotifications.showTaskNotification(context, task, taskRepo);
                    }
                }
            }
        }
    }
}
