package com.calsato.android.auth;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.b;
import com.calsato.android.util.TaskHelper;

import i.c.a.b.h.h_2;

class GoogleSilentSignIn {

    private Context context;

    private Callback callback;

    public interface Callback {

        void onToken(String token);

        void onFailure();
    }

    GoogleSilentSignIn(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Example: "abc" becomes "Bearer abc".
     */
    private String formatBearerToken(String oauthToken) {
        return String.format("Bearer %s", oauthToken);
    }

    /**
     * Each branch ends in exactly one call to onToken or onFailure.
     */
    void signInSilently() {
        GoogleSignInOptions.a builder = new GoogleSignInOptions.a(GoogleSignInOptions.q);
        builder.d(TaskHelper.getClientId());
        builder.b();
        GoogleSignInOptions gso = builder.a();
        h_2<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.a.a(context, gso).p();
        // When this holds, the callback runs before signInSilently returns; otherwise it is only
        // reached through the lambda below.
        if (task.m()) {
            GoogleSignInAccount account = task.i();
            if (account != null) {
                String oauthToken = account.u();
                String token = formatBearerToken(oauthToken);
                callback.onToken(token);
            } else {
                callback.onFailure();
            }
        } else {
            task.b(completed -> {
                try {
                    String oauthToken;
                    GoogleSignInAccount account = completed.j(b.class);
                    if (account != null) {
                        oauthToken = account.u();
                        String token = formatBearerToken(oauthToken);
                        callback.onToken(token);
                    } else {
                        callback.onFailure();
                    }
                } catch (b exception) {
                    // The failure code is only logged; the callback gets no detail beyond
                    // onFailure.
                    Log.e("appGoogleClient", "silentSignIn: failed code=" + exception.a());
                    callback.onFailure();
                }
            });
        }
    }
}
