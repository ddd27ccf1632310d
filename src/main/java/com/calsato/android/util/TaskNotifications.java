/*
 * Builds the reminder notifications and the alarm screen, and keeps each task's
 * notificationVisible flag in the database matching what is shown. showTaskNotification posts and
 * then sets the flag, and hideTaskNotification cancels and clears it. showAlarm starts
 * AlarmActivity instead of posting anything. cancelListNotification only cancels by id and leaves
 * the database alone.
 */
package com.calsato.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jj.wancheng.R;
import com.calsato.android.VibrationPatterns;
import com.calsato.android.activities.AlarmActivity;
import com.calsato.android.activities.NewTaskActivity;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;

/**
 * Posts and hides the reminder notifications. A task's notification id is the task id, a list
 * summary's is the list's notification id. The channels are the ones MainActivity creates.
 */
public class TaskNotifications {

    /**
     * Tapping the notification opens the task in NewTaskActivity (launched_from 1). LED, vibration
     * and sound follow the preferences here; from API 26 the channel's own settings rule instead.
     */
    public static void showTaskNotification(Context context, Task task, TaskRepo taskRepo) {
        Intent intent = new Intent(context, NewTaskActivity.class);
        intent.putExtra("task_id", task.getId());
        intent.putExtra("sub_task_list_id", task.getSubTaskListId());
        intent.putExtra("launched_from", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The task id as request code keeps one PendingIntent per task, and FLAG_UPDATE_CURRENT
        // refreshes its extras when it already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, task.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A persistent notification is ongoing and not auto-cancelled, so neither a swipe nor a
        // tap removes it; otherwise a tap dismisses it.
        boolean persistent = AppPreferences.isNotificationPersistent(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TASKS_CHANNEL_01")
                .setSmallIcon(R.drawable.ic_done_white_24dp)
                .setContentTitle(task.getTitle())
                .setContentText(task.getNotes())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(task.getNotes()))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(persistent)
                .setAutoCancel(!persistent)
                .setSound(Uri.parse(AppPreferences.getNotificationSound(context)));
        if (AppPreferences.isNotificationLed(context)) {
            // Green LED, 1000 ms on and 1000 ms off.
            builder.setLights(Color.GREEN, 1000, 1000);
        }
        if (AppPreferences.isNotificationVibrate(context)) {
            builder.setVibrate(VibrationPatterns.alarmPattern);
        }
        // Reusing the task id replaces any notification already shown for this task instead of
        // stacking a second one.
        NotificationManagerCompat.from(context).notify(task.getId(), builder.build());

        // The flag is saved only after posting; hideTaskNotification reads it to decide whether a
        // database write is needed.
        task.setNotificationVisible(true);
        taskRepo.update(task);
    }

    public static void showAlarm(Context context, Task task) {
        Intent intent = new Intent(context, AlarmActivity.class);
        intent.putExtra("task_id", task.getId());
        // Starting an activity from a non-activity context, such as a receiver's, requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void hideTaskNotification(Context context, int taskId, TaskRepo taskRepo) {
        // Cancelling happens first and even when the task no longer exists, so a stale
        // notification is still removed.
        NotificationManagerCompat.from(context).cancel(taskId);
        Task task = taskRepo.getById(taskId);
        // The database is written only when the flag actually changes from true to false.
        if (task != null && task.isNotificationVisible()) {
            task.setNotificationVisible(false);
            taskRepo.update(task);
        }
    }

    /**
     * Touches no task flag; list summaries are posted under the list's notification id.
     */
    public static void cancelListNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
}
