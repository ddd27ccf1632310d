package com.calsato.android.auth.dto;

import com.calsato.android.database.TaskList;

import i.c.c.x.c;

import java.util.List;

/**
 * Adds an updated list beside the inherited taskLists and lastSynced.
 */
public class TaskListsDeltaResponse extends TaskListsSyncResponse {
    @c("updated")
public List<TaskList> updated;

}
