package com.calsato.android.auth.dto;

import com.calsato.android.database.Task;

import i.c.c.x.c;

import java.util.List;

/**
 * Adds an updated list beside the inherited tasks and lastSynced.
 */
public class TasksDeltaResponse extends TasksSyncResponse {
    @c("updated")
public List<Task> updated;
}
