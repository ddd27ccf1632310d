/*
 * Posts one summary notification for a filtered list and then chains the next alarm. The list is
 * found from the notification id, and its tasks' titles fill both the collapsed text and the
 * expanded inbox lines. The notification opens MainActivity on that list. Afterwards the list's
 * reminder is moved forward, saved and handed back to AlarmScheduler, so each firing schedules the
 * following one.
 */
package com.calsato.android.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jj.wancheng.R;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AlarmScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * A filtered list's summary alarm (AlarmScheduler.scheduleSubTaskListSummary). The
 * notification_id extra is the list's notification id, Integer.MAX_VALUE - list id. The list's
 * open tasks are posted under that id, and the alarm is set again for the next valid day.
 */
public class AlarmSummaryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", -1);
        SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
        // Example: list id 5 has notification id Integer.MAX_VALUE - 5 = 2147483642, and
        // subtracting that from Integer.MAX_VALUE gives 5 back. The same int then keys the
        // PendingIntent and the notification.
        SubTaskList subTaskList = subTaskListRepo.getById(Integer.MAX_VALUE - notificationId);
        // A list deleted since the alarm was set stops here, and no further alarm is scheduled for
        // it.
        if (subTaskList == null) {
            return;
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        List<String> titles = new ArrayList<>();
        // Each title goes into two places: the comma-joined content text and one line of the
        // InboxStyle. With no tasks both stay empty, but the notification is still posted.
        for (Task task : new TaskRepo(context).getAllBySubTaskList(subTaskList, false)) {
            titles.add(task.getTitle());
            style.addLine(task.getTitle());
        }

        // Tapping opens the main screen on the list (MainActivity's launched_from 1).
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra("launched_from", 1);
        openIntent.putExtra("sub_task_list_id", subTaskList.getSubTaskListId());
        // The notification id as request code gives each list its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of one already made with that code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TASKS_CHANNEL_01")
                .setSmallIcon(R.drawable.ic_done_white_24dp)
                .setContentTitle(subTaskList.getTitle())
                .setContentText(TextUtils.join(", ", titles))
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Posting under the same id replaces the list's previous summary rather than adding a
        // second one.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());

        // The reminder is moved forward and saved first, so the scheduler receives the list with
        // its new reminder.
        subTaskList.setReminder(subTaskList.getNextValidReminder());
        subTaskListRepo.update(subTaskList);
        AlarmScheduler.scheduleSubTaskListSummary(context, subTaskList);
    }
}
