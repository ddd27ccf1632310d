/*
 * Robolectric tests of TaskListAdapter as MainActivity's current page shows it: drag moves, the
 * sort dialog, the row popup menu, inline sub-tasks, filtering, the strike-through preference and
 * background loading. Each test seeds lists and tasks through AppFixture and starts MainActivity
 * with start. Results are then read two ways: names gives the rows from the bound view holders on
 * screen, and stored gives the tasks from TaskRepo in the list's sorted order. A row menu is found
 * as the newest window the shadow WindowManager holds, and dialog fragments are found by tag. A
 * missing fragment gives null, so these lookups can sit inside waitFor.
 */
package com.calsato.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calsato.android.AppFixture;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.jj.wancheng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TaskListAdapterTest extends AppFixture {

    @Test
    public void dragReordersTheRowsAndTheOrderIsStored() {
        SubTaskList home = newList("Home");
        newTask(home, "A");
        newTask(home, "B");
        newTask(home, "C");
        // start(3) waits until all three rows are bound, so before is the order shown on screen,
        // not the insertion order.
        MainActivity activity = start(3);
        List<String> before = names(activity);

        // The drag manager hands a drop to the adapter as onMoveItem, then onItemDragFinished.
        TaskListAdapter adapter = activity.getCurrentFragment().getTaskAdapter();
        adapter.onMoveItem(0, 2);
        adapter.onItemDragFinished(0, 2, true);

        // Moving position 0 to 2 puts the first row last, so [x, y, z] becomes [y, z, x].
        List<String> after = Arrays.asList(before.get(1), before.get(2), before.get(0));
        // Both the screen and the stored sorted order must show the move.
        waitFor(() -> names(activity).equals(after) && stored(home).equals(after));
    }

    @Test
    public void sortOrderDialogSortsTheRows() {
        SubTaskList home = newList("Home");
        newTask(home, "b");
        newTask(home, "c");
        newTask(home, "a");
        MainActivity activity = start(3);

        shadowOf(activity).clickMenuItem(R.id.action_sort_task_list);
        waitFor(() -> dialog(activity, "SortDialog") != null);
        // The dialog is looked up again once the wait has shown its fragment's Dialog exists.
        ListView choices = dialog(activity, "SortDialog").getListView();
        choices.performItemClick(null, 2, 0); // Title Z-A

        waitFor(() -> names(activity).equals(Arrays.asList("c", "b", "a")));
        // The choice is stored on the list as sort order 2.
        assertEquals(2, new SubTaskListRepo(context).getBySubTaskListId(home.getSubTaskListId()).getSortOrder());
    }

    @Test
    public void rowMenuMovesTheTaskToAnotherSubList() {
        SubTaskList home = newList("Home");
        SubTaskList work = newList("Work");
        Task task = newTask(home, "Call Bob");
        newTask(home, "Fix door");
        MainActivity activity = start(2);

        // Move opens SubTaskListChooserDialog; once both lists are bound, position 1 is expected
        // to be Work, as the stored list id confirms.
        chooseFromRowMenu(activity, "Call Bob", R.string.main_b_move);
        waitFor(() -> dialog(activity, "SubTaskListChooserDialog") != null);
        RecyclerView lists = dialog(activity, "SubTaskListChooserDialog").findViewById(R.id.task_lists);
        waitFor(() -> lists.getChildCount() == 2);
        lists.findViewHolderForAdapterPosition(1).itemView.performClick();

        // Only Fix door stays on Home's page.
        waitFor(() -> names(activity).equals(Arrays.asList("Fix door")));
        assertEquals(work.getSubTaskListId(), new TaskRepo(context).getById(task.getId()).getSubTaskListId());
    }

    @Test
    public void rowMenuDuplicatesSharesAndAddsToCalendar() {
        newTask(newList("Home"), "Call Bob");
        MainActivity activity = start(1);

        // Duplicate adds a second task with the same title, both on the page and in the repo.
        chooseFromRowMenu(activity, "Call Bob", R.string.main_b_duplicate);
        waitFor(() -> names(activity).equals(Arrays.asList("Call Bob", "Call Bob")));
        assertEquals(2, new TaskRepo(context).getAll().size());

        // With two rows titled Call Bob, rowView uses the first laid-out match for share and
        // calendar.
        chooseFromRowMenu(activity, "Call Bob", R.string.main_b_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Call Bob"));

        chooseFromRowMenu(activity, "Call Bob", R.string.main_b_add_to_calendar);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Call Bob", event.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void rowMenuHighlightsAndSendsToTopAndBottom() {
        SubTaskList home = newList("Home");
        Task first = newTask(home, "A");
        newTask(home, "B");
        newTask(home, "C");
        MainActivity activity = start(3);
        List<String> before = names(activity);

        // The last row goes to the top, so [x, y, z] becomes [z, x, y] on screen and in storage.
        chooseFromRowMenu(activity, before.get(2), R.string.main_b_move_to_top);
        List<String> top = Arrays.asList(before.get(2), before.get(0), before.get(1));
        waitFor(() -> names(activity).equals(top) && stored(home).equals(top));

        // Sending the same row to the bottom puts it back where it started, so the original order
        // is expected again.
        chooseFromRowMenu(activity, before.get(2), R.string.main_b_move_to_bottom);
        waitFor(() -> names(activity).equals(before) && stored(home).equals(before));

        // Highlight is checked only in the repo, by waiting until the flag is set.
        chooseFromRowMenu(activity, "A", R.string.main_b_highlight);
        waitFor(() -> new TaskRepo(context).getById(first.getId()).isHighlight());
    }

    @Test
    public void subTasksInARowExpandTickEditAndDelete() {
        Task task = newTask(newList("Home"), "Shop");
        SubTaskRepo subTaskRepo = new SubTaskRepo(context);
        subTaskRepo.create(new SubTask(task.getTaskId(), "Milk", false), false);
        subTaskRepo.create(new SubTask(task.getTaskId(), "Eggs", false), false);
        MainActivity activity = start(1);
        // Sub-tasks start collapsed, so the row shows no sub-task titles.
        View row = rowView(activity, "Shop");
        assertTrue(texts(row, R.id.sub_task_title).isEmpty());

        row.findViewById(R.id.expand_collapse).performClick();
        // rowView is called again after expanding rather than reusing row, and the expanded state
        // must also be stored on the task.
        waitFor(() -> texts(rowView(activity, "Shop"), R.id.sub_task_title).equals(Arrays.asList("Milk", "Eggs")));
        assertTrue(new TaskRepo(context).getById(task.getId()).getSubTasksExpanded());

        RecyclerView subTasks = rowView(activity, "Shop").findViewById(R.id.sub_tasks);
        // The tick on the first sub-task is checked straight after the click, without waiting.
        subTasks.getChildAt(0).findViewById(R.id.complete).performClick();
        assertTrue(subTaskRepo.getAllByTask(task).get(0).isComplete());

        // Tapping a sub-task opens a plain Dialog, the latest one ShadowDialog knows; its title is
        // replaced and saved.
        subTasks.getChildAt(1).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.sub_task_title)).setText("Bread");
        edit.findViewById(R.id.save).performClick();
        waitFor(() -> texts(subTasks, R.id.sub_task_title).equals(Arrays.asList("Milk", "Bread")));

        // Deleting Milk leaves Bread as the task's only stored sub-task.
        subTasks.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor(() -> texts(subTasks, R.id.sub_task_title).equals(Arrays.asList("Bread")));
        assertEquals("Bread", subTaskRepo.getAllByTask(task).get(0).getTitle());
        assertEquals(1, subTaskRepo.getAllByTask(task).size());
    }

    @Test
    public void filterPutsRowsBackAtTheirSortedPlaces() {
        SubTaskList home = newList("Home");
        // The titles are chosen so that a and b each match three rows and the empty query matches
        // all six.
        for (String title : new String[]{"a1", "b1", "a2", "b2", "a3", "b3"}) {
            newTask(home, title);
        }
        MainActivity activity = start(6);
        List<String> all = names(activity);
        TaskListAdapter adapter = activity.getCurrentFragment().getTaskAdapter();

        // "b" hides the rows that "a" kept and brings back the ones it hid, in one pass.
        for (String query : new String[]{"a", "b", ""}) {
            adapter.filterRows(query);
            // shown keeps the order that start saw, so each filter must put returning rows back in
            // their sorted places, not at the end.
            List<String> shown = all.stream().filter(name -> name.contains(query)).collect(Collectors.toList());
            waitFor(() -> names(activity).equals(shown));
        }
    }

    @Test
    public void aRowAFilterBringsBackPastTheEndIsNotifiedWhereItIsAppended() {
        SubTaskList home = newList("Home");
        // Completed tasks are hidden on this list; the update stores that before MainActivity
        // starts.
        home.setHideCompleted(true);
        new SubTaskListRepo(context).update(home);
        for (String title : new String[]{"x", "y", "a", "b"}) {
            newTask(home, title);
        }
        // The two tasks sorted first are completed, so the list hides them.
        for (Task task : new TaskRepo(context).getAllTasksSorted(home, false, null).subList(0, 2)) {
            task.setCompleted(true);
            new TaskRepo(context).update(task);
        }
        // Only the two uncompleted tasks show.
        MainActivity activity = start(2);
        TaskListAdapter adapter = activity.getCurrentFragment().getTaskAdapter();
        // Filtering by the second shown name leaves just that row.
        adapter.filterRows(names(activity).get(1));
        waitFor(() -> names(activity).size() == 1);
        List<Integer> inserted = new ArrayList<>();
        // The observer is registered after the filter, so only the notices from clearing it are
        // recorded.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });

        // Clearing is expected to send exactly one insertion notice, starting at position 1, the
        // size of the one-row list; the completed rows stay hidden, so two rows remain.
        adapter.filterRows("");
        assertEquals(Arrays.asList(1), inserted);
        waitFor(() -> names(activity).size() == 2);
    }

    @Test
    public void turningStrikeThroughOffClearsItOnCompletedRows() {
        Task task = newTask(newList("Home"), "Done");
        task.setCompleted(true);
        new TaskRepo(context).update(task);
        MainActivity activity = start(1);
        // A row counts as struck when any TextView in it has the strike-through paint flag.
        Predicate<View> struck = v -> v instanceof TextView && (((TextView) v).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
        assertEquals(1, views(rowView(activity, "Done"), struck).size());

        // commit writes the preference synchronously, so it is in place before the reload reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_strikethrough_completed", false).commit();
        activity.getCurrentFragment().getTaskAdapter().reloadTasks();
        waitFor(() -> views(rowView(activity, "Done"), struck).isEmpty());
    }

    @Test
    public void backgroundLoadsChangeTheRowsOnlyAlongWithTheirNotice() throws Exception {
        SubTaskList home = newList("Home");
        Task task = newTask(home, "A");
        new SubTaskRepo(context).create(new SubTask(task.getTaskId(), "Milk", false), false);
        MainActivity activity = start(1);
        TaskListAdapter rows = activity.getCurrentFragment().getTaskAdapter();
        // Task B is added after start and the page is reloaded, so the adapter's loaded data is
        // one row behind the repo.
        newTask(home, "B");
        rows.reloadTasks();
        // Three more adapters over the same data, each expected to reach one item once its load is
        // delivered.
        List<RecyclerView.Adapter<?>> others = Arrays.asList(new SubTaskAdapter(null, context, null, task, true),
                new ReorderableTaskListAdapter(holder -> { }, context),
                new ReorderableSubTaskListAdapter(holder -> { }, context, home.getParentTaskListId()));

        // The loads have run in the background; the main thread has not yet had their notices.
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so once this empty
        // task has run, every load queued on it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        loaded.get();
        // Finished loads must not change the counts until their notice reaches the main thread:
        // the page still has one row and the other adapters none.
        assertEquals(1, rows.getItemCount());
        assertTrue(others.stream().allMatch(adapter -> adapter.getItemCount() == 0));
        // Letting the main thread run delivers the page's second row and each adapter's one item.
        waitFor(() -> names(activity).size() == 2 && others.stream().allMatch(adapter -> adapter.getItemCount() == 1));
    }

    @Test
    public void otherSortOrdersOfferNoDragNorTopAndBottom() {
        SubTaskList home = newList("Home");
        // Sort order 1 is stored on the list before start, so the page opens in that order.
        home.setSortOrder(1);
        new SubTaskListRepo(context).update(home);
        newTask(home, "A");
        MainActivity activity = start(1);

        // In this sort order the drag handle is gone and the row menu has six items.
        assertEquals(View.GONE, rowView(activity, "A").findViewById(R.id.drag_handle).getVisibility());
        ListView menu = rowMenu(activity, "A");
        assertEquals(6, menu.getCount());
    }

    private MainActivity start(int rows) {
        // setupActivity takes MainActivity through create, start and resume; the wait then covers
        // the page and its rows being bound.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> activity.getCurrentFragment() != null && names(activity).size() == rows);
        return activity;
    }

    /** The task names the current page shows, top to bottom. */
    private static List<String> names(MainActivity activity) {
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // Iterates adapter positions but reads only holders that are laid out, so rows off screen
        // are skipped and the result can be shorter than the item count.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                names.add(((TextView) holder.itemView.findViewById(R.id.task_name)).getText().toString());
            }
        }
        return names;
    }

    private List<String> stored(SubTaskList list) {
        List<String> names = new ArrayList<>();
        // The list is read back from the repo so the sorted query uses its stored sort order, not
        // the possibly stale object passed in.
        SubTaskList fresh = new SubTaskListRepo(context).getBySubTaskListId(list.getSubTaskListId());
        for (Task task : new TaskRepo(context).getAllTasksSorted(fresh, false, null)) {
            names.add(task.getTitle());
        }
        return names;
    }

    private static View rowView(MainActivity activity, String row) {
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.recycler_view);
        // Only attached child views are searched; the first with the exact name wins, and an
        // AssertionError names the row when none matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.task_name);
            if (name.getText().toString().equals(row)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Long-clicks the row named so and picks the item from the popup menu that opens. */
    private static void chooseFromRowMenu(MainActivity activity, String row, int item) {
        ListView menu = rowMenu(activity, row);
        // The menu item is matched by its displayed title from the string resource, not by id;
        // after the click the main looper is idled so the action's posted work runs.
        String title = activity.getString(item);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) menu.getItemAtPosition(i)).getTitle()))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView rowMenu(MainActivity activity, String row) {
        // The long click opens a popup in its own window; the newest view the shadow WindowManager
        // holds is taken as that popup and searched for its ListView.
        rowView(activity, row).findViewById(R.id.task_name).performLongClick();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = windows.getViews();
        ListView menu = find(views.get(views.size() - 1));
        // The popup's items are laid out only later, and chooseFromRowMenu's getChildAt needs
        // them.
        waitFor(() -> menu.getChildCount() > 0);
        return menu;
    }

    private static ListView find(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog dialog(MainActivity activity, String tag) {
        // Null when no fragment has the tag, so callers can wait on it before the dialog is shown.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }
}
