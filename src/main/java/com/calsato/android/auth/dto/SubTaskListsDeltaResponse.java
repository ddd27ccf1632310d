package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTaskList;

import i.c.c.x.c;

import java.util.List;

/**
 * Adds an updated list beside the inherited subTaskLists and lastSynced.
 */
public class SubTaskListsDeltaResponse extends SubTaskListsSyncResponse {
    @c("updated")
    public List<SubTaskList> updated;

}
