/*
 * Stores, changes and queries Task rows through an ORMLite DAO taken from the database helper,
 * logging every SQL error instead of throwing it. Writes go through create and update, which stamp
 * the modified time first; the bulk variants run the same steps inside one callBatchTasks batch.
 * Removal takes one of two routes: delete either drops the row or sets the isDeleted flag,
 * depending on the sync preference, while setDeleted moves a task into the deleted-items holding
 * list and restoreDeleted moves it back. Reads build a QueryBuilder per call, and
 * getAllTasksFiltered assembles a WHERE clause and sort order from a SubTaskList's filter
 * settings. New tasks get a priority one past the current extreme, with the direction set by a
 * preference.
 */
package com.calsato.android.database;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class TaskRepo {

    /**
     * Tag used by every Log call in this class.
     */
    private static final String TAG = "app" + TaskRepo.class.getSimpleName();

    /**
     * Assigned only when the helper and DAO lookup in the constructor succeeds; mContext is set
     * after it, so a thrown SQLException leaves both unset.
     */
    private Dao<Task, Integer> mTaskDao;
    private Context mContext;

    public TaskRepo(Context context) {
        try {
            mTaskDao = new DatabaseManager().getHelper(context).getTaskDao();
            mContext = context;
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * When keepPriority is false the stored priority is replaced by getNextPriority, so the new
     * task lands at the top or bottom depending on the insert preference. The modified stamp is
     * set before the insert so the row is written with it.
     */
    public void create(Task task, boolean keepPriority) {
        try {
            if (!keepPriority) {
                task.setPriority(getNextPriority());
            }
            task.updateModified();
            mTaskDao.create(task);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * All inserts share one batch. Without keepPriority the first task takes getNextPriority and
     * each later task steps one further in the same direction. Example: highest existing priority
     * 7 and revOrder false gives 8, 9, 10; lowest priority -3 and revOrder true gives -4, -5, -6.
     */
    public void createBulk(final List<Task> tasks, boolean keepPriority) {
        try {
            mTaskDao.callBatchTasks(() -> {
                if (keepPriority) {
                    for (Task task : tasks) {
                        task.updateModified();
                        mTaskDao.create(task);
                    }
                } else {
                    // The preference is read once here so the step direction for later tasks
                    // matches the direction getNextPriority uses for the first one.
                    boolean revOrder = AppPreferences.isInsertNewTasksDisabled(mContext);
                    int priority = getNextPriority();
                    for (Task task : tasks) {
                        task.setPriority(priority);
                        task.updateModified();
                        mTaskDao.create(task);
                        // The next value is derived from the one just assigned, so there is no
                        // query per task.
                        priority = getNextPriority(priority, revOrder);
                    }
                }
                // callBatchTasks takes a Callable, so the lambda must return a value; null is
                // returned and never read.
                return null;
            });
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * With hardDelete, or with sync off, the row is removed. Otherwise the row stays with
     * isDeleted set, which getDeleted and getDeletedOlderThan can then report.
     */
    public void delete(Task task, boolean hardDelete) {
        try {
            if (hardDelete || !AppPreferences.isUserSyncEnabled(mContext)) {
                mTaskDao.delete(task);
            } else {
                task.setDeleted(true);
                // update also refreshes the modified stamp, which getDeleted orders by and
                // getDeletedOlderThan compares against.
                update(task);
            }
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void deleteBulk(final List<Task> tasks, boolean hardDelete) {
        try {
            // Decided before the batch, so the sync preference is read once for the whole list and
            // every task takes the same route.
            final boolean setDeleted = !hardDelete && AppPreferences.isUserSyncEnabled(mContext);
            mTaskDao.callBatchTasks(() -> {
                if (setDeleted) {
                    for (Task task : tasks) {
                        task.setDeleted(true);
                        update(task);
                    }
                } else {
                    for (Task task : tasks) {
                        mTaskDao.delete(task);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<Task> getAll() {
        try {
            return mTaskDao.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Ascending by reminder time, so the earliest reminder comes first.
     */
    public List<Task> getAllWithReminder() {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("reminderEnabled", true);
            queryBuilder.orderBy("reminder", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Both bounds are exclusive (gt and lt): a task created exactly at start or end is left out.
     */
    public List<Task> getAllCreatedBetween(Date start, Date end) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().gt("created", start).and().lt("created", end);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Same exclusive bounds as getAllCreatedBetween, limited to tasks whose reminder is enabled.
     */
    public List<Task> getAllWithReminderBetween(Date start, Date end) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("reminderEnabled", true).and().gt("reminder", start).and().lt("reminder", end);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Leaves out tasks parked in the deleted-items list; the isDeleted flag is not checked.
     */
    public List<Task> getAllWithDueDate() {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("dueDateEnabled", true).and().ne("list_id", TaskHelper.DELETED_ITEMS_LIST_ID);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * queryForFirst returns the first matching row, or null when none match.
     */
    public Task getById(int id) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("id", id);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Matches the task_id column, which is distinct from the id column used by getById.
     */
    public Task getByTaskId(long taskId) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("task_id", taskId);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    public Task getByUuid(String uuid) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("uuid", uuid);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Keyed by getTaskId; if two tasks share a task id, the one later in getAll order replaces the
     * earlier one.
     */
    public HashMap<Long, Task> getTaskIds() {
        List<Task> tasks = getAll();
        HashMap<Long, Task> taskIds = new HashMap<>();
        for (Task task : tasks) {
            taskIds.put(task.getTaskId(), task);
        }
        return taskIds;
    }

    /**
     * The insert-new-tasks preference picks the direction: bottom (decreasing) when set, top
     * (increasing) otherwise.
     */
    public int getNextPriority() {
        return getNextPriority(AppPreferences.isInsertNewTasksDisabled(mContext));
    }

    /**
     * The sort is ascending only when revOrder is true, so the first row is the lowest priority in
     * that case and the highest otherwise. Example: priorities 2, 5, 9 give 10 when revOrder is
     * false and 1 when it is true. An empty table uses base 0, giving 1 or -1. A query error
     * returns -1.
     */
    private int getNextPriority(boolean revOrder) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.orderBy("priority", revOrder);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            Task firstTask = mTaskDao.queryForFirst(preparedQuery);
            int priority = firstTask != null ? firstTask.getPriority() : 0;
            return getNextPriority(priority, revOrder);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return -1;
        }
    }

    /**
     * Pure arithmetic step, also used by createBulk to continue a run without re-querying.
     */
    private int getNextPriority(int priority, boolean revOrder) {
        return revOrder ? priority - 1 : priority + 1;
    }

    /**
     * Soft-deleted tasks that already have a uuid, oldest modification first.
     */
    public List<Task> getDeleted() {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("isDeleted", true).and().isNotNull("uuid");
            queryBuilder.orderBy("modified", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Unlike getDeleted, this does not require a uuid. The modified time must be strictly before
     * date.
     */
    public List<Task> getDeletedOlderThan(Date date) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("isDeleted", true).and().lt("modified", date);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Tasks created strictly after date that have no uuid yet, in creation order.
     */
    public List<Task> getCreatedAfter(Date date) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().gt("created", date).and().isNull("uuid");
            queryBuilder.orderBy("created", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Tasks with a uuid that were modified strictly after date and are not soft-deleted, in
     * modification order.
     */
    public List<Task> getUpdated(Date date) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().gt("modified", date).and().isNotNull("uuid").and().eq("isDeleted", false);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Every single-row write in this class, including the soft delete and restore paths, passes
     * through here and so refreshes modified.
     */
    public void update(Task task) {
        try {
            task.updateModified();
            mTaskDao.update(task);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * With pause set, SystemClock.sleep waits one millisecond after each row, so consecutive rows
     * are written at least a millisecond apart. Without it the loop runs back to back inside the
     * batch.
     */
    public void updateBulk(final List<Task> tasks, final boolean pause) {
        try {
            mTaskDao.callBatchTasks(() -> {
                for(Task task: tasks) {
                    task.updateModified();
                    mTaskDao.update(task);
                    if (pause) {
                        SystemClock.sleep(1);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Counts by loading every row through getAll.
     */
    public int getAllCount() {
        return getAll().size();
    }

    // Remembers the original list and moves the task into the holding list for deleted tasks
    public void setDeleted(Task task) {
        // The list id is saved before it is overwritten with the holding list; restoreDeleted
        // reads it back through getDeletedSubListId to move the task home.
        task.setDeletedSubListId();
        task.setSubTaskListId(TaskHelper.DELETED_ITEMS_LIST_ID);
        update(task);
    }

    /**
     * A task still flagged deleted is un-flagged in place. Any other task is inserted as a new
     * row, for example an object whose row was removed by a hard delete.
     */
    public void restore(Task task) {
        try {
            if (task.isDeleted()) {
                task.setDeleted(false);
                update(task);
            } else {
                mTaskDao.create(task);
            }
        } catch(SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Fields are changed in memory first, then all rows are written in one updateBulk batch with
     * no pause.
     */
    public void setDeleted(List<Task> tasks) {
        for (Task task : tasks) {
            task.setDeletedSubListId();
            task.setSubTaskListId(TaskHelper.DELETED_ITEMS_LIST_ID);
        }
        updateBulk(tasks, false);
    }

    /**
     * Returns the same instance it was given, now pointing back at its saved list.
     */
    public Task restoreDeleted(Task task) {
        task.setSubTaskListId(task.getDeletedSubListId());
        update(task);
        return task;
    }

    /**
     * Bulk counterpart of restoreDeleted(Task): list ids are restored in memory, then written in
     * one batch.
     */
    public void restoreDeleted(List<Task> tasks) {
        for (Task task : tasks) {
            task.setSubTaskListId(task.getDeletedSubListId());
        }
        updateBulk(tasks, false);
    }

    /**
     * Filters by list and completion, ordered by priority ascending; soft-deleted rows are not
     * excluded here.
     */
    private List<Task> getAllBySubTaskListId(long subTaskListId, boolean completed) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("list_id", subTaskListId).and().eq("completed", completed);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Excludes soft-deleted rows but ignores completion, ordered by priority ascending.
     */
    public List<Task> getAllBySubTaskListId(long subTaskListId) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("list_id", subTaskListId).and().eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * A null list gives an empty list. A filtered list runs the filter query and then keeps only
     * tasks with the requested completion in memory; a plain list applies completion in SQL.
     */
    public List<Task> getAllBySubTaskList(SubTaskList subTaskList, boolean completed) {
        if(subTaskList == null) return new ArrayList<>();
        return subTaskList.isFilteredList() ?
                getAllTasksFiltered(subTaskList).stream().filter(x -> x.getComplete() == completed).collect(Collectors.toList()) :
                getAllBySubTaskListId(subTaskList.getSubTaskListId(), completed);
    }

    public List<Task> getAllBySubTaskList(SubTaskList subTaskList) {
        if(subTaskList == null) return new ArrayList<>();
        return subTaskList.isFilteredList() ?
                getAllTasksFiltered(subTaskList) : getAllBySubTaskListId(subTaskList.getSubTaskListId());
    }

    /**
     * Overdue means the due date is enabled, the task is incomplete and the reminder time is
     * before now. The filtered path checks this in memory, and the plain path checks it in SQL.
     */
    public List<Task> getOverdueBySubTaskList(SubTaskList subTaskList) {
        if(subTaskList == null) return new ArrayList<>();
        if (subTaskList.isFilteredList()) {
            List<Task> tasks = getAllTasksFiltered(subTaskList);
            List<Task> overdueTasks = new ArrayList<>();
            Date now = new Date();
            for (Task task : tasks) {
                if (task.getDueDateEnabled() && !task.getComplete() && (task.getReminderDate().before(now))) {
                    overdueTasks.add(task);
                }
            }
            return overdueTasks;
        } else {
            return getOverdueBySubTaskListId(subTaskList.getSubTaskListId());
        }
    }

    /**
     * Queries the same overdue conditions as the in-memory check, with the current time taken when
     * the query is built.
     */
    private List<Task> getOverdueBySubTaskListId(long subTaskListId) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("list_id", subTaskListId).and().eq("dueDateEnabled", true)
                    .and().lt("reminder", new Date())
                    .and().eq("completed", false);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Fetches the list's tasks, optionally keeps only those with a due date whose reminder matches
     * dueDate according to reminderEquals, then optionally moves completed tasks last. The split
     * keeps relative order: [A done, B open, C done, D open] becomes [B, D, A, C], so the chosen
     * sort still holds within each group.
     */
    public List<Task> getAllTasksSorted(SubTaskList subTaskList, boolean moveCompletedToBottom, Date dueDate) {
        if (subTaskList == null) {
            return new ArrayList<>();
        }
        List<Task> tasks = subTaskList.isFilteredList() ? getAllTasksFiltered(subTaskList) :
                getAllTasksNotFiltered(subTaskList);
        // tasks can be null here because getAllTasksNotFiltered returns null when its query fails.
        if (dueDate != null && tasks != null) {
            tasks = tasks.stream().filter(t -> t.getDueDateEnabled() && (t.reminderEquals(dueDate))).collect(Collectors.toList());
        }
        if (moveCompletedToBottom) {
            List<Task> orderedTasks = new ArrayList<>();
            List<Task> completed = new ArrayList<>();
            List<Task> uncompleted = new ArrayList<>();
            if (tasks != null) {
                for (Task task : tasks) {
                    if (task.isComplete()) {
                        completed.add(task);
                    } else {
                        uncompleted.add(task);
                    }
                }
            }
            orderedTasks.addAll(uncompleted);
            orderedTasks.addAll(completed);
            return orderedTasks;
        } else {
            return tasks;
        }
    }

    /**
     * Each optional condition is prefixed with and() only when an earlier condition was written,
     * which the flags track, so the WHERE never starts with a dangling AND. The deleted-items list
     * and the isDeleted flag are always excluded at the end.
     */
    private List<Task> getAllTasksFiltered(SubTaskList list) {
        List<Long> subTaskLists = list.getFilterSubTaskLists();
        // An empty filter-list collection counts as no list filter, so the in() clause is never
        // given an empty set.
        boolean filterByList = subTaskLists != null && subTaskLists.size() > 0;
        // A negative value means no filter. For completed and highlight, only 1 matches true; any
        // other non-negative value matches false.
        boolean filterByPriority = list.getFilterPriority() >= 0;
        boolean filterByCompleted = list.getFilterCompleted() >= 0;
        boolean filterByHighlight = list.getFilterHighlight() >= 0;
        // dueDays >= 0 selects a due window, -2 selects tasks without a due date, and any other
        // negative value adds no due filter unless showCalendar is on.
        int dueDays = list.getFilterDueDays();
        boolean showDueDate = list.showCalendar();
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            Where<Task, Integer> where = queryBuilder.where();
            boolean insertedValueCondition = false;
            if (filterByList) {
                where.in("list_id", subTaskLists);
                insertedValueCondition = true;
            }
            if (filterByPriority) {
                if (filterByList) where.and();
                where.eq("userPriority", list.getFilterPriority());
                insertedValueCondition = true;
            }
            if (filterByCompleted) {
                if (filterByList || filterByPriority) where.and();
                where.eq("completed", list.getFilterCompleted() == 1);
                insertedValueCondition = true;
            }
            if (filterByHighlight) {
                if (filterByList || filterByPriority || filterByCompleted) where.and();
                where.eq("highlight", list.getFilterHighlight() == 1);
                insertedValueCondition = true;
            }
            // The trailing and() after dueDateEnabled is always used by the next condition: the
            // midnight lower bound when overdue tasks are excluded, otherwise the upper bound.
            if (dueDays >= 0) {
                if (filterByList || filterByPriority || filterByCompleted || filterByHighlight) where.and();
                where.eq("dueDateEnabled", true); where.and();

                if (!list.getFilterIncludeOverdue()) {
                    // When not including overdue, only tasks due after today's midnight are selected
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    where.gt("reminder", cal.getTime()); where.and();
                }

                // The upper bound is the end of today shifted by dueDays days, compared with
                // strict less-than. Example: dueDays 0 keeps tasks due before 23:59:59.999 today,
                // and dueDays 2 keeps tasks due before the end of the day after tomorrow.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                // Adding to DAY_OF_YEAR rolls over into the next year when needed.
                cal.add(Calendar.DAY_OF_YEAR, dueDays);

                where.lt("reminder", cal.getTime());
                insertedValueCondition = true;
            } else if (showDueDate) {
                if (filterByList || filterByPriority || filterByCompleted || filterByHighlight) where.and();
                where.eq("dueDateEnabled", true);
                insertedValueCondition = true;
            } else if (dueDays == -2) {
                if (filterByList || filterByPriority || filterByCompleted || filterByHighlight) where.and();
                where.eq("dueDateEnabled", false);
                insertedValueCondition = true;
            }
            // When no condition was written the clause starts with list_id not null. Otherwise the
            // exclusions are joined with and().
            if (!insertedValueCondition) {
                where.isNotNull("list_id").and().ne("list_id", TaskHelper.DELETED_ITEMS_LIST_ID).and()
                        .eq("isDeleted", false);
            } else {
                where.and().ne("list_id", TaskHelper.DELETED_ITEMS_LIST_ID).and().eq("isDeleted", false);
            }
            // Codes 1 and 2 add no SQL ordering; they are sorted by title in memory after the
            // query.
            int sortOrder = list.getSortOrder();
            switch (sortOrder) {
                case 0:// Priority
                    queryBuilder.orderBy("priority", true);
                    break;
                case 1:// Alphabetically
                case 2:// Alphabetically reversed
                    break;
                case 3:// Newest first
                    queryBuilder.orderBy("created", false);
                    break;
                case 4:// Oldest first
                    queryBuilder.orderBy("created", true);
                    break;
                case 5:// Modified recently
                    queryBuilder.orderBy("modified", false).orderBy("userPriority", false);
                    break;
                case 6:// Modified least recently
                    queryBuilder.orderBy("modified", true).orderBy("userPriority", false);
                    break;
                case 7:// List position
                    queryBuilder.orderBy("list_id", true).orderBy("priority", true);
                    break;
                case 8:// Sort by due date descending
                    queryBuilder.orderBy("dueDateEnabled", false).orderBy("reminder", false).orderBy("userPriority", false);
                    break;
                case 9:// Sort by due date ascending
                    queryBuilder.orderBy("dueDateEnabled", false).orderBy("reminder", true).orderBy("userPriority", false);
                    break;
                case 10:// Sort by user-defined priority
                    queryBuilder.orderBy("userPriority", false);
                    break;
                case 11://Sort by highlighted
                    queryBuilder.orderBy("highlight", false);
                    break;
                case 12: // Sort by complete date descending
                    queryBuilder.orderBy("completedDate", false);
                    break;
                case 13: // Sort by complete date ascending
                    queryBuilder.orderBy("completedDate", true);
                    break;
                default: queryBuilder.orderBy("priority", true);
                    break;
            }
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            List<Task> tasks = mTaskDao.query(preparedQuery);
            // Code 2 sorts ascending and then reverses, so titles the collator ranks equal also
            // come out in reverse order.
            if (sortOrder == 1) {
                Collections.sort(tasks, new TitleComparator());
            } else if (sortOrder == 2) {
                Collections.sort(tasks, new TitleComparator());
                Collections.reverse(tasks);
            }
            return tasks;
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            // Returns an empty list on error, where most other queries here return null.
            return new ArrayList<>();
        }
    }

    /**
     * Selects the list's non-soft-deleted tasks, with the same sort codes as the filtered path.
     */
    private List<Task> getAllTasksNotFiltered(SubTaskList list) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            Where<Task, Integer> where = queryBuilder.where();
            where.eq("list_id", list.getSubTaskListId()).and().eq("isDeleted", false);

            int sortOrder = list.getSortOrder();
            // Code 7 has no case here, so it falls through to default priority ordering.
            switch (sortOrder) {
                case 0:// Priority
                    queryBuilder.orderBy("priority", true);
                    break;
                case 1:// Alphabetically
                    break;
                case 2:// Alphabetically reversed
                    break;
                case 3:// Newest first
                    queryBuilder.orderBy("created", false);
                    break;
                case 4:// Oldest first
                    queryBuilder.orderBy("created", true);
                    break;
                case 5:// Modified recently
                    queryBuilder.orderBy("modified", false).orderBy("userPriority", false);
                    break;
                case 6:// Modified least recently
                    queryBuilder.orderBy("modified", true).orderBy("userPriority", false);
                    break;
                case 8:// Sort by due date descending
                    queryBuilder.orderBy("dueDateEnabled", false).orderBy("reminder", false).orderBy("userPriority", false);
                    break;
                case 9:// Sort by due date ascending
                    queryBuilder.orderBy("dueDateEnabled", false).orderBy("reminder", true).orderBy("userPriority", false);
                    break;
                case 10:// Sort by user-defined priority
                    queryBuilder.orderBy("userPriority", false);
                    break;
                case 11://Sort by highlighted
                    queryBuilder.orderBy("highlight", false);
                    break;
                case 12: // Sort by complete date descending
                    queryBuilder.orderBy("completedDate", false);
                    break;
                case 13: // Sort by complete date ascending
                    queryBuilder.orderBy("completedDate", true);
                    break;
                default: queryBuilder.orderBy("priority", true);
                    break;
            }
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            List<Task> tasks = mTaskDao.query(preparedQuery);
            if (sortOrder == 1) {
                Collections.sort(tasks, new TitleComparator());
            } else if (sortOrder == 2) {
                Collections.sort(tasks, new TitleComparator());
                Collections.reverse(tasks);
            }
            return tasks;
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            // Returns null on error, which getAllTasksSorted checks before filtering or splitting.
            return null;
        }
    }

    /**
     * Counts non-soft-deleted tasks by loading them all.
     */
    public int getCountBySubTaskListId(long subTaskListId) {
        return getAllBySubTaskListId(subTaskListId).size();
    }

    /**
     * Tasks with a visible notification, excluding those in the deleted-items list.
     */
    public List<Task> getAllWithNotifications() {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("notificationVisible", true).and().ne("list_id", TaskHelper.DELETED_ITEMS_LIST_ID);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Per-list variant of getAllWithReminder, earliest reminder first; the isDeleted flag is not
     * checked.
     */
    public List<Task> getAllWithReminder(long subTaskListId) {
        try {
            QueryBuilder<Task, Integer> queryBuilder = mTaskDao.queryBuilder();
            queryBuilder.where().eq("list_id", subTaskListId)
                    .and().eq("reminderEnabled", true);
            queryBuilder.orderBy("reminder", true);
            PreparedQuery<Task> preparedQuery = queryBuilder.prepare();
            return mTaskDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Orders tasks by title using the default locale's Collator at SECONDARY strength, so case is
     * ignored but accents are not: "apple" and "Apple" compare equal, while "resume" and "résumé"
     * differ. A new Collator is built for each comparison.
     */
    public class TitleComparator implements Comparator<Task> {
        @Override
        public int compare(Task lhs, Task rhs) {
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.SECONDARY);
            return collator.compare(lhs.getTitle(), rhs.getTitle());
        }
    }
}
