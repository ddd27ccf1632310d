/*
 * Opens the SQLite file Tasks.db through ORMLite, hands out cached DAOs for the four entity
 * classes, and builds or migrates the schema. A database with no stored version goes through
 * onCreate, which creates all four tables at the current shape. An older one goes through
 * onUpgrade, which walks a chain of version steps up to DATABASE_VERSION. Those steps add columns
 * with raw ALTER statements issued through the cached DAOs, and rewrite rows through repo objects
 * built from the saved context.
 */
package com.calsato.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calsato.android.util.AlarmScheduler;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Comment;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Passed to the open helper as the target version. Raising it makes existing installs run
     * onUpgrade with their stored value, so each raise needs a matching `oldVersion < N` step that
     * ends by setting oldVersion to N.
     */
    public static final int DATABASE_VERSION = 21;
    private static final String TAG = "appDatabaseHelper";
    private static final String DATABASE_NAME = "Tasks.db";
    /**
     * Each DAO is created on first use by its getter and cleared in close, so a getter called
     * after close fetches a fresh one.
     */
    private Dao<SubTask, Integer> mSubTaskDao = null;
    private Dao<Task, Integer> mTaskDao = null;
    private Dao<TaskList, Integer> mTaskListDao = null;
    private Dao<SubTaskList, Integer> mSubTaskListDao = null;
    /**
     * Used to build the repo objects and to cancel alarms during onUpgrade.
     */
    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs the statement through the subtask DAO and swallows any SQLException, including one
     * raised while obtaining the DAO. Because SQLite rejects a duplicate ADD COLUMN with an error,
     * the same ALTER can be issued more than once and the repeat fails silently. The three helpers
     * below work the same way, each on its own table's DAO.
     */
    private void addToSubTask(String statement, String columnName) {
        try {
            getSubTaskDao().executeRaw(statement);
        } catch (SQLException e) {
            // Ignore error if column already exists
        }
    }

    private void addToSubTaskList(String statement, String columnName) {
        try {
            getSubTaskListDao().executeRaw(statement);
        } catch (SQLException e) {
            // Ignore error if column already exists
        }
    }

    private void addToTask(String statement, String columnName) {
        try {
            getTaskDao().executeRaw(statement);
        } catch (SQLException e) {
            // Ignore error if column already exists
        }
    }

    private void addToTaskList(String statement, String columnName) {
        try {
            getTaskListDao().executeRaw(statement);
        } catch (SQLException e) {
            // Ignore error if column already exists
        }
    }

    @Override
    public void close() {
        // The connection is closed first, then the cached DAOs are cleared so none is reused after
        // the close.
        super.close();
        mSubTaskDao = null;
        mTaskDao = null;
        mTaskListDao = null;
        mSubTaskListDao = null;
    }

    Dao<SubTask, Integer> getSubTaskDao() throws SQLException {
        if (mSubTaskDao == null) {
            mSubTaskDao = getDao(SubTask.class);
        }
        return mSubTaskDao;
    }

    Dao<SubTaskList, Integer> getSubTaskListDao() throws SQLException {
        if (mSubTaskListDao == null) {
            mSubTaskListDao = getDao(SubTaskList.class);
        }
        return mSubTaskListDao;
    }

    Dao<Task, Integer> getTaskDao() throws SQLException {
        if (mTaskDao == null) {
            mTaskDao = getDao(Task.class);
        }
        return mTaskDao;
    }

    Dao<TaskList, Integer> getTaskListDao() throws SQLException {
        if (mTaskListDao == null) {
            mTaskListDao = getDao(TaskList.class);
        }
        return mTaskListDao;
    }

    /**
     * Creates all four tables at their current shape, so no upgrade step applies afterwards; it is
     * also reached from the final check in onUpgrade. A failure is logged and rethrown unchecked,
     * which stops the database from opening.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SubTask.class);
            TableUtils.createTable(connectionSource, Task.class);
            TableUtils.createTable(connectionSource, TaskList.class);
            TableUtils.createTable(connectionSource, SubTaskList.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The steps are plain ifs run in sequence, and each one bumps oldVersion so the next test sees
     * the new level. For example, a stored version of 4 skips the first three steps, runs the `<
     * 5` step (oldVersion becomes 5), then runs `< 6`, and so on. The `newVersion >= N` blocks
     * test the target, which is always DATABASE_VERSION, so they run on every upgrade. The later
     * `oldVersion < N` steps issue the same ALTERs again, and those duplicates fail silently.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 2) {
                addToTask("ALTER TABLE `task` ADD COLUMN reminderEnabled BOOLEAN DEFAULT 0;", "reminderEnabled");
                oldVersion = 2;
            }

            if (oldVersion < 3) {
                addToTask("ALTER TABLE `task` ADD COLUMN reminderRepeat INTEGER DEFAULT 0;", "reminderRepeat");
                oldVersion = 3;
            }

            if (oldVersion < 4) {
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN sortOrder INTEGER DEFAULT 0;", "sortOrder");
                oldVersion = 4;
            }

            if (oldVersion < 5) {
                addToTask("ALTER TABLE `task` ADD COLUMN highlight BOOLEAN DEFAULT 0;", "highlight");
                oldVersion = 5;
            }

            // Adds tasklist's uuid and isDeleted before the list rewrite in the `< 6` step, so
            // those columns already exist when TaskListRepo reads and writes the lists there.
            if (newVersion >= 19) {
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN uuid STRING DEFAULT NULL;", "uuid");
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;", "isDeleted");
            }

            if (oldVersion < 6) {
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN priority INTEGER DEFAULT 0;", "priority");
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN listType INTEGER DEFAULT 0;", "listType");

                // Numbers the lists in the order getAllByDate returns them: with three lists the
                // priorities are 0, 1 and 2. All lists are then written back in one bulk call.
                TaskListRepo listRepo = new TaskListRepo(mContext);
                List<TaskList> lists = listRepo.getAllByDate();
                for (int index = 0; index < lists.size(); ++index) {
                    TaskList taskList = lists.get(index);
                    taskList.setPriority(index);
                }
                listRepo.updateBulk(lists, true);

                oldVersion = 6;
            }

            if (oldVersion < 7) {
                addToTask("ALTER TABLE `task` ADD COLUMN userPriority INTEGER DEFAULT 0;", "userPriority");
                addToTask("ALTER TABLE `task` ADD COLUMN snoozeDate DATE DEFAULT NULL;", "snoozeDate");
                oldVersion = 7;
            }

            // From here to the `< 8` step, the task table gets its later-version columns up front,
            // before the repo-based row migrations below. Each column is issued again in its own
            // version step further down.
            if (newVersion >= 12) {
                addToTask("ALTER TABLE `task` ADD COLUMN subTasks STRING DEFAULT NULL;", "subTasks");
            }

            if (newVersion >= 13) {
                addToTask("ALTER TABLE `task` ADD COLUMN repeatUntilType INTEGER DEFAULT 0;", "repeatUntilType");
                addToTask("ALTER TABLE `task` ADD COLUMN repeatUntil DATE DEFAULT NULL;", "repeatUntil");
                addToTask("ALTER TABLE `task` ADD COLUMN interval INTEGER DEFAULT 0;", "interval");
                addToTask("ALTER TABLE `task` ADD COLUMN daysOfWeek INTEGER DEFAULT 0;", "daysOfWeek");
                addToTask("ALTER TABLE `task` ADD COLUMN reminderType INTEGER DEFAULT 0;", "reminderType");
                addToTask("ALTER TABLE `task` ADD COLUMN dueDateEnabled BOOLEAN DEFAULT 0;", "dueDateEnabled");
                addToTask("ALTER TABLE `task` ADD COLUMN advancedRepeatType BOOLEAN DEFAULT 0;", "advancedRepeatType");
            }

            if (newVersion >= 14) {
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN listType INTEGER DEFAULT 0;", "listType");
            }

            if (newVersion >= 16) {
                addToTask("ALTER TABLE `task` ADD COLUMN reminderAdvanceType INTEGER DEFAULT 0;", "reminderAdvanceType");
                addToTask("ALTER TABLE `task` ADD COLUMN reminderAdvanceInterval INTEGER DEFAULT 0;", "reminderAdvanceInterval");
                addToTask("ALTER TABLE `task` ADD COLUMN reminderAdvance INTEGER DEFAULT 0;", "reminderAdvance");
            }

            if (newVersion >= 17) {
                addToTask("ALTER TABLE `task` ADD COLUMN deletedSubListId LONG DEFAULT 0;", "deletedSubListId");
            }

            if (newVersion >= 19) {
                addToTask("ALTER TABLE `task` ADD COLUMN uuid STRING DEFAULT NULL;", "uuid");
                addToTask("ALTER TABLE `task` ADD COLUMN selfLink STRING DEFAULT NULL;", "selfLink");
                addToTask("ALTER TABLE `task` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;", "isDeleted");
                addToTask("ALTER TABLE `task` ADD COLUMN notificationVisible BOOLEAN DEFAULT 0;", "notificationVisible");
            }

            if (newVersion >= 20) {
                addToTask("ALTER TABLE `task` ADD COLUMN subTasksExpanded BOOLEAN DEFAULT 0;", "subTasksExpanded");
            }

            // Creates the subtasklist table and gives every list one child sublist built from it.
            // For lists where isNotFilteredList is true, tasks whose subTaskListId still holds the
            // parent list's id are repointed to the new sublist's id. As a result, each such task
            // sits under a sublist rather than directly under a list.
            if (oldVersion < 8) {
                TableUtils.createTable(connectionSource, SubTaskList.class);

                // Create a child sublist for each task list
                TaskListRepo listRepo = new TaskListRepo(mContext);
                List<TaskList> lists = listRepo.getAll();
                SubTaskListRepo subListRepo = new SubTaskListRepo(mContext);
                TaskRepo taskRepo = new TaskRepo(mContext);
                for (TaskList list : lists) {
                    SubTaskList sublist = new SubTaskList(list);
                    subListRepo.create(sublist);

                    if (list.isNotFilteredList()) {
                        List<Task> tasks = taskRepo.getAllBySubTaskListId(list.getTaskListId());
                        for (Task task : tasks) {
                            task.setSubTaskListId(sublist.getSubTaskListId());
                        }
                        taskRepo.updateBulk(tasks, list.getSortOrder() == 6 || list.getSortOrder() == 5);
                    }
                }
                oldVersion = 8;
            }

            // Tests for equality rather than `<`. Any stored version of 8 or lower arrives here as
            // exactly 8 after the step above, while 9 and higher skip this step.
            if (oldVersion == 8) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN hideCompleted BOOLEAN DEFAULT 0;", "hideCompleted");
                oldVersion = 9;
            }

            // These subtasklist ALTERs sit after the `< 8` step because a database stored below
            // version 8 has no subtasklist table until that step creates it.
            if (newVersion >= 12) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN nominatedSubTaskListId LONG DEFAULT 0;", "nominatedSubTaskListId");
            }

            if (newVersion >= 14) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterSubTaskLists STRING DEFAULT NULL;", "filterSubTaskLists");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN listType INTEGER DEFAULT 0;", "listType");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterPriority INTEGER DEFAULT -1;", "filterPriority");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterCompleted INTEGER DEFAULT -1;", "filterCompleted");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterHighlight INTEGER DEFAULT -1;", "filterHighlight");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterDueDays INTEGER DEFAULT -1;", "filterDuaDays");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterIncludeOverdue BOOLEAN DEFAULT 1;", "filterIncludeOverdue");
            }

            if (newVersion >= 15) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN showCalendar BOOLEAN DEFAULT 0;", "showCalendar");
            }

            if (newVersion >= 19) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN uuid STRING DEFAULT NULL;", "uuid");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;", "isDeleted");
            }

            // This daysOfWeek defaults to 127, unlike the task column of the same name, which
            // defaults to 0.
            if (newVersion >= 21) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN reminder DATE DEFAULT NULL;", "reminder");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN reminderEnabled BOOLEAN DEFAULT 0;", "reminderEnabled");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN daysOfWeek INTEGER DEFAULT 127;", "daysOfWeek");
            }

            // Gives each sublist a position within its parent list, restarting at 0 for every list
            // from getAllButFiltered. For a list with sublists A and B, A gets 0 and B gets 1,
            // each saved by its own update call.
            if (oldVersion < 10) {
                TaskListRepo listRepo = new TaskListRepo(mContext);
                SubTaskListRepo subListRepo = new SubTaskListRepo(mContext);

                List<TaskList> lists = listRepo.getAllButFiltered();
                for (TaskList list : lists) {
                    List<SubTaskList> sublists = subListRepo.getByParentTaskListId(list.getTaskListId());
                    int index = 0;
                    for (SubTaskList subtask : sublists) {
                        subtask.setPriority(index++);
                        subListRepo.update(subtask);
                    }
                }
                oldVersion = 10;
            }

            // Numbers tasks with one counter shared across all sublists, taken in the order
            // getAllByPriorityButFiltered returns them, and never reset between sublists. Sublists
            // with 3 and 2 tasks give 0, 1, 2 and then 3, 4. Each sublist's tasks are saved in one
            // bulk call.
            if (oldVersion < 11) {
                SubTaskListRepo subListRepo = new SubTaskListRepo(mContext);
                TaskRepo taskRepo = new TaskRepo(mContext);

                List<SubTaskList> sublists = subListRepo.getAllByPriorityButFiltered();
                int priority = 0;
                for (SubTaskList list : sublists) {
                    List<Task> tasks = taskRepo.getAllBySubTaskList(list);
                    for (Task task : tasks) {
                        task.setPriority(priority++);
                    }
                    taskRepo.updateBulk(tasks, list.getSortOrder() == 6 || list.getSortOrder() == 5);
                }
                oldVersion = 11;
            }

            if (oldVersion < 12) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN nominatedSubTaskListId LONG DEFAULT 0;", "nominatedSubTaskListId");
                addToTask("ALTER TABLE `task` ADD COLUMN subTasks STRING DEFAULT NULL;", "subTasks");
                oldVersion = 12;
            }

            // After adding the columns, every task from getAllWithReminder goes to
            // AlarmScheduler.cancelTaskOnReceiver before its fields change. It then gets
            // dueDateEnabled set and an interval of 1, and all such tasks are saved together.
            if (oldVersion < 13) {
                addToTask("ALTER TABLE `task` ADD COLUMN repeatUntilType INTEGER DEFAULT 0;", "repeatUntilType");
                addToTask("ALTER TABLE `task` ADD COLUMN repeatUntil DATE DEFAULT NULL;", "repeatUntil");
                addToTask("ALTER TABLE `task` ADD COLUMN interval INTEGER DEFAULT 0;", "interval");
                addToTask("ALTER TABLE `task` ADD COLUMN daysOfWeek INTEGER DEFAULT 0;", "daysOfWeek");
                addToTask("ALTER TABLE `task` ADD COLUMN reminderType INTEGER DEFAULT 0;", "reminderType");
                addToTask("ALTER TABLE `task` ADD COLUMN dueDateEnabled BOOLEAN DEFAULT 0;", "dueDateEnabled");
                addToTask("ALTER TABLE `task` ADD COLUMN advancedRepeatType BOOLEAN DEFAULT 0;", "advancedRepeatType");

                TaskRepo taskRepo = new TaskRepo(mContext);
                List<Task> tasks = taskRepo.getAllWithReminder();
                for (Task task : tasks) {
                    AlarmScheduler.cancelTaskOnReceiver(mContext, task);

                    task.setDueDateEnabled(true);
                    task.setInterval(1);
                }
                taskRepo.updateBulk(tasks, false);
                oldVersion = 13;
            }

            // tasklist's listType was already attempted in the `< 6` step and by the `newVersion
            // >= 14` block, so the repeat here fails silently.
            if (oldVersion < 14) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterSubTaskLists STRING DEFAULT NULL;", "filterSubTaskLists");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN listType INTEGER DEFAULT 0;", "listType");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterPriority INTEGER DEFAULT -1;", "filterPriority");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterCompleted INTEGER DEFAULT -1;", "filterCompleted");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterHighlight INTEGER DEFAULT -1;", "filterHighlight");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterDueDays INTEGER DEFAULT -1;", "filterDuaDays");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN filterIncludeOverdue BOOLEAN DEFAULT 1;", "filterIncludeOverdue");
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN listType INTEGER DEFAULT 0;", "listType");

                oldVersion = 14;
            }

            if (oldVersion < 15) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN showCalendar BOOLEAN DEFAULT 0;", "showCalendar");
                oldVersion = 15;
            }

            if (oldVersion < 16) {
                addToTask("ALTER TABLE `task` ADD COLUMN reminderAdvanceType INTEGER DEFAULT 0;", "reminderAdvanceType");
                addToTask("ALTER TABLE `task` ADD COLUMN reminderAdvanceInterval INTEGER DEFAULT 0;", "reminderAdvanceInterval");
                addToTask("ALTER TABLE `task` ADD COLUMN reminderAdvance INTEGER DEFAULT 0;", "reminderAdvance");
                oldVersion = 16;
            }

            if (oldVersion < 17) {
                addToTask("ALTER TABLE `task` ADD COLUMN deletedSubListId LONG DEFAULT 0;", "deletedSubListId");
                oldVersion = 17;
            }

            // Creates the subtask table, which onCreate also creates for new databases; the next
            // step then adds subtask's uuid, selfLink and isDeleted.
            if (oldVersion < 18) {
                TableUtils.createTable(connectionSource, SubTask.class);
                oldVersion = 18;
            }

            // Only the subtask columns are new at this point. The task, tasklist and subtasklist
            // columns were already attempted by the `newVersion >= 19` blocks above, so these
            // repeats fail silently.
            if (oldVersion < 19) {
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN uuid STRING DEFAULT NULL;", "uuid");
                addToTaskList("ALTER TABLE `tasklist` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;", "isDeleted");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN uuid STRING DEFAULT NULL;", "uuid");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;", "isDeleted");
                addToTask("ALTER TABLE `task` ADD COLUMN uuid STRING DEFAULT NULL;", "uuid");
                addToTask("ALTER TABLE `task` ADD COLUMN selfLink STRING DEFAULT NULL;", "selfLink");
                addToTask("ALTER TABLE `task` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;", "isDeleted");
                addToTask("ALTER TABLE `task` ADD COLUMN notificationVisible BOOLEAN DEFAULT 0;", "notificationVisible");
                addToSubTask("ALTER TABLE `subtask` ADD COLUMN uuid STRING DEFAULT NULL;", "uuid");
                addToSubTask("ALTER TABLE `subtask` ADD COLUMN selfLink STRING DEFAULT NULL;", "selfLink");
                addToSubTask("ALTER TABLE `subtask` ADD COLUMN isDeleted BOOLEAN DEFAULT 0;", "isDeleted");
                oldVersion = 19;
            }

            if (oldVersion < 20) {
                addToTask("ALTER TABLE `task` ADD COLUMN subTasksExpanded BOOLEAN DEFAULT 0;", "subTasksExpanded");
                oldVersion = 20;
            }

            if (oldVersion < 21) {
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN reminder DATE DEFAULT NULL;", "reminder");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN reminderEnabled BOOLEAN DEFAULT 0;", "reminderEnabled");
                addToSubTaskList("ALTER TABLE `subtasklist` ADD COLUMN daysOfWeek INTEGER DEFAULT 127;", "daysOfWeek");

                oldVersion = 21;
            }

            if (oldVersion != DATABASE_VERSION) {
                TableUtils.dropTable(connectionSource, Comment.class, true);
                onCreate(database, connectionSource);
            }
        } catch (SQLException e) {
            // Only errors from TableUtils calls and other calls that throw SQLException reach
            // here, because the ALTER helpers swallow their own. Rethrowing unchecked aborts the
            // upgrade, and the open helper then keeps the stored version, so the next open runs
            // onUpgrade again.
            Log.e(TAG, "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }
}
