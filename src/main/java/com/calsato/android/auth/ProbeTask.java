package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.EmptyResponse;

import i.b.a.a;

import java.lang.ref.WeakReference;

public class ProbeTask {
    private WeakReference<Context> contextRef;
    private a task;
    private String authToken;
    private ProbeListener listener;

    public interface ProbeListener {
        void onProbeResult(boolean result);
    }

    public void cancel() {
        if (task != null) {
            task.k();
        }
    }

    public ProbeTask(Context context, ProbeListener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;

        a.d<Boolean> builder = new a.d<>();
        builder.b(() -> {
            fetchToken();
            return authToken == null ? null : probeInBackground();
        });
        builder.c(this::onProbeFinished);
        task = builder.a();
    }

    private Boolean probeInBackground() {
        Context context = contextRef.get();
        AppServerClient client = new AppServerClient(context);

        EmptyResponse response = client.deleteUser(authToken);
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

    protected void onProbeFinished(Boolean result) {
        if (listener != null) {
            listener.onProbeResult(result);
        }
    }

}
