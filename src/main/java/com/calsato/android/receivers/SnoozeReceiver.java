/*
 * Handles a snoozed reminder: loads the task named by the extra and passes it to AlarmScheduler
 * with false, the one difference from AlarmReceiver.
 */
package com.calsato.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AlarmScheduler;

/**
 * A snoozed reminder (SnoozeDialog). The notification_id extra is the task id; the reminder is
 * shown again without moving the task's own reminder date.
 */
public class SnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskRepo taskRepo = new TaskRepo(context);
        // A missing extra reads as -1, and a task that is not found is ignored.
        Task task = taskRepo.getById(intent.getIntExtra("notification_id", -1));
        if (task != null) {
            AlarmScheduler.scheduleReminderNotification(context, taskRepo, task, false);
        }
    }
}
