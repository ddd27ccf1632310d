/*
 * Pairs the changed tasks with the last sync time, written by Gson under the tasks and last_synced
 * keys.
 */
package com.calsato.android.sync.requests;

import com.calsato.android.database.Task;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of PUT tasks: the locally changed items, and the server time of the last sync (0 at first).
 * The answer holds the changes other devices made since then.
 */
public class UpdateTasksRequest {
    @SerializedName("tasks")
    public List<Task> tasks;
    /**
     * Sent as a JSON number; the first sync sends 0.0.
     */
    @SerializedName("last_synced")
    public double lastSynced;

    public UpdateTasksRequest(List<Task> tasks, double lastSynced) {
        this.tasks = tasks;
        this.lastSynced = lastSynced;
    }
}
