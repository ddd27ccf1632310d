/*
 * Adds an "updated" list of sub-task lists to the inherited list and last_synced, so one reply
 * carries all three.
 */
package com.calsato.android.auth.dto;

import com.calsato.android.database.SubTaskList;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubTaskListsDeltaResponse extends SubTaskListsSyncResponse {
    @SerializedName("updated")
    public List<SubTaskList> updated;

}
