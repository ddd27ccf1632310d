/*
 * Pairs the changed task lists with the last sync time; Gson writes them under tasklists and
 * last_synced.
 */
package com.calsato.android.sync.requests;

import com.calsato.android.database.TaskList;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of PUT tasklists: the locally changed items, and the server time of the last sync (0 at first).
 * The answer holds the changes other devices made since then.
 */
public class UpdateTaskListsRequest {
    @SerializedName("tasklists")
    public List<TaskList> taskLists;
    /**
     * A double, so a first sync's 0 is written as 0.0.
     */
    @SerializedName("last_synced")
    public double lastSynced;

    public UpdateTaskListsRequest(List<TaskList> taskLists, double lastSynced) {
        this.taskLists = taskLists;
        this.lastSynced = lastSynced;
    }
}
