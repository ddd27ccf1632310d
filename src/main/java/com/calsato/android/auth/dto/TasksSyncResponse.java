/*
 * Gson shape of a task sync reply. The boxed Double keeps lastSynced null when "last_synced" is
 * missing.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.Task;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TasksSyncResponse {
    @SerializedName("tasks")
    public List<Task> tasks;
    @SerializedName("last_synced")
    public Double lastSynced;
}
