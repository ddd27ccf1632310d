/*
 * Gson serializes this to a JSON object with one id_token field holding the constructor's token.
 */
package com.calsato.android.sync.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST users: the Google id token the server knows the user by.
 */
public class CreateUserRequest {
    @SerializedName("id_token")
    public String idToken;

    public CreateUserRequest(String idToken) {
        this.idToken = idToken;
    }
}
