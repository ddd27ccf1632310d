/*
 * Loads the signed-in user's account data from the app server in one background job. The job first
 * refreshes a bearer token through silent Google sign-in, then calls the server with it, and hands
 * the UserInfo to the Listener. When no token is set, the listener gets null. Nothing runs until
 * start is called.
 */
package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.UserInfo;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;

public class UserInfoLoader {

    private BackgroundJob syncTask;
    private Listener listener;
    /**
     * Stays at Java's default null until the sign-in callback stores a bearer string.
     */
    private String token;
    /**
     * Held weakly, so get() returns null once the context has been collected.
     */
    private WeakReference<Context> contextRef;

    public interface Listener {
        void onUserInfo(UserInfo userInfo);
    }

    public UserInfoLoader(Context context, Listener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        BackgroundJob.Builder<UserInfo> builder = new BackgroundJob.Builder<>();
        builder.inBackground(() -> {
            // The token must be refreshed before the null check below, because that check decides
            // whether getUser is called at all.
            refreshToken();
            if (token == null) {
                return null;
            } else {
                return fetchUser();
            }
        });
        builder.whenFinished(userInfo -> notifyListener(userInfo));
        syncTask = builder.build();
    }

    private UserInfo fetchUser() {
        AppServerClient client = new AppServerClient(contextRef.get());
        return client.getUser(token);
    }

    /**
     * onFailure does nothing, so a failed sign-in keeps any earlier token.
     */
    private void refreshToken() {
        GoogleSilentSignIn ssi = new GoogleSilentSignIn(contextRef.get(), new GoogleSilentSignIn.Callback() {
            @Override
            public void onToken(String token) {
                UserInfoLoader.this.token = token;
            }

            @Override
            public void onFailure() {
                // noop
            }
        });
        ssi.signInSilently();
    }

    /**
     * A null listener makes the finished result go nowhere.
     */
    private void notifyListener(UserInfo userInfo) {
        if (listener != null) {
            listener.onUserInfo(userInfo);
        }
    }

    public void start() {
        if (syncTask != null) {
            syncTask.start();
        }
    }
}
