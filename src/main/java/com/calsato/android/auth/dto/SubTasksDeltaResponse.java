/*
 * Adds an "updated" list of sub-tasks to the inherited sub-task list and last_synced value.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTask;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubTasksDeltaResponse extends SubTasksSyncResponse {
    @SerializedName("updated")
    public List<SubTask> updated;

}
