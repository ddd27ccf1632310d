/*
 * Runs a background sign-in that first obtains a token through GoogleSilentSignIn and then sends
 * the email and password to AppServerClient.updateSubscription. Success is reported to the
 * listener as a boolean. The AppPreferences purchase keys are set when the task is built and
 * settled when it finishes, so until then they describe a pending attempt.
 */
package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.EmptyResponse;
import com.calsato.android.util.AppPreferences;

import com.example.backgroundjob.BackgroundJob;

import java.lang.ref.WeakReference;

public class SignInTask {
    private WeakReference<Context> contextRef;
    private BackgroundJob syncTask;
    private String email;
    private String authToken;
    private String password;
    private SignInListener listener;

    public interface SignInListener {
        void onSignInResult(boolean signedIn);
    }

    public void start() {
        if (syncTask != null) {
            syncTask.start();
        }
    }

    public SignInTask(Context context, String email, String password, SignInListener listener) {
        contextRef = new WeakReference<>(context);
        this.email = email;
        this.password = password;
        this.listener = listener;

        // Marks the purchase as incomplete and keeps the email and password under the purchase
        // token and sku keys while the attempt is outstanding.
        AppPreferences.setPurchaseComplete(context, false);
        AppPreferences.setPurchaseToken(context, email);
        AppPreferences.setPurchaseSku(context, password);

        BackgroundJob.Builder<Boolean> builder = new BackgroundJob.Builder<>();
        builder.inBackground(() -> {
            fetchToken();
            // fetchToken must run first because its callback is the only place authToken is set.
            // If the token has not been set by the time this check runs, the job yields false
            // without contacting the server.
            return authToken == null ? Boolean.FALSE : signIn();
        });
        builder.whenFinished(this::onSignInFinished);
        syncTask = builder.build();
    }

    private Boolean signIn() {
        Context context = contextRef.get();
        AppServerClient client = new AppServerClient(context);

        EmptyResponse response = client.updateSubscription(authToken, this.email, this.password);
        // Any non-null reply counts as signed in; the reply body is not inspected.
        return response != null;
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

    private void onSignInFinished(Boolean result) {
        // The completion flag always records the outcome. The stored email and password are
        // cleared only on success, so after a failure they stay saved next to a false flag.
        AppPreferences.setPurchaseComplete(contextRef.get(), result);
        if (result) {
            AppPreferences.setPurchaseToken(contextRef.get(), null);
            AppPreferences.setPurchaseSku(contextRef.get(), null);
        }

        if (this.listener != null) {
            this.listener.onSignInResult(result);
        }
    }

}
