/*
 * Holds an error report that Gson writes under the user_id, stack_trace and app_version keys.
 */
package com.calsato.android.sync.requests;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST error. The app version is read from the context when there is one.
 */
public class ReportErrorRequest {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("stack_trace")
    public String stackTrace;
    @SerializedName("app_version")
    public String appVersion;

    public ReportErrorRequest(Context context, String userId, String stackTrace) {
        this.userId = userId;
        this.stackTrace = stackTrace;
        // Without a context appVersion stays null, as it does when the package lookup fails. Gson
        // leaves null fields out by default.
        if (context != null) {
            try {
                // Flags 0 asks only for the basic PackageInfo, whose versionName is the manifest's
                // version name.
                this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                this.appVersion = null;
            }
        }
    }
}
