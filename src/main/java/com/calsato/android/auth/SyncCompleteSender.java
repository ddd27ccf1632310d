package com.calsato.android.auth;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calsato.android.sync.requests.SyncCompleteRequest;
import com.calsato.android.util.AppPreferences;

import i.b.a.a;

import java.lang.ref.WeakReference;

/**
 * Class to send the sync complete request to app server and store the current push token
 */
public class SyncCompleteSender {
    private WeakReference<Context> contextRef;
    private String token;
    private SyncCompleteRequest request;
    private a task;

    public SyncCompleteSender(Context context, String accessToken, SyncCompleteRequest request) {
        contextRef = new WeakReference<Context>(context);
        this.token = accessToken;
        this.request = request;

        // With a null access token the task returns null and never contacts the server.
        a.d<n.h0> taskBuilder = new a.d<>();
        taskBuilder.b(() -> {
            if (accessToken == null) {
                return null;
            }
            AppServerClient client = new AppServerClient(contextRef.get());
            return client.syncComplete(accessToken, request);
        });
        task = taskBuilder.a();
        // This runs on construction, apart from the task. SyncManager reads the stored FCM token
        // before building the request, so a token saved here reaches the server on a later sync.
        registerPushToken();
    }

    private void registerPushToken() {
        FirebaseInstanceId.l().m()
                .b(task -> {
                    // On failure or a null result the stored token is left unchanged.
                    if (!task.m()) {
                        return;
                    }
                    com.google.firebase.iid.w result = task.i();
                    if (result != null) {
                        String token = result.a();
                        AppPreferences.setFcmToken(contextRef.get(), token);
                        AppPreferences.setFcmToken(contextRef.get(), token);
                    }
                });
    }

    public void cancel() {
        if (task != null) {
            task.k();
        }
    }
}
