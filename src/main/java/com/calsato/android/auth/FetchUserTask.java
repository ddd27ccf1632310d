package com.calsato.android.auth;

import android.content.Context;

import com.calsato.android.auth.dto.UserInfo;
import com.calsato.android.util.AppPreferences;

import i.b.a.a;

import java.lang.ref.WeakReference;

public class FetchUserTask {
    private WeakReference<Context> contextRef;
    private a task;
    private String authToken;
    private FetchUserListener listener;

    public interface FetchUserListener {
        void onUserReceived(UserInfo userInfo);
    }

    public void cancel() {
        if (task != null) {
            task.k();
        }
    }

    public FetchUserTask(Context context, FetchUserListener listener, String authToken) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.authToken = authToken;

        a.d<UserInfo> builder = new a.d<>();
        builder.b(() -> authToken == null ? null : fetchUser());
        builder.c(this::onUserFetched);
        task = builder.a();
    }

    private UserInfo fetchUser() {
        Context context = contextRef.get();
        AppServerClient client = new AppServerClient(context);

        UserInfo userInfo = client.createUser(this.authToken);
        if (userInfo != null) {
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
