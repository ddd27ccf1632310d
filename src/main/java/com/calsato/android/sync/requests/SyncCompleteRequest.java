/*
 * A two-key JSON body, has_changes and fcm_token, built from the constructor's values.
 */
package com.calsato.android.sync.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST sync_complete: whether this run changed anything, and this device's push token.
 */
public class SyncCompleteRequest {
    /**
     * A primitive, so Gson always writes true or false, never null.
     */
    @SerializedName("has_changes")
    public boolean hasChanges;
    @SerializedName("fcm_token")
    public String fcmToken;

    public SyncCompleteRequest(boolean hasChanges, String fcmToken) {
        this.hasChanges = hasChanges;
        this.fcmToken = fcmToken;
    }
}
