/*
 * Synchronises task lists with the server in a background job while showing an ongoing sync
 * notification. Local deletions, then creations, then updates are sent in batches of 100. The
 * replies to the update batches carry server changes that are merged into TaskListRepo and advance
 * two AppPreferences checkpoints. Unlike the update loop, failed delete or create batches are
 * skipped and the following batches are still sent. When the job finishes, the listener gets the
 * sizes of the three local lists and the task list ids touched by merged changes.
 */
package com.calsato.android.auth;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jj.wancheng.R;
import com.calsato.android.auth.dto.TaskListsDeltaResponse;
import com.calsato.android.auth.dto.TaskListsSyncResponse;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.util.AppPreferences;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskListSync {
    private WeakReference<Context> contextRef;
    /**
     * Built once in the constructor and posted by start. This class never cancels it;
     * SubTaskSync.onSyncFinished cancels the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private BackgroundJob syncTask;
    private String authToken;
    private TaskListSyncListener listener;

    /**
     * Filled only by applyRemoteChanges with the ids of task lists changed by server deltas.
     */
    private Set<Long> updatedTaskListIds = new HashSet<>();

    /**
     * Replaced on the background thread and read in onSyncFinished. They stay empty, and the
     * listener reports zeros, when the token is null.
     */
    private List<TaskList> createdTaskLists = new ArrayList<>();
    private List<TaskList> updatedTaskLists = new ArrayList<>();
    private List<TaskList> deletedTaskLists = new ArrayList<>();

    public interface TaskListSyncListener {
        void onTaskListCounts(int created, int updated, int deleted);

        void onTaskListIdsChanged(Set<Long> taskListIds);
    }

    public void start() {
        if (syncTask != null) {
            if (notificationBuilder != null && notificationManager != null) {
                // The notification is posted just before the job starts, and only when a job
                // exists.
                notificationManager.notify(12, notificationBuilder.build());
            }
            syncTask.start();
        }
    }

    TaskListSync(Context context, TaskListSyncListener listener, String authToken) {
        contextRef = new WeakReference<>(context);

        // Initialise the notification builder
        notificationBuilder = new NotificationCompat.Builder(context, "TASKS_CHANNEL_SYNC");
        notificationBuilder.setContentTitle(context.getString(R.string.alert_syncing))
                .setSmallIcon(R.drawable.ic_done_white_24dp)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText("");
        // setProgress(0, 0, true) shows an indeterminate bar, since the amount of work is not
        // known up front.
        notificationBuilder.setStyle(bigTextStyle)
                .setProgress(0, 0, true);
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
        // Read once, so every update batch in this run asks for server changes since the same
        // point.
        double lastRemoteSynced = AppPreferences.getDouble(context,
                "pref_key_remote_sync_task_lists");
        TaskListRepo repo = new TaskListRepo(context);

        deletedTaskLists = repo.getDeleted();
        createdTaskLists = repo.getCreatedAfter(new Date(0));
        updatedTaskLists = repo.getUpdated(AppPreferences.getDate(context,
                "pref_key_local_sync_task_lists_update"));

        int partitionSize = 100;
        int numPartitions;

        // Example: 130 deleted task lists give ceil(130 / 100) = 2 batches, covering indices 0 to
        // 99 and 100 to 129.
        numPartitions = (int) Math.ceil((float) deletedTaskLists.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<TaskList> result = deletedTaskLists.subList(i * partitionSize,
                    i * partitionSize + partitionSize > deletedTaskLists.size()
                            ? deletedTaskLists.size()
                            : i * partitionSize + partitionSize);
            TaskListsSyncResponse response = client.deleteTaskLists(authToken, result);
            // A null response skips only this batch and the loop goes on. Locally, only the
            // entries the server echoes back are removed.
            if (response != null) {
                for (TaskList taskList : response.taskLists) {
                }
                repo.deleteBulk(response.taskLists, true);
            }
        }

        numPartitions = (int) Math.ceil((float) createdTaskLists.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<TaskList> result = createdTaskLists.subList(i * partitionSize,
                    i * partitionSize + partitionSize > createdTaskLists.size()
                            ? createdTaskLists.size()
                            : i * partitionSize + partitionSize);
            TaskListsSyncResponse response = client.createTaskLists(authToken, result);
            // As with deletions, a failed batch is skipped. The server's copies overwrite the
            // local rows through updateBulk.
            if (response != null) {
                for (TaskList taskList : response.taskLists) {
                }
                repo.updateBulk(response.taskLists, false);
            }
        }

        numPartitions = (int) Math.ceil((float) updatedTaskLists.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<TaskList> result = updatedTaskLists.subList(i * partitionSize,
                    i * partitionSize + partitionSize > updatedTaskLists.size()
                            ? updatedTaskLists.size()
                            : i * partitionSize + partitionSize);

            // Update batches stop at the first failure, so the local checkpoint stays at the last
            // batch that succeeded.
            if (!applyRemoteChanges(client, context, result, repo, lastRemoteSynced)) {
                break;
            }
        }

        /* If we have no local changes to sync, we use a dummy to get server updates */
        if (numPartitions == 0) {
            // numPartitions now holds the update batch count, so this branch runs only with no
            // local updates. The empty request pulls server changes, and the local checkpoint
            // moves to the current time whatever the reply was.
            applyRemoteChanges(client, context, updatedTaskLists, repo, lastRemoteSynced);
            AppPreferences.setTimestamp(context,
                    "pref_key_local_sync_task_lists_update", new Date().getTime());
        }

        // Always null, and onSyncFinished ignores the result.
        return null;
    }

    private void onSyncFinished(Boolean result) {
        if (listener != null) {
            // The counts are sizes of the local lists gathered at the start, not the number the
            // server accepted.
            listener.onTaskListCounts(createdTaskLists.size(), updatedTaskLists.size(), deletedTaskLists.size());
            listener.onTaskListIdsChanged(updatedTaskListIds);
        }
    }

    private boolean applyRemoteChanges(AppServerClient client, Context context,
                                       List<TaskList> taskLists, TaskListRepo repo,
                                       double lastRemoteSynced) {
        // Sends the batch together with the remote checkpoint and receives the server changes made
        // since then.
        TaskListsDeltaResponse response = client.updateTaskLists(authToken, taskLists, lastRemoteSynced);

        /* We break to the next step if a request returns null */
        if (response != null) {
            for (TaskList taskList : response.updated) {
                // Server entries are matched to local rows by uuid.
                TaskList localTaskList = repo.getByUuid(taskList.getUuid());
                if (taskList.isDeleted()) {
                    if (localTaskList != null) {
                        repo.delete(localTaskList, true);
                        // The id comes from the local row, and a deletion is recorded only when
                        // such a row existed.
                        updatedTaskListIds.add(localTaskList.getTaskListId());
                    }
                } else {

                    if (localTaskList != null) {
                        localTaskList.updateValuesFrom(taskList);
                        repo.update(localTaskList);
                    } else {
                        // A task list not yet known locally is created, with the server's priority
                        // passed as the second argument.
                        repo.create(taskList, taskList.getPriority());
                    }
                    updatedTaskListIds.add(taskList.getTaskListId());
                }
            }

            // The remote checkpoint advances only after every entry in the reply has been applied.
            AppPreferences.setDouble(contextRef.get(),
                    "pref_key_remote_sync_task_lists", response.lastSynced);
            // Example: if the batch's last entry was modified at time T, the next run's getUpdated
            // starts from T. An empty list leaves this checkpoint to the caller.
            if (taskLists.size() > 0) {
                AppPreferences.setTimestamp(context,
                        "pref_key_local_sync_task_lists_update",
                        taskLists.get(taskLists.size() - 1).getModified().getTime());
            }
            return true;
        } else {
            return false;
        }
    }

}
