/*
 * Wraps an ORMLite DAO for SubTaskList rows, taken from DatabaseManager's helper, and offers
 * creation at the end of a parent's priority order, hard or soft deletion, a set of filtered
 * queries, and updates that stamp the modified time. Every database call catches its exception and
 * logs it under TAG. Queries then return null and writes do nothing, so callers must cope with a
 * null list. Deletion depends on the user sync preference. With sync on, a row is flagged
 * isDeleted and updated, so getDeleted and getDeletedOlderThan can find it later by uuid and
 * modified time. With sync off, the row is removed. Every priority ordering in this class is
 * ascending.
 */
package com.calsato.android.database;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SubTaskListRepo {

    private static final String TAG = "appSubTaskListRepo";

    /**
     * DAO keyed by the Integer primary key; it stays null if the helper lookup in the constructor
     * throws SQLException.
     */
    private Dao<SubTaskList, Integer> mSubTaskListDao;

    /**
     * Used only to read AppPreferences when deciding between hard and soft deletion; it is
     * assigned after the DAO, so it also stays null if the DAO lookup fails.
     */
    private Context mContext;

    public SubTaskListRepo(final Context context) {
        try {
            mSubTaskListDao = new DatabaseManager().getHelper(context).getSubTaskListDao();
            mContext = context;
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Places the new list after its siblings: getMaxPriority takes the last priority of the
     * parent's non-deleted lists in ascending order. For example, siblings at 0, 1 and 4 give the
     * new list priority 5, and a parent with no lists gives 1.
     */
    public void create(final SubTaskList subTaskList) {
        create(subTaskList, getMaxPriority(subTaskList.getParentTaskListId()) + 1);
    }

    /**
     * Overwrites any priority already on the object before inserting; unlike update, this does not
     * call updateModified.
     */
    public void create(final SubTaskList subTaskList, final int priority) {
        try {
            subTaskList.setPriority(priority);
            mSubTaskListDao.create(subTaskList);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void delete(final SubTaskList subTaskList, final boolean withoutDelayedDeletion) {
        try {
            // Removes the row outright when the caller forces it or sync is off; otherwise it only
            // sets the flag and goes through update, which also refreshes modified, so
            // getDeletedOlderThan measures age from this moment.
            if (withoutDelayedDeletion || !AppPreferences.isUserSyncEnabled(mContext)) {
                mSubTaskListDao.delete(subTaskList);
            } else {
                subTaskList.setDeleted(true);
                update(subTaskList);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void deleteBulk(final List<SubTaskList> subTaskLists, final boolean withoutDelayedDeletion) {
        try {
            // Decided once before the batch, so the preference is read a single time and every row
            // in the list gets the same treatment.
            boolean markAsDeleted = !withoutDelayedDeletion && AppPreferences.isUserSyncEnabled(mContext);
            // In the soft-delete branch, update catches its own SQLException, so one failing row
            // does not stop the rest; in the hard-delete branch, a thrown exception leaves the
            // loop and is logged by the outer catch, and later rows are not processed.
            mSubTaskListDao.callBatchTasks(() -> {
                if (!markAsDeleted) {
                    for (SubTaskList subTaskList : subTaskLists) {
                        mSubTaskListDao.delete(subTaskList);
                    }
                } else {
                    for (SubTaskList subTaskList : subTaskLists) {
                        subTaskList.setDeleted(true);
                        update(subTaskList);
                    }
                }
                return null;
            });
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public List<SubTaskList> getAll() {
        try {
            // Returns every row, including soft-deleted ones and rows of any listType.
            return mSubTaskListDao.queryForAll();
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getAllButDeleted() {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Only the listType 2 condition is applied, so rows flagged isDeleted are still
            // returned.
            queryBuilder.where().ne("listType", 2);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getAllButFiltered() {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Drops listType 1, listType 2 and soft-deleted rows; getAllId and
            // getSubTaskListIds(false) build on this result.
            queryBuilder.where()
                    .ne("listType", 1)
                    .and()
                    .ne("listType", 2)
                    .and()
                    .eq("isDeleted", false);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getAllByPriority() {
        try {
            // Includes soft-deleted rows and every listType, lowest priority first.
            return mSubTaskListDao.queryBuilder().orderBy("priority", true).query();
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getAllByPriorityButFiltered() {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            queryBuilder.where()
                    .ne("listType", 1)
                    .and()
                    .ne("listType", 2)
                    .and()
                    .eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public int getAllCount() {
        // Loads every row just to count it; if getAll logged an error and returned null, this
        // throws NullPointerException.
        return getAll().size();
    }

    public List<SubTaskList> getAllCreatedBetween(final Date previous, final Date latest) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Both bounds are strict, so a row created exactly at previous or at latest is left
            // out.
            queryBuilder.where().gt("created", previous).and().lt("created", latest);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getAllFilteredWithReminder() {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // The eq on listType 1 already rules out listType 2, so the result is the non-deleted
            // listType 1 rows with reminderEnabled true.
            queryBuilder.where()
                    .eq("listType", 1)
                    .and()
                    .ne("listType", 2)
                    .and()
                    .eq("reminderEnabled", true)
                    .and()
                    .eq("isDeleted", false);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    /**
     * Leaves out rows with showCalendar set, rows flagged deleted, and the row whose
     * sub_task_list_id is DELETED_ITEMS_LIST_ID. The result is in ascending priority.
     */
    public List<SubTaskList> getAllForWidget() {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            queryBuilder.where()
                    .eq("showCalendar", false)
                    .and()
                    .ne("sub_task_list_id", TaskHelper.DELETED_ITEMS_LIST_ID)
                    .and()
                    .eq("isDeleted", false);
            queryBuilder.orderBy("priority", true);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<Long> getAllId() {
        // Because this uses getAllButFiltered, the ids of listType 1, listType 2 and soft-deleted
        // rows are absent; a null result from the query makes the loop throw.
        List<SubTaskList> subTaskLists = getAllButFiltered();
        List<Long> ids = new ArrayList<>();
        for (SubTaskList subTaskList : subTaskLists) {
            ids.add(subTaskList.getSubTaskListId());
        }
        return ids;
    }

    public SubTaskList getById(final int id) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Matches the primary key column id, which differs from the sub_task_list_id used by
            // getBySubTaskListId.
            queryBuilder.where().eq("id", id);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.queryForFirst(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getByParentTaskList(final TaskList taskList) {
        return getByParentTaskListId(taskList.getTaskListId());
    }

    public List<SubTaskList> getByParentTaskListId(final long taskListId) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Returns only non-deleted children of the parent, in ascending priority;
            // getMaxPriority relies on this order to read the highest value from the last element.
            queryBuilder.orderBy("priority", true).where().eq("parent_task_list_id", taskListId).and().eq("isDeleted", false);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getByParentTaskListIdNoCalendar(final long taskListId) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Same as getByParentTaskListId, but also drops lists with showCalendar set.
            queryBuilder.orderBy("priority", true).where()
                    .eq("showCalendar", false)
                    .and()
                    .eq("parent_task_list_id", taskListId)
                    .and()
                    .eq("isDeleted", false);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public SubTaskList getBySubTaskListId(final long subTaskListId) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Soft-deleted rows are not matched here, while getByUuid matches a row whatever its
            // flag.
            queryBuilder.where().eq("sub_task_list_id", subTaskListId).and().eq("isDeleted", false);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.queryForFirst(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public SubTaskList getByUuid(final String uuid) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            queryBuilder.where().eq("uuid", uuid);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.queryForFirst(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getCreatedAfter(final Date date) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Returns rows without a uuid that were created after the date, oldest first;
            // getUpdated and getDeleted cover the rows that do have a uuid.
            queryBuilder.where().gt("created", date).and().isNull("uuid").and().ne("listType", 2);
            queryBuilder.orderBy("created", true);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getDeleted() {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // Returns soft-deleted rows that have a uuid, oldest modification first, leaving out
            // listType 2.
            queryBuilder.where().eq("isDeleted", true).and().isNotNull("uuid").and().ne("listType", 2);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public List<SubTaskList> getDeletedOlderThan(final Date threshold) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            // No uuid or listType condition applies here, so soft-deleted rows of every kind whose
            // modified time is before the threshold are returned.
            queryBuilder.where().eq("isDeleted", true).and().lt("modified", threshold);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public int getMaxPriority(final long taskListId) {
        List<SubTaskList> subTaskLists = getByParentTaskListId(taskListId);
        // An empty parent yields 0, so the first list created under it gets priority 1 through
        // create.
        return subTaskLists.size() > 0 ? subTaskLists.get(subTaskLists.size() - 1).getPriority() : 0;
    }

    public HashMap<Long, SubTaskList> getSubTaskListIds(final boolean includeHiddenLists) {
        // When includeHiddenLists is true, all rows are used, including soft-deleted ones and
        // listType 1 and 2; if two rows share a sub_task_list_id, the later one in the list
        // replaces the earlier in the map.
        List<SubTaskList> subTaskLists = includeHiddenLists ? getAll() : getAllButFiltered();

        HashMap<Long, SubTaskList> mappedSubTaskLists = new HashMap<>();
        for (SubTaskList subTaskList : subTaskLists) {
            mappedSubTaskLists.put(subTaskList.getSubTaskListId(), subTaskList);
        }
        return mappedSubTaskLists;
    }

    public List<SubTaskList> getUpdated(final Date date) {
        try {
            QueryBuilder<SubTaskList, Integer> queryBuilder = mSubTaskListDao.queryBuilder();
            queryBuilder.where().gt("modified", date)
                    .and()
                    .isNotNull("uuid")
                    .and()
                    .eq("isDeleted", false)
                    .and()
                    .ne("listType", 2);
            queryBuilder.orderBy("modified", true);
            PreparedQuery<SubTaskList> preparedQuery = queryBuilder.prepare();
            return mSubTaskListDao.query(preparedQuery);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
        return null;
    }

    public void restore(final SubTaskList subTaskList) {
        try {
            // A row still flagged as deleted is unflagged and written back; otherwise the object
            // is inserted again through create, keeping its current priority, which suits a row
            // that was removed outright.
            if (subTaskList.isDeleted()) {
                subTaskList.setDeleted(false);
                update(subTaskList);
            } else {
                mSubTaskListDao.create(subTaskList);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void update(final SubTaskList subTaskList) {
        try {
            // Stamped before the write, so the stored modified value is the one getUpdated,
            // getDeleted and getDeletedOlderThan filter and sort on.
            subTaskList.updateModified();
            mSubTaskListDao.update(subTaskList);
        } catch (SQLException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public void updateBulk(final List<SubTaskList> subTaskLists, final boolean isOrder) {
        try {
            // Unlike update, this writes through the DAO directly, so the first exception ends the
            // loop and the remaining rows are not updated.
            mSubTaskListDao.callBatchTasks(() -> {
                for (SubTaskList subTaskList : subTaskLists) {
                    subTaskList.updateModified();
                    mSubTaskListDao.update(subTaskList);
                    if (isOrder) {
                        // With isOrder, successive updateModified calls are spaced at least 2 ms
                        // apart in list order; getUpdated sorts by modified ascending.
                        SystemClock.sleep(2);
                    }
                }
                return null;
            });
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }
}
