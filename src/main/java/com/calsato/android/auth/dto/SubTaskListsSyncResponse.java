package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTaskList;

import i.c.c.x.c;

import java.util.List;

/**
 * lastSynced is a boxed Double, so it can be null.
 */
public class SubTaskListsSyncResponse {
    @c("subtasklists")
    public List<SubTaskList> subTaskLists;
    @c("last_synced")
    public Double lastSynced;
}
