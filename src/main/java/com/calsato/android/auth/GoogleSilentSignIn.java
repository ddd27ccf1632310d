/*
 * Gets a Google account without user interaction and reports to the Callback either a bearer
 * string built from the account's ID token or a failure. signInSilently decides on each call
 * whether to block. Off the main thread it waits for the sign-in task first. On the main thread it
 * reports at once only if the task has already succeeded, and otherwise hands the result to a
 * completion listener.
 */
package com.calsato.android.auth;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.calsato.android.util.TaskHelper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

class GoogleSilentSignIn {

    private Context context;

    /**
     * Context and callback are fixed at construction, and signInSilently reports its outcome only
     * through this callback.
     */
    private Callback callback;

    /**
     * onToken receives the full "Bearer …" string, not the bare ID token.
     */
    public interface Callback {

        void onToken(String token);

        void onFailure();
    }

    GoogleSilentSignIn(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Example: "abc" gives "Bearer abc", and a null ID token gives the text "Bearer null".
     */
    private String formatBearerToken(String oauthToken) {
        return String.format("Bearer %s", oauthToken);
    }

    void signInSilently() {
        GoogleSignInOptions gso = TaskHelper.getSignInOptions();
        Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, gso).silentSignIn();
        // On a worker thread the result is awaited here, so the token is read before returning.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Tasks.await(task);
            } catch (ExecutionException | InterruptedException e) {
                // a failed sign-in is handled below
            }
        }
        // On the main thread only a task that has already finished successfully takes this branch;
        // a pending or failed task falls through to the listener.
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            if (account != null) {
                String oauthToken = account.getIdToken();
                String token = formatBearerToken(oauthToken);
                callback.onToken(token);
            } else {
                callback.onFailure();
            }
        } else {
            // A listener added to a task that has already completed is still invoked, so a failed
            // wait on a worker thread also reports its failure from here.
            task.addOnCompleteListener(completed -> {
                try {
                    String oauthToken;
                    // getResult(ApiException.class) rethrows a failed task's ApiException so the
                    // catch below can log its status code.
                    GoogleSignInAccount account = completed.getResult(ApiException.class);
                    if (account != null) {
                        oauthToken = account.getIdToken();
                        String token = formatBearerToken(oauthToken);
                        callback.onToken(token);
                    } else {
                        callback.onFailure();
                    }
                } catch (ApiException exception) {
                    // Only the status code is logged, and the caller sees just onFailure.
                    Log.e("appGoogleClient", "silentSignIn: failed code=" + exception.getStatusCode());
                    callback.onFailure();
                }
            });
        }
    }
}
