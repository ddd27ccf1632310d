/*
 * Robolectric tests that drive NewTaskActivity the way a user would: they click views, answer its
 * dialog fragments and pass activity results back to MainActivity, then check what reached
 * TaskRepo, SubTaskRepo and the shadow AlarmManager. A launch from MainActivity goes through
 * startEditor, which takes the intent MainActivity last started and stops MainActivity under the
 * editor. Later, save or handBack restarts MainActivity and delivers the editor's result for that
 * same intent, so the two must be called in that order and share the started field. Helpers that
 * act on views idle the main looper afterwards, so posted work such as dialog fragment
 * transactions has run before the next step. The last two tests call Task and AlarmScheduler
 * directly, with no activity.
 */
package com.calsato.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calsato.android.AppFixture;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.SubTaskDialog;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.TaskHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.jj.wancheng.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

public class NewTaskActivityTest extends AppFixture {

    /**
     * The button that click(AlertDialog, int) taps to confirm a dialog.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE;
    /**
     * Set by startMain; startEditor pauses and stops it, and handBack restarts and resumes it, so
     * a test that never calls startMain or openRow must not reach save or handBack.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * Null until startMain runs; openRow relies on that null to start MainActivity on first use.
     */
    private MainActivity main;
    /**
     * The intent MainActivity last started, as taken by startEditor; handBack passes it to
     * receiveResult so the editor's result is matched to that launch.
     */
    private Intent started;

    @Test
    public void createsATaskFromTheAddButton() {
        // With two lists, choosing Work shows up in the stored list id.
        newList("Home");
        SubTaskList work = newList("Work");
        startMain();
        click(main, R.id.action_add_task);
        NewTaskActivity editor = startEditor();
        // Saving with an empty title must put the error on the title layout, keep the editor open
        // and write no task.
        click(editor, R.id.fab);
        assertEquals("Enter a task name", String.valueOf(((TextInputLayout) editor.findViewById(R.id.task_title_layout)).getError()));
        assertFalse(editor.isFinishing());
        assertEquals(0, new TaskRepo(context).getAllCount());

        type(editor, R.id.task_title, "Buy milk");
        type(editor, R.id.notes, "two litres");
        chooseList(editor, "Work");
        click(editor, R.id.priority_layout);
        // Row 0 of the priority dialog is expected to store a user priority of 3, as the assertion
        // below reads it.
        choose(editor, "PriorityDialog", 0);
        click(editor, R.id.highlight_layout);
        // Due two days from today at 09:30; the same Calendar value is expected as the reminder
        // date and as the only scheduled alarm.
        due(editor, at(2, 9, 30));
        save(editor);

        // The new task is the only one in TaskRepo; comparing two lists gives one failure message
        // that shows every field at once.
        Task task = new TaskRepo(context).getAll().get(0);
        assertEquals(List.of("Buy milk", "two litres", work.getSubTaskListId(), 3, true, true, at(2, 9, 30).getTime()),
                List.of(task.getTitle(), task.getNotes(), task.getSubTaskListId(), task.userPriority(),
                        task.isHighlight(), task.isReminderEnabled(), task.getReminderDate()));
        // Checked after save has handed the result back to MainActivity, waiting until the list
        // shows the new title.
        waitFor(() -> rows().contains("Buy milk"));
        assertEquals(List.of(at(2, 9, 30).getTimeInMillis()), alarms());
    }

    @Test
    public void editsATaskOpenedFromItsRow() {
        Task task = newTask(newList("Home"), "Water plants");
        NewTaskActivity editor = openRow("Water plants");
        // Share must start a chooser whose wrapped intent carries the title in EXTRA_TEXT;
        // getNextStartedActivity also takes the intent off the queue, so the next call sees the
        // calendar launch.
        shadowOf(editor).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Water plants"));
        // Add to calendar must start an ACTION_INSERT intent titled with the task.
        shadowOf(editor).clickMenuItem(R.id.action_add_to_calendar);
        Intent event = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Water plants", event.getStringExtra(CalendarContract.Events.TITLE));

        type(editor, R.id.task_title, "Water all plants");
        // An edited title makes back ask first instead of finishing; confirming with OK saves the
        // edit, which the renamed row then shows.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), OK);
        handBack(editor);
        waitFor(() -> rows().contains("Water all plants"));

        editor = openRow("Water all plants");
        // Delete finishes the editor with a result too and the row disappears, but the task stays
        // in the database, moved to the list that TaskHelper reports as the deleted-items list.
        shadowOf(editor).clickMenuItem(R.id.action_delete_task);
        handBack(editor);
        waitFor(() -> rows().isEmpty());
        assertTrue(TaskHelper.isDeletedItemsListId(new TaskRepo(context).getById(task.getId()).getSubTaskListId()));
    }

    @Test
    public void storesReminderSettingsAndSetsTheAlarm() {
        // Starts from the add button as the first test does, so startEditor and save have
        // MainActivity to hand back to.
        newList("Home");
        startMain();
        click(main, R.id.action_add_task);
        NewTaskActivity editor = startEditor();
        type(editor, R.id.task_title, "Pay rent");
        due(editor, at(3, 10, 0));
        click(editor, R.id.reminder_layout);
        // Row 2 of the advance type dialog leads to ReminderAdvanceDialog; its two pickers are set
        // directly before OK, and the stored advance type, interval and advance read back as 2, 2
        // and 1.
        choose(editor, "ReminderAdvanceTypeDialog", 2);
        AlertDialog advance = (AlertDialog) dialog(editor, "ReminderAdvanceDialog").getDialog();
        ((NumberPicker) advance.findViewById(R.id.interval)).setValue(2);
        ((NumberPicker) advance.findViewById(R.id.reminder_advance)).setValue(1);
        click(advance, OK);
        click(editor, R.id.reminder_type_layout);
        choose(editor, "ReminderTypeDialog", 1);
        click(editor, R.id.repeat_layout);
        // Row 5 of the repeat dialog leads to DaysOfWeekDialog; rows 1 and 5 are ticked, and the
        // stored days-of-week value is expected to hold them as bits 1 and 5, that is 2 | 32 = 34.
        choose(editor, "ReminderRepeatTypeDialog", 5);
        choose(editor, "DaysOfWeekDialog", 1);
        choose(editor, "DaysOfWeekDialog", 5);
        click((AlertDialog) dialog(editor, "DaysOfWeekDialog").getDialog(), OK);
        // Row 1 of the repeat-until dialog opens a date picker for the end date; the stored until
        // date is compared only by day of year, so its time of day does not matter.
        click(editor, R.id.repeat_until_layout);
        choose(editor, "RepeatUntilDialog", 1);
        pickDate(editor, "repeatUntilDatePickerDialog", at(30, 0, 0));
        save(editor);

        Task task = new TaskRepo(context).getAll().get(0);
        assertEquals(List.of(2, 2, 1, 1, 5, 1 << 1 | 1 << 5, 1, at(30, 23, 59).get(Calendar.DAY_OF_YEAR)),
                List.of(task.getReminderAdvanceType(), task.getReminderAdvanceInterval(), task.getReminderAdvance(),
                        task.getReminderType(), task.getReminderRepeatType(), task.getDaysOfWeekRaw(),
                        task.getRepeatUntilType(), task.getRepeatUntilCalendar().get(Calendar.DAY_OF_YEAR)));
        // Only one alarm is expected, at 08:00 on the due day, two hours before the 10:00 due time
        // set above.
        assertEquals(List.of(at(3, 8, 0).getTimeInMillis()), alarms());
    }

    @Test
    public void addsEditsDeletesAndReordersSubTasks() {
        // The task is stored first, so the editor opens from its row and the sub-tasks are saved
        // against it.
        Task task = newTask(newList("Home"), "Pack");
        NewTaskActivity editor = openRow("Pack");
        for (String title : new String[]{"Tent", "Stove", "Maps"}) {
            // Each add starts SubTaskDialog for a result and is expected with request code 11;
            // editing an existing row is expected with 12.
            click(editor, R.id.add_sub_task);
            subTaskDialog(editor, 11, title, R.id.save);
        }
        RecyclerView list = editor.findViewById(R.id.sub_tasks);
        waitFor(() -> subTasks(editor).equals(List.of("Tent", "Stove", "Maps")));
        // getChildAt indexes the laid-out rows, which here are all three, so child 2 is Maps.
        list.getChildAt(2).performClick();
        subTaskDialog(editor, 12, "Map", R.id.save);
        waitFor(() -> subTasks(editor).equals(List.of("Tent", "Stove", "Map")));
        list.getChildAt(1).performClick();
        // A null title leaves the dialog's text as it is before Delete is tapped.
        subTaskDialog(editor, 12, null, R.id.delete);
        waitFor(() -> subTasks(editor).equals(List.of("Tent", "Map")));

        // Drag the first row's handle one and a half rows down, through the ItemTouchHelper.
        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        // Touch coordinates are relative to the RecyclerView that receives the events, so the
        // handle's window position is converted by subtracting the list's; adding 5 pixels puts
        // the touch inside the handle rather than on its edge.
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // With rows Tent and Map, a step of 1.5 row heights carries the dragged row past the
        // middle of the row below, so the two swap.
        float x = at[0] - origin[0] + 5, y = at[1] - origin[1] + 5, step = list.getChildAt(0).getHeight() * 1.5f;
        for (float[] move : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, step / 3},
                {MotionEvent.ACTION_MOVE, step}, {MotionEvent.ACTION_UP, step}}) {
            // Each event uses the current uptime as both down time and event time; only the action
            // and y change between events.
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) move[0], x, y + move[1], 0));
        }
        waitFor(() -> subTasks(editor).equals(List.of("Map", "Tent")));
        // The new order is checked in SubTaskRepo after saving, not only on screen.
        save(editor);
        assertEquals(List.of("Map", "Tent"), new SubTaskRepo(context).getAllByTask(task).stream()
                .map(SubTask::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void movesTheTaskToAnotherList() {
        Task task = newTask(newList("Home"), "Call plumber");
        SubTaskList work = newList("Work");
        NewTaskActivity editor = openRow("Call plumber");
        chooseList(editor, "Work");
        assertEquals("Work", ((TextView) editor.findViewById(R.id.task_list)).getText().toString());
        save(editor);
        // The move is reported back through the result intent's task_moved extra as well as in the
        // stored list id.
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("task_moved", false));
        assertEquals(work.getSubTaskListId(), new TaskRepo(context).getById(task.getId()).getSubTaskListId());
        // The Home page no longer shows the row, and Work holds exactly this task.
        waitFor(() -> !rows().contains("Call plumber"));
        assertEquals(List.of(task.getId()), new TaskRepo(context).getAllBySubTaskList(work).stream().map(Task::getId).collect(Collectors.toList()));
    }

    @Test
    public void completingCompletesSubTasksAndMovesTheRepeatToItsNextDate() {
        // Daily repeat starting yesterday at 08:00; the bowl sub-task is stored directly, and the
        // editor must show it before the task is completed.
        Task task = reminding("Feed cat", at(-1, 8, 0), 1);
        SubTask bowl = new SubTask(task.getTaskId());
        bowl.setTitle("Wash bowl");
        new SubTaskRepo(context).create(bowl, false);
        NewTaskActivity editor = openRow("Feed cat");
        waitFor(() -> subTasks(editor).size() == 1);
        // Completing through the editor is expected to tick every sub-task and move the reminder
        // to tomorrow at 08:00, skipping today, with a single alarm at that time.
        click(editor, R.id.completed_layout);
        save(editor);

        Task stored = new TaskRepo(context).getById(task.getId());
        assertTrue(stored.getComplete());
        assertEquals(at(1, 8, 0).getTime(), stored.getReminderDate());
        assertTrue(new SubTaskRepo(context).getAllByTask(stored).get(0).isComplete());
        assertEquals(List.of(at(1, 8, 0).getTimeInMillis()), alarms());
    }

    @Test
    public void createsATaskFromSharedTextAndFromTheShortcut() {
        SubTaskList home = newList("Home");
        // A plain-text share with a subject and a link opens the editor prefilled; back does not
        // close it at once, and the fab then saves and finishes.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Read article").putExtra(Intent.EXTRA_TEXT, "https://news.example/1");
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, send).setup().get();
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        click(editor, R.id.fab);
        assertTrue(editor.isFinishing());

        // Neither this launch nor the share carries a task_id or list id, yet both tasks are
        // expected in Home, the only list.
        Intent shortcut = new Intent(Intent.ACTION_VIEW).putExtra("shortcut", "add_task");
        editor = Robolectric.buildActivity(NewTaskActivity.class, shortcut).setup().get();
        type(editor, R.id.task_title, "Book dentist");
        click(editor, R.id.fab);
        // Title and notes are joined with a bar and sorted, so the check does not depend on the
        // order the repo returns; the shared subject becomes the title and the link the notes.
        assertEquals(List.of("Book dentist|", "Read article|https://news.example/1"),
                new TaskRepo(context).getAllBySubTaskListId(home.getSubTaskListId()).stream()
                        .map(task -> task.getTitle() + "|" + task.getNotes()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void closingAsksOnlyAfterChangesAndAFailedSaveKeepsTheEditorOpen() {
        Task task = newTask(newList("Home"), "Water plants");
        // An editor with no changes finishes on the first back press.
        NewTaskActivity editor = edit(task);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = edit(task);
        // With highlight toggled and the title emptied, back asks, OK attempts the save and the
        // empty title fails it, so the editor stays open and the stored highlight is still off.
        click(editor, R.id.highlight_layout);
        type(editor, R.id.task_title, "");
        editor.onBackPressed();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), OK);
        assertFalse(editor.isFinishing());
        assertFalse(new TaskRepo(context).getById(task.getId()).isHighlight());

        editor = edit(task);
        type(editor, R.id.task_title, "Water all plants");
        // Starting the calendar insert does not count as saving, so back still holds the editor
        // open over the edited title.
        shadowOf(editor).clickMenuItem(R.id.action_add_to_calendar);
        editor.onBackPressed();
        assertFalse(editor.isFinishing());

        // One tap on the due row of a task with a reminder is enough to make back ask instead of
        // finishing.
        editor = edit(reminding("Stretch", at(1, 7, 0), 0));
        click(editor, R.id.due_layout);
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
    }

    @Test
    public void warnsOfAPastTimeAndOfAMonthlyRepeatAfterThe28th() {
        NewTaskActivity editor = edit(newTask(newList("Home"), "Pay rent"));
        // A due time yesterday raises ReminderInThePastDialog, which is dismissed so the later
        // checks start clear.
        due(editor, at(-1, 10, 0));
        dialog(editor, "ReminderInThePastDialog").dismiss();
        // At least 40 days ahead, then moved to the 15th: within a month that moves back by at
        // most 16 days (31st to 15th), so the date stays in the future and no past-time warning
        // appears.
        Calendar day = at(40, 10, 0);
        day.set(Calendar.DAY_OF_MONTH, 15);
        due(editor, day);
        click(editor, R.id.repeat_layout);
        // Row 3 of the repeat dialog is the monthly repeat the test name refers to; on the 15th it
        // draws no warning.
        choose(editor, "ReminderRepeatTypeDialog", 3);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("ReminderInThePastDialog"));
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("RepeatWarningDialog"));
        // 30 January of the next year keeps 10:00 and is past the 28th, so changing the due date
        // while the monthly repeat is set must show RepeatWarningDialog.
        day.set(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 30);
        due(editor, day);
        assertNotNull(dialog(editor, "RepeatWarningDialog"));
    }

    @Test
    public void repeatFollowUpDialogsStoreTheirTypeOnlyWhenConfirmed() {
        // Starts with no repeat, so the repeat row reads Does not repeat until a choice is
        // confirmed.
        Task task = reminding("Stretch", at(1, 7, 0), 0);
        NewTaskActivity editor = edit(task);
        TextView repeat = editor.findViewById(R.id.repeat);
        click(editor, R.id.repeat_layout);
        // Confirming the days-of-week dialog with no day ticked shows SimpleTextDialog and leaves
        // the repeat text unchanged.
        choose(editor, "ReminderRepeatTypeDialog", 5);
        click((AlertDialog) dialog(editor, "DaysOfWeekDialog").getDialog(), OK);
        assertNotNull(dialog(editor, "SimpleTextDialog"));
        assertEquals("Does not repeat", repeat.getText().toString());
        click(editor, R.id.repeat_layout);
        // Row 6 opens the custom repeat dialog; interval 3 with its type picker at 1 reads Every 3
        // hours and is stored as repeat type 6, interval 3, advanced type 5.
        choose(editor, "ReminderRepeatTypeDialog", 6);
        AlertDialog custom = (AlertDialog) dialog(editor, "AdvancedRepeatDialog").getDialog();
        ((NumberPicker) custom.findViewById(R.id.interval)).setValue(3);
        ((NumberPicker) custom.findViewById(R.id.repeat_type)).setValue(1);
        click(custom, OK);
        assertEquals("Every 3 hours", repeat.getText().toString());
        click(editor, R.id.repeat_layout);
        // Choosing row 5 again and cancelling its follow-up must leave the custom repeat in place;
        // the values stored by the fab save confirm this.
        choose(editor, "ReminderRepeatTypeDialog", 5);
        click((AlertDialog) dialog(editor, "DaysOfWeekDialog").getDialog(), AlertDialog.BUTTON_NEGATIVE);
        click(editor, R.id.fab);
        Task stored = new TaskRepo(context).getById(task.getId());
        assertEquals(List.of(6, 3, 5), List.of(stored.getReminderRepeatType(), stored.getInterval(), stored.getAdvancedRepeatType()));
    }

    @Test
    public void turningTheReminderOffCancelsItsAlarm() {
        Task task = reminding("Stretch", at(1, 7, 0), 0);
        // The alarm is scheduled first, so the empty alarm list at the end shows a cancel rather
        // than an alarm that was never set.
        AlarmScheduler.scheduleTaskAlarm(context, task, true);
        NewTaskActivity editor = openRow("Stretch");
        click(editor, R.id.reminder_layout);
        // Row 0 of the advance type dialog turns the reminder off, as the stored flag confirms.
        choose(editor, "ReminderAdvanceTypeDialog", 0);
        save(editor);
        assertFalse(new TaskRepo(context).getById(task.getId()).isReminderEnabled());
        assertEquals(List.of(), alarms());
    }

    @Test
    public void nextAlarmFollowsEachRepeatTypeAndTheAdvance() {
        // The task is never stored; its reminder is Thursday 31 January 2030 at 10:00, with
        // seconds left from the current time, which the minute-level format hides.
        Task task = new Task(1);
        Calendar thursday = Calendar.getInstance();
        thursday.set(2030, Calendar.JANUARY, 31, 10, 0);
        task.setReminder(thursday);
        // repeat type, interval, advanced type, day of week (0 Sunday)
        int[][] cases = {{1, 2, 0, 0}, {2, 1, 0, 0}, {3, 1, 0, 0}, {4, 1, 0, 0}, {5, 1, 0, 1}, {5, 1, 0, 4},
                {6, 90, 4, 0}, {6, 3, 5, 0}, {6, 1, 2, 0}};
        List<String> next = new ArrayList<>();
        // Every case reuses the same task, so any field a case does not set keeps its last value.
        for (int[] c : cases) {
            task.setReminderRepeatType(c[0]);
            task.setInterval(c[1]);
            task.setAdvancedRepeatType(c[2]);
            // Index 0 of the array is Sunday, so a fourth column of 1 ticks Monday and 4 ticks
            // Thursday.
            task.setDaysOfWeek(new boolean[]{c[3] == 0, c[3] == 1, false, false, c[3] == 4, false, false});
            next.add(String.format("%tF %<tR", task.getNextAlarm(false)));
        }
        // Reading the expected values: interval 2 in the first case lands on 2 February, and the
        // third case lands on 28 February, the last day of the next month. The Monday case lands
        // on 4 February, while the Thursday case skips the reminder's own day to 7 February. The
        // first two custom cases land 90 minutes and 3 hours later.
        assertEquals(List.of("2030-02-02 10:00", "2030-02-07 10:00", "2030-02-28 10:00", "2031-01-31 10:00",
                "2030-02-04 10:00", "2030-02-07 10:00", "2030-01-31 11:30", "2030-01-31 13:00",
                "2030-02-28 10:00"), next);

        // The interval left by the loop's last case, 1, still applies; the advance date is
        // expected two days before the 31 January reminder, and getNextAlarm(true) on 30 January.
        task.setReminderRepeatType(1);
        task.setReminderAdvanceType(2);
        task.setReminderAdvanceInterval(2);
        task.setReminderAdvance(2);
        assertEquals("2030-01-29 10:00 2030-01-30 10:00",
                String.format("%tF %<tR %tF %<tR", task.getReminderAdvanceDate(), task.getNextAlarm(true)));
    }

    @Test
    public void aRepeatStopsAtItsUntilDate() {
        // Daily repeat from yesterday at 10:00 with an until date; the reminder is reset before
        // each pass, so both passes start from the same point.
        Task task = reminding("Feed cat", at(-1, 10, 0), 1);
        task.setRepeatUntilType(1);
        // Two passes, the first until today at midnight and the second until ten days ahead; a
        // single alarm, tomorrow at 10:00, is expected after both.
        for (int untilDays : new int[]{0, 10}) {
            task.setReminder(at(-1, 10, 0));
            task.setRepeatUntil(at(untilDays, 0, 0));
            AlarmScheduler.advanceRepeatingReminder(context, new TaskRepo(context), task);
        }
        assertEquals(List.of(at(1, 10, 0).getTimeInMillis()), alarms());
    }

    /**
     * Calls newList on every use, so each call adds another list named Home; the reminder fields
     * are written with update, since the task already has an id from newTask.
     */
    private Task reminding(String title, Calendar at, int repeat) {
        Task task = newTask(newList("Home"), title);
        task.setDueDateEnabled(true);
        task.setReminderEnabled(true);
        task.setReminder(at);
        task.setReminderRepeatType(repeat);
        task.setInterval(1);
        new TaskRepo(context).update(task);
        return task;
    }

    /**
     * Opens the editor on an existing task through the task_id and sub_task_list_id extras,
     * without MainActivity, so nothing is handed back and save or handBack must not be used with
     * it.
     */
    private NewTaskActivity edit(Task task) {
        Intent intent = new Intent().putExtra("task_id", task.getId()).putExtra("sub_task_list_id", task.getSubTaskListId());
        return Robolectric.buildActivity(NewTaskActivity.class, intent).setup().get();
    }

    private void startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    /**
     * Clicks the first TextView on the current page whose text equals the title exactly; with
     * duplicate titles, the first match that views returns is opened.
     */
    private NewTaskActivity openRow(String title) {
        if (main == null) {
            startMain();
        }
        waitFor(() -> rows().contains(title));
        views(main.getCurrentFragment().getView(), v -> v instanceof TextView && title.equals(((TextView) v).getText().toString())).get(0).performClick();
        return startEditor();
    }

    /** MainActivity stops under the editor, gets its result on restart, then resumes. */
    private NewTaskActivity startEditor() {
        // getNextStartedActivity removes the intent from MainActivity's queue, so each launch is
        // taken once.
        started = shadowOf(main).getNextStartedActivity();
        mainController.pause().stop();
        return Robolectric.buildActivity(NewTaskActivity.class, started).setup().get();
    }

    /**
     * Tapping the fab must finish the editor before its result is delivered to MainActivity.
     */
    private void save(NewTaskActivity editor) {
        click(editor, R.id.fab);
        assertTrue(editor.isFinishing());
        handBack(editor);
    }

    private void handBack(Activity editor) {
        // Restart comes before the result and resume after it; receiveResult needs the same intent
        // that startEditor took in order to find the launch.
        mainController.restart();
        shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        mainController.resume();
    }

    private List<String> rows() {
        // The current fragment or its view can be null, so rows waits for both before reading the
        // task names.
        waitFor(() -> main.getCurrentFragment() != null && main.getCurrentFragment().getView() != null);
        return texts(main.getCurrentFragment().getView(), R.id.task_name);
    }

    private List<Long> alarms() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Trigger times of every alarm the shadow AlarmManager holds; an empty list means none is
        // scheduled.
        return shadowOf(alarmManager).getScheduledAlarms().stream().map(a -> a.triggerAtTime).collect(Collectors.toList());
    }

    private static List<String> subTasks(NewTaskActivity editor) {
        return texts(editor.findViewById(R.id.sub_tasks), R.id.sub_task_title);
    }

    /** Answers the SubTaskDialog the editor started: types the title (if any), taps the button. */
    private static void subTaskDialog(NewTaskActivity editor, int requestCode, String title, int button) {
        // Takes the editor's latest request for a result; its code is checked so that adds and
        // edits are told apart.
        IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        SubTaskDialog dialog = Robolectric.buildActivity(SubTaskDialog.class, request.intent).setup().get();
        if (title != null) {
            type(dialog, R.id.sub_task_title, title);
        }
        click(dialog, button);
        // The result goes back with the intent the editor started, so the editor receives it under
        // the checked request code.
        shadowOf(editor).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Today plus the days, at the time. */
    private static Calendar at(int days, int hour, int minute) {
        // Seconds and milliseconds are cleared so values compare exactly with stored dates and
        // alarm trigger times; for example, at(-1, 8, 0) is yesterday at 08:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, such as showing a dialog fragment,
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(NewTaskActivity editor, String tag) {
        // Two waits are needed because the fragment is added by a transaction first, and its
        // Dialog exists and shows only later.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment fragment = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
        waitFor(() -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        return fragment;
    }

    /** Taps a row of the dialog's list. */
    private static void choose(NewTaskActivity editor, String tag, int position) {
        ListView list = ((AlertDialog) dialog(editor, tag).getDialog()).getListView();
        // getChildAt assumes the row at that position is laid out; the position also serves as the
        // item id.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseList(NewTaskActivity editor, String title) {
        click(editor, R.id.task_list_layout);
        View row = views(dialog(editor, "SubTaskListChooserDialog").getDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && title.equals(((TextView) v).getText().toString())).get(0);
        // The matching TextView sits inside a row, so the code climbs to the view whose parent is
        // the RecyclerView; that item view takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the due date and time through the pickers, answering each as its OK button does. */
    private static void due(NewTaskActivity editor, Calendar due) {
        click(editor, R.id.due_date);
        pickDate(editor, "datePickerDialog", due);
        TimePickerDialog picker = (TimePickerDialog) dialog(editor, "timePickerDialog");
        // The listener is called with seconds 0 and a null view, and the dialog is then dismissed
        // by hand because its buttons are bypassed.
        picker.getOnTimeSetListener().onTimeSet(null, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE), 0);
        picker.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDate(NewTaskActivity editor, String tag, Calendar date) {
        DatePickerDialog picker = (DatePickerDialog) dialog(editor, tag);
        // The month goes straight from Calendar, so it is zero-based.
        picker.getOnDateSetListener().onDateSet(picker, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
