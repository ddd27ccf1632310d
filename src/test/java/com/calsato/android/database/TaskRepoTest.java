/*
 * Exercises the task and sub task repositories: plain and soft deletes, the trash kept by
 * setDeleted, where new rows land in priority order, and how getAllTasksSorted orders and filters
 * a single list or a filtered list spanning every list. newTasks builds one shared set of Home and
 * Work tasks, with due days, a highlight, a completed task and two removed tasks. The sorted
 * helper reduces each query to a title string. Due dates sit at noon so day offsets stay inside
 * the intended day.
 */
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
import java.util.stream.Collectors;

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
        // Sync is off, so delete removes the sub task row and restore writes it back.
        assertEquals(0, subRepo.getAll().size());
        subRepo.restore(sand);
        assertEquals(1, subRepo.getAllByTask(paint).size());

        // setDeleted hides the task from its list but keeps the row and records Home as its former
        // sub list. restoreDeleted then brings it back.
        repo.setDeleted(paint);
        assertEquals("", sorted(repo, home));
        assertEquals(home.getSubTaskListId(), repo.getByTaskId(paint.getTaskId()).getDeletedSubListId());
        repo.restoreDeleted(paint);
        assertEquals("Paint door", sorted(repo, home));

        // Unlike setDeleted, delete with sync off removes the row outright.
        repo.delete(paint, false);
        assertNull(repo.getByTaskId(paint.getTaskId()));
        repo.restore(paint);
        assertEquals("Paint door", sorted(repo, home));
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

        // With sync on, delete only flags the task: it leaves the sorted list, but getByTaskId
        // still returns it.
        repo.delete(paint, false);
        subRepo.delete(sand, false);
        assertEquals("Sweep", sorted(repo, home));
        assertTrue(repo.getByTaskId(paint.getTaskId()).isDeleted());
        assertEquals(0, subRepo.getAllByTask(paint).size());
        // getDeleted lists a flagged task only once it has a uuid, so it stays empty until paint
        // gets u-paint.
        assertEquals(0, repo.getDeleted().size());
        paint.setUuid("u-paint");
        repo.update(paint);
        assertEquals(1, repo.getDeleted().size());

        repo.restore(paint);
        subRepo.restore(List.of(sand));
        // The restored Paint returns below Sweep, which was made after it.
        assertEquals("Sweep Paint", sorted(repo, home));
        assertEquals(1, subRepo.getAllByTask(paint).size());

        // Soft bulk deletes leave both tasks and the sub task in getAll. Passing true makes delete
        // and deleteBulk remove rows despite sync.
        repo.deleteBulk(List.of(paint, sweep), false);
        subRepo.deleteBulk(List.of(sand), false);
        assertEquals("", sorted(repo, home));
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
        // Top insertion counts downward, so after A, B, C and D the next priority is -5.
        newTask(home, "A");
        newTask(home, "B");
        repo.createBulk(List.of(new Task(id, "C", ""), new Task(id, "D", "")), false);
        assertEquals(-5, repo.getNextPriority());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_insert_new_tasks", "1").commit();
        // With the bottom setting, E, F and G go above the highest priority. H, created with the
        // true flag, keeps its -10 and sorts first. The next bottom priority is then 3.
        newTask(home, "E");
        repo.createBulk(List.of(new Task(id, "F", ""), new Task(id, "G", "")), false);
        Task kept = new Task(id, "H", "");
        kept.setPriority(-10);
        repo.createBulk(List.of(kept), true);
        assertEquals("H D C B A E F G", sorted(repo, home));
        assertEquals(3, repo.getNextPriority());

        SubTaskRepo subRepo = new SubTaskRepo(context);
        long a = repo.getAll().get(0).getTaskId();
        // Sub tasks go to the bottom by default, so s1 and s2 keep their order. The 0 setting then
        // puts s0 on top.
        subRepo.createBulk(List.of(new SubTask(a, "s1", false), new SubTask(a, "s2", false)), false);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_insert_new_sub_tasks", "0").commit();
        subRepo.create(new SubTask(a, "s0", false), false);
        assertEquals("s0 s1 s2", subRepo.getAllByTask(repo.getAll().get(0)).stream().map(SubTask::getTitle).collect(Collectors.joining(" ")));
    }

    /** Home: Sweep (done), Call (due today, highlighted); Work: Plan (due in 3 days), Report (overdue). */
    @Test
    public void sortedListsMoveCompletedTasksDownKeepTheDueDayAndCountOpenOverdueTasks() {
        TaskRepo repo = new TaskRepo(context);
        SubTaskList[] lists = newTasks(repo);
        SubTaskList home = lists[0];
        // Sweep, made after Call, sorts first. Passing true moves the completed Sweep down, and
        // passing a date keeps only the tasks due that day.
        assertEquals("Sweep Call", sorted(repo, home));
        assertEquals("Call Sweep", titles(repo.getAllTasksSorted(home, true, null)));
        assertEquals("Call", titles(repo.getAllTasksSorted(home, false, noon(0).getTime())));
        home.setSortOrder(10);
        assertEquals("Call Sweep", sorted(repo, home));

        // A default filtered list spans every list, so its overdue tasks include Work's Report.
        // Completing them empties the overdue result for Work and for the filtered list alike.
        SubTaskList all = SubTaskList.getDefaultFilteredList(new TaskList("All", 0));
        List<Task> overdue = repo.getOverdueBySubTaskList(all);
        assertTrue(titles(overdue).contains("Report"));
        for (Task task : overdue) {
            task.setCompleted(true);
            repo.update(task);
        }
        assertEquals(0, repo.getOverdueBySubTaskList(lists[1]).size());
        assertEquals(0, repo.getOverdueBySubTaskList(all).size());
    }

    @Test
    public void filteredListsJoinTheirFiltersAndOrders() {
        TaskRepo repo = new TaskRepo(context);
        SubTaskList[] lists = newTasks(repo);
        SubTaskList f = SubTaskList.getDefaultFilteredList(new TaskList("Filter", 0));
        // The default order matches grouping by list, Home's Sweep and Call before Work's Plan and
        // Report, with Gone and Binned absent. Order 10 runs by due day, overdue Report first and
        // undated Sweep last. Order 0 is the reverse of creation.
        assertEquals("Sweep Call Plan Report", sorted(repo, f));
        f.setSortOrder(10);
        assertEquals("Report Call Plan Sweep", sorted(repo, f));
        f.setSortOrder(0);
        assertEquals("Plan Report Sweep Call", sorted(repo, f));

        // A filter value of -1 means off, 0 asks for false and 1 for true. Here the Work list and
        // user priority 3 leave only Report.
        f.setFilterSubTaskLists(List.of(lists[1].getSubTaskListId()));
        f.setFilterPriority(3);
        assertEquals("Report", sorted(repo, f));
        f.setFilterSubTaskLists(null);
        f.setFilterCompleted(0);
        f.setFilterHighlight(0);
        assertEquals("Report", sorted(repo, f));
        f.setFilterPriority(-1);
        f.setFilterHighlight(1);
        assertEquals("Call", sorted(repo, f));
        f.setFilterHighlight(-1);
        f.setFilterCompleted(1);
        assertEquals("Sweep", sorted(repo, f));

        f.setFilterCompleted(-1);
        // Due days 0 takes today's Call plus the overdue Report while overdue tasks are included.
        // With overdue excluded, only Call remains.
        f.setFilterDueDays(0);
        assertEquals("Report Call", sorted(repo, f));
        f.setFilterIncludeOverdue(false);
        assertEquals("Call", sorted(repo, f));
        // Three days with highlight off takes Plan and drops the highlighted Call. Due days -2
        // leaves only the undated Sweep.
        f.setFilterDueDays(3);
        f.setFilterHighlight(0);
        assertEquals("Plan", sorted(repo, f));
        f.setFilterDueDays(-2);
        f.setFilterHighlight(-1);
        assertEquals("Sweep", sorted(repo, f));
        // With the calendar shown and only Home selected, Call, Home's dated task, is the one
        // left.
        f.setFilterDueDays(-1);
        f.setShowCalendar(true);
        f.setFilterSubTaskLists(List.of(lists[0].getSubTaskListId()));
        assertEquals("Call", sorted(repo, f));
    }

    private static String sorted(TaskRepo repo, SubTaskList list) {
        return titles(repo.getAllTasksSorted(list, false, null));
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
        // Gone is flagged deleted and Binned goes through setDeleted, so neither appears in any
        // query above.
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

    /**
     * Sets hour 12 and keeps the current minutes and seconds, so a shift of whole days lands well
     * inside the target day. noon(0) is today.
     */
    private static Calendar noon(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }
}
