package com.calsato.android.database;

import static com.calsato.android.database.DatabaseHelperTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.calsato.android.AppFixture;
import com.calsato.android.util.AppPreferences;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

public class TaskRepoTest extends AppFixture {

    @Test
    public void tasksAndSubTasksAreCreatedUpdatedMovedAndDeleted() {
        TaskRepo repo = new TaskRepo(context);
        SubTaskRepo subRepo = new SubTaskRepo(context);
        SubTaskList home = newList("Home");
        Task paint = newTask(home, "Paint");
        paint.setTitle("Paint door");
        paint.setCompleted(true);
        repo.update(paint);
        assertTrue(repo.getByTaskId(paint.getTaskId()).getComplete());
        assertEquals("Paint door", repo.getByTaskId(paint.getTaskId()).getTitle());

        SubTask sand = new SubTask(paint.getTaskId(), "Sand", false);
        subRepo.create(sand, false);
        sand.setCompleted(true);
        subRepo.update(sand);
        assertEquals("Sand", subRepo.getAllByTask(paint, true).get(0).getTitle());
        subRepo.delete(sand, false);
        assertEquals(0, subRepo.getAll().size());
        subRepo.restore(sand);
        assertEquals(1, subRepo.getAllByTask(paint).size());

        repo.setDeleted(paint);
        assertEquals(0, repo.getAllBySubTaskListId(home.getSubTaskListId()).size());
        assertEquals(home.getSubTaskListId(), repo.getByTaskId(paint.getTaskId()).getDeletedSubListId());
        repo.restoreDeleted(paint);
        assertEquals(1, repo.getAllBySubTaskListId(home.getSubTaskListId()).size());

        repo.delete(paint, false);
        assertNull(repo.getByTaskId(paint.getTaskId()));
        repo.restore(paint);
        assertEquals("Paint door", repo.getAllBySubTaskListId(home.getSubTaskListId()).get(0).getTitle());
        repo.deleteBulk(repo.getAll(), false);
        assertEquals(0, repo.getAll().size());
    }

    @Test
    public void deletesAreSoftWhileSyncIsOnAndRestoreUndoesThem() {
        TaskRepo repo = new TaskRepo(context);
        SubTaskRepo subRepo = new SubTaskRepo(context);
        SubTaskList home = newList("Home");
        Task paint = newTask(home, "Paint");
        Task sweep = newTask(home, "Sweep");
        SubTask sand = new SubTask(paint.getTaskId(), "Sand", false);
        subRepo.create(sand, false);
        AppPreferences.setUserSyncEnabled(context, true);

        repo.delete(paint, false);
        subRepo.delete(sand, false);
        assertEquals(List.of("Sweep"), titles(repo.getAllTasksSorted(home, false, null)));
        assertTrue(repo.getByTaskId(paint.getTaskId()).isDeleted());
        assertEquals(0, subRepo.getAllByTask(paint).size());
        assertTrue(subRepo.getBySubTaskId(sand.getSubTaskId()).isDeleted());
        assertEquals(0, repo.getDeleted().size());
        paint.setUuid("u-paint");
        repo.update(paint);
        assertEquals(1, repo.getDeleted().size());

        repo.restore(paint);
        subRepo.restore(List.of(sand));
        assertEquals(List.of("Sweep", "Paint"), titles(repo.getAllTasksSorted(home, false, null)));
        assertEquals(1, subRepo.getAllByTask(paint).size());

        repo.deleteBulk(List.of(paint, sweep), false);
        subRepo.deleteBulk(List.of(sand), false);
        assertEquals(0, repo.getAllBySubTaskListId(home.getSubTaskListId()).size());
        assertEquals(2, repo.getAll().size());
        assertEquals(1, subRepo.getAll().size());
        repo.delete(sweep, true);
        subRepo.deleteBulk(List.of(sand), true);
        assertEquals(1, repo.getAll().size());
        assertEquals(0, subRepo.getAll().size());
    }

    /** "pref_key_insert_new_tasks": "0" puts new tasks at the top (default), "1" at the bottom. */
    @Test
    public void newTasksAndSubTasksGoToTheTopOrBottomAsSet() {
        TaskRepo repo = new TaskRepo(context);
        SubTaskList home = newList("Home");
        long id = home.getSubTaskListId();
        newTask(home, "A");
        newTask(home, "B");
        repo.createBulk(List.of(new Task(id, "C", ""), new Task(id, "D", "")), false);
        assertEquals(-5, repo.getNextPriority());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_insert_new_tasks", "1").commit();
        newTask(home, "E");
        repo.createBulk(List.of(new Task(id, "F", ""), new Task(id, "G", "")), false);
        Task kept = new Task(id, "H", "");
        kept.setPriority(-10);
        repo.createBulk(List.of(kept), true);
        assertEquals(List.of("H", "D", "C", "B", "A", "E", "F", "G"), titles(repo.getAllTasksSorted(home, false, null)));
        assertEquals(3, repo.getNextPriority());

        SubTaskRepo subRepo = new SubTaskRepo(context);
        Task a = repo.getAll().get(0);
        subRepo.createBulk(List.of(new SubTask(a.getTaskId(), "s1", false), new SubTask(a.getTaskId(), "s2", false)), false);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_insert_new_sub_tasks", "0").commit();
        subRepo.create(new SubTask(a.getTaskId(), "s0", false), false);
        List<SubTask> subTasks = subRepo.getAllByTask(a);
        assertEquals("s0 s1 s2", subTasks.get(0).getTitle() + " " + subTasks.get(1).getTitle() + " " + subTasks.get(2).getTitle());
    }
    /** Home: Sweep (done), Call (due today, highlighted); Work: Plan (due in 3 days), Report (overdue). */
    @Test
    public void sortedListsMoveCompletedTasksDownAndKeepTheDueDay() {
        TaskRepo repo = new TaskRepo(context);
        SubTaskList home = newTasks(repo)[0];
        assertEquals(List.of("Sweep", "Call"), titles(repo.getAllTasksSorted(home, false, null)));
        assertEquals(List.of("Call", "Sweep"), titles(repo.getAllTasksSorted(home, true, null)));
        assertEquals(List.of("Call"), titles(repo.getAllTasksSorted(home, false, noon(0).getTime())));
        home.setSortOrder(10);
        assertEquals(List.of("Call", "Sweep"), titles(repo.getAllTasksSorted(home, false, null)));
    }

    @Test
    public void filteredListsJoinTheirFiltersAndOrders() {
        TaskRepo repo = new TaskRepo(context);
        SubTaskList[] lists = newTasks(repo);
        SubTaskList f = SubTaskList.getDefaultFilteredList(new TaskList("Filter", 0));
        assertEquals(List.of("Sweep", "Call", "Plan", "Report"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setSortOrder(10);
        assertEquals(List.of("Report", "Call", "Plan", "Sweep"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setSortOrder(0);
        assertEquals(List.of("Plan", "Report", "Sweep", "Call"), titles(repo.getAllTasksSorted(f, false, null)));

        f.setFilterSubTaskLists(List.of(lists[1].getSubTaskListId()));
        f.setFilterPriority(3);
        assertEquals(List.of("Report"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setFilterSubTaskLists(null);
        f.setFilterCompleted(0);
        f.setFilterHighlight(0);
        assertEquals(List.of("Report"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setFilterPriority(-1);
        f.setFilterHighlight(1);
        assertEquals(List.of("Call"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setFilterHighlight(-1);
        f.setFilterCompleted(1);
        assertEquals(List.of("Sweep"), titles(repo.getAllTasksSorted(f, false, null)));

        f.setFilterCompleted(-1);
        f.setFilterDueDays(0);
        assertEquals(List.of("Report", "Call"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setFilterIncludeOverdue(false);
        assertEquals(List.of("Call"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setFilterDueDays(3);
        f.setFilterHighlight(0);
        assertEquals(List.of("Plan"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setFilterDueDays(-2);
        f.setFilterHighlight(-1);
        assertEquals(List.of("Sweep"), titles(repo.getAllTasksSorted(f, false, null)));
        f.setFilterDueDays(-1);
        f.setShowCalendar(true);
        f.setFilterSubTaskLists(List.of(lists[0].getSubTaskListId()));
        assertEquals(List.of("Call"), titles(repo.getAllTasksSorted(f, false, null)));
    }

    /** New tasks go on top, so priorities rise from the last made to the first. */
    private SubTaskList[] newTasks(TaskRepo repo) {
        SubTaskList home = newList("Home");
        SubTaskList work = newList("Work");
        Task call = newTask(home, "Call");
        call.setHighlight(true);
        due(repo, call, 0, 2);
        Task sweep = newTask(home, "Sweep");
        sweep.setCompleted(true);
        repo.update(sweep);
        due(repo, newTask(work, "Report"), -1, 3);
        due(repo, newTask(work, "Plan"), 3, 1);
        Task gone = newTask(work, "Gone");
        gone.setDeleted(true);
        repo.update(gone);
        repo.setDeleted(newTask(home, "Binned"));
        return new SubTaskList[] {home, work};
    }

    private static Task due(TaskRepo repo, Task task, int days, int userPriority) {
        task.setDueDateEnabled(true);
        task.setReminder(noon(days));
        task.setUserPriority(userPriority);
        repo.update(task);
        return task;
    }

    private static Calendar noon(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }
}
