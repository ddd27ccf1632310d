/*
 * Declares the operations the task list UI performs on its entries. Most come in two forms: one
 * taking a raw Task and one taking a ready TaskItem. Both the item methods and getItems use
 * ArrayTaskItemList's nested TaskItem, so every subclass works with that one concrete item type.
 */
package com.calsato.android.view;

import com.calsato.android.database.Task;

import java.util.List;

/**
 * Index-based list of task items. Indexes refer to positions in the list, not task ids.
 */
public abstract class TaskItemList {
    /**
     * Common base type for list entries.
     */
    public static abstract class ListItem {}

    /**
     * Inserts before the entry now at index, moving it and later entries back by one.
     */
    public abstract void addTaskAt(int index, Task task);
    /**
     * Same insertion as addTaskAt, for an item that is already built.
     */
    public abstract void insertItem(int index, ArrayTaskItemList.TaskItem newTaskItem);
    public abstract void appendTask(Task newTask);
    public abstract void appendItem(ArrayTaskItemList.TaskItem newTaskItem);
    public abstract void setTasks(List<Task> newTasks);
    public abstract int size();
    public abstract List<ArrayTaskItemList.TaskItem> getItems();
    public abstract ArrayTaskItemList.TaskItem getItem(int index);
    public abstract List<Task> getTasks();
    public abstract void removeItem(int index);
    public abstract void setTaskAt(int index, Task updatedTask);
    /**
     * Swaps the positions of two entries.
     */
    public abstract void swapItems(int pos1, int pos2);
    /**
     * Swaps only the tasks' priority values, not their positions.
     */
    public abstract void swapPriorities(int pos1, int pos2);
}
