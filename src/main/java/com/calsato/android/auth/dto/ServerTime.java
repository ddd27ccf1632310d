package com.calsato.android.auth.dto;

import i.c.c.x.c;

/**
 * time is a primitive double, so it holds 0.0 unless assigned.
 */
public class ServerTime {

    @c("time") public double time;
}
