/*
 * Synchronises sub tasks with the server in one background job. Local deletions are sent first,
 * then creations, then updates, each in batches of 100, and the replies to the update batches
 * carry server-side changes that are merged into SubTaskRepo. Two AppPreferences checkpoints drive
 * the run: a remote sync point returned by the server, and a local timestamp that limits which
 * local edits count as updated. When the job finishes, notification 12 is cancelled and the
 * listener gets the sizes of the three local lists and the task ids touched by merged changes.
 */
package com.calsato.android.auth;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.calsato.android.auth.dto.SubTasksDeltaResponse;
import com.calsato.android.auth.dto.SubTasksSyncResponse;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.util.AppPreferences;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubTaskSync {

    private WeakReference<Context> contextRef;
    private NotificationManagerCompat notificationManager;
    private BackgroundJob syncTask;
    private String authToken;
    private SubTaskSyncListener listener;

    /**
     * Filled only by applyRemoteChanges, so it holds task ids from server deltas, not from sub
     * tasks pushed up by this device.
     */
    private Set<Long> taskIdsOfSubTasks = new HashSet<>();

    /**
     * These lists are replaced on the background thread and read in onSyncFinished. If the job
     * never queries the repo, for example because the token is null, the listener counts these
     * initial empty lists and reports zeros.
     */
    private List<SubTask> createdSubTasks = new ArrayList<>();
    private List<SubTask> updatedSubTasks = new ArrayList<>();
    private List<SubTask> deletedSubTasks = new ArrayList<>();

    public interface SubTaskSyncListener {
        void onSubTaskCounts(int created, int updated, int deleted);
        void onSubTaskIdsChanged(Set<Long> taskIdsOfSubTasks);
    }

    public void start() {
        if (syncTask != null) {
            syncTask.start();
        }
    }

    SubTaskSync(Context context, SubTaskSyncListener listener, String authToken) {
        contextRef = new WeakReference<>(context);
        notificationManager = NotificationManagerCompat.from(context);
        this.listener = listener;
        this.authToken = authToken;
        BackgroundJob.Builder<Boolean> builder = new BackgroundJob.Builder<>();
        builder.inBackground(() -> authToken == null ? null : syncInBackground());
        builder.whenFinished(this::onSyncFinished);
        syncTask = builder.build();
    }

    private Boolean syncInBackground() {
        Context context = contextRef.get();
        AppServerClient client = new AppServerClient(context);
        // Read once and reused for every update batch, so all batches in one run ask the server
        // for changes since the same point.
        double lastRemoteSynced = AppPreferences.getDouble(context,
                "pref_key_remote_sync_sub_tasks");
        SubTaskRepo repo = new SubTaskRepo(context);

        deletedSubTasks = repo.getDeleted();
        createdSubTasks = repo.getCreatedAfter(new Date(0));
        updatedSubTasks = repo.getUpdated(AppPreferences.getDate(context,
                "pref_key_local_sync_sub_tasks_update"));

        // Example: 250 deleted sub tasks give ceil(250 / 100) = 3 batches covering indices 0 to
        // 99, 100 to 199 and 200 to 249. The ternary clamps the last end index to the list size.
        int partitionSize = 100;
        int numPartitions;

        /* We break to the next steps if a request returns null */
        numPartitions = (int) Math.ceil((float) deletedSubTasks.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<SubTask> result = deletedSubTasks.subList(i * partitionSize,
                    i * partitionSize + partitionSize > deletedSubTasks.size()
                            ? deletedSubTasks.size()
                            : i * partitionSize + partitionSize);
            SubTasksSyncResponse response = client.deleteSubTasks(authToken, result);
            // A null response stops further deletion batches and leaves them for a later run. Only
            // the sub tasks the server echoes back are removed locally.
            if (response == null) {
                break;
            } else {
                for (SubTask subTask : response.subTasks) {
                }
                repo.deleteBulk(response.subTasks, true);
            }
        }

        numPartitions = (int) Math.ceil((float) createdSubTasks.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<SubTask> result = createdSubTasks.subList(i * partitionSize,
                    i * partitionSize + partitionSize > createdSubTasks.size()
                            ? createdSubTasks.size()
                            : i * partitionSize + partitionSize);
            SubTasksSyncResponse response = client.createSubTasks(authToken, result);
            if (response == null) {
                // Creations follow the same rule: the loop stops at the first failed batch, and
                // the server's copies overwrite the local rows through updateBulk.
                break;
            } else {
                for (SubTask subTask : response.subTasks) {
                }
                repo.updateBulk(response.subTasks, false);
            }
        }

        numPartitions = (int) Math.ceil((float) updatedSubTasks.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<SubTask> result = updatedSubTasks.subList(i * partitionSize,
                    i * partitionSize + partitionSize > updatedSubTasks.size()
                            ? updatedSubTasks.size()
                            : i * partitionSize + partitionSize);

            // A failed update batch ends the loop, so the local checkpoint keeps the modified time
            // of the last batch that succeeded.
            if (!applyRemoteChanges(client, context, result, repo, lastRemoteSynced)) {
                break;
            }
        }

        /* If we have no local changes to sync, we use a dummy to get server updates */
        if (numPartitions == 0) {
            // Here numPartitions holds the update batch count, so this branch runs only when there
            // are no local updates. The empty list is sent to pull server changes, and the local
            // checkpoint then moves to the current time whatever the reply was.
            applyRemoteChanges(client, context, updatedSubTasks, repo, lastRemoteSynced);
            AppPreferences.setTimestamp(context,
                    "pref_key_local_sync_sub_tasks_update", new Date().getTime());
        }

        // Always null, and onSyncFinished does not read the result.
        return null;
    }

    private void onSyncFinished(Boolean result) {
        if (notificationManager != null) {
            // Removes the progress notification that TaskListSync.start posts under the same id.
            notificationManager.cancel(12);
        }

        if (listener != null) {
            listener.onSubTaskCounts(createdSubTasks.size(), updatedSubTasks.size(), deletedSubTasks.size());
            listener.onSubTaskIdsChanged(taskIdsOfSubTasks);
        }
    }

    private boolean applyRemoteChanges(AppServerClient client, Context context,
                                       List<SubTask> subTasks, SubTaskRepo repo,
                                       double lastRemoteSynced) {
        // The reply lists server-side changes since lastRemoteSynced, which are merged locally
        // before the checkpoints advance.
        SubTasksDeltaResponse response = client.updateSubTasks(authToken, subTasks, lastRemoteSynced);

        /* We break to the next step if a request returns null */
        if (response != null) {
            for (SubTask subTask : response.updated) {
                // Server entries are matched to local rows by uuid, not by local id.
                SubTask localSubTask = repo.getByUuid(subTask.getUuid());
                if (subTask.isDeleted()) {
                    if (localSubTask != null) {
                        repo.delete(localSubTask, true);
                        // The task id is read from the local row because a deleted server entry is
                        // applied only when that row exists.
                        taskIdsOfSubTasks.add(localSubTask.getTaskId());
                    }
                } else {

                    if (localSubTask != null) {
                        localSubTask.updateValuesFrom(subTask);
                        repo.update(localSubTask);
                    } else {
                        repo.create(subTask, true);
                    }
                    taskIdsOfSubTasks.add(subTask.getTaskId());
                }
            }

            // The server's lastSynced is stored only after every entry in the reply has been
            // applied.
            AppPreferences.setDouble(contextRef.get(),
                    "pref_key_remote_sync_sub_tasks", response.lastSynced);
            // Example: if the last sub task in a batch was modified at time T, the next run's
            // getUpdated starts from T. An empty list leaves this checkpoint for the caller to
            // set.
            if (subTasks.size() > 0) {
                AppPreferences.setTimestamp(context,
                        "pref_key_local_sync_sub_tasks_update",
                        subTasks.get(subTasks.size() - 1).getModified().getTime());
            }
            return true;
        } else {
            return false;
        }
    }

}
