/*
 * Backs a RecyclerView of section headers and task rows for one sub task list, with drag to
 * reorder, swipe to delete, context menu actions and completion toggles. LoadTasksTask reads the
 * list, its sorted tasks and a map of lists by id off the main thread, then swaps the rows in on
 * the main thread. Each move goes through moveRow, which swaps neighbouring rows one step at a
 * time, records every touched index in changedPositions and schedules ReorderTasksTask to write
 * those tasks in bulk. Completion and refresh re-query the sorted tasks and call reorderTask,
 * which moves a row to its sorted index or drops it. filterRows parks non-matching rows in
 * pendingRows and puts them back at their sorted index when they match again. Changes are reported
 * to the host through TaskActionListener.
 */
package com.calsato.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.activities.NewTaskActivity;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.fragment.TaskListFragment;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.util.TaskNotifications;
import com.calsato.android.view.ArrayTaskItemList;
import com.calsato.android.view.ArrayTaskItemList.TaskItem;
import com.calsato.android.view.HeaderViewHolder;
import com.calsato.android.view.TaskItemList;
import com.calsato.android.view.TaskViewHolder;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Item view type 0 is a section header and type 1 is a task row. Only type 1 rows can start a
 * drag, and a type 0 row is never offered a swipe.
 */
public class TaskListAdapter extends RecyclerView.Adapter<AbstractDraggableSwipeableItemViewHolder> implements
        DraggableItemAdapter<AbstractDraggableSwipeableItemViewHolder>,
        SwipeableItemAdapter<AbstractDraggableSwipeableItemViewHolder>,
        TaskViewHolder.CompleteListener {

    /**
     * Rows indexed by adapter position. Every notify call in this class refers to indices in this
     * list.
     */
    private TaskItemList rows;
    private TaskRepo taskRepo;
    private SubTaskListRepo subTaskListRepo;
    private SubTaskRepo subTaskRepo;
    /**
     * Id of the list shown. LoadTasksTask and getSubTaskList both look the list up by this id.
     */
    private long subTaskListId;
    private Context context;
    private TaskActionListener listener;
    /**
     * Positions touched by moves since the last background write. ReorderTasksTask persists only
     * these, except under sort order 5; it takes the set when it starts and leaves an empty one
     * for the moves made while it writes.
     */
    private Set<Integer> changedPositions = new HashSet<>();
    /**
     * Rows hidden by the current filter query, kept so filterRows can put them back. LoadTasksTask
     * replaces it with an empty list whenever it delivers new rows.
     */
    private List<TaskItem> pendingRows = new ArrayList<>();
    /**
     * Filled by LoadTasksTask. For a filtered list it holds the map returned by the repository;
     * otherwise it maps only the current list id. It is null until the first load finishes.
     */
    private HashMap<Long, SubTaskList> subTaskListsById;
    /**
     * Cached by LoadTasksTask, or loaded on demand by getSubTaskList.
     */
    private SubTaskList currentSubTaskList = null;
    private TaskListFragment host;
    /**
     * Read once from preferences in the constructor and passed to every task bind.
     */
    private int taskPadding = 0;

    private FirebaseAnalytics analytics;

    /**
     * The load runs in the background, so rows stays empty and getItemCount returns 0 until
     * onPostExecute fills it. Stable ids make RecyclerView match rows through getItemId, which
     * returns the row's own id.
     */
    public TaskListAdapter(Context context, long subTaskListId,
                           TaskListFragment host) {
        super();
        this.context = context;
        rows = new ArrayTaskItemList();
        this.subTaskListId = subTaskListId;
        this.host = host;
        this.taskPadding = AppPreferences.getTaskPadding(context);
        this.analytics = FirebaseAnalytics.getInstance(context);
        setHasStableIds(true);
        new LoadTasksTask(this.context).execute();
    }

    /* *********************************** RecyclerView ************************************ */

    @Override
    public int getItemViewType(int position) {
        // Throws if getItem returns null for this position, unlike getItemId, which checks for
        // null.
        return rows.getItem(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        // A null row yields RecyclerView.NO_ID rather than an id.
        TaskItem item = rows.getItem(position);
        if (item != null) {
            return item.getId();
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public AbstractDraggableSwipeableItemViewHolder onCreateViewHolder(ViewGroup parent,
                                          int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Header rows use one fixed layout, while task rows choose theirs from the list view mode
        // preference below.
        if (viewType == 0) {
            View headerRow = inflater.inflate(
                    R.layout.list_section_header, parent, false);
            return new HeaderViewHolder(headerRow);
        }

        // Mode 1 maps to task_item_cosy and mode 2 to task_item_compact; mode 0 and any unknown
        // value keep task_item.
        int displayMode = AppPreferences.getListViewMode(context);

        int layoutId = R.layout.task_item;

        switch (displayMode) {
            case 0:
                layoutId = R.layout.task_item;
                break;
            case 1:
                layoutId = R.layout.task_item_cosy;
                break;
            case 2:
                layoutId = R.layout.task_item_compact;
                break;
        }

        View taskView = inflater.inflate(layoutId, parent, false);
        return new TaskViewHolder(taskView);
    }

    @Override
    public void onBindViewHolder(AbstractDraggableSwipeableItemViewHolder holder, int position) {
        // A holder of any view type other than 0 or 1 is left unbound.
        final int viewType = holder.getItemViewType();

        switch (viewType) {
            case 0:
                bindHeader((HeaderViewHolder) holder, position);
                break;
            case 1:
                bindTask((TaskViewHolder) holder, position);
                break;
        }
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(AbstractDraggableSwipeableItemViewHolder holder, int position) {
        return null;
    }

    @Override
    public boolean onCheckCanStartDrag(AbstractDraggableSwipeableItemViewHolder holder,
                                     int position, int x, int y) {
        // A drag starts only from a task row, and only when the touch falls inside a box built
        // from the drag handle. Top, bottom and left come from the handle. The right edge is the
        // handle's own right edge in a right-to-left layout, and the container's right edge
        // otherwise. Example: with a handle spanning 900 to 960 and a container ending at 1080, a
        // touch at x = 1000 inside the handle's height starts a drag in a left-to-right layout but
        // not in a right-to-left one.
        final int viewType = holder.getItemViewType();
        boolean contains = false;

        if (viewType == 1) {
            TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
            final int rightBoundary;
            if (TaskHelper.isRtlLayout(context))
                rightBoundary = taskViewHolder.dragHandle.getRight();
            else
                rightBoundary = taskViewHolder.container.getRight();
            final int leftBoundary = taskViewHolder.dragHandle.getLeft();
            final int topBoundary = taskViewHolder.dragHandle.getTop();
            final int bottomBoundary = taskViewHolder.dragHandle.getBottom();
            final boolean withinBoundary = x >= leftBoundary
                    && x <= rightBoundary
                    && y >= topBoundary && y <= bottomBoundary;

            if (withinBoundary)
                contains = true;
        }

        return contains;
    }

    /* ********************************** Drag and swipe ********************************** */

    @Override
    public int onGetSwipeReactionType(AbstractDraggableSwipeableItemViewHolder holder,
                                   int position, int x, int y) {
        // This method is invoked when a swipe is about to be initiated
        if (AppPreferences.isSwipeToDeleteEnabled(context)) {
            // Any touch that could start a drag is refused as a swipe, so a press on the drag
            // handle area never swipes the row.
            if (onCheckCanStartDrag(holder, position,
                    x, y))
                return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY; // do not enable swipe
            else if (holder.getItemViewType() == 0)
                // Headers cannot be swiped
                return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
            else
                // Allow swiping in both horizontal directions
                return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
        } else
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
    }

    /**
     * Swipes to the left and to the right both remove the task. Any other result returns null and
     * leaves the row in place.
     */
    @Override
    public SwipeResultAction onSwipeItem(AbstractDraggableSwipeableItemViewHolder holder,
                              int position, int result) {
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                // The TaskSwipeAction constructor reads the task at this position now, while the
                // row is still in rows.
                return new TaskSwipeAction(this, position);
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                return new TaskSwipeAction(this, position);
            // other --- do nothing
            default:
                return null;
        }
    }

    /**
     * Any state but the left or right swipe background clears the background with resource 0.
     */
    @Override
    public void onSetSwipeBackground(AbstractDraggableSwipeableItemViewHolder holder,
                                int position, int drawableState) {
        final int bgRes;
        switch (drawableState) {
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_left;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_right;
                break;
            default:
                bgRes = 0;
                break;
        }

        // Set swiping background
        holder.itemView.setBackgroundResource(bgRes);
    }

    /**
     * Every drop target is accepted, header positions included.
     */
    @Override
    public boolean onCheckCanDrop(int fromPosition,
                                      int toPosition) {
        return true;
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition,
                                boolean result) {
        // Drag end, swipe start and drag start each redraw every row, rather than sending a
        // narrower notice.
        notifyDataSetChanged();
    }

    @Override
    public void onSwipeItemStarted(AbstractDraggableSwipeableItemViewHolder holder, int position) {
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragStarted(int position) {
        notifyDataSetChanged();
    }


    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Passing true lets each swap also exchange priorities, which happens only under sort
        // order 0 (see moveRow).
        moveRow(fromPosition, toPosition, true);
    }

    /* *********************************** END ********************************* */

    @Override
    public void onCompleteChanged(boolean complete, Task task) {
        // Only a real change of state is handled. startPosition is read before the update, so the
        // listener gets the row where the task was shown. The task is saved, possibly moved, and
        // then refreshTask reloads it and reorders again by its id.
        if (task != null) {
            if (task.getComplete() != complete) {
                int startPosition = findPosition(task.getId());
                task.setCompleted(complete);
                getTaskRepo().update(task);
                if (listener != null) {
                    listener.onTaskCompleted(task, startPosition);
                }
                // The row is moved only when the task's own list is in subTaskListsById, the
                // list's nominated id matches no stored list, and the list does not hide completed
                // tasks.
                SubTaskList subTaskList = subTaskListsById.get(task
                        .getSubTaskListId());
                if (subTaskList != null) {
                    if (getSubTaskListRepo().getBySubTaskListId(
                            subTaskList.getNominatedSubTaskListId()) == null) {
                        if (!subTaskList.getHideCompleted()) {
                            reorderTask(startPosition, task, false);
                        }
                    }
                }
                // Completing a task clears its notification when that preference is on, and
                // advances a repeating reminder when automatic reminder increment is off.
                if (complete) {
                    if (AppPreferences
                            .isCompleteClearsNotification(context)) {
                        TaskNotifications.hideTaskNotification(context,
                                task.getId(), getTaskRepo());
                    }
                    if (!AppPreferences.isAutoIncrementReminder(context)) {
                        AlarmScheduler.advanceRepeatingReminder(context,
                                getTaskRepo(), task);
                    }
                }
                refreshTask(task.getId(), true);
            }
        }
        // This runs whenever complete is true and the preference is on, even when the task already
        // had that state. Any new task returned by repeatTask is reported through onTaskAdded.
        if (AppPreferences.isDuplicateOnComplete(context)) {
            if (complete) {
                Task newTask = TaskHelper.repeatTask(task, getTaskRepo(),
                        getSubTaskRepo());
                if (newTask != null) {
                    if (listener != null) {
                        listener.onTaskAdded(newTask);
                    }
                }
            }
        }
    }

    /**
     * Scans rows from the top for the first row holding this task id. That row gets the copy
     * re-read from the repository, is redrawn, and is passed to reorderTask. If the repository has
     * no such task, the row is left as it is and the scan goes on.
     */
    public void refreshTask(int taskId, boolean reorder) {
        for (int index = 0; index < getItemCount(); index++) {
            TaskItem item = rows.getItem(index);
            if (item.getTask()
                    .getId() == taskId) {
                Task task = getTaskRepo().getById(taskId);
                if (task != null) {
                    this.rows.setTaskAt(index, task);
                    notifyItemChanged(index);
                    reorderTask(index, task, reorder);
                    break;
                }
            }
        }
    }

    /**
     * Replaces all rows in the background. The delivery also empties pendingRows, so rows hidden
     * by a filter come back from the fresh load, not from the filter.
     */
    public void reloadTasks() {
        new LoadTasksTask(context).execute();
    }

    /**
     * Removes only the first row holding this id.
     */
    public void deleteTaskById(int taskId) {
        for (int i = 0; i < this.rows.size(); i++) {
            TaskItem row = rows.getItem(i);
            if (row.getTask().getId() == taskId) {
                deleteTask(i);
                break;
            }
        }
    }

    public void setListener(TaskActionListener listener) {
        this.listener = listener;
    }

    /**
     * A non-empty query hides non-matching rows and brings back hidden rows that match. An empty
     * query restores every hidden row. Either way, a returning row goes to its index in the
     * freshly sorted task list.
     */
    public void filterRows(String query) {
        if (!query.isEmpty()) {
            List<TaskItem> removedItems = new ArrayList<>();
            // The loop runs from the last row down, so deleting row i does not shift rows not yet
            // checked.
            for (int i = this.rows.size() - 1; i >= 0; i--) {
                TaskItem item = this.rows.getItem(i);
                boolean match = item.matchesQuery(query);
                if (!match) {
                    removedItems.add(item);
                    deleteTask(i);
                }
            }
            List<TaskItem> matchedItems = new ArrayList<>();
            List<Task> tasks = getTaskRepo().getAllTasksSorted(getSubTaskList(),
                    AppPreferences.isSortCompleted(context), getDate());
            // Ids of the rows currently hidden by the filter, the newly hidden ones included
            List<Integer> hiddenTaskIds = new ArrayList<>();
            for (TaskItem pendingRow : this.pendingRows) {
                hiddenTaskIds.add(pendingRow.getTask().getId());
            }
            for (TaskItem removedRow : removedItems) {
                hiddenTaskIds.add(removedRow.getTask().getId());
            }
            for (TaskItem row : this.pendingRows) {
                if (row.matchesQuery(query)) {
                    int insertAt = TaskHelper.indexOfTaskExcluding(tasks,
                            row.getTask().getId(), hiddenTaskIds);
                    // Dropping the id once the row is back means rows reinserted later in this
                    // pass count it as visible when their index is worked out.
                    hiddenTaskIds.remove(Integer.valueOf(row.getTask().getId()));
                    matchedItems.add(row);
                    insertRow(row, insertAt);
                }
            }
            // Newly hidden rows join the pending list and reinserted rows leave it. The two lists
            // never share a row, since one holds only non-matches and the other only matches.
            this.pendingRows.addAll(removedItems);
            this.pendingRows.removeAll(matchedItems);
        } else {
            List<Task> tasks = getTaskRepo().getAllTasksSorted(getSubTaskList(),
                    AppPreferences.isSortCompleted(context), getDate());
            // Rows are restored one at a time from the head of the list. The hidden ids are
            // rebuilt on each pass from what is still pending, so each insert index counts the
            // rows already restored.
            while (this.pendingRows.size() > 0) {
                TaskItem row = this.pendingRows.get(0);

                // Ids of the rows still hidden by the filter
                List<Integer> hiddenTaskIds = new ArrayList<>();
                for (TaskItem pendingRow : this.pendingRows) {
                    hiddenTaskIds.add(pendingRow.getTask().getId());
                }

                int insertAt = TaskHelper.indexOfTaskExcluding(tasks,
                        row.getTask().getId(), hiddenTaskIds);
                // addRow rebuilds the row from its task and does not scroll the host, unlike
                // insertRow.
                addRow(row.getTask(), insertAt);
                this.pendingRows.remove(0);
            }
            this.pendingRows.clear();
        }
    }

    private void insertRow(TaskItem row, int rowIndex) {
        // An index past the end appends. An index equal to the count inserts at the end. An
        // appended row is shown and notified at the end, where it went.
        if (rowIndex > getItemCount()) this.rows.appendItem(row);
        else this.rows.insertItem(rowIndex, row);
        // Example: with 5 rows, index 9 appends, the count becomes 6, and the scroll and notice
        // both use index 5.
        rowIndex = Math.min(rowIndex, getItemCount() - 1);
        host.scrollToPosition(rowIndex);
        notifyItemInserted(rowIndex);
    }

    /**
     * Example: position 7 with 4 rows appends, the count becomes 5, and the notice uses index 4.
     */
    public void addRow(Task task, int position) {
        if (position > getItemCount()) this.rows.appendTask(task);
        else this.rows.addTaskAt(position, task);
        // An appended row is notified at the end, where it went.
        notifyItemInserted(Math.min(position, getItemCount() - 1));
    }

    private void bindHeader(HeaderViewHolder holder, int position) {
        // The header text is the note stored on the header row.
        String header = rows.getItem(position).getNote();
        holder.setHeaderText(header);
    }

    /**
     * Binding is skipped when the current list cannot be resolved. The listeners set here read
     * holder.getAdapterPosition() when they fire, not the bound position, because rows can move
     * after binding.
     */
    private void bindTask(final TaskViewHolder holder, int position) {
        Task task = rows.getItem(position).getTask();

        SubTaskList subTaskList = getSubTaskList();

        if (subTaskList == null)
            return;

        // The holder gets the list's sort order for its own use.
        holder.sortOrder = subTaskList.getSortOrder();

        holder.container.setOnLongClickListener(v -> {
            showContextMenu(v, holder.getAdapterPosition());
            return true;
        });

        holder.nameView.setOnLongClickListener(v -> {
            showContextMenu(v, holder.getAdapterPosition());
            return true;
        });

        holder.notesView.setOnLongClickListener(v -> {
            showContextMenu(v, holder.getAdapterPosition());
            return true;
        });

        holder.container.setOnClickListener(row -> openTask(holder));
        holder.nameView.setOnClickListener(row -> openTask(holder));
        holder.notesView.setOnClickListener(row -> openTask(holder));

        holder.checkBox.setOnClickListener(cb -> {
            final boolean completed = holder.checkBox.isChecked();

            // A negative adapter position means the holder no longer maps to a row, and the click
            // is ignored.
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition >= 0) {
                Task clickedTask = rows.getItem(clickedPosition).getTask();
                clickedTask.setCompleted(completed);
                getTaskRepo().update(clickedTask);
                // The same move rule as in onCompleteChanged: the row moves only when the list is
                // known, has no stored nominated list and shows completed tasks.
                SubTaskList ownSubTaskList = subTaskListsById.get(clickedTask
                        .getSubTaskListId());
                if (ownSubTaskList != null) {
                    if (getSubTaskListRepo().getBySubTaskListId(
                            ownSubTaskList.getNominatedSubTaskListId()) == null) {
                        if (!ownSubTaskList.getHideCompleted()) {
                            reorderTask(clickedPosition, clickedTask, false);
                        }
                    }
                }
                // The row's sub tasks are given the same completed state as the task.
                SubTaskAdapter adapter = holder.getSubTaskAdapter();
                if (adapter != null) {
                    adapter.setAllCompleted(completed);
                }
                analytics.logEvent("task_completed_from_list", null);
                if (completed) {
                    if (AppPreferences
                            .isCompleteClearsNotification(context)) {
                        TaskNotifications.hideTaskNotification(context,
                                clickedTask.getId(), getTaskRepo());
                    }
                    if (!AppPreferences.isAutoIncrementReminder(context)) {
                        AlarmScheduler.advanceRepeatingReminder(context,
                                getTaskRepo(), clickedTask);
                    }
                }
                if (listener != null) {
                    listener.onTaskCompleted(clickedTask, clickedPosition);
                }
                // The sub tasks are re-read and this holder is bound again, so the row shows the
                // new state without waiting for a redraw.
                List<SubTask> clickedSubTasks = getSubTaskRepo().getAllByTask(clickedTask);
                holder.bind(context, clickedSubTasks, clickedTask, ownSubTaskList,
                        getSubTaskList()
                                .isFilteredList(), this,
                        taskPadding);
                if (AppPreferences.isDuplicateOnComplete(context)) {
                    if (completed) {
                        Task newTask = TaskHelper.repeatTask(clickedTask, getTaskRepo(),
                                getSubTaskRepo());
                        if (newTask != null) {
                            if (listener != null) {
                                listener.onTaskAdded(newTask);
                            }
                        }
                    }
                }
            }
        });

        // Pressing the drag handle gives a 10 ms vibration when UI vibration is enabled. The touch
        // itself is not consumed.
        holder.dragHandle.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (AppPreferences.isVibrateUi(this.context)) {
                    Vibrator vibrate = (Vibrator) this.context
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    vibrate.vibrate(10);
                }
            }
            // Return false to allow the system to handle the click events
            return false;
        });

        // Consume long clicks on the drag handle
        holder.dragHandle.setOnLongClickListener(v -> true);

        // The new expanded state is the opposite of what the holder shows. It is saved on the
        // task, and the row is redrawn so bind picks it up.
        holder.expandIcon.setOnClickListener(v -> {
            int clickedPosition = holder.getAdapterPosition();
            Task clickedTask = rows.getItem(clickedPosition).getTask();
            boolean expanded = !holder.subTasksExpanded;
            clickedTask.setSubTasksExpanded(expanded);
            getTaskRepo().update(clickedTask);
            notifyItemChanged(clickedPosition);
            Bundle params = new Bundle();
            params.putBoolean("value", expanded);
            analytics.logEvent("task_expand_collapse", params);
        });

        // The task's own list is looked up in subTaskListsById. The filtered flag comes from the
        // list being shown.
        List<SubTask> subTasks = getSubTaskRepo().getAllByTask(task);
        holder.bind(context, subTasks, task,
                subTaskListsById.get(task.getSubTaskListId()), getSubTaskList()
                        .isFilteredList(), this, taskPadding);
    }

    /**
     * The task id and its list id travel as intent extras. The editor starts only when the host
     * fragment is attached to an activity, and the listener is told only in that case.
     */
    private void openTask(TaskViewHolder holder) {
        Intent i = new Intent(context, NewTaskActivity.class);
        int position = holder.getAdapterPosition();
        if (position >= 0) {
            Task task = rows.getItem(position).getTask();
            i.putExtra("task_id", task.getId());
            i.putExtra("sub_task_list_id", task.getSubTaskListId());
            FragmentActivity activity = host.getActivity();
            if (activity != null) {
                activity.startActivityForResult(i, 2);
                if (listener != null) {
                    listener.onTaskOpened();
                }
            }
        }
    }

    /**
     * Both repositories are created on first use and reused afterwards.
     */
    private SubTaskRepo getSubTaskRepo() {
        if (subTaskRepo == null) {
            subTaskRepo = new SubTaskRepo(context);
        }
        return subTaskRepo;
    }

    private SubTaskListRepo getSubTaskListRepo() {
        if (subTaskListRepo == null) {
            subTaskListRepo = new SubTaskListRepo(context);
        }
        return subTaskListRepo;
    }

    public int findPosition(int taskId) {
        return TaskHelper.indexOfTaskItemById(this.rows.getItems(), taskId);
    }

    /**
     * Removes exactly one row and notifies only that index; pendingRows is left untouched.
     */
    private void deleteTask(int position) {
        this.rows.removeItem(position);
        notifyItemRemoved(position);
    }

    /**
     * The sorted task list is fetched again with the selected date and the sort-completed
     * preference. spreadTasks is forwarded to moveRow unchanged.
     */
    private void reorderTask(int position, Task task,
                             boolean spreadTasks) {
        List<Task> tasks = getTaskRepo().getAllTasksSorted(getSubTaskList(),
                AppPreferences.isSortCompleted(context), getDate());

        int rowPosition = TaskHelper.indexOfTaskId(tasks, task.getId());

        // The task is no longer part of the sorted list
        if (rowPosition == 0 && !TaskHelper.containsTaskId(tasks, task.getId()))
            deleteTaskById(task.getId());
        else
            moveRow(position, rowPosition, spreadTasks);
    }

    /**
     * Validates every step of the move first, so a move that would go out of range logs and
     * changes nothing. Then it swaps neighbours one step at a time, which carries the row to
     * toPosition and shifts the rows between by one. Example: from 1 to 3 on [A, B, C, D], swap(1,
     * 2) gives [A, C, B, D] and swap(2, 3) gives [A, C, D, B], leaving changedPositions holding 1,
     * 2 and 3.
     */
    private void moveRow(final int fromPosition, final int toPosition,
                            boolean spreadTasks) {
        if (fromPosition == toPosition)
            return;

        final int itemCount = this.rows.size();

        // Check every swap of the move before changing anything
        if (fromPosition < toPosition) {
            for (int from = fromPosition; from < toPosition; from++) {
                // Each upward step needs from + 1 below the count. With 4 rows, a move to index 4
                // fails at from = 3.
                if (from + 1 >= itemCount) {
                    Log.e("appDragSwipeAdapter",
                            String.format("Index out of bounds %s : %s : %s",
                                    itemCount, from, from + 1));
                    return;
                }
            }
        } else {
            for (int from = fromPosition; from > toPosition; from--) {
                // Each downward step needs from to be no greater than the count and from - 1 to be
                // at least 0.
                if (from > itemCount || from - 1 < 0) {
                    Log.e("appDragSwipeAdapter",
                            String.format("Index out of bounds %s : %s : %s",
                                    itemCount, from, from - 1));
                    return;
                }
            }
        }

        int sortOrder = getSubTaskList().getSortOrder();

        // Only sort order 0 exchanges priorities along with rows. Under other orders the rows move
        // on screen, but their positions are still recorded for ReorderTasksTask.
        boolean supportsReorder = sortOrder == 0;

        if (fromPosition < toPosition) {
            int from = fromPosition;
            int to = toPosition;

            while (from < to) {
                this.rows.swapItems(from, from + 1);
                this.changedPositions.add(from);
                this.changedPositions.add(from + 1);
                if (spreadTasks && supportsReorder)
                    this.rows.swapPriorities(from, from + 1);
                from++;
            }
        } else {
            int from = fromPosition;
            int to = toPosition;

            while (from > to) {
                this.rows.swapItems(from, from - 1);
                this.changedPositions.add(from);
                this.changedPositions.add(from - 1);
                if (spreadTasks && supportsReorder)
                    this.rows.swapPriorities(from, from - 1);
                from--;
            }
        }

        notifyDataSetChanged();
        // Each move schedules its own write. A write started when no new moves have been recorded
        // finds an empty set.
        scheduleReorder();
    }

    private void scheduleReorder() {
        // The Handler is bound to the calling thread's looper, and posting with no delay starts
        // the write after the current main-thread work returns, such as the rest of a drag
        // callback.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                new ReorderTasksTask()
                        .execute();
            }
        };
        handler.postDelayed(runnable, 0);
    }

    /**
     * Flips the highlight, saves it and redraws the row at the task's current position.
     */
    private void toggleHighlight(final Task task) {
        analytics.logEvent("menu_toggle_highlight", null);
        if (task != null) {
            task.setHighlight(!task.isHighlight());
            getTaskRepo().update(task);
            notifyItemChanged(findPosition(task.getId()));
        }
    }

    private void duplicateTask(final Task task) {
        analytics.logEvent("menu_duplicate_task", null);
        // The copy is not inserted here; the listener is told about it and decides what to show.
        Task newTask = TaskHelper.copyTask(task, getTaskRepo(), getSubTaskRepo(),
                false);
        if (newTask != null) {
            if (this.listener != null)
                this.listener.onTaskAdded(newTask);
        }
    }

    private void shareTask(final Task task) {
        analytics.logEvent("menu_share_task", null);
        TaskHelper.shareTask(context, getSubTaskList(), task);
    }

    /**
     * Both moves pass spreadTasks as true, so priorities follow the rows under sort order 0.
     * showContextMenu offers these actions only under that order.
     */
    private void moveToTop(final Task task) {
        analytics.logEvent("menu_move_to_top", null);
        if (task != null)
            moveRow(findPosition(task.getId()), 0, true);
    }

    private void moveToBottom(final Task task) {
        analytics.logEvent("menu_move_to_bottom", null);
        if (task != null)
            moveRow(findPosition(task.getId()), this.rows.size() - 1, true);
    }

    /**
     * position is captured at the long click and used when an item is chosen. Delete removes the
     * row before reporting it, while move is left entirely to the listener.
     */
    private void showContextMenu(View v, final int position) {
        PopupMenu popupMenu = new PopupMenu(this.context, v, Gravity.TOP);
        popupMenu.inflate(R.menu.task_context_menu);
        popupMenu
                .setOnMenuItemClickListener(item -> {
                    TaskItem taskItem = rows.getItem(position);
                    if (taskItem != null) {
                        switch (item.getItemId()) {
                            case R.id.action_move_to_top:
                                moveToTop(taskItem.getTask());
                                break;
                            case R.id.action_move_to_bottom:
                                moveToBottom(taskItem.getTask());
                                break;
                            case R.id.action_share:
                                shareTask(taskItem.getTask());
                                break;
                            case R.id.action_duplicate:
                                duplicateTask(taskItem.getTask());
                                break;
                            case R.id.action_delete:
                                analytics.logEvent("menu_delete_task", null);
                                deleteTask(position);
                                listener.onTaskDeleted(taskItem.getTask(),
                                        position);
                                break;
                            case R.id.action_move:
                                analytics.logEvent("menu_move_task", null);
                                listener.onMoveTask(taskItem.getTask());
                                break;
                            case R.id.action_add_to_calendar:
                                addToCalendar(taskItem.getTask());
                                break;
                            case R.id.action_highlight:
                                toggleHighlight(taskItem.getTask());
                                break;
                        }
                    }

                    return false;
                });
        popupMenu.setOnDismissListener(menu -> {

        });

        if (getSubTaskList().getSortOrder() != 0) {
            Menu menu = popupMenu.getMenu();
            menu.removeItem(R.id.action_move_to_top);
            menu.removeItem(R.id.action_move_to_bottom);
        }

        popupMenu.show();
    }

    private void addToCalendar(Task task) {
        analytics.logEvent("menu_add_to_calendar", null);
        // Nothing starts when no intent is built or the host has no activity.
        Intent calendarEvent = TaskHelper.createCalendarEventIntent(task);
        Activity activity = host.getActivity();
        if (calendarEvent != null && activity != null) {
            activity.startActivity(calendarEvent);
        }
    }

    /**
     * Null when there is no host. The date is passed to the sorted queries used by filtering and
     * reordering.
     */
    private Date getDate() {
        Date date = null;
        if (host != null) {
            date = host.getSelectedDate();
        }
        return date;
    }

    /**
     * onPreExecute runs on the main thread before the background work, taking the positions
     * recorded so far.
     */
    private class ReorderTasksTask
            extends AsyncTask<Void, Void, Void> {
        private Set<Integer> positions;

        @Override
        protected void onPreExecute() {
            positions = changedPositions;
            changedPositions = new HashSet<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            long startTime = System.nanoTime();

            // Sort order 5 writes every row from the bottom up, and sort order 6 writes only the
            // touched rows from the top down; both pass descending as true. Every other order
            // writes the touched rows from the top down with descending as false.
            int sortOrder = getSubTaskList().getSortOrder();

            List<Task> affectedTasks = new ArrayList<>();

            boolean descending = false;

            if (sortOrder == 5) {
                descending = true;
                for (int i = rows.size() - 1; i >= 0; i--) {
                    Task task = rows.getItem(i).getTask();
                    affectedTasks.add(task);
                }
            } else if (sortOrder == 6) {
                descending = true;
                for (int i = 0; i < TaskListAdapter.this.rows.size(); i++) {
                    if (positions.contains(i)) {
                        Task task = TaskListAdapter.this.rows.getItem(i)
                                .getTask();
                        affectedTasks.add(task);
                    }
                }
            } else {
                for (int i = 0; i < TaskListAdapter.this.rows.size(); i++) {
                    if (positions.contains(i)) {
                        Task task = TaskListAdapter.this.rows.getItem(i)
                                .getTask();
                        affectedTasks.add(task);
                    }
                }
            }

            // The database is not called when no rows were touched.
            if (affectedTasks.size() > 0) {
                getTaskRepo().updateBulk(affectedTasks, descending);
            }

            return null;
        }

    }

    /**
     * The task is captured when the action is built, so the listener still gets it after the row
     * has been removed. onPerformAction removes the row, onSlideAnimationEnd reports it, and
     * onCleanUp drops the adapter reference.
     */
    private static class TaskSwipeAction extends SwipeResultActionRemoveItem {
        private TaskListAdapter adapter;
        private final int position;
        private final Task task;

        TaskSwipeAction(TaskListAdapter adapter,
                               final int position) {
            this.adapter = adapter;
            this.position = position;
            this.task = adapter.rows.getItem(position).getTask();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // onSlideAnimationEnd() reads adapter, which is null after this runs.
            this.adapter = null;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            // Removes the row the same way deleteTask does.
            this.adapter.rows.removeItem(this.position);
            this.adapter.notifyItemRemoved(this.position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if (this.adapter.listener != null)
                this.adapter.listener.onTaskDeleted(this.task, this.position);
        }
    }

    /**
     * Callbacks to the hosting screen. Each position is the row index at the time of the action.
     */
    public interface TaskActionListener {
        void onMoveTask(Task task);

        void onTaskCompleted(Task task, int position);

        void onTaskDeleted(Task task, int position);

        void onTaskOpened();

        void onTaskAdded(Task task);
    }

    /**
     * The context is held weakly. doInBackground resolves the list and its sorted tasks. It then
     * keeps only tasks whose due date is enabled and whose reminder equals the selected date when
     * the list shows a calendar and a date is set, and finally drops completed tasks when the list
     * hides them. A missing list yields null, which leaves rows unchanged but still redraws.
     */
    private class LoadTasksTask
            extends AsyncTask<Void, Void, List<Task>> {
        private WeakReference<Context> contextRef;

        LoadTasksTask(Context context) {
            super();
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<Task> doInBackground(Void... params) {
            SubTaskListRepo repo = new SubTaskListRepo(contextRef.get());

            SubTaskList subTaskList = repo.getBySubTaskListId(
                    TaskListAdapter.this.subTaskListId);

            if (subTaskList != null) {
                // No date is passed to the query; date filtering is applied below instead.
                List<Task> tasks = TaskListAdapter.this.getTaskRepo().getAllTasksSorted(
                        subTaskList,
                        AppPreferences.isSortCompleted(contextRef.get()), null);

                // A filtered list gathers tasks from several lists, so every row needs its own
                // list from the map. A plain list only needs itself.
                if (subTaskList.isFilteredList()) {
                    // Get the sub task lists that we've asked for
                    TaskListAdapter.this.subTaskListsById = repo
                            .getSubTaskListIds(false);
                } else {
                    TaskListAdapter.this.subTaskListsById = new HashMap<>();
                    TaskListAdapter.this.subTaskListsById.put(
                            TaskListAdapter.this.subTaskListId, subTaskList);
                }

                TaskListAdapter.this.currentSubTaskList = subTaskList;

                Date date = TaskListAdapter.this.getDate();

                if (subTaskList.showCalendar() && date != null) {
                    List<Task> dateFiltered = new ArrayList<>();

                    for (Task task : tasks) {
                        if (task.getDueDateEnabled()) {
                            if (task.reminderEquals(date)) {
                                dateFiltered.add(task);
                            }
                        }
                    }

                    tasks = dateFiltered;
                }

                if (subTaskList.getHideCompleted()) {
                    List<Task> filtered = new ArrayList<>();

                    for (Task task : tasks) {
                        if (!task.isComplete()) filtered.add(task);
                    }

                    return filtered;
                } else {
                    return tasks;
                }
            }

            return null;
        }

        /**
         * The rows are replaced here, on the main thread that reads them, together with the
         * notice.
         */
        @Override
        protected void onPostExecute(List<Task> result) {
            if (result != null) {
                TaskListAdapter.this.rows.setTasks(result);

                // A fresh load discards every row the filter had hidden.
                TaskListAdapter.this.pendingRows = new ArrayList<>();
            }
            TaskListAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * A null result is not cached, so the next call tries the repository again.
     */
    private SubTaskList getSubTaskList() {
        if (currentSubTaskList == null)
            currentSubTaskList = getSubTaskListRepo().getBySubTaskListId(
                    subTaskListId);
        return currentSubTaskList;
    }

    private TaskRepo getTaskRepo() {
        if (taskRepo == null) {
            taskRepo = new TaskRepo(context);
        }
        return taskRepo;
    }

    /**
     * Returns the tasks behind the current rows as rows.getTasks() builds them.
     */
    public List<Task> getRows() {
        return rows.getTasks();
    }
}
