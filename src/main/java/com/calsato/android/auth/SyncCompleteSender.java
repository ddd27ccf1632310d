/*
 * Prepares a background job that posts a SyncCompleteRequest through AppServerClient.syncComplete.
 * As soon as it is constructed, it also asks Firebase for the current instance id and saves the
 * push token in preferences, whether or not start() is ever called.
 */
package com.calsato.android.auth;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calsato.android.sync.requests.SyncCompleteRequest;
import com.calsato.android.util.AppPreferences;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;

/**
 * Class to send the sync complete request to app server and store the current push token
 */
public class SyncCompleteSender {
    private WeakReference<Context> contextRef;
    private String token;
    private SyncCompleteRequest request;
    private BackgroundJob task;

    public SyncCompleteSender(Context context, String accessToken, SyncCompleteRequest request) {
        contextRef = new WeakReference<Context>(context);
        this.token = accessToken;
        this.request = request;

        BackgroundJob.Builder<okhttp3.ResponseBody> taskBuilder = new BackgroundJob.Builder<>();
        taskBuilder.inBackground(() -> {
            // With no access token, the job returns null and sends nothing.
            if (accessToken == null) {
                return null;
            }
            AppServerClient client = new AppServerClient(contextRef.get());
            return client.syncComplete(accessToken, request);
        });
        task = taskBuilder.build();
        registerPushToken();
    }

    private void registerPushToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // A failed token fetch is dropped quietly, and the stored token stays as it
                    // was.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    com.google.firebase.iid.InstanceIdResult result = task.getResult();
                    if (result != null) {
                        String token = result.getToken();
                        // SyncManager reads this value with getFcmToken for a later
                        // SyncCompleteRequest; the request held here was built before this fetch
                        // finished.
                        AppPreferences.setFcmToken(contextRef.get(), token);
                    }
                });
    }

    public void start() {
        if (task != null) {
            task.start();
        }
    }
}
