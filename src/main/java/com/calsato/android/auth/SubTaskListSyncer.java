/*
 * Runs one two-way sync of sub task lists on a BackgroundJob. Local deletions and creations are
 * pushed to the server in slices of 100, then local updates are pushed in slices, and each time
 * the server returns its changes since the stored sync time, which are written into the local
 * repo. The server's lastSynced and the modified time of the last list in each pushed slice are
 * kept in preferences between runs. When the job finishes, the listener gets the sizes of the
 * locally found lists and the ids of local lists changed by remote data.
 */
package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.SubTaskListsDeltaResponse;
import com.calsato.android.auth.dto.SubTaskListsSyncResponse;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.util.AppPreferences;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to sync all local and remote sub task lists
 */
public class SubTaskListSyncer {

    /**
     * Filled only by applyRemoteChanges, with ids of lists deleted, added or overwritten from
     * server data, and handed to the listener as is.
     */
    private Set<Long> changedIds = new HashSet<>();
    private BackgroundJob task;
    private List<SubTaskList> deletedList = new ArrayList<>();
    private List<SubTaskList> createdList = new ArrayList<>();
    private List<SubTaskList> updatedList = new ArrayList<>();

    public interface SubTaskListSyncListener {
        void onSubTaskListCounts(int createdCount, int updatedCount, int deletedCount);
        void onSubTaskListIdsChanged(Set<Long> ids);
    }

    private WeakReference<Context> contextRef;
    private SubTaskListSyncListener listener;
    private String token;

    SubTaskListSyncer(Context context, SubTaskListSyncListener listener, String accessToken) {
        contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        this.token = accessToken;
        BackgroundJob.Builder<Boolean> taskBuilder = new BackgroundJob.Builder<>();
        taskBuilder.inBackground(() -> {
            // With no token nothing is read or sent, so the counts later reported are those of the
            // empty initial lists.
            if (token == null) return null;
            return syncSubTaskLists();
        });
        taskBuilder.whenFinished(result -> onComplete(result));
        task = taskBuilder.build();
    }

    private Boolean syncSubTaskLists() {
        Context context = contextRef.get();
        AppServerClient client = new AppServerClient(context);

        // Read once and passed unchanged to every update batch in this run.
        double sinceTime = AppPreferences.getDouble(context, "pref_key_remote_sync_sub_task_lists");
        SubTaskListRepo repo = new SubTaskListRepo(context);
        deletedList = repo.getDeleted();
        createdList = repo.getCreatedAfter(new Date(0));
        updatedList = repo.getUpdated(AppPreferences.getDate(context, "pref_key_local_sync_sub_task_lists_update"));

        // Slices of 100: for 250 deleted lists, ceil(2.5) gives 3 batches, [0,100), [100,200) and
        // [200,250), with the last end clamped below. An empty list gives 0 batches and no call.
        int deleteBatchCount = (int)Math.ceil((float)deletedList.size()/(float)100);
        for (int idx = 0; idx < deleteBatchCount; idx++) {
            int startIdx = idx * 100;
            int endIdx = startIdx + 100;
            if (endIdx > deletedList.size()) {
                endIdx = deletedList.size();
            }
            // subList is a view of deletedList, not a copy, so deletedList must not change while
            // the slice is in use.
            List<SubTaskList> subList = deletedList.subList(startIdx, endIdx);

            SubTaskListsSyncResponse result = client.deleteSubTaskLists(token, subList);
            if (result != null) {
                for (SubTaskList list : result.subTaskLists) {
                }
                // Deletes locally only what the server reported back in result, not the whole
                // slice that was sent; a failed call leaves the slice alone and the loop moves on.
                repo.deleteBulk(result.subTaskLists, true);
            }
        }

        int createBatchCount = (int)Math.ceil((float)createdList.size()/(float)100);
        for (int idx = 0; idx < createBatchCount; idx++) {
            int startIdx = idx * 100;
            int endIdx = startIdx + 100;
            if (endIdx > createdList.size()) {
                endIdx = createdList.size();
            }
            List<SubTaskList> subList = createdList.subList(startIdx, endIdx);

            SubTaskListsSyncResponse result = client.createSubTaskLists(token, subList);
            if (result != null) {
                for (SubTaskList list : result.subTaskLists) {
                }
                // Writes each list as the server returned it back into the repo, so the local rows
                // take the server's values.
                repo.updateBulk(result.subTaskLists, false);
            }
        }

        int updateBatchCount = (int)Math.ceil((float)updatedList.size()/(float)100);

        for (int idx = 0; idx < updateBatchCount; idx++) {
            int startIdx = idx * 100;
            int endIdx = startIdx + 100;
            if (endIdx > updatedList.size()) {
                endIdx = updatedList.size();
            }
            List<SubTaskList> subList = updatedList.subList(startIdx, endIdx);

            // A failed delta stops the remaining update batches, and the stored local timestamp
            // then stays at the last slice that succeeded.
            if (!applyRemoteChanges(client, context, subList, repo, sinceTime)) {
                break;
            }
        }
        // nothing changed locally, still fetch the remote changes
        if (updateBatchCount == 0) {
            // updatedList is empty here, so the server is sent no changes and only returns its
            // delta. The local timestamp is then set to now whether or not that call succeeded.
            applyRemoteChanges(client, context, updatedList, repo, sinceTime);
            AppPreferences.setTimestamp(context, "pref_key_local_sync_sub_task_lists_update", new Date().getTime());
        }
        // The result is always null; onComplete does not use its argument.
        return null;
    }

    private void onComplete(Boolean result) {
        if (listener != null) {
            // The counts are the sizes of the lists read from the repo, not of the
            // server-confirmed results, so a failed push still counts as a change.
            listener.onSubTaskListCounts(createdList.size(), updatedList.size(), deletedList.size());
            listener.onSubTaskListIdsChanged(changedIds);
        }
    }

    private boolean applyRemoteChanges(AppServerClient client, Context context, List<SubTaskList> updatedList, SubTaskListRepo repo, double sinceTime) {
        SubTaskListsDeltaResponse changedResponse = client.updateSubTaskLists(token, updatedList, sinceTime);
        if (changedResponse != null) {
            // apply the remote changes locally
            for (SubTaskList remoteList : changedResponse.updated) {
                // if deleted then query local to see if exists and delete
                SubTaskList localList = repo.getByUuid(remoteList.getUuid());
                // A remote deletion removes the local copy found by uuid; one with no local match
                // is ignored.
                if (remoteList.isDeleted()) {
                    if (localList != null) {
                        repo.delete(localList, true);
                        changedIds.add(localList.getSubTaskListId());
                    }
                } else {
                    if (localList == null) {
                        // not there so add to local
                        repo.create(remoteList, remoteList.getPriority());
                    } else {
                        // otherwise overwrite the local values
                        localList.updateValuesFrom(remoteList);
                        repo.update(localList);
                    }
                    // Records the remote list's id in both the create branch and the overwrite
                    // branch.
                    changedIds.add(remoteList.getSubTaskListId());
                }
            }
            // Saved after each successful batch and read back as sinceTime on the next run.
            AppPreferences.setDouble(contextRef.get(), "pref_key_remote_sync_sub_task_lists", changedResponse.lastSynced);
            if (updatedList.size() > 0) {
                // Uses the modified time of the slice's last element; for a full slice starting at
                // startIdx, that is updatedList index startIdx+99.
                AppPreferences.setTimestamp(context, "pref_key_local_sync_sub_task_lists_update", updatedList.get(updatedList.size() - 1).getModified().getTime());
            }
            return true;
        } else {
            return false;
        }
    }

    public void start() {
        if (task != null) {
            task.start();
        }
    }
}
