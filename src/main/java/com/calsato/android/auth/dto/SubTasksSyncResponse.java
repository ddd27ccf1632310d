/*
 * Gson shape of a sub-task sync reply. The boxed Double leaves lastSynced null when "last_synced"
 * is absent.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTask;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubTasksSyncResponse {
    @SerializedName("subtasks")
    public List<SubTask> subTasks;
    @SerializedName("last_synced")
    public Double lastSynced;
}
