/*
 * Applies the same repository pattern to SubTask rows: a DAO from DatabaseManager,
 * log-and-return-null error handling, soft deletion when user sync is on, and queries by task, id,
 * uuid and created or modified time. Priorities are computed across the whole table rather than
 * per task. getNextPriority reads the single lowest or highest priority among all rows and steps
 * one past it, and the insert-new-subtasks-disabled preference picks the direction. create and
 * createBulk use this to put new rows before or after all others, unless isOrder says the caller
 * has already set priorities. restore splits a list into rows to unflag and rows to insert again,
 * then hands them to updateBulk and createBulk.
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

public class SubTaskRepo {

    private static final String TAG = "appSubTaskRepo";

    /**
     * Stays null if the helper lookup in the constructor throws SQLException.
     */
    private Dao<SubTask, Integer> mSubTaskDao;

    /**
     * Read for the sync and insert-direction preferences.
     */
    private Context mContext;

    public SubTaskRepo(final Context context) {
        try {
            mSubTaskDao = new DatabaseManager().getHelper(context).getSubTaskDao();
            mContext = context;
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * With isOrder, the caller's priority is kept as is; unlike SubTaskListRepo.create, the
     * modified time is stamped at creation.
     */
    public void create(final SubTask subTask, final boolean isOrder) {
        try {
            if (!isOrder) {
                subTask.setPriority(getNextPriority());
            }
            subTask.updateModified();
            mSubTaskDao.create(subTask);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void createBulk(final List<SubTask> subTasks, final boolean isOrder) {
        try {
            mSubTaskDao.callBatchTasks(() -> {
                if (isOrder) {
                    for (SubTask subTask : subTasks) {
                        subTask.updateModified();
                        mSubTaskDao.create(subTask);
                    }
                } else {
                    // The preference is read once and the starting priority is queried once; after
                    // that, values are stepped locally. For example, with the preference off and a
                    // highest existing priority of 7, three subtasks get 8, 9 and 10. With it on
                    // and a lowest of 0, they get -1, -2 and -3, so ascending order shows the
                    // batch reversed.
                    boolean revOrder = AppPreferences.isInsertNewSubTasksDisabled(mContext);
                    // If the lookup fails, it returns -1, and the batch starts from that value.
                    int priority = getNextPriority();
                    for (SubTask subTask : subTasks) {
                        subTask.setPriority(priority);
                        subTask.updateModified();
                        mSubTaskDao.create(subTask);
                        priority = getNextPriority(priority, revOrder);
                    }
                }
                return null;
            });
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void delete(final SubTask subTask, final boolean withoutDelayedDeletion) {
        try {
            if (withoutDelayedDeletion || !AppPreferences.isUserSyncEnabled(mContext)) {
                mSubTaskDao.delete(subTask);
            } else {
                subTask.setDeleted(true);
                update(subTask);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void deleteBulk(final List<SubTask> subTasks, boolean withoutDelayedDeletion) {
        try {
            // Decided once before the batch, so every subtask in the list is either removed or
            // flagged.
            boolean markAsDeleted = !withoutDelayedDeletion && AppPreferences.isUserSyncEnabled(mContext);
            mSubTaskDao.callBatchTasks(() -> {
                if (!markAsDeleted) {
                    // A thrown delete ends this loop, whereas update in the other branch catches
                    // its own errors and lets the loop continue.
                    for (SubTask subTask : subTasks) {
                        mSubTaskDao.delete(subTask);
                    }
                } else {
                    for (SubTask subTask : subTasks) {
                        subTask.setDeleted(true);
                        update(subTask);
                    }
                }
                return null;
            });
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public List<SubTask> getAll() {
        try {
            return mSubTaskDao.queryForAll();
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    private List<SubTask> getAllByTaskId(final long taskId) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            // Returns only the task's non-deleted subtasks, lowest priority first.
            queryBuilder.where().eq("task_id", taskId).and().eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTask> getAllByTask(final Task task) {
        return getAllByTaskId(task.getTaskId());
    }

    public List<SubTask> getAllByTask(final Task task, final boolean isCompleted) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            // Also filters on the completed column, so a task's open and finished subtasks can be
            // fetched separately.
            queryBuilder.where().eq("task_id", task.getTaskId()).and().eq("completed", isCompleted).and().eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public int getAllCount() {
        return getAll().size();
    }

    public SubTask getById(final int id) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            queryBuilder.where().eq("id", id);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.queryForFirst(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public SubTask getBySubTaskId(final long subTaskId) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            // Unlike SubTaskListRepo.getBySubTaskListId, this also matches soft-deleted rows.
            queryBuilder.where().eq("sub_task_id", subTaskId);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.queryForFirst(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public SubTask getByUuid(final String uuid) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            queryBuilder.where().eq("uuid", uuid);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.queryForFirst(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTask> getCreatedAfter(final Date date) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            // Returns rows without a uuid created after the date, oldest first; there is no
            // listType filter for subtasks.
            queryBuilder.where().gt("created", date).and().isNull("uuid");
            queryBuilder.orderBy("created", true);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTask> getDeleted() {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            queryBuilder.where().eq("isDeleted", true).and().isNotNull("uuid");
            queryBuilder.orderBy("modified", true);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTask> getDeletedOlderThan(final Date threshold) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            // Returns soft-deleted rows with or without a uuid whose modified time is before the
            // threshold.
            queryBuilder.where().eq("isDeleted", true).and().lt("modified", threshold);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    private int getNextPriority(final boolean isOrdered) {
        try {
            // There is no where clause, so every row competes, including soft-deleted ones and
            // those of other tasks.
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            // Ascending order puts the lowest priority first and descending puts the highest
            // first. An empty table starts from 0, giving -1 or 1, and an SQLException returns -1.
            queryBuilder.orderBy("priority", isOrdered);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            SubTask subTask = mSubTaskDao.queryForFirst(preparedQuery);
            return getNextPriority(subTask != null ? subTask.getPriority() : 0, isOrdered);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return -1;
    }

    public int getNextPriority() {
        // A true preference value sends new subtasks below the current minimum, so they sort
        // first; false places them above the maximum.
        return getNextPriority(AppPreferences.isInsertNewSubTasksDisabled(mContext));
    }

    public HashMap<Long, SubTask> getSubTaskIds() {
        List<SubTask> subTasks = getAll();

        HashMap<Long, SubTask> mappedSubTasks = new HashMap<>();
        for (SubTask subTask : subTasks) {
            // If sub_task_id values repeat, the later row in getAll's order replaces the earlier
            // in the map.
            mappedSubTasks.put(subTask.getSubTaskId(), subTask);
        }
        return mappedSubTasks;
    }

    public List<SubTask> getUpdated(final Date date) {
        try {
            QueryBuilder<SubTask, Integer> queryBuilder = mSubTaskDao.queryBuilder();
            queryBuilder.where().gt("modified", date).and().isNotNull("uuid").and().eq("isDeleted", false);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<SubTask> preparedQuery = queryBuilder.prepare();
            return mSubTaskDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public void restore(final List<SubTask> subTasks) {
        List<SubTask> updateSubTasks = new ArrayList<>();
        List<SubTask> createSubTasks = new ArrayList<>();
        for (SubTask subTask : subTasks) {
            if (subTask.isDeleted()) {
                // The flag is cleared in memory before updateBulk writes it, so the stored row is
                // no longer deleted.
                subTask.setDeleted(false);
                updateSubTasks.add(subTask);
            } else {
                createSubTasks.add(subTask);
            }
        }
        updateBulk(updateSubTasks, false);
        // Passing isOrder true keeps each reinserted subtask's existing priority instead of
        // assigning new ones.
        createBulk(createSubTasks, true);
    }

    public void restore(final SubTask subTask) {
        try {
            if (subTask.isDeleted()) {
                subTask.setDeleted(false);
                update(subTask);
            } else {
                mSubTaskDao.create(subTask);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void update(final SubTask subTask) {
        try {
            subTask.updateModified();
            mSubTaskDao.update(subTask);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void updateBulk(final List<SubTask> subTasks, final boolean isOrder) {
        try {
            // Any exception from update ends the loop, leaving the remaining subtasks unwritten.
            mSubTaskDao.callBatchTasks(() -> {
                for (SubTask subTask : subTasks) {
                    subTask.updateModified();
                    mSubTaskDao.update(subTask);
                    if (isOrder) {
                        // With isOrder, successive updateModified calls are spaced at least 1 ms
                        // apart in list order.
                        SystemClock.sleep(1);
                    }
                }
                return null;
            });
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    private int getNextPriority(final int priority, final boolean isOrdered) {
        // Steps one past the given value in the chosen direction: 5 becomes 4 when isOrdered is
        // true and 6 when it is false.
        return isOrdered ? (priority - 1) : (priority + 1);
    }
}
