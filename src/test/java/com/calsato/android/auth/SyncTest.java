/*
 * Drives the app's screens through Robolectric and simulated taps, then checks the results in
 * local repositories and preferences and by calling the server's HTTP API directly as other
 * devices of the same user. The call, changes, serverItem, serverUpdate and serverDelete helpers
 * build and send those requests, and idToken and account give the app and every request the same
 * identity. Results arrive asynchronously, so the tests wait on conditions with waitFor rather
 * than for fixed times.
 */
package com.calsato.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calsato.android.FbMessagingService;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.activities.SettingsActivity;
import com.calsato.android.activities.SubscriptionActivity;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.fragment.SubscriptionOneFragment;
import com.calsato.android.fragment.SubscriptionTwoFragment;
import com.calsato.android.fragment.TaskListFragment;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;
import com.calsato.server.SyncServer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jj.wancheng.R;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Set;

/**
 * Sign-in, sync, push, account deletion and error reports against the sync server's stand-in;
 * the user is Google account 1001.
 */
public class SyncTest extends ServerFixture {

    @Test
    public void signsInAndGetsTheServerAccount() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_premium_upgrade, 0);
        // Robolectric only records the intent the menu action started, so the activity is built
        // from that recorded intent.
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        fragment(activity, SubscriptionOneFragment.class).getView().findViewById(R.id.next).performClick();
        // The account is not stored here; the app has to take it from the sign-in result alone.
        SubscriptionTwoFragment two = signInWith(activity, new Intent().putExtra("googleSignInAccount", account(context, false)));

        // The monthly button is enabled only after the server has answered, so the email and uuid
        // checks below see the finished sign-in.
        waitFor(() -> two.getView().findViewById(R.id.monthly).isEnabled());
        assertEquals("1001@mail.example", ((TextView) two.getView().findViewById(R.id.email_address)).getText().toString());
        assertEquals("1001@mail.example", AppPreferences.getUserEmail(context));
        // The uuid is fetched as device "other" and still equals the app's, so the server account
        // is per user, not per device.
        assertEquals(call(server, "GET", "users", null, "other").get("uuid").getAsString(), AppPreferences.getUserUuid(context));
    }

    @Test
    public void syncNowSendsTheListsAndASecondInstallReceivesThem() {
        subscribe(server);
        account(context, true);
        SubTaskList home = newList("Home");
        Task task = new Task(home.getSubTaskListId(), "Water plants", "");
        // A reminder one day ahead, so the second install must schedule an alarm for it after its
        // pull, as the last assertion checks.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        task.setReminderEnabled(true);
        task.setDueDateEnabled(true);
        task.setReminder(tomorrow);
        new TaskRepo(context).create(task, false);
        new SubTaskRepo(context).create(new SubTask(task.getTaskId(), "Fill can", false), false);
        syncNow();
        // A uuid on the task shows it was uploaded.
        assertNotNull(new TaskRepo(context).getAll().get(0).getUuid());

        // Another install: empty database and settings, so another Device-Uuid.
        OpenHelperManager.getHelper(context).close();
        // Clearing the held helper makes the next getHelper open a new one over the recreated
        // database instead of reusing the closed one.
        OpenHelperManager.setHelper(null);
        context.deleteDatabase("Tasks.db");
        // Clearing the preferences also removes the server URL, so it is set again on the next
        // line.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        pointAt(context, server);
        // Old alarms and dialogs are dropped so the final alarm check and syncNow's dialog wait
        // see only what the second install produces.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();
        ShadowDialog.reset();
        account(context, true);
        syncNow();
        assertEquals("Home", new TaskListRepo(context).getAll().get(0).getTitle());
        // The first install's ids survive the round trip; the second install does not make new
        // ones.
        assertEquals(home.getSubTaskListId(), new SubTaskListRepo(context).getAll().get(0).getSubTaskListId());
        assertEquals(home.getSubTaskListId(), new TaskRepo(context).getAll().get(0).getSubTaskListId());
        assertEquals("Fill can", new SubTaskRepo(context).getAll().get(0).getTitle());
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void syncsOnOpenPullToRefreshAndClose() {
        syncingUser();
        // With sync on open enabled, setting up MainActivity is enough to start the first upload.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_sync_on_open", true).commit();
        Task task = newTask(newList("Home"), "Water plants");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A uuid plus a cleared in-progress flag means the first sync has fully ended, not just
        // started.
        waitFor(() -> stored(task).getUuid() != null && !AppPreferences.isSyncInProgress(context));

        String uuid = stored(task).getUuid();
        JsonObject item = serverItem("tasks", uuid);
        item.addProperty("title", "Water the plants");
        // The edit is sent as another device, so only a pull can bring it to this install.
        serverUpdate("tasks", item);
        // The refresh handler is called directly instead of performing the swipe gesture.
        fragment(main.get(), TaskListFragment.class).onRefresh();
        waitFor(() -> stored(task).getTitle().equals("Water the plants") && !AppPreferences.isSyncInProgress(context));

        Task local = stored(task);
        local.setTitle("Water all plants");
        new TaskRepo(context).update(local);
        // Pausing and stopping the activity must push the local title edit; the wait below passes
        // only once the server holds it.
        main.pause().stop();
        waitFor(() -> serverItem("tasks", uuid).get("title").getAsString().equals("Water all plants") && !AppPreferences.isSyncInProgress(context));
    }

    @Test
    public void deletesGoUpAndTheServersDeletesComeDown() {
        syncingUser();
        SubTaskList home = newList("Home");
        Task mine = newTask(home, "Mine");
        Task theirs = newTask(home, "Theirs");
        // work is the task list id above the Work sub-task list; it is deleted below through
        // TaskListRepo.
        long work = newList("Work").getParentTaskListId();
        // This first sync gives every item a server uuid, which the server-side deletes below
        // need.
        sync(context, new long[1]);
        TaskListRepo lists = new TaskListRepo(context);
        new TaskRepo(context).delete(stored(mine), false);
        lists.delete(lists.getByTaskListId(work), false);
        // Local deletes only flag the rows; they remain until a sync.
        assertTrue(stored(mine).isDeleted() && lists.getByTaskListId(work).isDeleted());
        // The uuids are saved now because the rows are gone after the next sync.
        String[] uuids = {stored(mine).getUuid(), lists.getByTaskListId(work).getUuid()};
        serverDelete("tasks", stored(theirs).getUuid());
        serverDelete("subtasklists", new SubTaskListRepo(context).getBySubTaskListId(home.getSubTaskListId()).getUuid());

        // One sync both uploads the flagged deletes and applies the other device's deletes; every
        // affected row is then removed locally.
        sync(context, new long[1]);
        assertNull(stored(mine));
        assertNull(stored(theirs));
        assertNull(lists.getByTaskListId(work));
        assertNull(new SubTaskListRepo(context).getBySubTaskListId(home.getSubTaskListId()));
        // The server keeps deleted items, marked is_deleted, and still returns them in a full
        // pull.
        assertTrue(serverItem("tasks", uuids[0]).get("is_deleted").getAsBoolean());
        assertTrue(serverItem("tasklists", uuids[1]).get("is_deleted").getAsBoolean());
    }

    @Test
    public void aLapsedSubscriptionStopsTheSyncWithTheExpiredNotice() {
        // The user exists on the server but has bought nothing.
        call(server, "POST", "users", user(), "other");
        account(context, true);
        AppPreferences.setUserSyncEnabled(context, true);
        Task task = newTask(newList("Home"), "Water plants");
        // The stored expiry is within a day: the server is asked, and it has no subscription.
        AppPreferences.setPremiumExpiry(context, System.currentTimeMillis() + 3600000L);
        // Starting at -2 tells an untouched value apart from both expected results, 0 and -1.
        long[] told = {-2};
        sync(context, told);
        // The listener got timestamp 0 and nothing was uploaded, so the sync stopped before any
        // syncer ran.
        assertEquals(0, told[0]);
        assertNull(stored(task).getUuid());
        // The expired notice is shown by MainActivity under the tag PremiumExpiredDialog.
        assertNotNull(Robolectric.setupActivity(MainActivity.class).getSupportFragmentManager().findFragmentByTag("PremiumExpiredDialog"));

        // Without a token the sync ends at once, and so does one asked while another runs.
        zbn.zbc(context).zbd();
        // Thirty days, 2,592,000,000 ms ahead, is outside the one-day window, so the expiry alone
        // no longer ends this sync.
        AppPreferences.setPremiumExpiry(context, System.currentTimeMillis() + 30 * 86400000L);
        sync(context, told);
        assertEquals(-1, told[0]);
        assertFalse(AppPreferences.isSyncInProgress(context));
        // The flag is set by hand as if another sync were running; the sync below must still leave
        // it cleared.
        AppPreferences.setSyncInProgress(context, true);
        sync(context, told);
        assertFalse(AppPreferences.isSyncInProgress(context));
    }

    /** A syncer given no token skips its work and reports nothing changed, so the sync ends. */
    @Test
    public void syncersWithoutATokenEndTheSync() {
        // No listener is given, so only the in-progress flag shows the end.
        SyncManager manager = new SyncManager(context, null);
        // No SyncManager.sync call sets the flag here; the wait passes only once the syncers clear
        // it.
        AppPreferences.setSyncInProgress(context, true);
        new TaskListSync(context, manager, null).start();
        new SubTaskListSyncer(context, manager, null).start();
        new TaskSync(context, manager, null).start();
        new SubTaskSync(context, manager, null).start();
        waitFor(() -> !AppPreferences.isSyncInProgress(context));
    }

    @Test
    public void aPushMessageStartsASyncAndANewTokenIsStored() {
        syncingUser();
        Task task = newTask(newList("Home"), "Water plants");
        FbMessagingService service = Robolectric.setupService(FbMessagingService.class);
        // The new token must be stored at once, before any sync.
        service.onNewToken("push-token-2");
        assertEquals("push-token-2", AppPreferences.getFcmToken(context));
        Bundle message = new Bundle();
        // The message carries only a sync_code entry; the test passes once the sync it starts has
        // uploaded the task.
        message.putString("sync_code", "2");
        service.onMessageReceived(new RemoteMessage(message));
        waitFor(() -> stored(task).getUuid() != null && !AppPreferences.isSyncInProgress(context));
    }

    @Test
    public void deleteAccountFromSettings() {
        syncingUser();
        SubTaskList home = newList("Home");
        sync(context, new long[1]);
        // The listener is invoked directly with a null preference, as no real click happens.
        settings(context).findPreference("pref_key_logout").getOnPreferenceClickListener().onPreferenceClick(null);
        // The positive button confirms the deletion in the dialog the listener opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !AppPreferences.isUserSyncEnabled(context));
        // call returns null for a refused request, so the server no longer has this user.
        assertNull(call(server, "GET", "users", null, "other"));
        // The local list is kept but loses its server uuid.
        assertNull(new SubTaskListRepo(context).getBySubTaskListId(home.getSubTaskListId()).getUuid());
        assertEquals(0, AppPreferences.getPremiumExpiry(context));
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsProbeShowsTheServerTime() {
        account(context, true);
        AppPreferences.setUserSyncEnabled(context, true);
        settings(context).findPreference("pref_key_about_version").getOnPreferenceClickListener().onPreferenceClick(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.about_debug_info).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // String.valueOf turns a missing toast into "null" instead of throwing while waiting.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Probe success: "));
    }

    @Test
    public void aSignInErrorIsShownAndReported() {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Status 12500 arrives as the sign-in result, and its code is shown in the email field.
        SubscriptionTwoFragment two = signInWith(activity, new Intent().putExtra("googleSignInStatus", new Status(12500)));
        assertEquals("Error (statusCode: 12500)", ((TextView) two.getView().findViewById(R.id.email_address)).getText().toString());
        // Exactly one error report must reach the server, and it must carry the exception's stack
        // trace.
        waitFor(() -> server.getErrorReports().size() == 1);
        assertTrue(server.getErrorReports().get(0).get("stack_trace").getAsString().contains("ApiException"));

        // A sign-in whose server account can't be had shows the error and leaves sign-in open.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_sync_server_url", "http://127.0.0.1:1/api/v1/").commit();
        signInWith(activity, new Intent().putExtra("googleSignInAccount", account(context, false)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The button is enabled again, so the user can retry.
        assertTrue(two.getView().findViewById(R.id.sign_in_button).isEnabled());
    }

    private Task stored(Task task) {
        // Reloads the row by id; it returns null once the row is deleted, which the delete test
        // relies on.
        return new TaskRepo(context).getById(task.getId());
    }

    /** A subscriber whose sync was turned on earlier; the server still decides if sync may run. */
    private void syncingUser() {
        subscribe(server);
        account(context, true);
        AppPreferences.setUserSyncEnabled(context, true);
    }

    private static SubscriptionTwoFragment signInWith(SubscriptionActivity activity, Intent result) {
        SubscriptionTwoFragment two = fragment(activity, SubscriptionTwoFragment.class);
        ((ViewGroup) two.getView().findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // The result is matched to the recorded intent, so it reaches the fragment as the sign-in
        // activity's answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        return two;
    }

    private static PreferenceFragment settings(Context context) {
        // Settings are reached through the navigation menu, as a user would reach them.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The preferences sit in a framework PreferenceFragment under the content view, so the
        // framework fragment manager is queried, not the support one.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Runs a sync as the app's own triggers do; told gets the timestamp of an expired notice. */
    private static void sync(Context context, long[] told) {
        boolean[] ended = {false};
        // Either onAllIds or onTimestamp ends the wait; progress updates are ignored.
        new SyncManager(context, new SyncManager.SyncListener() {
            public void onAllIds(Set<Long> a, Set<Long> b, Set<Long> c, Set<Long> d) {
                ended[0] = true;
            }

            public void onProgress(int progress) {
            }

            public void onTimestamp(long timestamp) {
                told[0] = timestamp;
                ended[0] = true;
            }
        }).sync(false);
        waitFor(() -> ended[0]);
    }

    /** The upgrade screen once the server has answered: Next, then Sync now on the sync page. */
    private static void syncNow() {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        SubscriptionTwoFragment two = fragment(activity, SubscriptionTwoFragment.class);
        // Next is enabled only after the server has answered.
        waitFor(() -> two.getView().findViewById(R.id.next).isEnabled());
        two.getView().findViewById(R.id.next).performClick();
        activity.findViewById(R.id.sync_now).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The progress view's field is read through reflection.
        assertEquals(4, (int) ReflectionHelpers.getField(activity.findViewById(R.id.sync_progress), "progress"));
        // Dismissing the dialog and finishing the activity let a second syncNow wait for its own
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        activity.finish();
    }

    /** The server's copy of an item, as a new device of the user gets it. */
    private JsonObject serverItem(String kind, String uuid) {
        // Asking as device "reader" with last_synced 0 returns every item of the kind; a missing
        // uuid fails the test.
        for (JsonElement item : call(server, "PUT", kind, changes(kind, null), "reader").getAsJsonArray("updated")) {
            if (uuid.equals(item.getAsJsonObject().get("uuid").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + uuid);
    }

    /** Another device of the user sends its change of an item. */
    private void serverUpdate(String kind, JsonObject item) {
        // The device name "other" differs from the app's own, so the app sees the change as coming
        // from elsewhere.
        call(server, "PUT", kind, changes(kind, item), "other");
    }

    /** Another device of the user deletes an item. */
    private void serverDelete(String kind, String uuid) {
        // The current server copy is resent with only is_deleted changed, so its other fields stay
        // as the server has them.
        JsonObject item = serverItem(kind, uuid);
        item.addProperty("is_deleted", true);
        serverUpdate(kind, item);
    }

    private static JsonObject changes(String kind, JsonObject item) {
        // Builds the changes body, e.g. changes("tasks", null) gives {"tasks":[],"last_synced":0}.
        JsonObject request = new JsonObject();
        request.add(kind, new JsonArray());
        if (item != null) {
            request.getAsJsonArray(kind).add(item);
        }
        request.addProperty("last_synced", 0);
        return request;
    }

    private static JsonObject user() {
        // The user is created from the id token alone.
        JsonObject user = new JsonObject();
        user.addProperty("id_token", idToken());
        return user;
    }

    /** The user buys a month on the server, as the app's purchase path posts it. */
    public static void subscribe(SyncServer server) {
        call(server, "POST", "users", user(), "other");
        JsonObject purchase = new JsonObject();
        purchase.addProperty("purchase_token", "token-1001");
        // The purchase is granted before it is posted, so the server accepts token-1001.
        server.grantPurchase("token-1001");
        purchase.addProperty("sku", "tasks_sub_one_month");
        call(server, "POST", "subscription", purchase, "other");
    }

    /** Calls the server as the given device of the user; null when it refuses. */
    private static JsonObject call(SyncServer server, String method, String path, JsonElement body, String device) {
        try {
            // The Device-Uuid header names the calling device, while every request carries the
            // same user token.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Device-Uuid", device);
            connection.setRequestProperty("Authorization", "Bearer " + idToken());
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status of 400 or above gives null without reading the body, e.g. GET users after
            // the account was deleted.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // Wrapping the IOException spares callers and lambdas from declaring it.
            throw new RuntimeException(e);
        }
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type among the support manager's fragments; none fails
        // the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String idToken() {
        String claims = "{\"sub\":\"1001\",\"email\":\"1001@mail.example\"}";
        // Three dot-separated parts: a fixed first part, the claims base64url-encoded without
        // padding or line breaks, and a literal "sig"; the claims match account() and the email
        // checked in the tests.
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig";
    }

    /** The Google account as the sign-in library receives it; stored as the signed-in one if asked. */
    public static GoogleSignInAccount account(Context context, boolean store) {
        try {
            // expirationTime is one hour from now in seconds, e.g. 5,000,000 ms gives 5000 + 3600
            // = 8600.
            GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1001\",\"tokenId\":\"" + idToken() + "\",\"email\":\"1001@mail.example\",\"expirationTime\":\""
                    + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":[\"email\",\"profile\",\"openid\"],\"obfuscatedIdentifier\":\"1001\"}");
            if (store) {
                // Only with store is the account passed to zbn.zbc(context).zbe with the app's
                // sign-in options.
                zbn.zbc(context).zbe(TaskHelper.getSignInOptions(), account);
            }
            return account;
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped to keep callers' signatures plain.
            throw new RuntimeException(e);
        }
    }
}
