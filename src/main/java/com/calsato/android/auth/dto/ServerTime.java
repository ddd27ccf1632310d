/*
 * Gson holder for the server's "time" value, read as a double and 0 when the key is absent.
 */
package com.calsato.android.auth.dto;

import com.google.gson.annotations.SerializedName;

public class ServerTime {

    @SerializedName("time") public double time;
}
