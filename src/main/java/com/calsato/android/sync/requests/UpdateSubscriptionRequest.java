/*
 * Gson turns the constructor's two strings into the purchase_token and sku keys. Both are stored
 * exactly as given.
 */
package com.calsato.android.sync.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST subscription: the purchase to record for the signed-in user.
 */
public class UpdateSubscriptionRequest {
    @SerializedName("purchase_token")
    public String purchaseToken;
    @SerializedName("sku")
    public String sku;

    public UpdateSubscriptionRequest(String purchaseToken, String sku) {
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }
}
