package com.calsato.android.auth.dto;

import i.c.c.x.c;

/**
 * subscriptionValid and subscriptionExpiry stay false and 0 unless assigned.
 */
public class UserInfo {

    @c("uuid")
    public String uuid;
    @c("email")
    public String email;
    @c("subscription_valid")
    public boolean subscriptionValid;
    @c("subscription_expiry")
    public long subscriptionExpiry;
}
