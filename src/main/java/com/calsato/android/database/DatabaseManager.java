/*
 * Each call returns OrmLite's shared helper through OpenHelperManager, which uses the given
 * context to create it on first use.
 */
package com.calsato.android.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Hands out the single DatabaseHelper of the process.
 */
public class DatabaseManager {

    public DatabaseHelper getHelper(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }
}
