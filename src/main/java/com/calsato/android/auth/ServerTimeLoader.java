/*
 * Fetches the server time as one background job. The job first obtains a bearer token through
 * silent Google sign-in and, if a token was stored, asks the app server with it. The result goes
 * to the Listener, or null when no token was set. The job is built once in the constructor and
 * runs only when start is called.
 */
package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.ServerTime;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;

public class ServerTimeLoader {

    private BackgroundJob syncTask;
    private Listener listener;
    /**
     * Written by the sign-in callback and read by the background step right after refreshToken
     * returns; null means no token is available.
     */
    private String token;
    /**
     * Because this is a weak reference, get() returns null once the context has been collected.
     */
    private WeakReference<Context> contextRef;

    public interface Listener {
        void onServerTime(ServerTime serverTime);
    }

    public ServerTimeLoader(Context context, Listener listener) {
        token = null;
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        BackgroundJob.Builder<ServerTime> builder = new BackgroundJob.Builder<>();
        builder.inBackground(() -> {
            refreshToken();
            // With no token the server is not contacted, and the listener receives null.
            if (token == null) {
                return null;
            } else {
                return fetchServerTime();
            }
        });
        builder.whenFinished(serverTime -> notifyListener(serverTime));
        syncTask = builder.build();
    }

    private ServerTime fetchServerTime() {
        AppServerClient client = new AppServerClient(contextRef.get());
        return client.probeServer(token);
    }

    /**
     * Only onToken stores anything, so a failed sign-in leaves the token as it was.
     */
    private void refreshToken() {
        GoogleSilentSignIn ssi = new GoogleSilentSignIn(contextRef.get(), new GoogleSilentSignIn.Callback() {
            @Override
            public void onToken(String token) {
                ServerTimeLoader.this.token = token;
            }

            @Override
            public void onFailure() {
                // noop
            }
        });
        ssi.signInSilently();
    }

    private void notifyListener(ServerTime serverTime) {
        // With a null listener the finished result is dropped.
        if (listener != null) {
            listener.onServerTime(serverTime);
        }
    }

    public void start() {
        if (syncTask != null) {
            syncTask.start();
        }
    }
}
