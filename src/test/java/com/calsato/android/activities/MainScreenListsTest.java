/*
 * Exercises MainActivity's list management under Robolectric: creating, renaming, recolouring,
 * reordering, duplicating, moving and deleting task lists and sub lists, with undo from the
 * snackbar. MainActivity starts its dialog screens through intents. open starts the requested
 * activity from that intent and stores it in started, and handBack finishes the activity and
 * passes its result back, so each handBack must follow the open it answers. State is read from the
 * drawer menu, the tab layout and the repositories, and each read is retried through waitFor until
 * the reload settles. The static helpers are shared with MainScreenTasksTest.
 */
package com.calsato.android.activities;

import static com.calsato.android.activities.MainScreenTasksTest.choose;
import static com.calsato.android.activities.MainScreenTasksTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calsato.android.AppFixture;
import com.calsato.android.adapter.ReorderableAdapter;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.ReorderDialog;
import com.calsato.android.dialogs.SubTaskListDialog;
import com.calsato.android.dialogs.TaskListDialog;
import com.calsato.android.util.AppPreferences;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jj.wancheng.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MainScreenListsTest extends AppFixture {

    /**
     * Intent of the activity last opened by open, used by handBack as the request being answered.
     */
    private Intent started;

    @Test
    public void firstRunMakesChannelsLaunchRecordAndNoListHelp() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Waiting on this flag lets first-run work finish before the other values are read.
        waitFor(() -> AppPreferences.isSeenNewListHelp(context));
        assertEquals(3, context.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertEquals(1, AppPreferences.getAppLaunches(context));
        assertEquals(98, AppPreferences.getAppVersion(context));
        // With no lists, exactly one prompt view is shown, and there are neither tabs nor task
        // lists.
        assertEquals(1, prompts(main));
        assertTrue(tabs(main).isEmpty() && new TaskListRepo(context).getAll().isEmpty());
    }

    @Test
    public void createsATaskListThenEditsItsNameAndColour() {
        MainActivity main = start();
        nav(main, R.id.nav_new_task_list);
        TaskListDialog dialog = open(main, TaskListDialog.class);
        ((EditText) dialog.findViewById(R.id.task_list_name)).setText("Garden");
        handBack(main, dialog, R.id.save);
        waitFor(() -> tabs(main).equals(List.of("Garden")) && drawer(main).equals(List.of("Garden")));

        nav(main, R.id.nav_edit_task_list);
        dialog = open(main, TaskListDialog.class);
        ((EditText) dialog.findViewById(R.id.task_list_name)).setText("Yard");
        View picker = dialog.findViewById(R.id.color_picker);
        float cell = picker.getWidth() / 6f; // swatch 0 is the list's own colour, 1 the palette's red
        // For a picker 600 pixels wide each cell is 100, so the touch lands at (150, 50), the
        // middle of swatch 1 in the first row; a lone ACTION_UP acts as the tap.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell * 1.5f, cell / 2, 0));
        handBack(main, dialog, R.id.save);
        waitFor(() -> drawer(main).equals(List.of("Yard")));
        TaskList list = new TaskListRepo(context).getAllByPriority().get(0);
        // Both the task list and its sub list must take the new colour.
        assertEquals(0xFFF44336, list.getColor());
        assertEquals(0xFFF44336, new SubTaskListRepo(context).getByParentTaskList(list).get(0).getColor());
        assertEquals("Yard", main.getTitle().toString());
    }

    @Test
    public void reordersTaskListsOnSaveOnlyAndSubLists() {
        subList(context, newList("Home"), "Errands");
        newList("Work");
        MainActivity main = start();
        nav(main, R.id.nav_task_list_order);
        // Cancelling after the drag must leave the drawer order as it was; only saving applies the
        // swap.
        reorder(main, R.id.task_list_order_cancel);
        waitFor(() -> drawer(main).equals(List.of("Home", "Work")));
        nav(main, R.id.nav_task_list_order);
        reorder(main, R.id.task_list_order_save);
        waitFor(() -> drawer(main).equals(List.of("Work", "Home")));
        // Drawer item ids are task list ids. After the swap, index 1 by priority is Home, and
        // selecting it shows its sub lists as tabs.
        nav(main, new TaskListRepo(context).getAllByPriority().get(1).getId());
        waitFor(() -> tabs(main).equals(List.of("Home", "Errands")));
        shadowOf(main).clickMenuItem(R.id.action_reorder_sub_task_lists);
        reorder(main, R.id.task_list_order_save);
        waitFor(() -> tabs(main).equals(List.of("Errands", "Home")));
    }

    @Test
    public void deletingTheLastSubListDeletesItsTaskListAndUndoRestoresBoth() {
        SubTaskList home = newList("Home");
        newTask(home, "Fix door");
        newList("Work");
        // With delete confirmation off, the delete menu item acts at once and no dialog has to be
        // pressed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_delete_confirmation", false).commit();
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_delete_task_list);
        waitFor(() -> drawer(main).equals(List.of("Work")) && tabs(main).equals(List.of("Work")));
        // Home had only this sub list, so its task list row is gone too.
        assertNull(new TaskListRepo(context).getByTaskListId(home.getParentTaskListId()));
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Undo restores Home last in the drawer, and its tab reads 0/1: none of its one task is
        // done.
        waitFor(() -> drawer(main).equals(List.of("Work", "Home")) && tabs(main).equals(List.of("Home (0/1)")));
        assertEquals("Fix door", new TaskRepo(context).getAllBySubTaskList(home).get(0).getTitle());
    }

    @Test
    public void createsAndEditsASubListWithItsNominatedList() {
        SubTaskList home = newList("Home");
        MainActivity main = start();
        // The add button opens SubTaskListDialog, and the new sub list's tab follows Home's.
        main.findViewById(R.id.add_sub_task_list).performClick();
        SubTaskListDialog dialog = open(main, SubTaskListDialog.class);
        ((EditText) dialog.findViewById(R.id.sub_task_list_name)).setText("Done");
        handBack(main, dialog, R.id.save);
        waitFor(() -> tabs(main).equals(List.of("Home", "Done")));

        select(main, 0);
        shadowOf(main).clickMenuItem(R.id.action_edit_task_list);
        dialog = open(main, SubTaskListDialog.class);
        ((EditText) dialog.findViewById(R.id.sub_task_list_name)).setText("Chores");
        ((Spinner) dialog.findViewById(R.id.nominated_sub_list)).setSelection(1); // 0 is "this list"
        // Runs pending main-looper work so the spinner's new selection is handled before the save.
        shadowOf(Looper.getMainLooper()).idle();
        handBack(main, dialog, R.id.save);
        waitFor(() -> tabs(main).equals(List.of("Chores", "Done")));
        SubTaskListRepo repo = new SubTaskListRepo(context);
        // Home's nominated sub list id must now lead to Done.
        long nominated = repo.getBySubTaskListId(home.getSubTaskListId()).getNominatedSubTaskListId();
        assertEquals("Done", repo.getBySubTaskListId(nominated).getTitle());
    }

    @Test
    public void duplicatesASubListAndMovesItToAnotherTaskListWhenItHasASibling() {
        SubTaskList home = newList("Home");
        newTask(home, "Fix door");
        newTask(home, "Water plants");
        SubTaskList work = newList("Work");
        MainActivity main = start();
        List<String> rows = rows(main);
        // Home has a single sub list here, and the test expects a warning dialog in answer to the
        // move.
        shadowOf(main).clickMenuItem(R.id.action_move_sub_task_list);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MoveSubTaskListWarningDialog") != null);
        shadowOf(main).clickMenuItem(R.id.action_duplicate_task_list);
        // The copy is named "Copy - Home" and keeps both tasks, while the rows on screen stay
        // those of the original.
        waitFor(() -> tabs(main).equals(List.of("Home (0/2)", "Copy - Home (0/2)")) && rows(main).equals(rows));

        shadowOf(main).clickMenuItem(R.id.action_move_sub_task_list);
        // It is the copy that moves: Home keeps only its original tab, and Work gains the copy
        // beside its own sub list.
        choose(main, "TaskListChooserDialog", "Work");
        waitFor(() -> tabs(main).equals(List.of("Home (0/2)")));
        nav(main, new TaskListRepo(context).getByTaskListId(work.getParentTaskListId()).getId());
        waitFor(() -> tabs(main).equals(List.of("Work", "Copy - Home (0/2)")) && rows(main).isEmpty());
        // The copy's rows appear only once its tab is selected and its tasks have loaded, and they
        // must match the original's.
        select(main, 1);
        waitFor(() -> rows(main).equals(rows));
    }

    @Test
    public void deletesASubListAndUndoBringsItBackWithItsTasks() {
        SubTaskList errands = subList(context, newList("Home"), "Errands");
        newTask(errands, "Post letter");
        MainActivity main = start();
        select(main, 1);
        shadowOf(main).clickMenuItem(R.id.action_delete_task_list);
        // Here the confirmation preference is left untouched, and the delete goes through
        // RemoveTaskListDialog.
        press(main, "RemoveTaskListDialog", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> tabs(main).equals(List.of("Home")));
        // The tasks go with the sub list until undo restores them.
        assertTrue(new TaskRepo(context).getAllBySubTaskList(errands).isEmpty());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> tabs(main).equals(List.of("Home", "Errands (0/1)")));
        assertEquals("Post letter", new TaskRepo(context).getAllBySubTaskList(errands).get(0).getTitle());
    }

    // helpers, shared with MainScreenTasksTest

    static SubTaskList subList(Context context, SubTaskList sibling, String title) {
        // Adds a sub list to the sibling's task list with the sibling's colour, creates it through
        // the repository and returns it.
        nextMillisecond();
        SubTaskList list = new SubTaskList(sibling.getParentTaskListId(), title, sibling.getColor());
        new SubTaskListRepo(context).create(list);
        return list;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Waits until the current page has a task adapter, or until it is clear that there is no
        // page because no list exists.
        waitFor(() -> main.getCurrentFragment() == null || main.getCurrentFragment().getTaskAdapter() != null);
        return main;
    }

    /** Starts the activity that MainActivity asked for, from its very intent. */
    private <T extends Activity> T open(MainActivity main, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so open may be called once per
        // launch; the component check fails at once if MainActivity started some other screen.
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Presses the button that finishes the activity and hands its result to MainActivity. */
    private void handBack(MainActivity main, Activity activity, int button) {
        activity.findViewById(button).performClick();
        // idle lets the click's work finish, so isFinishing and the result are set before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }

    /** Drags the first row of the ReorderDialog below the second, then leaves by the button. */
    private void reorder(MainActivity main, int button) {
        ReorderDialog dialog = open(main, ReorderDialog.class);
        RecyclerView recycler = dialog.findViewById(R.id.reorder_recycler_view);
        // Exactly two rows must load, because moveItem swaps positions 0 and 1 in the adapter
        // directly rather than through touch.
        waitFor(() -> recycler.getAdapter().getItemCount() == 2);
        ((ReorderableAdapter) recycler.getAdapter()).moveItem(0, 1);
        handBack(main, dialog, button);
    }

    static void nav(MainActivity main, int id) {
        // Calls the listener directly with the menu item of this id, bypassing the drawer's own
        // click handling; findItem gives null for an unknown id.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    static List<String> drawer(MainActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only items of the task list group that carry a count view are collected; other
            // entries of that group are left out.
            if (item.getGroupId() == R.id.group_task_list && item.getActionView() != null) {
                titles.add(item.getTitle().toString());
            }
        }
        return titles;
    }

    static List<String> tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        // Tabs count only while the tab bar is shown, so a hidden bar reads as no tabs even when
        // the layout still holds some.
        for (int i = 0; i < tabs.getTabCount() && main.findViewById(R.id.tab).isShown(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    static void select(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Waits for the new page's adapter, so its rows can be read at once.
        waitFor(() -> main.getCurrentFragment().getTaskAdapter() != null);
    }

    /** Presses a button of the alert of the dialog fragment with this tag. */
    static void press(MainActivity main, String tag, int button) {
        // Waits for the fragment, which may be added some time after the triggering action, then
        // clicks the button and idles so its handler runs.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int prompts(MainActivity main) {
        // Counts the views in the window whose class name ends with PromptView, matching by name
        // alone.
        return views(main.getWindow().getDecorView(), v -> v.getClass().getName().endsWith("PromptView")).size();
    }
}
