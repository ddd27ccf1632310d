/*
 * Turns a task reminder broadcast into a shown reminder by loading the task and handing it to
 * AlarmScheduler.
 */
package com.calsato.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AlarmScheduler;

/**
 * A task's reminder alarm (AlarmScheduler.scheduleTaskAlarm). The notification_id extra is the
 * task id; the reminder is shown and, with auto-increment on, moved to its next date.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskRepo taskRepo = new TaskRepo(context);
        // A missing extra reads as -1.
        Task task = taskRepo.getById(intent.getIntExtra("notification_id", -1));
        // A task that is not found is ignored, so an alarm left over for a deleted task does
        // nothing.
        if (task != null) {
            // true is the only argument that differs from SnoozeReceiver's otherwise identical
            // call.
            AlarmScheduler.scheduleReminderNotification(context, taskRepo, task, true);
        }
    }
}
