/*
 * Pairs the changed sub-task lists with the last sync time; Gson writes the list under
 * subtasklists and the time under last_synced.
 */
package com.calsato.android.sync.requests;

import com.calsato.android.database.SubTaskList;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of PUT subtasklists: the locally changed items, and the server time of the last sync (0 at first).
 * The answer holds the changes other devices made since then.
 */
public class UpdateSubTaskListsRequest {
    @SerializedName("subtasklists")
    public List<SubTaskList> subTaskLists;
    /**
     * A double, so Gson writes the time as a JSON number; 0 goes out as 0.0.
     */
    @SerializedName("last_synced")
    public double lastSynced;

    public UpdateSubTaskListsRequest(List<SubTaskList> subTaskLists, double lastSynced) {
        this.subTaskLists = subTaskLists;
        this.lastSynced = lastSynced;
    }
}
