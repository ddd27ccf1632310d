/*
 * Receives Firebase Cloud Messaging events and turns them into a background sync. A data message
 * carrying a sync_code entry, or a notice that pending messages were deleted, starts a one-off
 * SyncManager sync. That sync runs only when the user has sync enabled and the network is
 * available under the Wi-Fi-only setting. The service passes itself as the sync listener but
 * ignores every callback, and a refreshed token is stored in AppPreferences.
 */
package com.calsato.android;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calsato.android.auth.SyncManager;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

import java.util.Map;
import java.util.Set;

public class FbMessagingService extends FirebaseMessagingService implements SyncManager.SyncListener {

    @Override
    public void onDeletedMessages() {
        // Dropped messages are never delivered, so the same sync a data message would start is run
        // here instead.
        super.onDeletedMessages();
        Context context = getApplicationContext();
        if (AppPreferences.isUserSyncEnabled(context)
                && TaskHelper.isNetworkAvailable(context, AppPreferences.isSyncWifiOnly(context))) {
            SyncManager syncManager = new SyncManager(context, this);
            syncManager.sync(false);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages with no data or no sync_code entry do nothing; the code's value is parsed but
        // not used otherwise.
        if (data.size() > 0) {
            String syncCode = data.get("sync_code");
            if (syncCode != null) {
                // Throws on a malformed sync code
                Integer.parseInt(syncCode);
                Context context = getApplicationContext();
                if (AppPreferences.isUserSyncEnabled(context)
                        && TaskHelper.isNetworkAvailable(context, AppPreferences.isSyncWifiOnly(context))) {
                    SyncManager syncManager = new SyncManager(context, this);
                    syncManager.sync(false);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppPreferences.setFcmToken(getApplicationContext(), token);
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onAllIds(Set<Long> taskListIds, Set<Long> subTaskListIds, Set<Long> subTaskListIdsOfTasks, Set<Long> taskIdsOfSubTasks) {

    }

    @Override
    public void onTimestamp(long timestamp) {

    }
}
