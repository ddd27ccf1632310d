/*
 * Backs the task list screen's entries with a java.util.List of TaskItem wrappers, each holding a
 * Task, its id and a view type. Every method that takes a Task wraps it with view type 1 and
 * delegates to the matching method that takes an item, so all changes pass through the one items
 * field. Positions are list indexes, and the Task objects are shared with callers, not copied.
 */
package com.calsato.android.view;

import com.calsato.android.database.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ArrayTaskItemList extends TaskItemList {
    /**
     * Starts as an ArrayList, but setTasks swaps in a LinkedList, so the list's type depends on
     * how it was last filled.
     */
    private List<TaskItem> items = new ArrayList<>();

    public static final class TaskItem extends ListItem {
        /**
         * Copied from task.getId() when the item is built and widened to long; later changes to
         * the task's id do not reach it.
         */
        private final long id;
        private final int viewType;
        private final Task task;
        private final String note;

        /**
         * Every item built here has view type 1 and a null note.
         */
        TaskItem(Task task, int viewType) {
            this.id = task.getId();
            this.viewType = viewType;
            this.task = task;
            this.note = null;
        }

        /**
         * Case-insensitive match on title or notes. Both must be non-null.
         */
        public boolean matchesQuery(String query) {
                // Both sides are lowercased, so the query "Milk" matches the title "Buy milk". The
                // || stops at the title when it matches, so notes are read only otherwise.
                return task.getTitle().toLowerCase().contains(query.toLowerCase()) ||
                    task.getNotes().toLowerCase().contains(query.toLowerCase());
        }

        public String getNote() {
            return note;
        }

        public long getId() {
            return id;
        }

        public Task getTask() {
            return task;
        }

        public int getViewType() {
            return viewType;
        }
    }

    @Override
    public void addTaskAt(int index, Task newTask) {
        // An index equal to size() is accepted by List.add and appends.
        insertItem(index, new TaskItem(newTask, 1));
    }

    @Override
    public void insertItem(int index, TaskItem newTaskItem) {
        items.add(index, newTaskItem);
    }

    @Override
    public void appendTask(Task newTask) {
        appendItem(new TaskItem(newTask, 1));
    }

    @Override
    public void appendItem(TaskItem newTaskItem) {
        items.add(newTaskItem);
    }

    @Override
    public void setTasks(List<Task> newTasks) {
        // A new list replaces the old one, so a list previously returned by getItems no longer
        // reflects the adapter.
        List<TaskItem> newItems = new LinkedList<>();
        for(Task task : newTasks) {
            // Every task gets a fresh TaskItem, so items held from before are not reused.
            newItems.add(new TaskItem(task, 1));
        }
        items = newItems;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List<TaskItem> getItems() {
        // This is the live list, not a copy, so changes made to it change the adapter.
        return items;
    }

    @Override
    public TaskItem getItem(int i) {
        // Out-of-range indexes give null here, while removeItem and setItemAt throw.
        if (i >= 0 && i < size()) {
            return items.get(i);
        }
        return null;
    }

    @Override
    public List<Task> getTasks() {
        List<Task> tasks = new ArrayList<>();
        // Builds a new list on each call, though the Task objects in it are the ones the items
        // hold.
        for(TaskItem taskItem : items) {
            tasks.add(taskItem.getTask());
        }
        return tasks;
    }

    @Override
    public void removeItem(int i) {
        items.remove(i);
    }

    @Override
    public void setTaskAt(int i, Task updatedTask) {
        // Wraps the task with view type 1, like the other Task-taking methods.
        setItemAt(i, new TaskItem(updatedTask, 1));
    }

    public void setItemAt(int i, TaskItem updatedTask) {
        // Replaces in place, so unlike insertItem the size stays the same.
        items.set(i, updatedTask);
    }

    @Override
    public void swapItems(int pos1, int pos2) {
        if(pos1 != pos2) {
            // Equal positions are a no-op.
            Collections.swap(items, pos2, pos1);
        }
    }

    @Override
    public void swapPriorities(int pos1, int pos2) {
        // This mutates the shared Task objects. Example: priorities 3 and 7 become 7 and 3, and
        // the list order is unchanged.
        int priority1 = items.get(pos1).getTask().getPriority();
        int priority2 = items.get(pos2).getTask().getPriority();
        items.get(pos1).getTask().setPriority(priority2);
        items.get(pos2).getTask().setPriority(priority1);
    }
}
