/*
 * Reads and writes TaskList rows through an ORMLite DAO that is obtained once in the constructor
 * and shared by every method. New lists are placed after the highest stored priority, and every
 * write through create or update stamps the modified time first. Deletion either removes the row
 * or only sets the deleted flag, depending on the caller's flag and the user's sync preference.
 * The date-filtered queries then pick rows by their modified or created time and by whether they
 * have a uuid. Every database error is logged and swallowed: writes return silently and reads
 * return null, so callers cannot tell a failure from a completed call.
 */
package com.calsato.android.database;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.calsato.android.util.AppPreferences;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Database interactions for TaskList objects
 */
public class TaskListRepo {
    private static final String TAG = "appTaskListRepo";
    private Dao<TaskList, Integer> mTaskListDao;
    private Context mContext;

    /**
     * Gets the DAO from a fresh DatabaseManager's helper; if that throws, the error is only logged
     * and both fields stay null.
     */
    public TaskListRepo(Context context) {
        try {
            mTaskListDao = new DatabaseManager().getHelper(context).getTaskListDao();
            mContext = context;
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Loads every row sorted by ascending priority and takes the last one's value, so the whole
     * table is read. For stored priorities 1, 3 and 7 it returns 7; for an empty table, or on an
     * error, it returns 0.
     */
    private int getMaxPriority() {
        int priority = 0;
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            List<TaskList> taskLists = queryBuilder.orderBy("priority", true).query();
            if(taskLists.size() > 0) {
                priority = taskLists.get(taskLists.size() - 1).getPriority();
            }
        }catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
        return priority;
    }

    /**
     * Appends the list after all others: with a current maximum of 7 it is stored with priority 8,
     * and the first list in an empty table gets 1.
     */
    public void create(TaskList taskList) {
        create(taskList, getMaxPriority() + 1);
    }

    /**
     * Priority and modified time are set on the object before the insert, so the stored row
     * carries both; a failed insert leaves the object changed but unsaved.
     */
    public void create(TaskList taskList, int priority) {
        try {
            taskList.setPriority(priority);
            taskList.updateModified();
            mTaskListDao.create(taskList);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void update(TaskList taskList) {
        try {
            // Stamping modified before the write is what lets getUpdated and getDeletedOlderThan
            // find this row by its modified time.
            taskList.updateModified();
            mTaskListDao.update(taskList);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Runs all updates through callBatchTasks so they are grouped into one batch. Each list gets
     * its own modified stamp, in list order.
     */
    public void updateBulk(final List<TaskList> taskLists, final boolean pauseOnUpdate) {
        try {
            Callable<Void> callable = () -> {
                for(TaskList taskList : taskLists) {
                    taskList.updateModified();
                    mTaskListDao.update(taskList);

                    // When requested, sleeps 2 ms after each row, so updating 50 lists takes at
                    // least about 100 ms longer.
                    if(pauseOnUpdate) {
                        SystemClock.sleep(2);
                    }
                }
                return null;
            };
            mTaskListDao.callBatchTasks(callable);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void delete(TaskList taskList, boolean hardDelete) {
        try {
            // The row is removed outright when a hard delete is asked for or sync is off. Only
            // when sync is on and hardDelete is false is it kept and just flagged as deleted.
            if (hardDelete || !AppPreferences.isUserSyncEnabled(mContext)) {
                mTaskListDao.delete(taskList);
            } else {
                taskList.setDeleted(true);
                // Going through update also refreshes modified, which getDeletedOlderThan compares
                // against.
                update(taskList);
            }
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void deleteBulk(final List<TaskList> taskLists, final boolean hardDelete) {
        try {
            // The preference is read once, before the batch, so one decision applies to every list
            // in the call and uses the same rule as delete.
            final boolean isSoftDelete = !hardDelete && AppPreferences.isUserSyncEnabled(mContext);

            Callable<Void> callableDeleteTask = () -> {
                if (isSoftDelete) {
                    for(TaskList taskList : taskLists) {
                        taskList.setDeleted(true);
                        // Each update catches its own SQLException, so one failed soft delete is
                        // logged and the loop moves on. A failed hard delete below instead escapes
                        // the callable and ends the batch.
                        update(taskList);
                    }
                } else {
                    for(TaskList taskList : taskLists) {
                        mTaskListDao.delete(taskList);
                    }
                }
                return null;
            };
            mTaskListDao.callBatchTasks(callableDeleteTask);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * A flagged list is unflagged and saved with a new modified time. Any other list is taken as
     * removed and inserted again directly through the DAO, keeping whatever priority and modified
     * values the object already holds.
     */
    public void restore(TaskList taskList) {
        try {
            if(taskList.isDeleted()) {
                taskList.setDeleted(false);
                update(taskList);
            }else {
                mTaskListDao.create(taskList);
            }
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * queryForFirst returns the first matching row or null when none matches, so null means either
     * no such id or a logged error.
     */
    public TaskList getByTaskListId(long taskListId) {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            queryBuilder.where().eq("task_list_id", taskListId);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.queryForFirst( preparedQuery );
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Titles are matched exactly, and if several lists share a title only the first row returned
     * is given back.
     */
    public TaskList getByTaskListTitle(String title) {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            queryBuilder.where().eq("title", title);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.queryForFirst( preparedQuery );
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    public TaskList getByUuid(String uuid) {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            queryBuilder.where().eq("uuid", uuid);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.queryForFirst( preparedQuery );
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Keys each list by its task list id. If two lists share an id, the one later in getAll's
     * order replaces the earlier.
     */
    public HashMap<Long, TaskList> getTaskListIds() {
        List<TaskList> taskLists = getAll();
        HashMap<Long, TaskList> taskListsMap = new HashMap<>();
        for (TaskList taskList : taskLists) {
            taskListsMap.put(taskList.getTaskListId(), taskList);
        }
        return taskListsMap;
    }

    /**
     * Keeps getAll's row order, and duplicate ids appear once per row.
     */
    public List<Long> getAllTaskListIds() {
        List<Long> taskListIds = new ArrayList<>();
        List<TaskList> taskLists = getAll();
        for (TaskList taskList : taskLists) {
            taskListIds.add(taskList.getTaskListId());
        }
        return taskListIds;
    }

    /**
     * Ids come out in ascending priority order, because getAllFiltered sorts by priority.
     */
    public List<Long> getFilteredTaskListIds() {
        List<Long> taskListIds = new ArrayList<>();
        List<TaskList> filteredTaskLists = getAllFiltered();
        for(TaskList taskList : filteredTaskLists) {
            taskListIds.add(taskList.getTaskListId());
        }
        return taskListIds;
    }

    /**
     * Returns all TaskLists
     */
    public List<TaskList> getAll() {
        try {
            return mTaskListDao.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Returns a count of all TaskLists
     */
    public int getAllCount() {
        // Counts by loading every row into memory rather than asking the database for a count.
        return getAll().size();
    }

    /**
     * Returns all TaskLists except those of list type 2
     */
    public List<TaskList> getAllButDeleted() {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // Only listType is tested here, so flagged-deleted lists of other types are included.
            queryBuilder.where().ne("listType", 2);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Returns all non-deleted TaskLists except those of list type 1
     */
    List<TaskList> getAllButFiltered() {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // The two conditions are joined with and(), so a row must pass both the listType test
            // and the not-deleted test.
            queryBuilder.where().ne("listType", 1)
                    .and()
                    .eq("isDeleted", false);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * All TaskLists including deleted, ordered by creation date
     */
    List<TaskList> getAllByDate() {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // Sorted ascending, so the oldest list comes first; deleted flags are not checked.
            queryBuilder.orderBy("created", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * All non-deleted TaskLists except those of list type 2, ordered by priority
     */
    public List<TaskList> getAllByPriority() {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // The filter matches getAllButDeleted plus a not-deleted check, and ascending priority
            // puts priority 1 before 2.
            queryBuilder.where().ne("listType", 2)
                                .and()
                                .eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * All non-deleted TaskLists of list type 0, ordered by priority
     */
    public List<TaskList> getAllByPriorityButFiltered() {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // Only an exact listType match is kept here, unlike the ne() filters of the other
            // queries.
            queryBuilder.where().eq("listType", 0)
                                .and()
                                .eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * All non-deleted TaskLists of list type 1, ordered by priority
     */
    public List<TaskList> getAllFiltered() {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            queryBuilder.where().eq("listType", 1)
                    .and()
                    .eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Returns all deleted TaskLists that have a uuid, except those of list type 2
     */
    public List<TaskList> getDeleted() {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // Lists without a uuid are left out, as are lists of type 2, and the oldest deletions
            // come first because the sort is ascending by modified.
            queryBuilder.where().eq("isDeleted", true)
                                .and()
                                .isNotNull("uuid")
                                .and()
                                .ne("listType", 2);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Unlike getDeleted, this applies no uuid or listType filter. The comparison is strict, so a
     * list modified exactly at compareDate is not returned.
     */
    public List<TaskList> getDeletedOlderThan(final Date compareDate) {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            queryBuilder.where().eq("isDeleted", true)
                    .and()
                    .lt("modified", compareDate);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Returns all non-deleted TaskLists with a uuid modified after given Date
     */
    public List<TaskList> getUpdated(final Date compareDate) {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // gt is strict, so a list whose modified time equals compareDate is excluded. Only
            // lists that already have a uuid and are not flagged deleted qualify.
            queryBuilder.where().gt("modified", compareDate)
                                .and()
                                .isNotNull("uuid")
                                .and()
                                .eq("isDeleted", false)
                                .and()
                                .ne("listType", 2);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Returns all TaskLists without a uuid created after the given Date
     */
    public List<TaskList> getCreatedAfter(final Date compareDate) {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // Picks lists that have no uuid yet, whether or not they are flagged deleted, oldest
            // first.
            queryBuilder.where().gt("created", compareDate)
                                .and()
                                .isNull("uuid")
                                .and()
                                .ne("listType", 2);
            queryBuilder.orderBy("created", true);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }

    /**
     * Returns all TaskLists created between dateFrom and dateTo
     */
    public List<TaskList> getAllCreatedBetween(final Date dateFrom, final Date dateTo) {
        try {
            QueryBuilder<TaskList, Integer> queryBuilder = mTaskListDao.queryBuilder();
            // Both bounds are exclusive, so a list created exactly at dateFrom or dateTo is
            // missed. No order is set, so rows come back in whatever order the database returns
            // them.
            queryBuilder.where().gt("created", dateFrom).and().lt("created", dateTo);
            PreparedQuery<TaskList> preparedQuery = queryBuilder.prepare();
            return mTaskListDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
    }
}
