/*
 * Exercises the task rows of MainActivity's main screen: quick add, completing into a nominated
 * list, duplicate on complete, bulk menu actions, deletion by swipe or menu with undo, the deleted
 * items list and its purge on destroy, and the first-use help, upgrade and rating prompts. Tasks
 * and lists are seeded through the fixture and the repositories, and the activity is driven by
 * clicks and menu items. Results are read both from the visible rows and from TaskRepo. The static
 * helpers find rows and pop-up menus in the view tree and are shared with MainScreenListsTest.
 */
package com.calsato.android.activities;

import static com.calsato.android.activities.MainScreenListsTest.nav;
import static com.calsato.android.activities.MainScreenListsTest.press;
import static com.calsato.android.activities.MainScreenListsTest.prompts;
import static com.calsato.android.activities.MainScreenListsTest.select;
import static com.calsato.android.activities.MainScreenListsTest.start;
import static com.calsato.android.activities.MainScreenListsTest.subList;
import static com.calsato.android.activities.MainScreenListsTest.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calsato.android.AppFixture;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AppPreferences;
import com.google.android.material.navigation.NavigationView;
import com.jj.wancheng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Date;
import java.util.List;

public class MainScreenTasksTest extends AppFixture {

    /**
     * Sub list id carried by deleted tasks: deleting or clearing a task moves it here instead of
     * removing its row, and restoring moves it back.
     */
    private static final long DELETED_ITEMS = 727488000000L;

    @Test
    public void quickAddMakesOneTaskOrOneTaskPerLine() {
        newList("Home");
        MainActivity main = start();
        // An empty text sets an error on the field and adds nothing.
        quickAdd(main, "");
        assertNotNull(((TextView) main.findViewById(R.id.quick_add_text)).getError());
        quickAdd(main, "Milk");
        waitFor(() -> rows(main).equals(List.of("Milk")));
        // Multi-line text asks through QuickAddSplit. The positive button makes one task per line,
        // kept adjacent and in order; the negative button makes a single task that keeps the
        // newline.
        quickAdd(main, "Eggs\nBread");
        press(main, "QuickAddSplit", AlertDialog.BUTTON_POSITIVE);
        quickAdd(main, "Tea\nCake");
        press(main, "QuickAddSplit", AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> rows(main).size() == 4);
        List<String> rows = rows(main);
        assertTrue(rows.toString(), rows.containsAll(List.of("Milk", "Tea\nCake"))
                && rows.indexOf("Eggs") + 1 == rows.indexOf("Bread"));
        // The field is emptied after each add.
        assertEquals("", ((TextView) main.findViewById(R.id.quick_add_text)).getText().toString());
    }

    @Test
    public void aCompletedTaskMovesToTheNominatedList() {
        SubTaskList home = newList("Home");
        SubTaskList done = subList(context, home, "Done");
        // Nominating Done on Home sends Home's completed tasks there.
        home.setNominatedSubTaskListId(done.getSubTaskListId());
        new SubTaskListRepo(context).update(home);
        newTask(home, "Water plants");
        MainActivity main = start();
        row(main, "Water plants").findViewById(R.id.complete).performClick();
        waitFor(() -> rows(main).isEmpty());
        assertTrue(new TaskRepo(context).getAllBySubTaskList(done).get(0).isComplete());
        select(main, 1);
        // Done's tab reads 1/1 because its one task is complete.
        waitFor(() -> rows(main).equals(List.of("Water plants")) && tabs(main).equals(List.of("Home", "Done (1/1)")));
    }

    @Test
    public void duplicateOnCompleteKeepsADoneCopyOfARepeatingTask() {
        SubTaskList home = newList("Home");
        Task rent = new Task(home.getSubTaskListId(), "Pay rent", "");
        // The reminder is set for tomorrow with a repeat, so taskRepeats holds for this task.
        rent.setReminderEnabled(true);
        rent.setReminderRepeatType(2);
        rent.setInterval(1);
        rent.setReminder(new Date(System.currentTimeMillis() + 86400000L));
        new TaskRepo(context).create(rent, false);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_duplicate_on_complete", true).commit();
        MainActivity main = start();
        row(main, "Pay rent").findViewById(R.id.complete).performClick();
        // With duplicate on complete turned on, completing leaves two rows: a finished copy that
        // doesn't repeat and the repeating task itself.
        waitFor(() -> rows(main).equals(List.of("Pay rent", "Pay rent")));
        List<Task> tasks = new TaskRepo(context).getAllBySubTaskList(home);
        assertEquals(1, tasks.stream().filter(t -> !t.taskRepeats() && t.isComplete()).count());
        assertEquals(1, tasks.stream().filter(Task::taskRepeats).count());
    }

    @Test
    public void completeAllHideUncheckAllAndClearCompleted() {
        SubTaskList home = newList("Home");
        Task a = newTask(home, "A");
        newTask(home, "B");
        MainActivity main = start();
        TaskRepo repo = new TaskRepo(context);
        shadowOf(main).clickMenuItem(R.id.action_complete_all);
        // The drawer count reads done over total, so both tasks completed gives 2/2.
        waitFor(() -> repo.getAllBySubTaskList(home, true).size() == 2 && count(main).equals("2/2"));
        shadowOf(main).clickMenuItem(R.id.action_hide_completed);
        waitFor(() -> rows(main).isEmpty());
        // Hide completed is a toggle: a second click shows the finished rows again.
        shadowOf(main).clickMenuItem(R.id.action_hide_completed);
        waitFor(() -> rows(main).size() == 2);
        shadowOf(main).clickMenuItem(R.id.action_uncheck_completed);
        waitFor(() -> repo.getAllBySubTaskList(home, false).size() == 2);
        // Only A is completed before clearing, so clearing moves A alone to the deleted items list
        // and the count drops to 0/1.
        row(main, "A").findViewById(R.id.complete).performClick();
        shadowOf(main).clickMenuItem(R.id.action_clear_completed);
        waitFor(() -> rows(main).equals(List.of("B")) && count(main).equals("0/1"));
        assertEquals(DELETED_ITEMS, repo.getById(a.getId()).getSubTaskListId());
    }

    @Test
    public void aSwipedTaskIsDeletedAndUndoPutsItBack() {
        SubTaskList home = newList("Home");
        Task door = newTask(home, "Fix door");
        newTask(home, "Water plants");
        MainActivity main = start();
        List<String> before = rows(main);
        View row = row(main, "Fix door");
        RecyclerView recycler = (RecyclerView) row.getParent();
        // With a recycler 400 wide, the finger starts at x 200 and moves 20 per step; steps 10 and
        // 11 both sit at 400, the right edge, and the events span 110 ms from DOWN to UP.
        float x = recycler.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) { // a finger drag from the middle to the right edge
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x + Math.min(i, 10) * x / 10, y, 0));
        }
        TaskRepo repo = new TaskRepo(context);
        // The swipe deletes by moving the task to DELETED_ITEMS rather than removing its row.
        waitFor(() -> repo.getById(door.getId()).getSubTaskListId() == DELETED_ITEMS);
        assertEquals(List.of("Water plants"), rows(main));
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> rows(main).equals(before));
        assertEquals(home.getSubTaskListId(), repo.getById(door.getId()).getSubTaskListId());
    }

    @Test
    public void deletedItemsListShowsRestoresAndDeletesAll() {
        SubTaskList home = newList("Home");
        newTask(home, "Fix door");
        Task note = newTask(home, "Old note");
        MainActivity main = start();
        // Deleting through the row menu also moves tasks to the deleted items list, which the
        // drawer entry then shows.
        rowMenu(main, "Fix door", R.id.action_delete);
        rowMenu(main, "Old note", R.id.action_delete);
        waitFor(() -> rows(main).isEmpty());
        nav(main, R.id.nav_deleted_items);
        waitFor(() -> rows(main).size() == 2);
        rowMenu(main, "Fix door", R.id.action_move);
        // Moving a task from deleted items into Home restores it, and delete all then removes the
        // rest for good.
        choose(main, "SubTaskListChooserDialog", "Home");
        waitFor(() -> rows(main).equals(List.of("Old note")));
        shadowOf(main).clickMenuItem(R.id.action_delete_all);
        waitFor(() -> rows(main).isEmpty());
        assertNull(new TaskRepo(context).getById(note.getId()));
        assertEquals("Fix door", new TaskRepo(context).getAllBySubTaskList(home).get(0).getTitle());
    }

    @Test
    public void onDestroyPurgesDeletedRowsOlderThanTheDaysSet() {
        Task gone = newTask(newList("Home"), "Gone");
        gone.setDeleted(true); // as a synced delete leaves it
        TaskRepo repo = new TaskRepo(context);
        repo.update(gone);
        nextMillisecond();
        // At the default days setting the deleted row survives a destroy; once the setting is 0,
        // the next destroy removes it.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNotNull(repo.getById(gone.getId()));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_key_remove_deleted_items_days", 0).commit();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNull(repo.getById(gone.getId()));
    }

    @Test
    public void helpPromptsShowOnceOnFirstUse() {
        newList("Home");
        MainActivity main = start();
        quickAdd(main, "One");
        // After the first task the swipe help is marked seen but the order help is not; the order
        // help is only marked once three rows exist.
        waitFor(() -> AppPreferences.isSeenSwipeHelp(context) && !AppPreferences.isSeenOrderHelp(context));
        quickAdd(main, "Two");
        quickAdd(main, "Three");
        waitFor(() -> rows(main).size() == 3 && AppPreferences.isSeenOrderHelp(context));
        assertEquals(3, prompts(main)); // new task, swipe and reorder help
        assertTrue(AppPreferences.isSeenNewTaskHelp(context));
    }

    @Test
    public void whatsNewThenUpgradeOpensSubscriptionThenRateOpensTheStore() {
        SubTaskList home = newList("Home");
        for (int i = 0; i < 10; i++) {
            newTask(home, "Task " + i);
        }
        // The stored version is older, which brings the what's new dialog. The launch count, a
        // first launch eleven days back and ten seeded tasks set up the prompts that follow.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_app_version", 90).putInt("pref_key_user_app_launches", 9)
                .putLong("pref_key_user_app_first_launch", System.currentTimeMillis() - 11 * 86400000L)
                .commit();
        MainActivity main = start();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SimpleTextDialog") != null);
        assertEquals(main.getString(R.string.alert_whats_new_title), ((DialogFragment) main
                .getSupportFragmentManager().findFragmentByTag("SimpleTextDialog")).requireArguments()
                .getString("dialog_title"));
        // The test expects the eleventh task to bring the upgrade dialog, whose OK starts
        // SubscriptionActivity, and the twelfth to bring the rate dialogs and then the store.
        quickAdd(main, "Eleventh");
        press(main, "PremiumUpgradeDialog", AlertDialog.BUTTON_POSITIVE);
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), upgrade.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(SubscriptionActivity.class, upgrade).setup().get().isFinishing());
        quickAdd(main, "Twelfth");
        press(main, "RateDialog", AlertDialog.BUTTON_POSITIVE);
        press(main, "PositiveRateDialog", AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a VIEW whose data holds a details?id= query.
        assertTrue(store.getDataString(), store.getDataString().contains("details?id="));
    }


    /** Titles of the rows on the page shown, once running animations have ended. */
    static List<String> rows(MainActivity main) {
        // Advances the paused looper by 400 ms of fake time so item animations finish before
        // titles are collected from the current page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return texts(main.getCurrentFragment().getView(), R.id.task_name);
    }

    static View row(MainActivity main, String title) {
        // Waits for the row first, because item throws if it is still absent.
        waitFor(() -> rows(main).contains(title));
        return item(main.getCurrentFragment().getView(), R.id.task_name, title);
    }

    /** The item of a recycler view whose text view shows the title. */
    static View item(View root, int textId, String title) {
        // Matches only direct children of a RecyclerView, so the whole row is returned rather than
        // its text view; get(0) throws when nothing matches.
        return views(root, v -> v.getParent() instanceof RecyclerView && v.findViewById(textId) != null
                && title.equals(((TextView) v.findViewById(textId)).getText().toString())).get(0);
    }

    /** The count beside the first task list in the drawer. */
    static String count(MainActivity main) {
        // Item 0 must be a task list with a count view, or the cast fails.
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0)
                .getActionView()).getText().toString();
    }

    static void quickAdd(MainActivity main, String text) {
        ((TextView) main.findViewById(R.id.quick_add_text)).setText(text);
        // No idle follows the click, so callers wait on rows or on a dialog.
        main.findViewById(R.id.quick_add).performClick();
    }

    /** Long-presses the row and picks an item of its pop-up menu. */
    static void rowMenu(MainActivity main, String title, int itemId) {
        // The long press shows its pop-up in a window of its own, so the newest window held by the
        // window manager shadow is searched for the menu's ListView.
        row(main, title).findViewById(R.id.task_name).performLongClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        ListView list = (ListView) views(windows.get(windows.size() - 1), v -> v instanceof ListView).get(0);
        MenuAdapter menu = (MenuAdapter) list.getAdapter();
        // Items are matched by menu id rather than by position, so callers needn't know the menu's
        // layout.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
    }

    /** Taps the row with this title in a chooser dialog. */
    static void choose(MainActivity main, String tag, String title) {
        // Waits for the dialog, then for its rows to load, before clicking the row whose
        // task_list_name matches.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View root = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog().getWindow().getDecorView();
        waitFor(() -> texts(root, R.id.task_list_name).contains(title));
        item(root, R.id.task_list_name, title).performClick();
    }
}
