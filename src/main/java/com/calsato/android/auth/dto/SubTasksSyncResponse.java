package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTask;

import i.c.c.x.c;

import java.util.List;

/**
 * lastSynced is boxed, so it can be null, unlike a primitive.
 */
public class SubTasksSyncResponse {
    @c("subtasks")
    public List<SubTask> subTasks;
    @c("last_synced")
    public Double lastSynced;
}
