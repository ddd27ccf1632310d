/*
 * Runs a one-shot background job that takes an auth token, asks AppServerClient.createUser for the
 * user and stores the returned uuid in AppPreferences. The resulting UserInfo is then handed to
 * the listener. The constructor only prepares the job, and nothing runs until start is called.
 */
package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.UserInfo;
import com.calsato.android.util.AppPreferences;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;

public class FetchUserTask {
    private WeakReference<Context> contextRef;
    private BackgroundJob task;
    private String authToken;
    private FetchUserListener listener;

    public interface FetchUserListener {
        void onUserReceived(UserInfo userInfo);
    }

    public void start() {
        if (task != null) {
            task.start();
        }
    }

    public FetchUserTask(Context context, FetchUserListener listener, String authToken) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.authToken = authToken;

        BackgroundJob.Builder<UserInfo> builder = new BackgroundJob.Builder<>();
        // With a null token the job skips the server call and finishes with null, so the listener
        // still fires but receives null.
        builder.inBackground(() -> authToken == null ? null : fetchUser());
        builder.whenFinished(this::onUserFetched);
        task = builder.build();
    }

    private UserInfo fetchUser() {
        Context context = contextRef.get();
        AppServerClient client = new AppServerClient(context);

        UserInfo userInfo = client.createUser(this.authToken);
        if (userInfo != null) {
            // Only a non-null reply overwrites the stored user uuid, so a failed call leaves the
            // previous value in place.
            AppPreferences.setUserUuid(context, userInfo.uuid);
        }
        return userInfo;
    }

    private void onUserFetched(UserInfo userInfo) {
        if (this.listener != null) {
            this.listener.onUserReceived(userInfo);
        }
    }

}
