package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.UserInfo;
import com.calsato.android.sync.requests.SyncCompleteRequest;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to handle all sync classes and provide progress
 */
public class SyncManager implements TaskListSync.TaskListSyncListener, SubTaskListSyncer.SubTaskListSyncListener,
        TaskSync.TaskSyncListener, SubTaskSync.SubTaskSyncListener, UserInfoLoader.Listener {

    /**
     * There is one done flag and one id set per syncer, set by that syncer's callback, in the
     * argument order of onAllIds.
     */
    private boolean taskListsDone = false;
    private boolean subTaskListsDone = false;
    private boolean tasksDone = false;
    private boolean subTasksDone = false;
    private Set<Long> taskListIds;
    private Set<Long> subTaskListIds;
    private Set<Long> subTaskListIdsOfTasks;
    private Set<Long> taskIdsOfSubTasks;
    private String authToken = null;
    /**
     * self lets the anonymous sign-in callback pass this manager as the listener for each syncer.
     */
    private SyncManager self = this;
    private Context context;
    private SyncListener listener;
    /**
     * This class only ever sets the flags and hasChanges to true. One instance therefore covers a
     * single sync run.
     */
    private boolean hasChanges = false;

    /**
     * Callbacks invoked by the SyncManager.
     */
    public interface SyncListener {
        /**
         * Pass up the changed ids: of task lists, of sub lists, of the sub lists that hold changed
         * tasks and of the tasks that hold changed sub tasks
         */
        void onAllIds(Set<Long> taskListIds, Set<Long> subTaskListIds, Set<Long> subTaskListIdsOfTasks, Set<Long> taskIdsOfSubTasks);

        /**
         * Progress up to the UI for progress bar
         * @param progress value from 0 - 4
         */
        void onProgress(int progress);

        /**
         * Premium status invalid
         */
        void onTimestamp(long timestamp);
    }

    public SyncManager(Context context, SyncListener listener) {
        this.context = context;
        this.listener = listener;
    }


    /**
     * The in-progress flag is set before sign-in. It is cleared either by onFailure or by
     * checkComplete once all four syncers have reported. If one never reports, the flag stays set
     * and only sync(true) gets past it.
     */
    private void startSync() {
        // mark sync in progress, reset when all syncs are complete
        AppPreferences.setSyncInProgress(context, true);

        new GoogleSilentSignIn(context, new GoogleSilentSignIn.Callback() {
            @Override
            public void onToken(String token) {
                // This token is stored as authToken and later handed to SyncCompleteSender. It is
                // also the id each syncer passes to the server.
                authToken = token;
                // start all sync threads, the last one to complete resets the in-progress flag
                new TaskListSync(context, self, token).start();
                new SubTaskListSyncer(context, self, token).start();
                new TaskSync(context, self, token).start();
                new SubTaskSync(context, self, token).start();
            }

            @Override
            public void onFailure() {
                AppPreferences.setSyncInProgress(context, false);
                // No token, no sync: the listener is told as onUserInfo tells a failed load.
                if (listener != null) {
                    listener.onTimestamp(-1);
                }
            }
        }).signInSilently();
    }


    public void sync(boolean force) {

        // If a sync is already running and force is false, all four are marked done with empty
        // sets. The listener then sees progress 4 and empty ids, and checkComplete clears the
        // in-progress flag.
        if (!AppPreferences.isSyncInProgress(context) || force) {
            // get premium status from server, then start sync if ok.
            long expiry = AppPreferences.getPremiumExpiry(context);
            // 86400000 ms is 24 h. The server is asked for premium status only when the stored
            // expiry is less than a day away or already past.
            Date oneDayFromNow = new Date(new Date().getTime() + 86400000L);
            if (oneDayFromNow.getTime() > expiry) {
                // only contact server if we are in last 24 hours of premium
                new UserInfoLoader(context, this).start();
            }
            else {
                // start sync as premium is still ok
                startSync();
            }
        }
        else {
            // no need to call each sync class

            taskListsDone = true;
            subTaskListsDone = true;
            tasksDone = true;
            subTasksDone = true;
            taskListIds = new HashSet<>();
            subTaskListIds = new HashSet<>();
            subTaskListIdsOfTasks = new HashSet<>();
            taskIdsOfSubTasks = new HashSet<>();
            checkComplete();
        }
    }


    // if premium status returned then startSync, if not set premium status invalid
    @Override
    public void onUserInfo(UserInfo userInfo) {
        // A null userInfo, meaning the load failed, is treated like an inactive subscription. The
        // listener gets -1 and the expired notice is set. The expiry is stored only when userInfo
        // is present.
        boolean isValid = false;
        long expiry = -1;
        if (userInfo != null) {
            AppPreferences.setPremiumExpiry(context, userInfo.subscriptionExpiry);
            isValid = userInfo.subscriptionValid;
            expiry = userInfo.subscriptionExpiry;
        }
        if (isValid) {
            startSync();
        }
        else {
            // if sync fails or premium not active, then notify activity so it can display message
            if (listener != null) {
                listener.onTimestamp(expiry);
            }
            AppPreferences.setShowPremiumExpired(context, true);
        }
    }

    /**
     * Progress is the number of finished syncers, 0 to 4, and is reported on every callback, not
     * just the last.
     */
    private void checkComplete() {
        if (listener != null) {
            listener.onProgress((taskListsDone ? 1 : 0) + (subTaskListsDone ? 1 : 0) + (tasksDone ? 1 : 0) + (subTasksDone ? 1 : 0));
        }

        if (taskListsDone && subTaskListsDone && tasksDone && subTasksDone) {
            AppPreferences.setSyncInProgress(context, false);
            if (listener != null) {
                listener.onAllIds(taskListIds, subTaskListIds, subTaskListIdsOfTasks, taskIdsOfSubTasks);
            }

            // authToken stays null unless silent sign-in succeeded on this instance. In that case no
            // sync-complete request is sent, but widgets are still refreshed.
            if (authToken != null) {
                SyncCompleteSender sender = new SyncCompleteSender(context, authToken, new SyncCompleteRequest(hasChanges, AppPreferences.getFcmToken(context)));
                sender.start();
            }
            TaskHelper.updateWidgets(context, -1);
        }
    }



    @Override
    public void onSubTaskIdsChanged(Set<Long> changedIds) {
        taskIdsOfSubTasks = changedIds;
        subTasksDone = true;
        checkComplete();
    }

    @Override
    public void onSubTaskListCounts(int createdCount, int updatedCount, int deletedCount) {
        // Any non-zero count marks the run as changed. hasChanges only moves from false to true,
        // so one syncer reporting changes is enough.
        boolean newChanges = (createdCount > 0 || updatedCount > 0 || deletedCount > 0);
        hasChanges = hasChanges || newChanges;
    }

    @Override
    public void onSubTaskCounts(int createdCount, int updatedCount, int deletedCount) {
        boolean newChanges = (createdCount > 0 || updatedCount > 0 || deletedCount > 0);
        hasChanges = hasChanges || newChanges;
    }

    @Override
    public void onTaskCounts(int createdCount, int updatedCount, int deletedCount) {
        boolean newChanges = (createdCount > 0 || updatedCount > 0 || deletedCount > 0);
        hasChanges = hasChanges || newChanges;
    }

    @Override
    public void onTaskIdsChanged(Set<Long> changedIds) {
        subTaskListIdsOfTasks = changedIds;
        tasksDone = true;
        checkComplete();
    }

    @Override
    public void onSubTaskListIdsChanged(Set<Long> changedIds) {
        subTaskListIds = changedIds;
        subTaskListsDone = true;
        checkComplete();
    }

    @Override
    public void onTaskListIdsChanged(Set<Long> changedIds) {
        taskListIds = changedIds;
        taskListsDone = true;
        checkComplete();
    }

    @Override
    public void onTaskListCounts(int createdCount, int updatedCount, int deletedCount) {
        boolean newChanges = (createdCount > 0 || updatedCount > 0 || deletedCount > 0);
        hasChanges = hasChanges || newChanges;
    }

}
