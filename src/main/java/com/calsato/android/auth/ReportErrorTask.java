/*
 * Renders an exception's full stack trace to text when constructed, then on an AsyncTask
 * background thread sends it with the user id through AppServerClient.reportError, ignoring the
 * result.
 */
package com.calsato.android.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.calsato.android.sync.requests.ReportErrorRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

/**
 * Async task to report error to server.
 */

public class ReportErrorTask extends AsyncTask<Void, Void, Void>  {

    /**
     * Held weakly so a pending report does not keep the context alive; get() may then return null.
     */
    private WeakReference<Context> contextRef;
    private String userId;
    private String stackTrace;

    public ReportErrorTask(Context context, String userId, Exception e) {
        contextRef = new WeakReference<>(context);
        this.userId = userId;
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        stackTrace = sw.toString();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        AppServerClient client = new AppServerClient(contextRef.get());
        Context context = contextRef.get();
        client.reportError(new ReportErrorRequest(context, userId, stackTrace));

        return null;
    }
}
