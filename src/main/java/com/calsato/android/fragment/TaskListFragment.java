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
import androidx.recyclerview.widget.p_2;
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

import i.d.a.a.a.d.m_2;
import i.d.a.a.a.f.a;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

import q.a.a.a.b;

/**
 * TasksList fragment
 */
public class TaskListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SyncManager.SyncListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TaskListAdapter taskAdapter;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private m_2 dragManager;
    private i.d.a.a.a.e.c expandableManager;
    private a swipeHelper;
    private Context context;
    private long subTaskListId;
    private TaskRepo taskRepo;
    private List<ReminderDay> calendarEvents;
    private LinearLayout calendarLayout;
    private CollapsibleCalendarView calendarView;
    private ImageView expandButton;

    private SubTaskList subTaskList;
    private SubTaskListRepo subTaskListRepo;

    private void setupCalendar() {
        if (isCalendarVisible()) {
            calendarLayout.setVisibility(View.VISIBLE);
            calendarView.setListener(new CollapsibleCalendarView.c() {
                @Override
                public void a(LocalDate selectedDate) {
                    if (taskAdapter != null) {
                        taskAdapter.reloadTasks();
                    }
                }

                @Override
                public void b(LocalDate visibleMonth) {

                }

                @Override
                public void c() {
                    calendarView.n(LocalDate.now());
                }
            });
            calendarView.setSelectedDayBackgroundColor(getSubTaskList().getColor());
            expandButton.setOnClickListener(v -> {
                if (calendarView.getState() == com.example.collapsiblecalendar.k.c.WEEK) {
                    expandButton.setImageResource(R.drawable.ic_arrow_up_black_24dp);
                } else {
                    expandButton.setImageResource(R.drawable.ic_arrow_down_black_24dp);
                }
                calendarView.o();
            });
            refreshCalendarEvents();
        } else {
            calendarLayout.setVisibility(View.GONE);
        }
    }

    private void showHelpDialog() {
        final SubTaskList subTaskList = getSubTaskList();
        if (subTaskList == null)
            return;
        if (AppPreferences.isSeenNewTaskHelp(context)) {
            return;
        }
        if (new TaskRepo(context).getAllBySubTaskList(subTaskList).size() == 0 && R() != null) {
            new b.m_2(R())
                    .U(R.id.action_add_task)
                    .R(r0(R.string.help_no_tasks_title))
                    .T(r0(R.string.help_no_tasks_message))
                    .O(ColorUtils.listColor(context, subTaskList))
                    .N(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                    .W();
            AppPreferences.setSeenNewTaskHelp(context, true);
        }
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    private void refreshCalendarEvents() {
        if (calendarView != null && isCalendarVisible()) {
            new EventLoadTask().execute();
        }
    }

    private boolean isCalendarVisible() {
        try {
            return getSubTaskList().showCalendar();
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    private SubTaskList getSubTaskList() {
        if (subTaskList == null) {
            subTaskList = getSubTaskListRepo().getBySubTaskListId(getSubTaskListId());
        }
        return subTaskList;
    }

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

    public static TaskListFragment newInstance(long subTaskListId) {
        TaskListFragment fragment = new TaskListFragment();

        Bundle args = new Bundle();
        args.putLong("sub_task_list_id", subTaskListId);
        fragment.Q1(args);

        return fragment;
    }

    @Override
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);

        subTaskListId = -1;

        Bundle bundle = W();
        if (bundle != null) {
            subTaskListId = bundle.getLong("sub_task_list_id", -1);
        }

        context = Y();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_draggable_swipeable, container, false);

        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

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
            recyclerView.v1(position);
        }
    }

    @Override
    public void R0() {
        if (dragManager != null) {
            dragManager.T();
            dragManager = null;
        }

        if (expandableManager != null) {
            expandableManager.D();
            expandableManager = null;
        }

        if (swipeHelper != null) {
            swipeHelper.h();
            swipeHelper = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            i.d.a.a.a.g.e.c(wrappedAdapter);
            wrappedAdapter = null;
        }
        taskAdapter = null;
        layoutManager = null;

        super.R0();
    }

    @Override
    public void a1() {
        dragManager.c();

        super.a1();
    }

    public void setSelectedDayColor(int color) {
        if (calendarView != null) {
            calendarView.setSelectedDayBackgroundColor(color);
        }
    }

    @Override
    public void onRefresh() {
        if (TaskHelper.canSync(context, false)) {
            SyncManager sm = new SyncManager(context, this);
            sm.sync(false);
        }
    }

    @Override
    public void onAllIds(Set<Long> completedTaskIds, Set<Long> taskIds, Set<Long> subTaskListIds, Set<Long> tagIds) {
        swipeRefresh.setRefreshing(false);
        if (completedTaskIds.size() > 0 || taskIds.size() > 0) {
            MainActivity activity = (MainActivity) R();
            if (activity != null) {
                activity.reloadAll();
            }
        } else if (subTaskListIds.size() > 0) {
            MainActivity activity = (MainActivity) R();
            if (activity != null) {
                activity.refreshNavigation();
                activity.refreshSubTaskLists();
            }
        } else if (tagIds.size() > 0) {
            MainActivity activity = (MainActivity) R();
            if (activity != null) {
                activity.refreshNavigation();
            }
        }
    }

    @Override
    public void onProgress(int percent) {

    }

    @Override
    public void onTimestamp(long timestamp) {
        swipeRefresh.setRefreshing(false);
        Toast.makeText(context, String.format("%s: %s", r0(R.string.alert_premium_expired),
                DateUtils2.formatTimestamp(timestamp)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void f1() {
        super.f1();

        // Refresh enabled state
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(AppPreferences.isUserSyncEnabled(context));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // this is the recycler listView
        recyclerView = t0().findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(context);

        swipeHelper = new a();
        swipeHelper.j(true);
        swipeHelper.i(true);

        dragManager = new m_2();
        dragManager.a0((NinePatchDrawable) ContextCompat.getDrawable(context, R.drawable.material_shadow_z3));

        expandableManager = new i.d.a.a.a.e.c();

        taskAdapter = new TaskListAdapter(context, subTaskListId, this);
        taskAdapter.setTaskActionListener(new TaskListAdapter.TaskActionListener() {
            @Override
            public void onTaskEdit(Task task) {
                MainActivity activity = (MainActivity) R();
                if (activity != null) {
                    activity.editTask(task);
                }
                refreshCalendarEvents();
            }

            @Override
            public void onTaskCreate() {
                MainActivity activity = (MainActivity) R();
                if (activity != null) {
                    activity.onTaskCreated();
                }
            }

            @Override
            public void onTaskSnooze(Task task, int position) {
                MainActivity activity = (MainActivity) R();
                if (activity != null) {
                    activity.snoozeTask(task, position);
                }
                refreshCalendarEvents();
            }

            @Override
            public void onTaskSelect(Task task, int position) {
                MainActivity activity = (MainActivity) R();
                if (activity != null) {
                    activity.selectTask(task, position);
                }
            }

            @Override
            public void onTaskView(Task task) {
                MainActivity activity = (MainActivity) R();
                if (activity != null) {
                    activity.viewTask(task);
                }
            }
        });

        wrappedAdapter = dragManager.i(taskAdapter);  // wrap for dragging
        wrappedAdapter = expandableManager.h(wrappedAdapter);

        final p_2 animator = new i.d.a.a.a.b.b();
        animator.R(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        // additional decorations
        if (!isLollipopOrLater()) {
            recyclerView.j(new i.d.a.a.a.c.a((NinePatchDrawable)
                    ContextCompat.getDrawable(context, R.drawable.material_shadow_z1)));
        }
        int listDivider = AppPreferences.isDarkThemeActive(context) ? R.drawable.list_divider_dark : R.drawable.list_divider;
        recyclerView.j(new i.d.a.a.a.c.b(ContextCompat.getDrawable(context, listDivider), true));
        swipeHelper.a(recyclerView);
        expandableManager.c(recyclerView);
        dragManager.a(recyclerView);

        calendarLayout = (LinearLayout) view.findViewById(R.id.calendar_layout);
        calendarView = (CollapsibleCalendarView) view.findViewById(R.id.calendar);
        expandButton = (ImageView) view.findViewById(R.id.expand);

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
        if (taskAdapter != null) {
            return taskAdapter.findPosition(taskId);
        }
        return -1;
    }

    /**
     * Select the task row from row id
     *
     * @param position position of the row
     * @param flag true if the task should be set selected
     */
    public void setTaskChecked(int position, boolean flag) {
        if (taskAdapter != null) {
            taskAdapter.selectTask(position, flag);
        }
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
     * Delete the task row from row id
     *
     * @param pos position of the row to delete
     */
    public void updateTaskOrder(int pos) {
        if (taskAdapter != null) {
            taskAdapter.deleteTaskById(pos);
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
            recyclerView.v1(taskAdapter.getItemCount() - 1);
        }
    }

    private class EventLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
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
            if (calendarEvents != null && calendarView != null) {
                calendarView.setEvents(calendarEvents);
            }
        }
    }

}
