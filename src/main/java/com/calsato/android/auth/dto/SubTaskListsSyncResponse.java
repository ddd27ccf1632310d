/*
 * Gson shape of a sub-task list sync reply. lastSynced is a boxed Double, so a missing
 * "last_synced" stays null rather than 0.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTaskList;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubTaskListsSyncResponse {
    @SerializedName("subtasklists")
    public List<SubTaskList> subTaskLists;
    @SerializedName("last_synced")
    public Double lastSynced;
}
