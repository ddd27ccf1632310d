/*
 * Gson holder for account data. The primitive subscription fields read as false and 0 when their
 * keys are absent, while uuid and email stay null.
 */
package com.calsato.android.auth.dto;

import com.google.gson.annotations.SerializedName;

public class UserInfo {

    @SerializedName("uuid")
    public String uuid;
    @SerializedName("email")
    public String email;
    @SerializedName("subscription_valid")
    public boolean subscriptionValid;
    @SerializedName("subscription_expiry")
    public long subscriptionExpiry;
}
