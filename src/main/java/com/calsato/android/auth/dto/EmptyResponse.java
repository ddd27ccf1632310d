/*
 * Has no fields, so Gson reading any JSON object into it keeps nothing.
 */
package com.calsato.android.auth.dto;

public class EmptyResponse {
}
