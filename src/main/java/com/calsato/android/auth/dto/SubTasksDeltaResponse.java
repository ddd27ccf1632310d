package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTask;

import i.c.c.x.c;

import java.util.List;

/**
 * Adds an updated list beside the inherited subTasks and lastSynced.
 */
public class SubTasksDeltaResponse extends SubTasksSyncResponse {
    @c("updated")
    public List<SubTask> updated;

}
