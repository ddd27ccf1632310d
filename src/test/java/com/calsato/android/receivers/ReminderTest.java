/*
 * Exercises the reminder path end to end under Robolectric. Tasks and filtered lists get
 * reminders, and AlarmScheduler sets alarms on the shadow AlarmManager. The tests fire the first
 * scheduled alarm, idle the main looper, then inspect posted notifications, started activities,
 * stored reminder times and the next scheduled alarm. Activities the app starts are taken off the
 * application's started-activity queue and built by hand, so most tests follow one order:
 * schedule, fire, take the next started intent, build its activity, interact. Preferences, the
 * media player and the audio mode are set before firing because they change what firing produces.
 */
package com.calsato.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calsato.android.AppFixture;
import com.calsato.android.activities.AlarmActivity;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.activities.NewTaskActivity;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.SnoozeDialog;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.util.TaskNotifications;
import com.jj.wancheng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** On a phone's screen density: the alarm screen's swipe button measures its parts in pixels. */
@Config(qualifiers = "xxhdpi")
public class ReminderTest extends AppFixture {

    /** A task with a reminder (type 0 notification, 1 alarm) an hour ahead, daily (1) or once (0). */
    private Task reminderTask(int type, int repeat) {
        // Each call creates a new "Home" list as well as the task.
        Task task = newTask(newList("Home"), "Buy milk");
        task.setReminderEnabled(true);
        task.setReminderType(type);
        task.setReminderRepeatType(repeat);
        // An interval of 1 with the daily repeat type gives one-day steps, which the days(due, 1)
        // checks below expect.
        task.setInterval(1);
        // An hour ahead keeps the reminder in the future at the moment it is scheduled.
        Calendar reminder = Calendar.getInstance();
        reminder.add(Calendar.HOUR, 1);
        task.setReminder(reminder);
        // Saved so that stored() reads back this reminder and not the defaults.
        new TaskRepo(context).update(task);
        return task;
    }

    /** Sets the alarm as the editor's save does; when its time comes, AlarmManager fires it. */
    private long fireReminder(Task task) {
        // Scheduled while the reminder is still an hour ahead; only afterwards is the reminder
        // moved to now and saved. The receiver therefore sees a reminder that is due, and the
        // returned value is that "now" time.
        AlarmScheduler.scheduleTaskAlarm(context, task, true);
        task.setReminder(Calendar.getInstance());
        new TaskRepo(context).update(task);
        fire(context);
        return task.getReminderLong();
    }

    private static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void fire(Context context) {
        // Fires only the first scheduled alarm, so each test must leave the alarm it wants first
        // in the list.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms(context).get(0));
        // Idling runs the receiver and whatever it posts to the main looper before the test checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds calendar days rather than fixed 24-hour spans, so days(t, 1) is the same wall-clock
     * time on the next date.
     */
    private static long days(long time, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }

    private Notification notification(int id) {
        // The tests treat a null result as no notification with that id being shown.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private Task stored(Task task) {
        // Reads the task back from the repository, so assertions see what was saved and not the
        // copy the test holds.
        return new TaskRepo(context).getById(task.getId());
    }

    private Intent nextStarted() {
        // Each call takes the next queued activity intent, so repeated calls walk through the
        // activities in the order they were started; the tests treat null as nothing started.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    private static void swipe(View button, float toX) {
        // Idling first lets the button lay out, so its width and height are set before the touch
        // coordinates are computed.
        shadowOf(Looper.getMainLooper()).idle();
        float y = button.getHeight() / 2f;
        // The gesture is down at the centre, a move to toX, and up there. A toX at the right edge
        // dismisses the alarm; a toX of 1, at the left edge, leads to the snooze dialog in the
        // tests below.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Moves the clock on at once, then runs what fell due (the ripple animates frame by frame). */
    private static void later(Duration duration) {
        // The clock jumps forward in one step, and idling then runs every posted task that has
        // fallen due by the new time.
        ShadowSystemClock.advanceBy(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationReminderPostsTheTaskWhoseTapOpensItAndMovesTheRepeat() throws Exception {
        // With auto-increment on, firing a repeating reminder is expected to move its stored time
        // forward.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_auto_increment_reminder", true).commit();
        Task task = reminderTask(0, 1);
        long due = fireReminder(task);

        Notification shown = notification(task.getId());
        assertEquals("TASKS_CHANNEL_01", shown.getChannelId());
        assertEquals("Buy milk", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(stored(task).isNotificationVisible());
        // With the daily repeat, the stored reminder and the next alarm both move to the same time
        // one day later; for example, a reminder due today at 14:05 becomes tomorrow at 14:05.
        assertEquals(days(due, 1), stored(task).getReminderLong());
        assertEquals(days(due, 1), alarms(context).get(0).triggerAtTime);

        // Tapping the notification starts an intent that, built into NewTaskActivity, must show
        // the task's title.
        shown.contentIntent.send();
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, nextStarted()).setup().get();
        assertEquals("Buy milk", ((TextView) editor.findViewById(R.id.task_title)).getText().toString());
    }

    @Test
    public void alarmReminderRingsAndADismissAdvancesTheRepeatAndEndsTheTimeout() {
        // A value of "1" gives the one-minute timeout seen in the tests: no notification at 50
        // seconds, and one at 60.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_alarm_duration", "1").commit();
        Uri sound = Uri.parse("content://settings/system/alarm_alert");
        // The alarm sound is registered with a 1000 ms duration and no preparation delay, so the
        // shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the alarm screen makes, since the test has no
        // other handle on it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        Task task = reminderTask(1, 1);
        long due = fireReminder(task);

        Intent started = nextStarted();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        AlarmActivity alarmScreen = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        assertEquals("Buy milk", ((TextView) alarmScreen.findViewById(R.id.task_title)).getText().toString());
        assertTrue(player[0].isPlaying() && player[0].isLooping());
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        View button = alarmScreen.findViewById(R.id.swipe_button);
        // A swipe to the right edge dismisses the alarm and finishes the screen.
        swipe(button, button.getWidth() - 1);
        assertTrue(alarmScreen.isFinishing());
        assertEquals(days(due, 1), stored(task).getReminderLong());
        assertEquals(days(due, 1), alarms(alarmScreen).get(0).triggerAtTime);
        // Two minutes is past the one-minute timeout, so an empty notification slot shows that the
        // dismiss ended the timeout.
        later(Duration.ofMinutes(2));
        assertNull(notification(task.getId()));
    }

    @Test
    public void swipeToSnoozeSetsTheChosenDelayAndTheSnoozeFiresTheReminderAgain() {
        // Repeat type 0 means a one-off reminder, so a snooze must not move its stored time.
        Task task = reminderTask(1, 0);
        long due = fireReminder(task);
        AlarmActivity alarmScreen = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();
        swipe(alarmScreen.findViewById(R.id.swipe_button), 1);

        SnoozeDialog snooze = Robolectric.buildActivity(SnoozeDialog.class, nextStarted()).setup().get();
        GridView grid = snooze.findViewById(R.id.grid_view);
        // The time is taken just before the click; the 5000 ms tolerance below covers the time
        // between this and the scheduling.
        long now = System.currentTimeMillis();
        // The cell at position 2 is expected to snooze for 15 minutes.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        ScheduledAlarm snoozed = alarms(snooze).get(0);
        assertEquals(now + 15 * 60_000L, snoozed.triggerAtTime, 5000);
        assertTrue(snooze.isFinishing());

        // Firing the snooze starts the alarm screen again, while the stored reminder keeps its
        // original due time.
        fire(snooze);
        assertEquals(AlarmActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(due, stored(task).getReminderLong());
    }

    @Test
    public void theSliderFollowsAFingerDraggedLeftOfTheMiddle() {
        fireReminder(reminderTask(1, 0));
        ViewGroup button = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get().findViewById(R.id.swipe_button);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 3 of the swipe button is taken as the slider.
        View slider = button.getChildAt(3);
        // For example, a 1000 px button and a 200 px slider give x = 450, and the slider's left
        // edge is then expected at 350, which centres the slider under the finger, within 1 px.
        float x = button.getWidth() / 2f - slider.getWidth() / 4f;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
        assertEquals(x - slider.getWidth() / 2f, slider.getX(), 1);
    }

    @Test
    public void aSnoozeCellReusedForAnotherPlaceShowsThatPlacesDelay() {
        Task task = newTask(newList("Home"), "Buy milk");
        SnoozeDialog snooze = Robolectric.buildActivity(SnoozeDialog.class,
                new Intent(context, SnoozeDialog.class).putExtra("task_id", task.getId())).setup().get();
        GridView grid = snooze.findViewById(R.id.grid_view);
        // The grid recycles views: building position 2 on top of the view for position 0 must show
        // the same delay text as the real third cell.
        List<String> third = texts(grid.getChildAt(2), R.id.time);
        View reused = grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        assertEquals(third, texts(reused, R.id.time));
    }

    @Test
    public void afterItsTimeoutTheAlarmScreenPostsTheNotification() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_alarm_duration", "1").commit();
        Task task = reminderTask(1, 0);
        fireReminder(task);
        AlarmActivity alarmScreen = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();
        // At 50 seconds the one-minute timeout has not run out. After 10 more seconds it has, so
        // the notification appears and the screen finishes.
        later(Duration.ofSeconds(50));
        assertNull(notification(task.getId()));
        later(Duration.ofSeconds(10));
        assertNotNull(notification(task.getId()));
        assertTrue(alarmScreen.isFinishing());
    }

    @Test
    public void completingOnTheMainScreenHidesTheNotificationAndMovesTheAlarmAndDeletingCancelsIt() {
        Task task = reminderTask(0, 1);
        long due = fireReminder(task);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Waits until the pager shows complete buttons, because the task rows are not there at
        // once.
        waitFor(() -> !texts(main.findViewById(R.id.pager), R.id.complete).isEmpty());

        // isShown skips matching views in pages that are not on screen, so the click lands on the
        // visible row.
        views(main.findViewById(R.id.pager), v -> v.getId() == R.id.complete && v.isShown()).get(0).performClick();
        waitFor(() -> notification(task.getId()) == null);
        // Completing a daily task still moves its reminder and its next alarm one day on.
        assertEquals(days(due, 1), stored(task).getReminderLong());
        assertEquals(days(due, 1), alarms(main).get(0).triggerAtTime);

        // Tapping the task name starts the editor; its intent is captured so that the deletion
        // result can be routed back to MainActivity.
        views(main.findViewById(R.id.pager), v -> v.getId() == R.id.task_name && v.isShown()).get(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, open).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_task));
        // Only after MainActivity receives the editor's result is the task found in the
        // deleted-items list with no alarm left.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(TaskHelper.isDeletedItemsListId(stored(task).getSubTaskListId()));
        assertTrue(alarms(main).isEmpty());
    }

    @Test
    public void completingInTheEditorOpenedFromTheNotificationHidesItAndSetsTheNextAlarm() throws Exception {
        Task task = reminderTask(0, 1);
        long due = fireReminder(task);
        notification(task.getId()).contentIntent.send();
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, nextStarted()).setup().get();

        // The completed row is toggled first, and the fab then saves and closes the editor.
        editor.findViewById(R.id.completed_layout).performClick();
        editor.findViewById(R.id.fab).performClick();
        assertTrue(editor.isFinishing());
        assertNull(notification(task.getId()));
        assertTrue(stored(task).getComplete());
        // A repeating task marked complete still gets its next alarm one day after the fired time.
        assertEquals(days(due, 1), alarms(editor).get(0).triggerAtTime);
    }

    @Test
    public void filteredListSummaryPostsItsOpenTasksAndSetsItsNextDay() {
        SubTaskList home = newList("Home");
        newTask(home, "Water plants");
        Task done = newTask(home, "Fix door");
        done.setCompleted(true);
        new TaskRepo(context).update(done);
        TaskList parent = new TaskList("Due", nextMillisecond(), 0xFF43A047, 7);
        new TaskListRepo(context).create(parent);
        SubTaskList filtered = SubTaskList.getDefaultFilteredList(parent);
        filtered.setFilterSubTaskLists(Collections.singletonList(home.getSubTaskListId()));
        filtered.setReminderEnabled(true);
        Calendar now = Calendar.getInstance();
        boolean[] notTomorrow = {true, true, true, true, true, true, true};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so with Sunday at index 0 the entry at
        // DAY_OF_WEEK % 7 is tomorrow. For example, on a Saturday (7) index 0 is cleared. The
        // summary must therefore skip a day, as the days(due, 2) checks expect.
        notTomorrow[now.get(Calendar.DAY_OF_WEEK) % 7] = false;
        filtered.setDaysOfWeek(notTomorrow);
        filtered.setReminder(now);
        new SubTaskListRepo(context).create(filtered);
        // The due time is read after create, from the filtered list's own reminder date.
        long due = filtered.getReminderDate().getTime();

        AlarmScheduler.scheduleSubTaskListSummary(context, filtered);
        nextMillisecond();
        assertEquals(due, alarms(context).get(0).triggerAtTime);
        fire(context);
        Notification summary = notification(filtered.getNotificationId());
        assertEquals("Due", summary.extras.getString(Notification.EXTRA_TITLE));
        // Only the open task is listed; the completed "Fix door" is left out.
        assertEquals("Water plants", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both the next alarm and the stored date move two days on, skipping tomorrow, which is
        // turned off.
        assertEquals(days(due, 2), alarms(context).get(0).triggerAtTime);
        assertEquals(days(due, 2), new SubTaskListRepo(context).getById(filtered.getId()).getReminderDate().getTime());
    }

    @Test
    public void anAlarmReminderInACallIsANotificationAndADoneOrDeletedTaskShowsNothing() {
        Task task = reminderTask(1, 0);
        TaskRepo repo = new TaskRepo(context);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // While a call is in progress, an alarm-type reminder starts no activity and posts a
        // notification instead.
        AlarmScheduler.scheduleReminderNotification(context, repo, task, true);
        assertNull(nextStarted());
        assertNotNull(notification(task.getId()));

        // The notification is hidden first, so the later null check covers only what the completed
        // and deleted calls post.
        TaskNotifications.hideTaskNotification(context, task.getId(), repo);
        task.setCompleted(true);
        AlarmScheduler.scheduleReminderNotification(context, repo, task, true);
        task.setCompleted(false);
        // A deleted task must neither post a notification nor get an alarm from scheduleTaskAlarm.
        repo.setDeleted(task);
        AlarmScheduler.scheduleReminderNotification(context, repo, task, true);
        AlarmScheduler.scheduleTaskAlarm(context, task, true);
        assertNull(notification(task.getId()));
        assertTrue(alarms(context).isEmpty());
    }

    @Test
    public void aLateRepeatStepsPastTodayAndCancellingEndsBothItsAlarmAndItsSnooze() {
        Task task = reminderTask(0, 1);
        // The reminder is three days in the past.
        Calendar late = Calendar.getInstance();
        late.add(Calendar.DATE, -3);
        task.setReminder(late);
        AlarmScheduler.advanceRepeatingReminder(context, new TaskRepo(context), task);
        // Stepping one day at a time past the current moment gives four days on, that is tomorrow
        // at this time, since today's step is already past.
        assertEquals(days(late.getTimeInMillis(), 4), stored(task).getReminderLong());
        assertEquals(days(late.getTimeInMillis(), 4), alarms(context).get(0).triggerAtTime);

        // A snooze alarm for the same task id, scheduled through SnoozeReceiver.
        AlarmScheduler.scheduleAlarm(context, new Intent(context, SnoozeReceiver.class), task.getId(), Calendar.getInstance());
        Task other = reminderTask(0, 0);
        AlarmScheduler.scheduleTaskAlarm(context, other, true);
        // Cancelling must remove both the task's reminder alarm and its snooze, leaving only the
        // other task's alarm.
        AlarmScheduler.cancelTaskAlarms(context, task);
        assertEquals(1, alarms(context).size());
        // The remaining alarm is identified by the notification_id extra saved in its
        // PendingIntent; -1 would mean the extra is absent.
        assertEquals(other.getId(), shadowOf(alarms(context).get(0).operation).getSavedIntent().getIntExtra("notification_id", -1));
    }
}
