package com.calsato.android.auth.dto;

import com.calsato.android.database.Task;

import i.c.c.x.c;

import java.util.List;

/**
 * lastSynced is boxed, so a missing value stays null.
 */
public class TasksSyncResponse {
    @c("tasks")
    public List<Task> tasks;
    @c("last_synced")
    public Double lastSynced;
}
