/*
 * Drives FilterListActivity end to end under Robolectric. Tasks are seeded through the
 * repositories, MainActivity launches the filter screen from its drawer or its edit menu, and each
 * filter row is filled through the dialog fragment that row opens before the fab is pressed. The
 * helpers share the main, request and filter fields, so openFilter must run before any row helper.
 * save hands the filter's result back to main together with the intent the screen was started
 * from. The filtered rows and the scheduled summary alarms are then read back from MainActivity
 * and the shadow AlarmManager.
 */
package com.calsato.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.calsato.android.AppFixture;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.jj.wancheng.R;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterListActivityTest extends AppFixture {

    /**
     * Only the first test sets this; the second builds the filter screen directly, so openFilter
     * and save can't be used there.
     */
    private MainActivity main;
    /**
     * The intent MainActivity started the filter screen with, kept so save can hand it to
     * receiveResult as the request being answered.
     */
    private Intent request;
    private FilterListActivity filter;

    @Test
    public void createsAndEditsAFilteredList() {
        // Every task but "Pay bills" differs from it in exactly one attribute: its list, priority,
        // highlight, completion, due in five days, or overdue. Each filter setting below therefore
        // has one task that it alone must drop.
        SubTaskList home = newList("Home");
        task(home, "Pay bills", 3, true, false, 1);
        task(newList("Work"), "Other list", 3, true, false, 1);
        task(home, "Low priority", 1, true, false, 1);
        task(home, "Plain", 3, false, false, 1);
        task(home, "Done", 3, true, true, 1);
        task(home, "Later", 3, true, false, 5);
        task(home, "Overdue", 3, true, false, -1);
        main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_new_filtered_list, 0);
        openFilter();
        ((EditText) filter.findViewById(R.id.list_title)).setText("Urgent");
        AlertDialog lists = open(R.id.list_layout, "FilterListChooserDialog");
        // Clicking the Work row toggles it out of the chosen lists, which leaves Home, as the
        // summary assertion shows.
        clickRow(lists.getWindow().getDecorView(), "Work");
        ok(lists);
        AlertDialog due = open(R.id.due_layout, "FilterDueDaysDialog");
        ((NumberPicker) due.findViewById(R.id.days)).setValue(3);
        ok(due);
        choose(R.id.priority_layout, "FilterPriorityDialog", 0);
        choose(R.id.highlight_layout, "FilterHighlightDialog", 0);
        choose(R.id.completed_layout, "FilterCompleteDialog", 1);
        // Only Home remains, and due, priority, highlight and completion read as their dialogs set
        // them; overdue is switched off next, which drops the task due yesterday.
        assertEquals("Home Today + 1 High Highlighted Not completed", text(R.id.lists) + " " + text(R.id.due) + " "
                + text(R.id.priority) + " " + text(R.id.highlight) + " " + text(R.id.completed));
        ((SwitchCompat) filter.findViewById(R.id.include_overdue)).setChecked(false);
        // Turning the summary on here makes the save schedule the alarm that is checked below.
        setSummaryTime();
        AlertDialog days = open(R.id.repeat_layout, "DaysOfWeekDialog");
        // Rows 0 and 6 of the weekday dialog are toggled; the result is checked only through its
        // raw stored value and through the summary alarm never falling on Saturday or Sunday.
        days.getListView().performItemClick(null, 0, 0);
        days.getListView().performItemClick(null, 6, 6);
        ok(days);
        assertTrue(text(R.id.repeat).startsWith("Mon") && !text(R.id.reminder).isEmpty());
        SubTaskList saved = save();

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // waitFor polls because the reload that follows receiveResult isn't finished when save
        // returns.
        waitFor(() -> tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString().startsWith("Urgent"));
        waitFor(() -> tasks().equals(List.of("Pay bills")));
        assertEquals(62, saved.getDaysOfWeekRaw());
        Calendar summary = Calendar.getInstance();
        // summaryAlarms is keyed by the notification_id extra, so the saved list's alarm is found
        // by its own id, and its trigger time must equal the stored reminder date.
        summary.setTimeInMillis(summaryAlarms().get(saved.getNotificationId()));
        assertEquals(saved.getReminderDate().getTime(), summary.getTimeInMillis());
        assertTrue(summary.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && summary.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_task_list));
        openFilter();
        assertEquals("Urgent", text(R.id.list_title));
        // Priority item 4 widens the filter so "Low priority" matches too, and a second click on
        // the reminder row turns the summary off, which must cancel its alarm.
        choose(R.id.priority_layout, "FilterPriorityDialog", 4);
        filter.findViewById(R.id.reminder_layout).performClick();
        save();
        waitFor(() -> tasks().size() == 2 && tasks().contains("Low priority"));
        assertFalse(summaryAlarms().containsKey(saved.getNotificationId()));
    }

    @Test
    public void needsATitleAndAWeekdayAndExplainsOverdueOnce() {
        // Built from a bare intent with no list extras, so the screen starts empty and isn't tied
        // to main.
        filter = Robolectric.buildActivity(FilterListActivity.class, new Intent(context, FilterListActivity.class)).setup().get();
        // Saving without a title keeps the activity open and puts the error on the title's
        // TextInputLayout.
        filter.findViewById(R.id.fab).performClick();
        assertFalse(filter.isFinishing());
        assertEquals("Enter a list name", String.valueOf(((TextInputLayout) filter.findViewById(R.id.list_title_layout)).getError()));

        // The time picker follows the light theme, whatever the vibration setting.
        assertFalse(setSummaryTime().isThemeDark());
        // Captured before the dialog opens so the refused choice can be shown to leave the text
        // unchanged.
        String allDays = text(R.id.repeat);
        AlertDialog days = open(R.id.repeat_layout, "DaysOfWeekDialog");
        // Each of the seven rows is clicked once; the test expects the result to be refused, with
        // a SimpleTextDialog shown and the earlier repeat text kept.
        for (int i = 0; i < 7; i++) {
            days.getListView().performItemClick(null, i, i);
        }
        ok(days);
        assertNotNull(filter.getSupportFragmentManager().findFragmentByTag("SimpleTextDialog"));
        assertEquals(allDays, text(R.id.repeat));

        SwitchCompat overdue = filter.findViewById(R.id.include_overdue);
        overdue.setChecked(false);
        // The first uncheck shows OverdueHelpDialog, and idle lets its fragment transaction commit
        // so it can be found by tag.
        idle();
        ((DialogFragment) filter.getSupportFragmentManager().findFragmentByTag("OverdueHelpDialog")).dismiss();
        idle();
        // Switching it on and off again after the dismissal must not show the help a second time.
        overdue.setChecked(true);
        overdue.setChecked(false);
        idle();
        assertNull(filter.getSupportFragmentManager().findFragmentByTag("OverdueHelpDialog"));
    }

    /**
     * Seeds a task due at noon, dueInDays days from today; a negative value makes it overdue, so
     * -1 gives noon yesterday. Its settings change after newTask creates it, so the row is written
     * back with update.
     */
    private void task(SubTaskList list, String title, int priority, boolean highlight, boolean done, int dueInDays) {
        Task task = newTask(list, title);
        task.setUserPriority(priority);
        task.setHighlight(highlight);
        task.setCompleted(done);
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, 12);
        due.add(Calendar.DATE, dueInDays);
        task.setReminder(due);
        task.setDueDateEnabled(true);
        new TaskRepo(context).update(task);
    }

    private void openFilter() {
        // getNextStartedActivity removes the intent it returns, so each openFilter call must
        // follow exactly one launch of the filter screen.
        request = shadowOf(main).getNextStartedActivity();
        filter = Robolectric.buildActivity(FilterListActivity.class, request).setup().get();
        idle();
    }

    /** Turns the summary on with the time that the picker offers. */
    private TimePickerDialog setSummaryTime() {
        // The reminder row shows the time picker fragment, and pressing its OK keeps the time the
        // picker opened with.
        filter.findViewById(R.id.reminder_layout).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) filter.getSupportFragmentManager().findFragmentByTag("timePickerDialog");
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        idle();
        return picker;
    }

    private SubTaskList save() {
        // The fab must finish the activity. Its result code and intent then go to main as the
        // answer to request, and the saved list is reloaded by the sub_task_list_id extra, which
        // is -1 when absent.
        filter.findViewById(R.id.fab).performClick();
        assertTrue(filter.isFinishing());
        Intent result = shadowOf(filter).getResultIntent();
        shadowOf(main).receiveResult(request, shadowOf(filter).getResultCode(), result);
        return new SubTaskListRepo(context).getBySubTaskListId(result.getLongExtra("sub_task_list_id", -1));
    }

    private AlertDialog open(int row, String tag) {
        // The fragment is only added once the main looper runs, so idle comes before the lookup by
        // tag.
        filter.findViewById(row).performClick();
        idle();
        return (AlertDialog) ((DialogFragment) filter.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void choose(int row, String tag, int item) {
        // The position is also passed as the id. This is used for rows whose choice needs no OK
        // press here.
        open(row, tag).getListView().performItemClick(null, item, item);
        idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) filter.findViewById(id)).getText().toString();
    }

    private List<String> tasks() {
        return texts(main.findViewById(R.id.pager), R.id.task_name);
    }

    /** Trigger times of the summary alarms by notification id. */
    private Map<Integer, Long> summaryAlarms() {
        // Alarms without the extra are keyed -1, and a later alarm with the same id replaces an
        // earlier one in the map.
        Map<Integer, Long> ids = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ids.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification_id", -1), alarm.triggerAtTime);
        }
        return ids;
    }

    /**
     * Walks the whole view tree depth-first and clicks the parent of every task_list_name TextView
     * showing this text, because the parent is the clickable row. The walk continues after a
     * match, so duplicate titles are all clicked.
     */
    private static void clickRow(View view, String text) {
        if (view.getId() == R.id.task_list_name && ((TextView) view).getText().toString().equals(text)) {
            ((View) view.getParent()).performClick();
            idle();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickRow(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, so work posted by clicks and fragment
        // commits finishes before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
