/*
 * Drives the settings screen as a user would. It opens the screen from the main screen's drawer
 * and taps preference rows, then checks stored preferences, summaries, and what the main screen
 * shows once the result comes back. main is made once per test and reused. Each openSettings
 * builds a fresh settings activity from the drawer's intent, and closeSettings hands that
 * activity's result back to main by hand. File pickers are answered with temporary files, so
 * backup, restore, CSV export and import run on real files. The looper is idled after each step so
 * posted work finishes before the assertions.
 */
package com.calsato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calsato.android.AppFixture;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.activities.SettingsActivity;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AppPreferences;
import com.flask.colorpicker.ColorPickerView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jj.wancheng.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsFragmentTest extends AppFixture {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * JUnit makes a new instance per test, so main starts null in each test and openSettings
     * creates it once.
     */
    private MainActivity main;
    /**
     * Kept so closeSettings answers the same request and the theme test can compare the restart
     * against it.
     */
    private Intent settingsIntent;
    private SettingsActivity settings;

    @Test
    public void storesTheOptionsAndTheScreensFollowThem() {
        newList("Home");
        SubTaskList work = newList("Work");
        newTask(work, "Send report");
        openSettings();
        View quickAdd = main.findViewById(R.id.quick_add_layout);
        assertEquals(View.VISIBLE, quickAdd.getVisibility());
        click("pref_key_show_quick_add");
        assertFalse(AppPreferences.isShowQuickAdd(context));
        click("pref_key_list_view_mode");
        pick(2);
        assertEquals("Compact", summary("pref_key_list_view_mode"));
        click("pref_key_task_padding");
        ((NumberPicker) views(dialog(), v -> v instanceof NumberPicker).get(0)).setValue(20);
        ok();
        assertEquals(20, AppPreferences.getTaskPadding(context));
        assertEquals("20 dp", summary("pref_key_task_padding"));
        click("pref_key_auto_link_text_color");
        View picker = views(dialog(), v -> v instanceof ColorPickerView).get(0);
        // A fresh view has no size, so it is laid out at 600 by 400 before the touch. The up event
        // at 350, 50 picks the colour checked below.
        picker.layout(0, 0, 600, 400);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 350, 50, 0));
        ok();
        assertEquals(0xFF9C27B0, AppPreferences.getAutoLinkTextColor(context));
        click("pref_key_default_list");
        // Finds the row whose list name reads Work and taps its parent, the clickable row.
        View row = views(dialog(), v -> v.getId() == R.id.task_list_name && text(v).equals("Work")).get(0);
        ((View) row.getParent()).performClick();
        idle();
        assertEquals(work.getParentTaskListId(), AppPreferences.getDefaultList(context));
        assertEquals("Work", summary("pref_key_default_list"));

        // After closing, main opens on the Work tab, shows task names at text size 14 and hides
        // the quick add bar.
        closeSettings();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString().startsWith("Work"));
        List<View> names = views(main.findViewById(R.id.pager), v -> v.getId() == R.id.task_name);
        assertEquals(14f, ((TextView) names.get(0)).getTextSize(), 0.01f);
        assertEquals(View.GONE, quickAdd.getVisibility());
    }

    @Test
    public void aThemeChangeRebuildsTheScreens() {
        openSettings();
        click("pref_key_theme");
        pick(1);
        assertTrue(AppPreferences.isDarkThemeActive(context));
        // The new stack, last started first: the settings screen on a new main screen.
        assertEquals(settingsIntent, shadowOf(settings).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backsUpAndRestoresListsTasksAndAlarms() throws Exception {
        SubTaskList home = newList("Home");
        Task task = newTask(home, "Pay rent");
        task.setReminder(new Date(System.currentTimeMillis() + 86_400_000L));
        task.setReminderEnabled(true);
        new TaskRepo(context).update(task);
        new SubTaskRepo(context).create(new SubTask(task.getTaskId(), "Find cheque", false), false);
        openSettings();
        // Without the supporter flag, backup shows the premium message and starts no file picker.
        click("pref_key_backup");
        assertEquals("Backup is a premium feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(settings).getNextStartedActivity());
        AppPreferences.setUserSupportedTasks(context, true);
        click("pref_key_backup");
        // The create-document request is answered with an empty temp file, and the backup writes
        // into it.
        File file = pickFile(Intent.ACTION_CREATE_DOCUMENT, temp.newFile());

        // Everything is removed for good, children before parents: sub tasks, then tasks, then sub
        // lists, then lists.
        new SubTaskRepo(context).deleteBulk(new SubTaskRepo(context).getAll(), true);
        new TaskRepo(context).deleteBulk(new TaskRepo(context).getAll(), true);
        new SubTaskListRepo(context).deleteBulk(new SubTaskListRepo(context).getAll(), true);
        new TaskListRepo(context).deleteBulk(new TaskListRepo(context).getAll(), true);
        click("pref_key_restore");
        pickFile(Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Home", new TaskListRepo(context).getAll().get(0).getTitle());
        assertEquals(home.getSubTaskListId(), new SubTaskListRepo(context).getAll().get(0).getSubTaskListId());
        Task restored = new TaskRepo(context).getAll().get(0);
        assertEquals("Pay rent", restored.getTitle());
        assertEquals("Find cheque", new SubTaskRepo(context).getAll().get(0).getTitle());
        // Restore schedules the reminder again, and the alarm's notification id is the restored
        // task's row id.
        assertEquals(List.of(restored.getId()), alarms());
    }

    @Test
    public void restoreCreatesMissingRowsOverwritesOlderOnesAndKeepsNewerOnes() throws Exception {
        SubTaskList home = newList("Home");
        Task older = newTask(home, "Call Ann");
        Task newer = newTask(home, "Call Bob");
        Task missing = newTask(home, "Call Cid");
        AppPreferences.setUserSupportedTasks(context, true);
        openSettings();
        click("pref_key_backup");
        File file = pickFile(Intent.ACTION_CREATE_DOCUMENT, temp.newFile());
        // The backup stores each table as a JSON string inside the object, so tasks is parsed out,
        // edited and written back as a string.
        JSONObject backup = new JSONObject(Files.readString(file.toPath()));
        JSONArray tasks = new JSONArray(backup.getString("tasks"));
        // The first task, Call Ann, gets a modified stamp far ahead of now, so the backup copy
        // counts as newer than any local edit.
        tasks.getJSONObject(0).put("modified", "2999-01-01T00:00:00+0000");
        Files.writeString(file.toPath(), backup.put("tasks", tasks.toString()).toString());

        TaskRepo repo = new TaskRepo(context);
        older.setTitle("Ann changed");
        repo.update(older);
        newer.setTitle("Bob changed");
        repo.update(newer);
        // Ann and Bob are edited after the backup and Cid is removed. Restore therefore overwrites
        // Ann, keeps Bob's newer local title and creates Cid again.
        repo.delete(missing, true);
        click("pref_key_restore");
        pickFile(Intent.ACTION_OPEN_DOCUMENT, file);
        List<String> titles = new ArrayList<>();
        repo.getAll().forEach(t -> titles.add(t.getTitle()));
        assertEquals(List.of("Call Ann", "Bob changed", "Call Cid"), titles);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("- 0 0 1 0 : 0 0 1 0"));
    }

    @Test
    public void restoreRefusesAnotherDatabaseVersion() throws Exception {
        File file = temp.newFile();
        String tables = ",'task_lists':'[{\"title\":\"Old\",\"taskListId\":5}]','sub_task_lists':'[]','tasks':'[]','sub_tasks':'[]'}";
        // Single quotes are accepted by the restore, as the later successful import shows.
        // Database version 20 differs from the current 21, so restore shows an error and imports
        // nothing.
        Files.writeString(file.toPath(), "{'app_version':98,'database_version':20" + tables);
        openSettings();
        click("pref_key_restore");
        pickFile(Intent.ACTION_OPEN_DOCUMENT, file);
        assertTrue(text(dialog().findViewById(android.R.id.message)).contains("(20 != 21)"));
        assertEquals(0, new TaskListRepo(context).getAllCount());

        // Versions 77 to 97 wrote no database version and are read as 21.
        Files.writeString(file.toPath(), "{'app_version':90" + tables);
        click("pref_key_restore");
        pickFile(Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Old", new TaskListRepo(context).getAll().get(0).getTitle());
    }

    /** Text with a comma, a quote or a line break goes in quotes, its quotes doubled. */
    @Test
    public void exportsTheTasksAsCsv() throws Exception {
        SubTaskList home = newList("Home, garden");
        Task task = newTask(home, "Buy milk, eggs");
        task.setNotes("say \"hi\"");
        new TaskRepo(context).update(task);
        new SubTaskRepo(context).create(new SubTask(task.getTaskId(), "Milk\n2 l", false), false);
        openSettings();
        click("pref_key_export_csv");
        List<String> lines = Files.readAllLines(pickFile(Intent.ACTION_CREATE_DOCUMENT, temp.newFile()).toPath());
        assertEquals("type,created,modified,id,parent_id,title,notes,completed", lines.get(0));
        // The list row leaves parent id, notes and completed empty and quotes the title that holds
        // a comma.
        assertTrue(lines.get(1).startsWith("TaskList,") && lines.get(1).endsWith(",,\"Home, garden\",,"));
        assertTrue(lines.get(2).startsWith("SubTaskList,") && lines.get(2).endsWith(home.getParentTaskListId() + ",\"Home, garden\",,"));
        // Quotes inside the notes are doubled, and the whole field is quoted.
        assertTrue(lines.get(3).endsWith("," + home.getSubTaskListId() + ",\"Buy milk, eggs\",\"say \"\"hi\"\"\",false"));
        // The sub task's line break stays inside its quoted title, so readAllLines splits that one
        // record over two lines.
        assertTrue(lines.get(4).endsWith("," + task.getTaskId() + ",\"Milk") && lines.get(5).equals("2 l\",,false"));
    }

    @Test
    public void importsAnotherAppsExportWithItsReminders() throws Exception {
        // Due dates fall in next year, so both reminders lie ahead and alarms get scheduled.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        importFile("[{'title':'Garden','tasks':[{'title':'Mow','completed':false,'starred':true,"
                + "'notes':[{'content':'front'},{'content':'back'}],'dueDate':'" + year + "-05-01T09:00:00',"
                + "'subtasks':[{'title':'Fuel','completed':true}]},{'title':'Rake','completed':true,"
                + "'completedAt':'2017-07-02T23:41:30.617Z','starred':false,'notes':[],'dueDate':'" + year + "-06-01T09:00:00','subtasks':[]}]}]");
        // The toast's counts match the file: one list, two tasks and one sub task.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("- 1 2 1"));
        assertEquals("Garden", new TaskListRepo(context).getAll().get(0).getTitle());
        Task mow = new TaskRepo(context).getAll().get(0);
        Task rake = new TaskRepo(context).getAll().get(1);
        // Only the first note's content is kept, and starred becomes highlight.
        assertTrue(mow.getTitle().equals("Mow") && mow.getNotes().equals("front") && mow.isHighlight() && !mow.getComplete());
        assertTrue(rake.getComplete() && !rake.isHighlight());
        assertEquals(2017, rake.getCompletedCalendar().get(java.util.Calendar.YEAR));
        SubTask fuel = new SubTaskRepo(context).getAll().get(0);
        assertTrue(fuel.getTaskId() == mow.getTaskId() && fuel.isComplete());
        // Both tasks get an alarm, the completed Rake as well.
        assertEquals(List.of(mow.getId(), rake.getId()), alarms());
    }

    @Test
    public void anImportStopsAtAMissingFieldKeepingTheListsMadeSoFar() throws Exception {
        // Shed has no tasks field, so reading stops there. Both lists were already made, but no
        // task is kept, not even Garden's Mow.
        importFile("[{'title':'Garden','tasks':[{'title':'Mow','completed':false,'starred':false,'notes':[],"
                + "'dueDate':null,'subtasks':[]}]},{'title':'Shed'}]");
        assertEquals("Error reading the file", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new TaskListRepo(context).getAllCount());
        assertEquals(0, new TaskRepo(context).getAllCount());
    }

    @Test
    public void theCalendarListComesAndGoesWithItsOption() {
        newList("Home");
        openSettings();
        click("pref_key_show_calendar");
        // Turning the option on makes a sub list under a fixed id, and once settings close the
        // drawer lists Calendar.
        assertNotNull(new SubTaskListRepo(context).getBySubTaskListId(613396800000L));
        closeSettings();
        waitFor(() -> drawerTitles().contains("Calendar"));
        openSettings();
        // Turning it off removes both the list and the sub list with that id, and the drawer entry
        // goes away.
        click("pref_key_show_calendar");
        assertNull(new TaskListRepo(context).getByTaskListId(613396800000L));
        assertNull(new SubTaskListRepo(context).getBySubTaskListId(613396800000L));
        closeSettings();
        waitFor(() -> !drawerTitles().contains("Calendar"));
    }

    @Test
    public void helpFeedbackRateShareAndAbout() {
        newTask(newList("Home"), "Water plants");
        openSettings();
        click("pref_key_feedback");
        // Feedback item 0 opens the help page. Item 4, confirmed with OK, opens the store page.
        pick(0);
        assertEquals("https://helpdesk.example/help", shadowOf(settings).getNextStartedActivity().getDataString());
        click("pref_key_feedback");
        pick(4);
        ok();
        assertEquals("market://details?id=com.jj.wancheng", shadowOf(settings).getNextStartedActivity().getDataString());
        click("pref_key_share_tasks_app");
        // Share goes through a chooser, so the text is read from the intent wrapped in
        // EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.jj.wancheng", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", summary("pref_key_about_version"));
        click("pref_key_about_version");
        assertEquals("\nVersion 1", text(dialog().findViewById(R.id.app_version)));
        dialog().findViewById(R.id.about_debug_info).performClick();
        idle();
        // The counts match the one list, one sub list, one task and zero sub tasks made above.
        assertTrue(text(dialog().findViewById(R.id.message)).contains("Data: 1 1 1 0"));
    }

    private void openSettings() {
        // Marks external storage as mounted so the file options see usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The user allowed the app to write to storage when it first asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // main is made only once, so settings changes reach the same main screen that
        // closeSettings returns to.
        if (main == null) {
            main = Robolectric.setupActivity(MainActivity.class);
            idle();
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The drawer queues the settings intent on main. It is taken off the queue here and builds
        // the settings activity.
        settingsIntent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        idle();
    }

    private void closeSettings() {
        // Separately built activities do not pass results to each other, so the result code and
        // intent are delivered to main by hand after finish.
        settings.finish();
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // Walks the adapter instead of using a fixed position, so category rows don't shift the
        // index. The position also serves as the id in performItemClick, and a key with no row
        // fails the test.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row " + key);
    }

    private CharSequence summary(String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key).getSummary();
    }

    /** Answers the document picker that the settings screen started with the file. */
    private File pickFile(String action, File file) {
        // Takes the next activity started for result, checks its action, and answers RESULT_OK
        // with the file's Uri. It then idles so the screen finishes reading or writing.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return file;
    }

    private void importFile(String json) throws Exception {
        File file = temp.newFile();
        // Single quotes keep the JSON readable in Java source and are swapped for double quotes
        // before saving.
        Files.writeString(file.toPath(), json.replace('\'', '"'));
        openSettings();
        click("pref_key_import_wunderlist");
        pickFile(Intent.ACTION_OPEN_DOCUMENT, file);
        // The import reports through a toast, so a toast appearing marks that it has finished.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** The notification ids of the task alarms. */
    private List<Integer> alarms() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // An alarm without the extra adds -1.
            ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification_id", -1));
        }
        return ids;
    }

    private List<String> drawerTitles() {
        List<String> titles = new ArrayList<>();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private static View dialog() {
        // Returns the decor view of the most recent dialog, for finding views inside it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void pick(int item) {
        // Clicks the item at the given index in the latest alert dialog and lets its handler run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an android.app.AlertDialog.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs everything queued on the main looper, where clicks and dialogs post their work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
