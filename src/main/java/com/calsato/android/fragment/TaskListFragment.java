/*
 * Shows the tasks of one sub-task list in a RecyclerView that supports drag, swipe and
 * pull-to-refresh, with an optional calendar above it. onCreate reads the list id from the
 * arguments, and onCreateView sets up refresh. onViewCreated builds the adapter, wraps it for drag
 * and swipe, attaches the managers and configures the calendar. Task actions from TaskListAdapter
 * go to the host MainActivity, and task changes reload the calendar's events through a background
 * EventLoadTask. Pull-to-refresh runs a SyncManager sync, and the id sets it returns decide how
 * much MainActivity reloads.
 */
package com.calsato.android.fragment;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.collapsiblecalendar.CollapsibleCalendarView;
import com.jj.wancheng.R;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.adapter.TaskListAdapter;
import com.calsato.android.auth.SyncManager;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.view.ReminderDay;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * TasksList fragment
 */
public class TaskListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SyncManager.SyncListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TaskListAdapter taskAdapter;
    /**
     * The drag and swipe wrappers around taskAdapter. The RecyclerView holds this outermost
     * wrapper, not taskAdapter itself.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewDragDropManager dragManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchActionGuardManager;
    private Context context;
    /**
     * -1 when no arguments were given, so no sub-task list is found for it.
     */
    private long subTaskListId;
    private TaskRepo taskRepo;
    /**
     * Rebuilt on the background thread in EventLoadTask and handed to the calendar in
     * onPostExecute on the main thread.
     */
    private List<ReminderDay> calendarEvents;
    private LinearLayout calendarLayout;
    private CollapsibleCalendarView calendarView;
    private ImageView expandButton;

    /**
     * Cached by getSubTaskList after the first successful load. Later changes to the list's colour
     * or calendar setting are not reread through it.
     */
    private SubTaskList subTaskList;
    private SubTaskListRepo subTaskListRepo;

    /**
     * Runs only when the list has showCalendar set; otherwise the calendar area is removed from
     * layout. Picking a date reloads the adapter's tasks, and tapping the header selects today.
     */
    private void setupCalendar() {
        if (isCalendarVisible()) {
            calendarLayout.setVisibility(View.VISIBLE);
            calendarView.setListener(new CollapsibleCalendarView.Listener() {
                @Override
                public void onDateSelected(LocalDate selectedDate) {
                    if (taskAdapter != null) {
                        taskAdapter.reloadTasks();
                    }
                }

                @Override
                public void onMonthChange(LocalDate visibleMonth) {

                }

                @Override
                public void onHeaderClick() {
                    calendarView.selectDate(LocalDate.now());
                }
            });
            calendarView.setSelectedDayBackgroundColor(getSubTaskList().getColor());
            // The icon is chosen from the state before toggling. In WEEK state the calendar is
            // about to expand, so the up arrow is shown; in the other state it is about to
            // collapse, so the down arrow is shown.
            expandButton.setOnClickListener(v -> {
                if (calendarView.getState() == CollapsibleCalendarView.State.WEEK) {
                    expandButton.setImageResource(R.drawable.ic_arrow_up_black_24dp);
                } else {
                    expandButton.setImageResource(R.drawable.ic_arrow_down_black_24dp);
                }
                calendarView.toggle();
            });
            refreshCalendarEvents();
        } else {
            calendarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the add-task hint at most once across the app. It returns early if the preference says
     * it was seen, and it shows only when this list has no tasks and an activity is attached. The
     * preference is set only when the hint actually shows, so a list that already has tasks does
     * not use it up.
     */
    private void showHelpDialog() {
        final SubTaskList subTaskList = getSubTaskList();
        if (subTaskList == null)
            return;
        if (AppPreferences.isSeenNewTaskHelp(context)) {
            return;
        }
        // The prompt targets action_add_task, which is looked up through the activity rather than
        // this fragment's view.
        if (new TaskRepo(context).getAllBySubTaskList(subTaskList).size() == 0 && getActivity() != null) {
            new MaterialTapTargetPrompt.Builder(getActivity())
                    .setTarget(R.id.action_add_task)
                    .setPrimaryText(getString(R.string.help_no_tasks_title))
                    .setSecondaryText(getString(R.string.help_no_tasks_message))
                    .setBackgroundColour(ColorUtils.listColor(context, subTaskList))
                    .setAnimationInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                    .show();
            AppPreferences.setSeenNewTaskHelp(context, true);
        }
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * calendarView is null until onViewCreated, so earlier calls do nothing. Each call starts a
     * new EventLoadTask.
     */
    private void refreshCalendarEvents() {
        if (calendarView != null && isCalendarVisible()) {
            new EventLoadTask().execute();
        }
    }

    /**
     * getSubTaskList returns null when no list matches the id; catching the NullPointerException
     * treats that case as calendar hidden.
     */
    private boolean isCalendarVisible() {
        try {
            return getSubTaskList().showCalendar();
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * A null result is not cached, so a missing list is looked up again on every call.
     */
    private SubTaskList getSubTaskList() {
        if (subTaskList == null) {
            subTaskList = getSubTaskListRepo().getBySubTaskListId(getSubTaskListId());
        }
        return subTaskList;
    }

    /**
     * Lazily created and tied to context, which is set in onCreate; calling this earlier passes a
     * null context.
     */
    private SubTaskListRepo getSubTaskListRepo() {
        if (subTaskListRepo == null) {
            subTaskListRepo = new SubTaskListRepo(context);
        }
        return subTaskListRepo;
    }

    private TaskRepo getTaskRepo() {
        if (taskRepo == null) {
            taskRepo = new TaskRepo(context);
        }
        return taskRepo;
    }

    /**
     * Stores the id under the same key that onCreate reads back.
     */
    public static TaskListFragment newInstance(long subTaskListId) {
        TaskListFragment fragment = new TaskListFragment();

        Bundle args = new Bundle();
        args.putLong("sub_task_list_id", subTaskListId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subTaskListId = -1;

        Bundle bundle = getArguments();
        if (bundle != null) {
            subTaskListId = bundle.getLong("sub_task_list_id", -1);
        }

        // The fragment is attached by onCreate, so this context is the host's and is used for the
        // rest of the lifecycle.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_draggable_swipeable, container, false);

        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        // Called while the view is still being built; the prompt's target lives in the activity,
        // not in this view.
        showHelpDialog();

        return view;
    }

    /**
     * Scroll to a specific position
     *
     * @param position to scroll to
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onDestroyView() {
        // The managers are released first, then the RecyclerView is detached, then the wrapper
        // chain is released. Nulling taskAdapter makes the public refresh, filter and find methods
        // no-ops until the next onViewCreated.
        if (dragManager != null) {
            dragManager.release();
            dragManager = null;
        }

        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchActionGuardManager != null) {
            touchActionGuardManager.release();
            touchActionGuardManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        taskAdapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress so it does not carry over a pause. dragManager is created
        // in onViewCreated.
        dragManager.cancelDrag();

        super.onPause();
    }

    public void setSelectedDayColor(int color) {
        if (calendarView != null) {
            calendarView.setSelectedDayBackgroundColor(color);
        }
    }

    @Override
    public void onRefresh() {
        // When sync is not allowed, the spinner is stopped here because no sync callback will come
        // to stop it.
        if (TaskHelper.canSync(context, false)) {
            SyncManager sm = new SyncManager(context, this);
            sm.sync(false);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Checks the id sets in priority order. Any changed task list or sub-task list triggers a full
     * reload. Otherwise, changed sub-task list ids of tasks reload the lists and refresh every
     * fragment. Otherwise, changed task ids of sub-tasks reload only the lists. If all sets are
     * empty, only the spinner stops. Example: empty, empty, {3}, anything leads to reloadTaskLists
     * plus refreshAllFragments.
     */
    @Override
    public void onAllIds(Set<Long> taskListIds, Set<Long> subTaskListIds, Set<Long> subTaskListIdsOfTasks, Set<Long> taskIdsOfSubTasks) {
        swipeRefresh.setRefreshing(false);
        if (taskListIds.size() > 0 || subTaskListIds.size() > 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.reloadData();
            }
        } else if (subTaskListIdsOfTasks.size() > 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.reloadTaskLists();
                activity.refreshAllFragments();
            }
        } else if (taskIdsOfSubTasks.size() > 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.reloadTaskLists();
            }
        }
    }

    @Override
    public void onProgress(int percent) {

    }

    /**
     * A sync that ends with an expiry time stops the spinner and shows the expiry instead of
     * reloading.
     */
    @Override
    public void onTimestamp(long timestamp) {
        swipeRefresh.setRefreshing(false);
        Toast.makeText(context, String.format("%s: %s", getString(R.string.alert_premium_expired),
                DateUtils2.formatTimestamp(timestamp)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh enabled state
        if (swipeRefresh != null) {
            // Pull-to-refresh works only while the user's sync preference is on. It is rechecked
            // on every resume, so changes made on other screens apply on return.
            swipeRefresh.setEnabled(AppPreferences.isUserSyncEnabled(context));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // this is the recycler listView
        recyclerView = getView().findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(context);

        // While item animations run, the guard intercepts vertical scrolling.
        touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchActionGuardManager.setEnabled(true);

        dragManager = new RecyclerViewDragDropManager();
        // The cast requires this shadow resource to be a nine-patch; any other drawable type
        // throws ClassCastException.
        dragManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(context, R.drawable.material_shadow_z3));

        swipeManager = new RecyclerViewSwipeManager();

        calendarLayout = view.findViewById(R.id.calendar_layout);
        calendarView = view.findViewById(R.id.calendar);
        expandButton = view.findViewById(R.id.expand);

        taskAdapter = new TaskListAdapter(context, subTaskListId, this);
        taskAdapter.setListener(new TaskListAdapter.TaskActionListener() {
            @Override
            public void onTaskAdded(Task task) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.onTaskUpdated(task);
                }
                refreshCalendarEvents();
            }

            @Override
            public void onTaskOpened() {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.setPendingResult();
                }
            }

            @Override
            public void onTaskCompleted(Task task, int position) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.onTaskCompleteChanged(task, position);
                }
                refreshCalendarEvents();
            }

            @Override
            public void onTaskDeleted(Task task, int position) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.deleteTask(task, position);
                }
            }

            @Override
            public void onMoveTask(Task task) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.showSubTaskListChooser(task);
                }
            }
        });

        // The order matters: drag wraps the raw adapter and swipe wraps that, so the outermost
        // wrapper is the one set on the RecyclerView.
        wrappedAdapter = dragManager.createWrappedAdapter(taskAdapter);  // wrap for dragging
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);

        final SimpleItemAnimator animator = new DraggableItemAnimator();
        // With change animations off, an updated row redraws in place without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        // additional decorations
        if (!isLollipopOrLater()) {
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable)
                    ContextCompat.getDrawable(context, R.drawable.material_shadow_z1)));
        }
        int listDivider = AppPreferences.isDarkThemeActive(context) ? R.drawable.list_divider_dark : R.drawable.list_divider;
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(context, listDivider), true));
        // The three managers are attached only after the wrapped adapter, layout manager and
        // animator are set.
        touchActionGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragManager.attachRecyclerView(recyclerView);

        // Runs last because it needs the calendar views found above and an attached context.
        setupCalendar();
    }

    /**
     * Filter tasks based on given search query
     *
     * @param query Query string
     */
    public void filterTasks(String query) {
        if (taskAdapter != null) {
            taskAdapter.filterRows(query);
        }
    }

    public TaskListAdapter getTaskAdapter() {
        return taskAdapter;
    }

    /**
     * Get the selected date
     *
     * @return selected date or null
     */
    public Date getSelectedDate() {
        // Returns null when the calendar is hidden or the view is gone, meaning no date filter.
        if (isCalendarVisible() && calendarView != null) {
            return calendarView.getSelectedDate().toDate();
        }
        return null;
    }

    /**
     * Get sub-task listView id
     *
     * @return id of the sub-task listView attached to this fragment
     */
    public long getSubTaskListId() {
        return subTaskListId;
    }

    /**
     * Find position of task from task id
     *
     * @param taskId id of task
     * @return position of listView row from task id
     */
    public int findPosition(int taskId) {
        // -1 means no adapter yet, either before onViewCreated or after onDestroyView.
        if (taskAdapter != null) {
            return taskAdapter.findPosition(taskId);
        }
        return -1;
    }

    /**
     * Reloads the task's row from the repository
     *
     * @param taskId id of the task
     * @param reorder true if the row should also move to its sorted place
     */
    public void refreshTask(int taskId, boolean reorder) {
        if (taskAdapter != null) {
            taskAdapter.refreshTask(taskId, reorder);
        }
        // Called even without an adapter, but refreshCalendarEvents does nothing until
        // calendarView exists.
        refreshCalendarEvents();
    }

    /**
     * Reload tasks
     */
    public void refreshTasks() {
        if (taskAdapter != null) {
            taskAdapter.reloadTasks();
        }
        refreshCalendarEvents();
    }

    /**
     * Delete the task row from task id
     *
     * @param taskId id of the task whose row to delete
     */
    public void removeTask(int taskId) {
        if (taskAdapter != null) {
            taskAdapter.deleteTaskById(taskId);
        }
        refreshCalendarEvents();
    }

    /**
     * Update the row with the given task
     *
     * @param task task to update
     * @param pos position of the row
     */
    public void updateTask(Task task, int pos) {
        if (taskAdapter != null) {
            taskAdapter.addRow(task, pos);
            // Only a row inserted at position 0 scrolls the list, so a new top row is visible;
            // other positions keep the current scroll.
            if (pos == 0) {
                scrollToPosition(pos);
            }
        }
        refreshCalendarEvents();
    }

    /**
     * Scroll listView to last position
     */
    public void scrollToEnd() {
        if (recyclerView != null && taskAdapter != null) {
            recyclerView.scrollToPosition(taskAdapter.getItemCount() - 1);
        }
    }

    /**
     * Builds one ReminderDay per task from getAllWithDueDate on a background thread, then sets
     * them on the calendar on the main thread. If the calendar is hidden, calendarEvents keeps its
     * previous value, or stays null and nothing is set.
     */
    private class EventLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            // Rechecked here because the calendar setting is read again through getSubTaskList
            // when the task runs.
            if (getSubTaskList() != null && isCalendarVisible()) {
                List<Task> data = getTaskRepo().getAllWithDueDate();
                calendarEvents = new ArrayList<>();
                for (Task task : data) {
                    calendarEvents.add(new ReminderDay(task));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // calendarView may have been cleared since the task started, so it is checked before
            // use.
            if (calendarEvents != null && calendarView != null) {
                calendarView.setEvents(calendarEvents);
            }
        }
    }

}
