package com.calsato.android.auth.dto;

import com.calsato.android.database.TaskList;

import i.c.c.x.c;

import java.util.List;

/**
 * lastSynced is a boxed Double and may therefore be null.
 */
public class TaskListsSyncResponse {
    @c("tasklists")
    public List<TaskList> taskLists;
    @c("last_synced")
    public Double lastSynced;
}
