/*
 * Exercises the list and sub list repositories. Creation appends at the bottom, and updates read
 * back. Deletes are hard while sync is off and soft while it is on, and restore undoes either
 * kind. newList, nextMillisecond and context come from AppFixture.
 */
package com.calsato.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsato.android.AppFixture;
import com.calsato.android.util.AppPreferences;

import org.junit.Test;

import java.util.List;

public class TaskListRepoTest extends AppFixture {

    @Test
    public void listsAndSubListsAreCreatedAppendedUpdatedAndDeleted() {
        TaskListRepo listRepo = new TaskListRepo(context);
        SubTaskListRepo subListRepo = new SubTaskListRepo(context);
        SubTaskList home = newList("Home");
        SubTaskList work = newList("Work");
        // Garden is created in a later millisecond than the lists made before it.
        nextMillisecond();
        SubTaskList garden = new SubTaskList(home.getParentTaskListId(), "Garden", 0xFF43A047);
        subListRepo.create(garden);

        List<TaskList> lists = listRepo.getAllByPriority();
        assertEquals("Home", lists.get(0).getTitle());
        // Priorities count from 1 in creation order. Work, the second list, has 2, and Garden,
        // Home's second sub list, makes Home's highest 2.
        assertEquals(2, lists.get(1).getPriority());
        assertEquals(1, subListRepo.getByParentTaskListId(work.getParentTaskListId()).get(0).getPriority());
        assertEquals(2, subListRepo.getMaxPriority(home.getParentTaskListId()));

        TaskList workList = lists.get(1);
        workList.setTitle("Office");
        listRepo.update(workList);
        assertEquals("Office", listRepo.getByTaskListId(workList.getTaskListId()).getTitle());
        garden.setTitle("Yard");
        subListRepo.update(garden);
        assertEquals("Yard", subListRepo.getBySubTaskListId(garden.getSubTaskListId()).getTitle());

        // Sync is off here, so these deletes remove the rows: only Home is left, and Garden's id
        // finds nothing.
        listRepo.delete(workList, false);
        subListRepo.delete(garden, false);
        assertEquals(1, listRepo.getAll().size());
        assertNull(subListRepo.getById(garden.getId()));
        // restore writes the rows back with their old values and places, second among lists and
        // second among Home's sub lists.
        listRepo.restore(workList);
        subListRepo.restore(garden);
        assertEquals("Office", listRepo.getAllByPriority().get(1).getTitle());
        assertEquals("Yard", subListRepo.getByParentTaskListId(home.getParentTaskListId()).get(1).getTitle());
    }

    @Test
    public void deletesAreSoftWhileSyncIsOnAndRestoreUndoesThem() {
        TaskListRepo listRepo = new TaskListRepo(context);
        SubTaskListRepo subListRepo = new SubTaskListRepo(context);
        SubTaskList home = newList("Home");
        newList("Work");
        TaskList homeList = listRepo.getByTaskListId(home.getParentTaskListId());
        TaskList workList = listRepo.getByTaskListTitle("Work");
        AppPreferences.setUserSyncEnabled(context, true);

        listRepo.delete(homeList, false);
        subListRepo.delete(home, false);
        // With sync on, a delete only flags the row. A lookup by list id and getById still return
        // it, but the priority listing and the lookup by sub list id leave it out.
        assertTrue(listRepo.getByTaskListId(homeList.getTaskListId()).isDeleted());
        assertEquals(1, listRepo.getAllByPriority().size());
        assertNull(subListRepo.getBySubTaskListId(home.getSubTaskListId()));
        assertTrue(subListRepo.getById(home.getId()).isDeleted());

        listRepo.restore(homeList);
        subListRepo.restore(home);
        assertEquals(2, listRepo.getAllByPriority().size());
        assertEquals("Home", subListRepo.getBySubTaskListId(home.getSubTaskListId()).getTitle());

        // Soft bulk deletes keep both flagged lists in getAll. Passing true removes rows even with
        // sync on, leaving one list and Work's sub list.
        listRepo.deleteBulk(List.of(homeList, workList), false);
        assertEquals(2, listRepo.getAll().size());
        assertEquals(0, listRepo.getAllByPriority().size());
        listRepo.deleteBulk(List.of(workList), true);
        subListRepo.deleteBulk(List.of(home), true);
        assertEquals(1, listRepo.getAll().size());
        assertEquals(1, subListRepo.getAll().size());
    }
}
