/*
 * Starts a fresh sync server before every test, points the app's settings at it and sets Firebase
 * up, then stops it after the test. JUnit runs startServer before and stopServer after each test
 * method, so the server field holds a running server only between them.
 */
package com.calsato.android.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calsato.android.AppFixture;
import com.calsato.server.SyncServer;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;

/**
 * Base of the tests that run against the sync server's stand-in: starts it, points the app at it
 * and sets Firebase up as a device does; signs the Google account out after each test.
 */
public abstract class ServerFixture extends AppFixture {

    protected SyncServer server;

    @Before
    public void startServer() throws IOException {
        // The address actually used is read back through getBaseUrl, so no test builds the URL
        // from a port itself.
        server = SyncServer.start(0);
        pointAt(context, server);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.jj.wancheng.firebaseinitprovider");
    }

    @After
    public void stopServer() {
        zbn.zbc(context).zbd();
        server.stop();
    }

    static void pointAt(Context context, SyncServer server) {
        // commit writes synchronously, so the URL is stored before the test body reads settings.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_sync_server_url", server.getBaseUrl()).commit();
    }
}
