/*
 * Offers snooze durations for a task and schedules a new alarm for the chosen delay. It reads the
 * task by the "task_id" extra, colors the header from the task's sub task list, and fills a grid
 * with the durations from a resource array followed by the user's custom snooze duration. Picking
 * one hides the task's notification, computes now plus that many minutes and hands the time to
 * AlarmScheduler with a SnoozeReceiver intent before closing. Back presses and outside touches do
 * not close it, so only a choice or Cancel does.
 */
package com.calsato.android.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.adapter.SnoozeDurationAdapter;
import com.calsato.android.view.ReminderDuration;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskNotifications;
import com.calsato.android.receivers.SnoozeReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SnoozeDialog extends AppCompatActivity {
    private Context context = this;
    private Task task;
    /**
     * Grid positions map straight onto this list's indexes; the custom duration is always the last
     * entry.
     */
    private List<ReminderDuration> snoozeOptions = new ArrayList<>();

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (AppPreferences.isDarkThemeActive(this)) {
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.snooze_dialog);
        // Show over the lock screen, wake the device and keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Together with the empty onBackPressed, the dialog closes only through a duration or
        // Cancel.
        setFinishOnTouchOutside(false);

        final Bundle extras = getIntent().getExtras();
        int taskId = -1;
        if (extras != null) {
            taskId = extras.getInt("task_id", -1);
        }

        final TaskRepo taskRepo = new TaskRepo(this);
        task = taskRepo.getById(taskId);

        final SubTaskListRepo subTaskListRepo = new SubTaskListRepo(this);
        final SubTaskList subTaskList = subTaskListRepo.getBySubTaskListId(task.getSubTaskListId());
        final LinearLayout toolbar = findViewById(R.id.toolbar);
        // Tasks with no matching list get the app's primary color.
        if (subTaskList != null) {
            toolbar.setBackgroundColor(subTaskList.getColor());
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        final TextView title = findViewById(R.id.title);
        title.setText(task.getTitle());

        final int[] durations = getResources().getIntArray(R.array.snooze_duration_minutes);
        for (final int duration : durations) {
            snoozeOptions.add(new ReminderDuration(duration));
        }
        // Appended after the resource entries, so with four preset durations the custom one sits
        // at position 4.
        snoozeOptions.add(new ReminderDuration(AppPreferences.getCustomSnoozeDuration(context)));

        final GridView gridView = findViewById(R.id.grid_view);
        gridView.setAdapter(new SnoozeDurationAdapter(this, snoozeOptions));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The notification is hidden as soon as a duration is picked, before the new alarm is
            // scheduled.
            TaskNotifications.hideTaskNotification(context, task.getId(), taskRepo);
            final int selectedMinutes = snoozeOptions.get(position).getMinutes();

            // Counts from the moment of the tap: choosing 15 minutes at 10:50 gives 11:05, and
            // Calendar rolls hours and days over as needed.
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, selectedMinutes);

            final Intent intent = new Intent(context, SnoozeReceiver.class);
            AlarmScheduler.scheduleAlarm(context, intent, task.getId(), c);

            finish();
        });

        final TextView cancel = findViewById(R.id.cancel);
        // Cancel closes without hiding the notification or scheduling anything.
        cancel.setOnClickListener(view -> finish());
    }
}
