/*
 * Pairs the changed sub-tasks with the last sync time, which Gson writes under the subtasks and
 * last_synced keys.
 */
package com.calsato.android.sync.requests;

import com.calsato.android.database.SubTask;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of PUT subtasks: the locally changed items, and the server time of the last sync (0 at first).
 * The answer holds the changes other devices made since then.
 */
public class UpdateSubTasksRequest {
    @SerializedName("subtasks")
    public List<SubTask> subTasks;
    /**
     * Kept as a double; a first sync sends 0.0.
     */
    @SerializedName("last_synced")
    public double lastSynced;

    public UpdateSubTasksRequest(List<SubTask> subTasks, double lastSynced) {
        this.subTasks = subTasks;
        this.lastSynced = lastSynced;
    }
}
