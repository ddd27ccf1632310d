/*
 * Adds an "updated" list of tasks to the inherited task list and last_synced value.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.Task;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TasksDeltaResponse extends TasksSyncResponse {
    @SerializedName("updated")
public List<Task> updated;
}
