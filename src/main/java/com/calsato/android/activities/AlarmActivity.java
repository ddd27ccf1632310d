/*
 * Full-screen alarm shown over the lock screen for the task named by the task_id extra. onCreate
 * loads the task to fill in the title, notes and ripple colour, then starts a looping alarm sound
 * and, if enabled, vibration. Depending on the alarm duration preference, it also schedules a
 * timeout that re-posts the task notification and closes the screen. Swiping the button either
 * dismisses the alarm or hands the task to SnoozeDialog, and both choices cancel the timeout.
 * Sound and vibration are stopped in onDestroy, so each path that finishes the activity also
 * silences it.
 */
package com.calsato.android.activities;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.example.ripplebackground.RippleBackground;
import com.example.swipebutton.OnSwipeListener;
import com.example.swipebutton.SwipeButton;
import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.SnoozeDialog;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.util.TaskNotifications;

import java.util.Date;

public class AlarmActivity extends AppCompatActivity {

    private Context context = this;
    /**
     * Stays -1 when the intent has no extras or no task_id entry.
     */
    private int taskId = -1;
    private TaskRepo taskRepo;
    private Task task;

    private MediaPlayer player;
    private Vibrator vibrator;
    /**
     * Runs the auto-dismiss timeout; onDismiss and onSnooze clear its messages before finishing.
     */
    private Handler handler = new Handler();

    private void stopAlarm() {

        // Nulling the player turns a second call, such as onDestroy after a failed start, into a
        // no-op.
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
    }

    private void stopVibration() {

        if ((vibrator != null) && vibrator.hasVibrator())
            vibrator.cancel();
    }

    /**
     * Created on first use and shared by onCreate, the timeout and both swipe callbacks.
     */
    private TaskRepo getTaskRepo() {
        if (taskRepo == null)
            taskRepo = new TaskRepo(context);
        return taskRepo;
    }

    private void hideSystemUi() {

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void playAlarm() {

        player = new MediaPlayer();

        try {

            Uri soundUri = null;
            // On Android 8.0 and later, the sound set on the TASKS_CHANNEL_02 notification channel
            // is preferred.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                NotificationChannel channel = notificationManager.getNotificationChannel("TASKS_CHANNEL_02");
                if (channel != null)
                    soundUri = channel.getSound();
            }

            // Falls back to the sound stored in preferences on older versions, or when the channel
            // is missing or has no sound.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || (soundUri == null))
                soundUri = Uri.parse(AppPreferences.getNotificationAlarmSound(this));

            player.setDataSource(this, soundUri);
            // Looping keeps the sound playing until stopAlarm, even when no timeout is scheduled.
            player.setLooping(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Alarm usage plays the sound through the alarm stream rather than the media
                // stream.
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                player.setAudioAttributes(aa);
            } else
                player.setAudioStreamType(AudioManager.STREAM_ALARM);

            // On Samsung devices, scale the player volume to the media stream volume
            if (Build.MANUFACTURER.toUpperCase().equals("SAMSUNG")) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The music volume, with its range 0 to max, and the target range 0 to 1 are
                    // passed to mapRange; setVolume takes values in 0 to 1.
                    float volume = TaskHelper.mapRange(currentVolume, 0, maxVolume, 0, 1);
                    player.setVolume(volume, volume);
                }
            }

            // A bad URI or an IO error from setDataSource or prepare lands in the catch, which
            // logs and releases the player, leaving the screen shown but silent.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("appAlarmActivity", "alarm sound failed", e);
            stopAlarm();
        }
    }

    /**
     * length is in seconds, so 600 becomes 600000 ms, or ten minutes.
     */
    private void scheduleDismiss(int length) {

        playAlarm();
        handler.postDelayed(() -> {
            // Re-posting the notification keeps the reminder visible after the screen closes
            // unanswered.
            if (task != null)
                TaskNotifications.showTaskNotification(context, task, getTaskRepo());

            finish();
        }, length * 1000);
    }

    private void startVibration() {

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Wait 1200 ms, then vibrate 400 ms; repeat index 0 loops the whole pattern until cancel.
        long[] pattern = new long[]{1200, 400};

        if ((vibrator != null) && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView to take effect; values other than 1 and 2
        // keep the default theme.
        switch (AppPreferences.getTheme(this)) {
            case 1:
                setTheme(R.style.AppTheme_NoActionBar_Dark);
                break;
            case 2:
                setTheme(R.style.AppTheme_NoActionBar_Black);
                break;
        }

        setContentView(R.layout.activity_alarm);
        // These flags show the activity over the keyguard, wake the screen and keep it on while
        // the alarm runs.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            taskId = extras.getInt("task_id", -1);

        TextView taskTitleView = findViewById(R.id.task_title);
        TextView taskNotesView = findViewById(R.id.task_notes);
        SubTaskListRepo subTaskListRepo = new SubTaskListRepo(this);

        // The task may be null, e.g. when no task_id was passed; title, notes and ripple colour
        // then keep their defaults.
        task = getTaskRepo().getById(taskId);
        int rippleColor = ContextCompat.getColor(this, R.color.colorPrimary);

        if (task != null) {

            taskTitleView.setText(task.getTitle());
            taskNotesView.setText(task.getNotes());
            SubTaskList subTaskList = subTaskListRepo.getBySubTaskListId(task.getSubTaskListId());

            // The ripple takes the colour of the task's sub task list, falling back to the primary
            // colour.
            if (subTaskList != null)
                rippleColor = subTaskList.getColor();
        }

        TextView dateView = findViewById(R.id.date);
        Date date = new Date();
        // Shows the date at the moment the alarm opened, not a date taken from the task.
        String dateText = DateUtils2.formatDayUpper(date, true);
        dateView.setText(dateText);

        RippleBackground rippleBackground = findViewById(R.id.silence_alarm_ripple);
        rippleBackground.setRippleColor(rippleColor);
        rippleBackground.startRippleAnimation();

        SwipeButton swipeButton = findViewById(R.id.swipe_button);
        swipeButton.setLightIcons(AppPreferences.isDarkThemeActive(this));

        swipeButton.setOnStateChangeListener(new OnSwipeListener() {

            @Override
            public void onDismiss() {

                // The repeating reminder is advanced here only when the auto-increment preference
                // is off.
                if (!AppPreferences.isAutoIncrementReminder(context)) {
                    AlarmScheduler.advanceRepeatingReminder(context, getTaskRepo(), task);
                }

                TaskNotifications.hideTaskNotification(context, taskId, getTaskRepo());
                // Clearing all handler messages cancels the scheduled timeout, so it can't re-post
                // the notification after dismissal.
                handler.removeCallbacksAndMessages(null);
                finish();
            }

            @Override
            public void onSnooze() {

                TaskNotifications.hideTaskNotification(context, taskId, getTaskRepo());
                handler.removeCallbacksAndMessages(null);
                // NEW_TASK with CLEAR_TASK starts SnoozeDialog in a fresh task and passes it the
                // same task_id.
                Intent intent = new Intent(AlarmActivity.this.context, SnoozeDialog.class);
                intent.putExtra("task_id", taskId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AlarmActivity.this.context.startActivity(intent);
                finish();
            }
        });

        // Any value outside 0 to 3 plays no sound, while vibration still follows its own
        // preference below.
        switch (AppPreferences.getAlarmDuration(context)) {

            case 3:
                scheduleDismiss(600); //10 Minutes
                break;
            case 0:
                playAlarm(); //Loop Alarm Until Silenced
                break;
            case 1:
                scheduleDismiss(60); //1 Minute
                break;
            case 2:
                scheduleDismiss(300); //5 Minutes
                break;
        }

        // Vibration is independent of the sound and loops until onDestroy cancels it.
        if (AppPreferences.isNotificationVibrate(this))
            startVibration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Timeout, swipe, back and leaving the app all finish the activity, so sound and vibration
        // end here.
        stopVibration();
        stopAlarm();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with Home or recents finishes the activity, which silences the alarm through
        // onDestroy.
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive mode is re-applied whenever focus returns, because the system bar flags can be
        // cleared while the window is unfocused.
        if (hasFocus)
            hideSystemUi();
    }
}
