/*
 * Gson shape of a task-list sync reply. lastSynced is a boxed Double, so a missing "last_synced"
 * stays null.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.TaskList;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskListsSyncResponse {
    @SerializedName("tasklists")
    public List<TaskList> taskLists;
    @SerializedName("last_synced")
    public Double lastSynced;
}
