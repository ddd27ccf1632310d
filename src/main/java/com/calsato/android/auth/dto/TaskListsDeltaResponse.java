/*
 * Adds an "updated" list of task lists to the inherited task lists and last_synced value.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.TaskList;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskListsDeltaResponse extends TaskListsSyncResponse {
    @SerializedName("updated")
public List<TaskList> updated;

}
