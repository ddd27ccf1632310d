/*
 * Synchronises tasks with the server in a background job and keeps reminder alarms and task
 * notifications in step with each change. Local deletions, then creations, then updates are sent
 * in batches of 100. Failed delete or create batches are skipped, while failed update batches stop
 * the loop. Replies to the update batches carry server changes that are merged into TaskRepo and
 * advance the remote and local checkpoints in AppPreferences. When the job finishes, the listener
 * gets the sizes of the local lists and the sub task list ids of tasks touched by merged changes.
 */
package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.TasksDeltaResponse;
import com.calsato.android.auth.dto.TasksSyncResponse;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskNotifications;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskSync {

    private WeakReference<Context> contextRef;
    private BackgroundJob syncTask;
    private String authToken;
    private TaskSyncListener listener;

    /**
     * Filled only by applyRemoteChanges with getSubTaskListId values of tasks that server deltas
     * created, changed or deleted.
     */
    private Set<Long> subTaskListIdsOfTasks = new HashSet<>();

    /**
     * Replaced on the background thread and read by onSyncFinished. They stay empty, and the
     * listener reports zeros, when the token is null.
     */
    private List<Task> createdTasks = new ArrayList<>();
    private List<Task> updatedTasks = new ArrayList<>();
    private List<Task> deletedTasks = new ArrayList<>();

    public interface TaskSyncListener {
        void onTaskCounts(int created, int updated, int deleted);

        void onTaskIdsChanged(Set<Long> subTaskListIdsOfTasks);
    }

    public void start() {
        if (syncTask != null) {
            syncTask.start();
        }
    }

    TaskSync(Context context, TaskSyncListener listener, String authToken) {
        contextRef = new WeakReference<>(context);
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
                "pref_key_remote_sync_tasks");
        TaskRepo repo = new TaskRepo(context);

        deletedTasks = repo.getDeleted();
        createdTasks = repo.getCreatedAfter(new Date(0));
        updatedTasks = repo.getUpdated(AppPreferences.getDate(context,
                "pref_key_local_sync_tasks_update"));

        int partitionSize = 100;
        int numPartitions;

        // Example: 205 deleted tasks give ceil(205 / 100) = 3 batches, the last covering only
        // indices 200 to 204.
        numPartitions = (int) Math.ceil((float) deletedTasks.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<Task> result = deletedTasks.subList(i * partitionSize,
                    i * partitionSize + partitionSize > deletedTasks.size()
                            ? deletedTasks.size()
                            : i * partitionSize + partitionSize);
            TasksSyncResponse response = client.deleteTasks(authToken, result);
            if (response != null) {
                for (Task task : response.tasks) {
                    // Alarms and the shown notification are cleared before deleteBulk removes the
                    // rows. Only tasks that the server echoes back with reminders enabled are
                    // affected.
                    if (task.isReminderEnabled()) {
                        AlarmScheduler.cancelTaskAlarms(context, task);
                        TaskNotifications.hideTaskNotification(context, task.getId(), repo);
                    }
                }
                repo.deleteBulk(response.tasks, true);
            }
        }

        numPartitions = (int) Math.ceil((float) createdTasks.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<Task> result = createdTasks.subList(i * partitionSize,
                    i * partitionSize + partitionSize > createdTasks.size()
                            ? createdTasks.size()
                            : i * partitionSize + partitionSize);
            // A null response skips this batch only, and the next batch is still sent.
            TasksSyncResponse response = client.createTasks(authToken, result);
            if (response != null) {
                for (Task task : response.tasks) {
                    if (task.isReminderEnabled()) {
                        // Alarms are scheduled from the server's returned copies, which then
                        // overwrite the local rows.
                        AlarmScheduler.scheduleTaskAlarm(context, task, true);
                    }
                }
                repo.updateBulk(response.tasks, false);
            }
        }

        numPartitions = (int) Math.ceil((float) updatedTasks.size() / partitionSize);
        for (int i = 0; i < numPartitions; i++) {
            List<Task> result = updatedTasks.subList(i * partitionSize,
                    i * partitionSize + partitionSize > updatedTasks.size()
                            ? updatedTasks.size()
                            : i * partitionSize + partitionSize);

            // Update batches stop at the first failure, so the local checkpoint stays at the last
            // batch that succeeded.
            if (!applyRemoteChanges(client, context, result, repo, lastRemoteSynced)) {
                break;
            }
        }

        /* If we have no local changes to sync, we use a dummy to get server updates */
        if (numPartitions == 0) {
            // Runs only when there are no local updates, because numPartitions now holds the
            // update batch count. The empty request pulls server changes, and the local checkpoint
            // moves to the current time whatever the reply was.
            applyRemoteChanges(client, context, updatedTasks, repo, lastRemoteSynced);
            AppPreferences.setTimestamp(context,
                    "pref_key_local_sync_tasks_update", new Date().getTime());
        }

        // Always null, and onSyncFinished ignores the result.
        return null;
    }

    private boolean applyRemoteChanges(AppServerClient client, Context context,
                                       List<Task> tasks, TaskRepo repo, double lastRemoteSynced) {
        TasksDeltaResponse response = client.updateTasks(authToken, tasks, lastRemoteSynced);

        /* We break to the next step if a request returns null */
        if (response != null) {
            for (Task task : response.updated) {
                // Server entries are matched to local rows by uuid.
                Task localTask = repo.getByUuid(task.getUuid());
                if (task.isDeleted()) {
                    if (localTask != null) {
                        repo.delete(localTask, true);
                        // The local row's reminder flag decides whether alarms and the
                        // notification are cleared, since the deletion is applied to that row.
                        if (localTask.isReminderEnabled()) {
                            AlarmScheduler.cancelTaskAlarms(context, localTask);
                            TaskNotifications.hideTaskNotification(context, localTask.getId(), repo);
                        }
                        subTaskListIdsOfTasks.add(localTask.getSubTaskListId());
                    }
                } else {

                    if (localTask != null) {
                        localTask.updateValuesFrom(task);
                        repo.update(localTask);
                        // The merged values decide the reminder state: an enabled reminder is
                        // rescheduled, otherwise alarms are cancelled and the notification hidden.
                        if (localTask.isReminderEnabled()) {
                            AlarmScheduler.scheduleTaskAlarm(context, localTask, true);
                        } else {
                            AlarmScheduler.cancelTaskAlarms(context, localTask);
                            TaskNotifications.hideTaskNotification(context, localTask.getId(), repo);
                        }
                    } else {
                        // A task unknown locally is created from the server's copy, and it gets an
                        // alarm only if its reminder is on.
                        repo.create(task, true);
                        if (task.isReminderEnabled()) {
                            AlarmScheduler.scheduleTaskAlarm(context, task, true);
                        }
                    }
                    // For updated or created tasks, the id comes from the server entry; for
                    // deletions, it comes from the local row.
                    subTaskListIdsOfTasks.add(task.getSubTaskListId());
                }
            }

            // The remote checkpoint advances only after the whole reply has been applied.
            AppPreferences.setDouble(contextRef.get(),
                    "pref_key_remote_sync_tasks", response.lastSynced);
            // Example: if the batch's last task was modified at time T, the next run's getUpdated
            // starts from T. An empty list leaves this checkpoint to the caller.
            if (tasks.size() > 0) {
                AppPreferences.setTimestamp(context,
                        "pref_key_local_sync_tasks_update",
                        tasks.get(tasks.size() - 1).getModified().getTime());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The counts are sizes of the local lists gathered at the start, not the number of tasks the
     * server accepted.
     */
    protected void onSyncFinished(Boolean result) {
        if (listener != null) {
            listener.onTaskCounts(createdTasks.size(), updatedTasks.size(), deletedTasks.size());
            listener.onTaskIdsChanged(subTaskListIdsOfTasks);
        }
    }

}
