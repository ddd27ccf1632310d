/*
 * Builds a version 1 Tasks.db by hand, then opens it through the repositories so the helper
 * upgrades it in place. It checks that the old rows survive and that the current schema's columns
 * and tables work on them. The titles helper, shared with the other repository tests, turns a task
 * list into one space-joined string for short assertions.
 */
package com.calsato.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.calsato.android.AppFixture;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class DatabaseHelperTest extends AppFixture {

    /** Tasks.db as version 1 wrote it: two lists (Work created after Home) and their tasks. */
    @Test
    public void upgradesAVersionOneDatabaseKeepingItsData() {
        File path = context.getDatabasePath("Tasks.db");
        // openOrCreateDatabase does not create missing directories, so the databases folder is
        // made first.
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE `tasklist` (id INTEGER PRIMARY KEY AUTOINCREMENT, created VARCHAR, modified VARCHAR,"
                + " task_list_id BIGINT, title VARCHAR, color INTEGER, colorDark INTEGER, selfLink VARCHAR)");
        db.execSQL("CREATE TABLE `task` (id INTEGER PRIMARY KEY AUTOINCREMENT, created VARCHAR, modified VARCHAR,"
                + " task_id BIGINT, list_id BIGINT, title VARCHAR, notes VARCHAR, reminder VARCHAR, completed SMALLINT,"
                + " completedDate VARCHAR, priority INTEGER)");
        // Work is inserted first but carries the later created stamp, so the expected
        // Home-then-Work order is not the order of row ids.
        db.execSQL("INSERT INTO tasklist (created, task_list_id, title, color) VALUES"
                + " ('2016-02-01 10:00:00.000000', 200, 'Work', -1), ('2016-01-01 10:00:00.000000', 100, 'Home', -1)");
        db.execSQL("INSERT INTO task (created, task_id, list_id, title, notes, completed, priority) VALUES"
                + " ('2016-03-01 10:00:00.000000', 1, 100, 'Paint', '', 0, 5), ('2016-03-01 10:00:00.000000', 2, 100, 'Sweep', '', 1, 3),"
                + " ('2016-03-01 10:00:00.000000', 3, 200, 'Report', 'by Friday', 0, 1)");
        // Setting version 1 and closing the handle make the next open run the helper's upgrade
        // from version 1.
        db.setVersion(1);
        db.close();

        TaskListRepo listRepo = new TaskListRepo(context);
        List<TaskList> lists = listRepo.getAllByPriority();
        // Two managers hand out the same helper instance, so all repositories share one open
        // database.
        assertSame(new DatabaseManager().getHelper(context), new DatabaseManager().getHelper(context));
        assertEquals(21, new DatabaseManager().getHelper(context).getReadableDatabase().getVersion());
        assertEquals("Home", lists.get(0).getTitle());
        assertEquals("Work", lists.get(1).getTitle());

        SubTaskListRepo subListRepo = new SubTaskListRepo(context);
        TaskRepo taskRepo = new TaskRepo(context);
        // Each old list gets a sub list whose parent id is the old task_list_id, 100 or 200.
        SubTaskList home = subListRepo.getByParentTaskListId(100).get(0);
        SubTaskList work = subListRepo.getByParentTaskListId(200).get(0);
        // Sweep (old priority 3, completed) comes before Paint (old priority 5).
        assertEquals("Sweep Paint", titles(taskRepo.getAllTasksSorted(home, false, null)));
        assertEquals("Report", titles(taskRepo.getAllTasksSorted(work, false, null)));

        Task report = taskRepo.getByTaskId(3);
        assertEquals("by Friday", report.getNotes());
        // These fields have no version 1 column. Reading them back by uuid shows the upgrade added
        // them.
        report.setHighlight(true);
        report.setUserPriority(2);
        report.setUuid("u-3");
        report.setDueDateEnabled(true);
        taskRepo.update(report);
        Task read = taskRepo.getByUuid("u-3");
        assertTrue(read.isHighlight() && read.getDueDateEnabled() && read.userPriority() == 2);

        SubTaskRepo subTaskRepo = new SubTaskRepo(context);
        subTaskRepo.create(new SubTask(3, "Draft", false), false);
        assertEquals("Draft", subTaskRepo.getAllByTask(read).get(0).getTitle());
        work.setReminderEnabled(true);
        subListRepo.update(work);
        assertTrue(subListRepo.getBySubTaskListId(work.getSubTaskListId()).isReminderEnabled());
    }

    /**
     * Joins the titles with single spaces and returns an empty string for an empty list.
     */
    static String titles(List<Task> tasks) {
        StringBuilder titles = new StringBuilder();
        for (Task task : tasks) {
            titles.append(titles.length() > 0 ? " " : "").append(task.getTitle());
        }
        return titles.toString();
    }
}
