/*
 * Drives DeveloperActivity through the menu entry MainActivity has for it. Its local-data buttons
 * are checked against the repos and preferences, and its server buttons against the server field
 * ServerFixture supplies. open() selects developer_settings on a freshly set-up MainActivity and
 * builds the activity from the intent that was started, so the test fails if that item stops
 * launching it. The second test subscribes, signs in and turns sync on before opening.
 */
package com.calsato.android.activities;

import static com.calsato.android.auth.SyncTest.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.calsato.android.auth.ServerFixture;
import com.calsato.android.auth.SyncTest;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.util.AppPreferences;
import com.jj.wancheng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;


public class DeveloperActivityTest extends ServerFixture {

    @Test
    public void opensFromItsHiddenMenuItemAndItsDataButtonsWork() {
        SubTaskList home = newList("Home");
        // newList made the only task list, so index 0 is that list.
        TaskList list = new TaskListRepo(context).getAll().get(0);
        // A non-null uuid is stored so the reset button's effect shows up later as null.
        list.setUuid("uuid-1");
        new TaskListRepo(context).update(list);
        // A non-zero launch count, so the reset to 0 further down can be observed.
        AppPreferences.setUserAppLaunches(context, 7);
        DeveloperActivity developer = open();

        developer.findViewById(R.id.create_playstore_data).performClick();
        developer.findViewById(R.id.btn_add_tasks).performClick();
        shadowOf(developer).clickMenuItem(R.id.action_refresh);
        // The counts appear only after action_refresh. Only the first three lines are checked, and
        // the SubTasks line is left open.
        assertTrue(text(developer, R.id.txt_no_items).startsWith("Tasklists: 9\nSubTaskLists: 11\nTasks: 64\n"));
        developer.findViewById(R.id.btn_show_alarm).performClick();
        // The alarm button is checked by the activity it starts, not by anything shown on screen.
        assertEquals(AlarmActivity.class.getName(), shadowOf(developer).getNextStartedActivity().getComponent().getClassName());
        developer.findViewById(R.id.btn_reset_uuid).performClick();
        // Read back from the repo, so the stored value is checked rather than the earlier object.
        assertNull(new TaskListRepo(context).getByTaskListId(home.getParentTaskListId()).getUuid());
        developer.findViewById(R.id.btn_delete_all).performClick();
        assertEquals("Tasklists: 0\nSubTaskLists: 0\nTasks: 0\nSubTasks: 0", text(developer, R.id.txt_no_items));

        developer.findViewById(R.id.btn_reset_app_launches).performClick();
        assertEquals(0, AppPreferences.getAppLaunches(context));
        // The toggle is checked against its starting value and then restored by hand, so the test
        // leaves the preference as it found it.
        boolean seen = AppPreferences.isSeenOrderHelp(context);
        developer.findViewById(R.id.seen_reorder_help).performClick();
        assertEquals(!seen, AppPreferences.isSeenOrderHelp(context));
        AppPreferences.setSeenOrderHelp(context, seen);
        // After the refresh the preference must still hold the restored value.
        shadowOf(developer).clickMenuItem(R.id.action_refresh);
        assertEquals(seen, AppPreferences.isSeenOrderHelp(context));
    }

    @Test
    public void itsServerButtonsSyncGetTheUserAndProbe() {
        SyncTest.subscribe(server);
        account(context, true);
        AppPreferences.setUserSyncEnabled(context, true);
        newList("Home");
        DeveloperActivity developer = open();

        developer.findViewById(R.id.btn_get_user).performClick();
        // The user info arrives from a background call, so the test polls until the field shows
        // the expected address.
        waitFor(() -> text(developer, R.id.user_info).equals("1001@mail.example"));
        // The same call must also have stored a premium expiry later than now.
        assertTrue(AppPreferences.getPremiumExpiry(context) > System.currentTimeMillis());
        developer.findViewById(R.id.btn_probe).performClick();
        waitFor(() -> !text(developer, R.id.txt_probe).isEmpty());
        developer.findViewById(R.id.btn_sync).performClick();
        // Done only when the list has a uuid from the server and the in-progress flag is cleared.
        waitFor(() -> new TaskListRepo(context).getAll().get(0).getUuid() != null && !AppPreferences.isSyncInProgress(context));
        shadowOf(developer).clickMenuItem(R.id.action_refresh);
        assertNotEquals("Never", text(developer, R.id.txt_last_sync));
        developer.findViewById(R.id.btn_reset_last_sync).performClick();
        // The reset shows Never at once, with no refresh needed.
        assertEquals("Never", text(developer, R.id.txt_last_sync));
    }

    private DeveloperActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.developer_settings));
        // getNextStartedActivity gives the Intent that MainActivity started, and setup takes the
        // activity through create, start and resume.
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A found btn_sync shows the layout was inflated.
        assertNotNull(developer.findViewById(R.id.btn_sync));
        return developer;
    }

    private static String text(DeveloperActivity developer, int id) {
        // The view must be a TextView; its text is returned as a String.
        return ((TextView) developer.findViewById(id)).getText().toString();
    }
}
