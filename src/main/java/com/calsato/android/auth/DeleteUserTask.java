/*
 * Deletes the signed-in user on the app server off the main thread and hands true or false to a
 * listener. The constructor only assembles the BackgroundJob. Its background step runs a silent
 * Google sign-in whose callback stores the id token in authToken, then calls
 * AppServerClient.deleteUser with that token. Its finish step passes the Boolean to
 * onDeleteUserFinished. Nothing runs until start is called.
 */
package com.calsato.android.auth;

import android.content.Context;

import okhttp3.ResponseBody;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;

public class DeleteUserTask {
    /**
     * A weak reference, so the pending job does not keep the caller's context from being
     * collected.
     */
    private WeakReference<Context> contextRef;
    private BackgroundJob task;
    private String authToken;
    private DeleteUserListener listener;

    public interface DeleteUserListener {
        void onDeleteUserResult(boolean result);
    }

    public void start() {
        if (task != null) {
            task.start();
        }
    }

    public DeleteUserTask(Context context, DeleteUserListener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;

        BackgroundJob.Builder<Boolean> builder = new BackgroundJob.Builder<>();
        builder.inBackground(() -> {
            fetchToken();
            // A null token skips the server call and yields false; onFailure leaves authToken
            // null.
            return authToken == null ? Boolean.FALSE : deleteUserInBackground();
        });
        builder.whenFinished(this::onDeleteUserFinished);
        task = builder.build();
    }

    private Boolean deleteUserInBackground() {
        Context context = contextRef.get();
        AppServerClient client = new AppServerClient(context);

        ResponseBody response = client.deleteUser(authToken);
        // Any non-null response body counts as success.
        return response == null ? Boolean.FALSE : Boolean.TRUE;
    }

    private void fetchToken() {
        GoogleSilentSignIn silentSignIn = new GoogleSilentSignIn(contextRef.get(),
                new GoogleSilentSignIn.Callback() {
                    @Override
                    public void onToken(String token) {
                        authToken = token;
                    }

                    @Override
                    public void onFailure() {
                    }
                });
        silentSignIn.signInSilently();
    }

    protected void onDeleteUserFinished(Boolean result) {
        if (listener != null) {
            listener.onDeleteUserResult(result);
        }
    }

}
