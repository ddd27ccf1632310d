/*
 * A developer screen that runs test and maintenance actions against local data, app preferences
 * and the server, and shows the current values. Buttons start a sync, load user info or the server
 * time, fetch the FCM token, reset timestamps, UUIDs or launch counts, and create or delete test
 * data. Results arrive through the listener callbacks, which log them and write them to views or
 * preferences. The `initializing` flag stops the switch listeners from acting while the code
 * itself sets the switches. Actions that change data call setResult(RESULT_OK, launchIntent) so
 * the calling screen can reload.
 */
package com.calsato.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jj.wancheng.R;
import com.calsato.android.auth.ServerTimeLoader;
import com.calsato.android.auth.SyncManager;
import com.calsato.android.auth.UserInfoLoader;
import com.calsato.android.auth.dto.ServerTime;
import com.calsato.android.auth.dto.UserInfo;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.util.TaskNotifications;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Activity to perform developer tasks.
 */
public class DeveloperActivity extends AppCompatActivity implements SyncManager.SyncListener, UserInfoLoader.Listener, ServerTimeLoader.Listener {

	/**
	 * Passed as the listener when SyncManager, UserInfoLoader and ServerTimeLoader are built, so
	 * their results come back to the callbacks below.
	 */
	private DeveloperActivity activity = this;
	private final Context context = this;
	private TaskListRepo taskListRepo;
	private TaskRepo taskRepo;
	private SubTaskListRepo subTaskListRepo;
	private SubTaskRepo subTaskRepo;
	/**
	 * Comes from the "sub_task_list_id" extra. -1 means no list was given, and the add-tasks
	 * button then refuses to run because it needs a value above 0.
	 */
	private long subTaskListId = -1;
	/**
	 * The intent this activity was started with, handed back unchanged in each setResult call.
	 */
	private Intent launchIntent;
	private TextView userInfoText;
	private TextView deviceUuidText;
	private TextView probeText;
	private TextView fcmText;
	private SwitchCompat reorderHelpSwitch;
	private SwitchCompat swipeHelpSwitch;
	private SwitchCompat rateDialogSwitch;
	private SwitchCompat premiumUpgradeSwitch;
	private SwitchCompat newListHelpSwitch;
	private SwitchCompat newTaskHelpSwitch;
	private SwitchCompat overdueHelpSwitch;
	private SwitchCompat supportedTasksSwitch;
	private SwitchCompat notificationWarningSwitch;
	/**
	 * True while the code sets switch states. Every switch listener returns at once while it is
	 * set, so filling the views does not toggle preferences.
	 */
	private boolean initializing;
	private AppCompatCheckBox premiumCheckBox;
	private AppCompatCheckBox backupCheckBox;
	private TextView databaseVersionText;
	private TextView lastShutdownText;

	@Override
	public void onAllIds(Set<Long> serverTaskListIds, Set<Long> serverSubTaskListIds, Set<Long> serverSubTaskListIdsOfTasks, Set<Long> serverTaskIdsOfSubTasks) {
		// Only logs the size of each of the four id sets. Nothing is stored or shown.
		Log.d("appDeveloperActivity", String.format("onSyncAllComplete: %s %s %s %s", serverTaskListIds.size(), serverSubTaskListIds.size(), serverSubTaskListIdsOfTasks.size(), serverTaskIdsOfSubTasks.size()));
	}

	@Override
	public void onServerTime(ServerTime serverTime) {
		// A null serverTime means the load gave no result, so probeText keeps its old text.
		if (serverTime != null) {
			Date localTime = new Date();
			// The delta is local epoch milliseconds minus the server value. The server value is
			// printed with %.4f because `time` is a floating-point field.
			Log.d("appDeveloperActivity", String.format("onProbe local: %s server: %.4f delta: %s", localTime.getTime(), serverTime.time, localTime.getTime() - serverTime.time));
			// The cast drops any fraction before Date reads the value as milliseconds, so 1500.9
			// becomes 1500.
			Date date = new Date((long) serverTime.time);
			probeText.setText(DateUtils2.formatTimestampSeconds(date));
		} else {
			Log.d("appDeveloperActivity", "onProbe response is NULL");
		}
	}

	@Override
	public void onUserInfo(UserInfo userInfo) {
		if (userInfo != null) {
			// %S prints subscriptionValid in upper case, for example TRUE.
			Log.d("appDeveloperActivity", String.format("onGetUserComplete: %s %S", userInfo.subscriptionExpiry, userInfo.subscriptionValid));
			Log.d("appDeveloperActivity", String.format("onGetUserComplete: %s", DateUtils2.formatTimestampSeconds(new Date(userInfo.subscriptionExpiry))));
			Log.d("appDeveloperActivity", String.format("onGetUserComplete now: %s", DateUtils2.formatTimestampSeconds(new Date())));
			// Stores the expiry and email so that showExpiry and other screens can read them
			// later. The email shown here is replaced by the user UUID on the next refresh.
			AppPreferences.setPremiumExpiry(context, userInfo.subscriptionExpiry);
			AppPreferences.setUserEmail(context, userInfo.email);
			userInfoText.setText(userInfo.email);
		} else {
			Log.d("appDeveloperActivity", "onGetUserComplete response is NULL");
		}
	}

	@Override
	public void onProgress(int progress) {
		Log.d("appDeveloperActivity", String.format("onSyncAllProgress: %s", progress));
	}

	@Override
	public void onTimestamp(long serverTime) {
		Log.d("appDeveloperActivity", String.format("onPremiumExpired: %s", serverTime));
		// Shows the localized premium-expired alert followed by the formatted server timestamp.
		Toast.makeText(context, String.format("%s: %s", getString(R.string.alert_premium_expired), DateUtils2.formatTimestamp(serverTime)), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView so the layout inflates
		// with it. Any value other than 1 or 2 keeps the default theme.
		int theme = AppPreferences.getTheme(this);
		switch (theme) {
			case 1:
				setTheme(R.style.AppTheme_Dark);
				break;

			case 2:
				setTheme(R.style.AppTheme_Black);
				break;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_developer);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		if (extras != null) {
			// Falls back to -1 when the extras lack the key.
			subTaskListId = extras.getLong("sub_task_list_id", -1);
		}
		taskListRepo = new TaskListRepo(this);
		taskRepo = new TaskRepo(this);
		subTaskListRepo = new SubTaskListRepo(this);
		subTaskRepo = new SubTaskRepo(this);

		// The title is set only when a list is found for the id, so with -1 and no match the
		// default title stays.
		SubTaskList subTaskList = subTaskListRepo.getBySubTaskListId(subTaskListId);
		if (subTaskList != null) {
			// Set title
			setTitle(subTaskList.getTitle());
		}
		// Raised before any listener is attached and lowered only after the first refreshViews, so
		// no switch callback can change a preference during setup.
		initializing = true;

		final Button support = findViewById(R.id.subscription);
		support.setOnClickListener(v -> {
			Intent i = new Intent(context, SubscriptionActivity.class);
			context.startActivity(i);
		});

		deviceUuidText = findViewById(R.id.device_uuid);

		final Button sync = findViewById(R.id.btn_sync);
		sync.setOnClickListener(v -> {
			// Sync runs only when the user-sync preference is on. setResult is called right after
			// starting the sync, not when it finishes.
			if (AppPreferences.isUserSyncEnabled(context)) {
				SyncManager syncManager = new SyncManager(context, activity);
				syncManager.sync(true);
				setResult(RESULT_OK, launchIntent);
			} else {
				Log.d("appDeveloperActivity", "User sync is disabled");
				Toast.makeText(context, "User sync is disabled", Toast.LENGTH_LONG).show();
			}
		});

		userInfoText = findViewById(R.id.user_info);

		final Button user = findViewById(R.id.btn_get_user);
		user.setOnClickListener(v -> {
			// A new loader is made on each tap. Its result arrives in onUserInfo.
			UserInfoLoader userInfoLoader = new UserInfoLoader(context, activity);
			userInfoLoader.start();
		});

		final Button resetLastSync = findViewById(R.id.btn_reset_last_sync);
		resetLastSync.setOnClickListener(v -> {
			// Clears the stored sync times and then redraws the last-sync text so it shows the
			// cleared state.
			AppPreferences.resetSyncTimestamps(context);
			showLastSync();
		});

		final Button resetUuid = findViewById(R.id.btn_reset_uuid);
		resetUuid.setOnClickListener(v -> {

			// Sets the UUID to null on every task list, sub task list, task and sub task, then
			// saves each table in one bulk update with the flag false.
			Log.d("appDeveloperActivity", "Reset UUIDs");
			List<TaskList> taskLists = taskListRepo.getAll();
			for (TaskList taskList : taskLists) {
				taskList.setUuid(null);
			}
			taskListRepo.updateBulk(taskLists, false);

			List<SubTaskList> subTaskLists = subTaskListRepo.getAll();
			for (SubTaskList subList : subTaskLists) {
				subList.setUuid(null);
			}
			subTaskListRepo.updateBulk(subTaskLists, false);

			List<Task> tasks = taskRepo.getAll();
			for (Task task : tasks) {
				task.setUuid(null);
			}
			taskRepo.updateBulk(tasks, false);

			List<SubTask> subTasks = subTaskRepo.getAll();
			for (SubTask subTask : subTasks) {
				subTask.setUuid(null);
			}
			subTaskRepo.updateBulk(subTasks, false);

			Toast.makeText(context, "UUIDs reset", Toast.LENGTH_LONG).show();
		});

		probeText = findViewById(R.id.txt_probe);

		final Button probe = findViewById(R.id.btn_probe);
		probe.setOnClickListener(v -> {
			// The reply arrives in onServerTime, which fills probeText.
			ServerTimeLoader serverTimeLoader = new ServerTimeLoader(context, activity);
			serverTimeLoader.start();
		});

		fcmText = findViewById(R.id.txt_fcm);

		final Button btnFcm = findViewById(R.id.btn_fcm);
		// The token request runs asynchronously. On failure only the error is logged and fcmText
		// is left as it was. On success the token is saved to preferences and shown.
		btnFcm.setOnClickListener(v -> FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
			if (!task.isSuccessful()) {
				Log.d("appDeveloperActivity", "getInstanceId failed", task.getException());
				return;
			}

			// Get new Instance ID token
			String token = task.getResult().getToken();
			AppPreferences.setFcmToken(context, token);
			// Log and show
			Log.d("appDeveloperActivity", String.format("FCM token: %s", token));
			fcmText.setText(token);
		}));

		premiumCheckBox = findViewById(R.id.user_premium_enabled);

		// The checkbox writes the user-sync preference. updatePremiumState then reads it back so
		// the box matches what was stored.
		premiumCheckBox.setOnClickListener(v -> {
			boolean enabled = premiumCheckBox.isChecked();
			Log.d("appDeveloperActivity", String.format("Premium enabled: %S", enabled));
			AppPreferences.setUserSyncEnabled(context, enabled);
			updatePremiumState();
		});

		final Button btnCreateList = findViewById(R.id.btn_create_task_list);
		// Create large task with sub lists
		btnCreateList.setOnClickListener(v -> {

			// Create a large task list
			long time = System.nanoTime();
			// Builds one task list with 4 sub lists titled "0" to "3" and 100 tasks in each, so
			// 400 tasks in all. Each sub list is created before its tasks so getSubTaskListId has
			// a value for them.
			TaskList taskList = new TaskList("Large Test List", androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary));
			taskListRepo.create(taskList);
			for (int i = 0; i < 4; i++) {
				SubTaskList subList = new SubTaskList(taskList);
				subList.setTitle(Integer.toString(i));
				subTaskListRepo.create(subList);

				List<Task> tasks = new ArrayList<>();
				for (int k = 0; k < 100; k++) {
					tasks.add(new Task(subList.getSubTaskListId(), String.format("Task %s", k), String.format("Quick note for task %s", k)));
				}
				taskRepo.createBulk(tasks, false);
			}

			// elapsedMillis measures from the System.nanoTime value taken before the first insert.
			Log.d("appDeveloperActivity", String.format("Create large task list in %.2f ms", DateUtils2.elapsedMillis(time)));
			Toast.makeText(context, String.format("TaskList created with ID: %s", taskList.getTaskListId()), Toast.LENGTH_LONG).show();
			setResult(RESULT_OK, launchIntent);
		});

		final Button btnAddTasks = findViewById(R.id.btn_add_tasks);
		// Add some tasks to the currently selected sub task list
		btnAddTasks.setOnClickListener(v -> {
			// Needs a sub task list id from the launch extras. Otherwise the toast explains why
			// nothing was added.
			if (subTaskListId > 0) {
				int taskCount = taskRepo.getCountBySubTaskListId(subTaskListId);
				// Numbering continues after the existing tasks. With 7 tasks already in the list,
				// start is 8 and end is 13, which creates "Task 8" to "Task 12".
				int start = taskCount + 1;
				int noTasks = 5;
				int end = start + noTasks;

				final List<Task> tasks = new ArrayList<>();
				Random random = new Random();
				for (int i = start; i < end; i++) {
					Task task = new Task(subTaskListId, String.format("Task %s", i), String.format("Quick note for task %s", i));

					// Add some sub tasks
					int noSubTasks = random.nextInt(4);
					for (int j = 1; j <= noSubTasks; j++) {
						subTaskRepo.create(new SubTask(task.getTaskId(), String.format("Sub task %s", j), random.nextBoolean()), false);
					}
					tasks.add(task);
				}
				// All five tasks are inserted together after the loop.
				taskRepo.createBulk(tasks, false);
				Toast.makeText(context, "Items added", Toast.LENGTH_LONG).show();
				setResult(RESULT_OK, launchIntent);
			} else {
				Toast.makeText(context, "We need a sub task list to add tasks", Toast.LENGTH_LONG).show();
			}
		});

		final Button btnPopulatePlayStore = findViewById(R.id.create_playstore_data);
		// Add some PlayStore sample data
		btnPopulatePlayStore.setOnClickListener(v -> {
			populateSampleData();
			Toast.makeText(context, "Data added", Toast.LENGTH_LONG).show();
			setResult(RESULT_OK, launchIntent);
		});

		final Button btnResetAppLaunches = findViewById(R.id.btn_reset_app_launches);
		btnResetAppLaunches.setOnClickListener(v -> {
			// Sets the launch count to 0 and redraws the text. The first-launch day and minute
			// values are not touched.
			AppPreferences.setUserAppLaunches(context, 0);
			showAppLaunches();
		});

		final Button btnDeleteAll = findViewById(R.id.btn_delete_all);
		// Removes all data in this order: tasks, sub tasks, sub task lists, then task lists, each
		// with the flag true. refreshViews then updates the counts shown.
		btnDeleteAll.setOnClickListener(v -> {

			// Delete all tasks
			List<Task> tasks = taskRepo.getAll();
			taskRepo.deleteBulk(tasks, true);

			// Delete all sub tasks
			List<SubTask> subTasks = subTaskRepo.getAll();
			subTaskRepo.deleteBulk(subTasks, true);

			// Delete all sub task lists
			List<SubTaskList> subTaskLists = subTaskListRepo.getAll();
			for (SubTaskList subList : subTaskLists) {
				subTaskListRepo.delete(subList, true);
			}

			// Delete all task lists
			List<TaskList> taskLists = taskListRepo.getAll();
			for (TaskList taskList : taskLists) {
				taskListRepo.delete(taskList, true);
			}
			refreshViews();
			setResult(RESULT_OK, launchIntent);
		});

		final Button btnShowAlarm = findViewById(R.id.btn_show_alarm);
		btnShowAlarm.setOnClickListener(v -> {
			List<Task> tasks = taskRepo.getAll();
			if (tasks.size() > 0) {
				Random random = new Random();
				// nextInt(size) picks an index from 0 to size-1. The size check above keeps size
				// from being 0, because nextInt(0) would throw.
				Task task = tasks.get(random.nextInt(tasks.size()));
				TaskNotifications.showAlarm(context, task);
			} else {
				Toast.makeText(context, "No tasks in database", Toast.LENGTH_SHORT).show();
			}
		});

		// Reflects only whether external storage is mounted, through
		// TaskHelper.isExternalStorageMounted.
		backupCheckBox = findViewById(R.id.backup_should_work);

		SwitchCompat all = findViewById(R.id.seen_all_help);
		// Sets each of the nine help switches to b. A switch that is already in that state raises
		// no change event. Each switch that does change runs its own listener, and that listener
		// flips the matching preference. The state of this master switch is never saved, and
		// refreshViews never sets it.
		all.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			reorderHelpSwitch.setChecked(b);
			swipeHelpSwitch.setChecked(b);
			rateDialogSwitch.setChecked(b);
			premiumUpgradeSwitch.setChecked(b);
			newListHelpSwitch.setChecked(b);
			newTaskHelpSwitch.setChecked(b);
			overdueHelpSwitch.setChecked(b);
			supportedTasksSwitch.setChecked(b);
			notificationWarningSwitch.setChecked(b);
		});

		reorderHelpSwitch = findViewById(R.id.seen_reorder_help);
		// Like the other help switches, this one flips the stored flag rather than writing b, then
		// reads it back through updateReorderSwitch. The switch always ends up showing the stored
		// value even if the two had drifted apart.
		reorderHelpSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			boolean seen = AppPreferences.isSeenOrderHelp(context);
			AppPreferences.setSeenOrderHelp(context, !seen);
			updateReorderSwitch();
		});

		swipeHelpSwitch = findViewById(R.id.seen_swipe_help);
		swipeHelpSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			// Same toggle-then-reread pattern, for the swipe help flag.
			boolean seen = AppPreferences.isSeenSwipeHelp(context);
			AppPreferences.setSeenSwipeHelp(context, !seen);
			updateSwipeSwitch();
		});

		rateDialogSwitch = findViewById(R.id.seen_rate_dialog);
		rateDialogSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			boolean seen = AppPreferences.isSeenRateDialog(context);
			AppPreferences.setSeenRateDialog(context, !seen);
			updateRateSwitch();
		});

		premiumUpgradeSwitch = findViewById(R.id.seen_premium_upgrade_dialog);
		premiumUpgradeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			// Flips the stored premium-dialog flag and then shows it again.
			boolean seen = AppPreferences.isSeenPremiumDialog(context);
			AppPreferences.setSeenPremiumDialog(context, !seen);
			updatePremiumUpgradeSwitch();
		});

		newListHelpSwitch = findViewById(R.id.seen_new_list_help);
		newListHelpSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			boolean seen = AppPreferences.isSeenNewListHelp(context);
			AppPreferences.setSeenNewListHelp(context, !seen);
			updateNewListSwitch();
		});

		newTaskHelpSwitch = findViewById(R.id.seen_new_task_help);
		newTaskHelpSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			boolean seen = AppPreferences.isSeenNewTaskHelp(context);
			AppPreferences.setSeenNewTaskHelp(context, !seen);
			updateNewTaskSwitch();
		});

		overdueHelpSwitch = findViewById(R.id.seen_overdue_help);
		overdueHelpSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			boolean seen = AppPreferences.isSeenOverdueHelp(context);
			AppPreferences.setSeenOverdueHelp(context, !seen);
			updateOverdueSwitch();
		});

		supportedTasksSwitch = findViewById(R.id.seen_supported_tasks);
		supportedTasksSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			// This switch is backed by the user-supported-tasks preference, not by a help flag,
			// but it toggles in the same way.
			boolean seen = AppPreferences.isUserSupportedTasks(context);
			AppPreferences.setUserSupportedTasks(context, !seen);
			updateSupportedSwitch();
		});

		notificationWarningSwitch = findViewById(R.id.seen_notification_warning);
		notificationWarningSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (initializing) {
				return;
			}
			// Flips the notification-warning flag and shows it again, like the other help
			// switches.
			boolean seen = AppPreferences.isSeenNotificationWarning(context);
			AppPreferences.setSeenNotificationWarning(context, !seen);
			updateNotificationSwitch();
		});

		databaseVersionText = findViewById(R.id.database_version);

		lastShutdownText = findViewById(R.id.last_shutdown);

		// Fills every view under the guard. onResume will call it again shortly after.
		refreshViews();
		// From here on, a tap on a help switch runs its listener. refreshViews raises the guard
		// again while it fills the views.
		initializing = false;
	}

	/**
	 * This reloads every view from preferences and the repositories. It is called from onCreate,
	 * onResume, the refresh menu item and after delete-all, so it runs twice when the activity
	 * first opens. The guard keeps its setChecked calls from toggling the preferences they show.
	 */
	private void refreshViews() {
		initializing = true;
		updatePremiumState();
		showLastSync();
		showExpiry();
		showAppLaunches();
		showItemCounts();
		updateBackupCheckBox();
		updateReorderSwitch();
		updateSwipeSwitch();
		updateRateSwitch();
		updatePremiumUpgradeSwitch();
		updateNewListSwitch();
		updateNewTaskSwitch();
		updateOverdueSwitch();
		updateSupportedSwitch();
		updateNotificationSwitch();
		showDatabaseVersion();
		showLastShutdown();
		// Lowering the guard here also ends the guard that onCreate raised, when refreshViews is
		// called from there.
		initializing = false;
	}

	private void showAppLaunches() {
		// Three separate preference values shown in one multi-line text.
		int appLaunches = AppPreferences.getAppLaunches(context);
		long daysSinceFirstLaunch = AppPreferences.getDaysSinceFirstLaunch(context);
		long minutesSinceFirstLaunch = AppPreferences.getMinutesSinceFirstLaunch(context);
		TextView appLaunchesText = findViewById(R.id.txt_app_launches);
		appLaunchesText.setText(String.format("App Launches:: %s\nDays since launch: %s\nMinutes since launch: %s", appLaunches, daysSinceFirstLaunch, minutesSinceFirstLaunch));
	}

	private void updateBackupCheckBox() {
		backupCheckBox.setChecked(TaskHelper.isExternalStorageMounted());
	}

	private void showDatabaseVersion() {
		// The version shown is a constant in this code, not a value read from the database at
		// runtime.
		databaseVersionText.setText(String.format(Locale.getDefault(), "%d", 21));
	}

	private void showExpiry() {
		// The stored expiry is read as epoch milliseconds by Date, the same unit that onUserInfo
		// stored.
		long expiry = AppPreferences.getPremiumExpiry(context);
		TextView expiryText = findViewById(R.id.txt_expiry);
		expiryText.setText(DateUtils2.formatTimestampSeconds(new Date(expiry)));
	}

	private void showLastShutdown() {
		Date lastShutdown = AppPreferences.getLastShutdown(context);
		// Shows the last shutdown time saved in preferences, formatted with its year.
		lastShutdownText.setText(DateUtils2.formatDateTimeWithYear(context, lastShutdown));
	}

	private void showLastSync() {
		TextView lastSyncText = findViewById(R.id.txt_last_sync);
		lastSyncText.setText(TaskHelper.getLastSyncTimeText(context));
	}

	private void showItemCounts() {
		TextView noItems = findViewById(R.id.txt_no_items);
		// Counts every row in each of the four repositories, across all lists.
		int noTaskLists = taskListRepo.getAllCount();
		int noSubTaskLists = subTaskListRepo.getAllCount();
		int noTasks = taskRepo.getAllCount();
		int noSubTasks = subTaskRepo.getAllCount();
		noItems.setText(String.format("Tasklists: %s\nSubTaskLists: %s\nTasks: %s\nSubTasks: %s", noTaskLists, noSubTaskLists, noTasks, noSubTasks));
	}

	private void updateNewListSwitch() {
		// Each update method sets its switch from the stored preference. They run under the guard,
		// or from a listener after the preference has already been flipped, so they never trigger
		// another flip.
		newListHelpSwitch.setChecked(AppPreferences.isSeenNewListHelp(context));
	}

	private void updateNewTaskSwitch() {
		newTaskHelpSwitch.setChecked(AppPreferences.isSeenNewTaskHelp(context));
	}

	private void updateNotificationSwitch() {
		notificationWarningSwitch.setChecked(AppPreferences.isSeenNotificationWarning(context));
	}

	private void updateOverdueSwitch() {
		overdueHelpSwitch.setChecked(AppPreferences.isSeenOverdueHelp(context));
	}

	private void updatePremiumUpgradeSwitch() {
		premiumUpgradeSwitch.setChecked(AppPreferences.isSeenPremiumDialog(context));
	}

	private void updateRateSwitch() {
		rateDialogSwitch.setChecked(AppPreferences.isSeenRateDialog(context));
	}

	private void updateReorderSwitch() {
		reorderHelpSwitch.setChecked(AppPreferences.isSeenOrderHelp(context));
	}

	private void updateSwipeSwitch() {
		swipeHelpSwitch.setChecked(AppPreferences.isSeenSwipeHelp(context));
	}

	private void updatePremiumState() {
		// The premium box shows the user-sync preference. userInfoText is set to the user UUID
		// here, which replaces any email shown by onUserInfo.
		premiumCheckBox.setChecked(AppPreferences.isUserSyncEnabled(this));
		deviceUuidText.setText(AppPreferences.getDeviceUuid(this));
		userInfoText.setText(AppPreferences.getUserUuid(this));
	}

	private void updateSupportedSwitch() {
		supportedTasksSwitch.setChecked(AppPreferences.isUserSupportedTasks(context));
	}

	/**
	 * Creates 8 task lists and 10 sub task lists at once. It collects 59 tasks and inserts them in
	 * one createBulk at the end. Each list is created before its tasks are built so the tasks can
	 * take its id.
	 */
	private void populateSampleData() {

		// Get colors
		int[] colors = getResources().getIntArray(R.array.task_list_colors);

		List<Task> bulkTasks = new ArrayList<>();

		// Films to watch
		TaskList taskList = new TaskList("Films to Watch", colors[10]);
		taskListRepo.create(taskList);
		SubTaskList subTaskList = new SubTaskList(taskList);
		subTaskListRepo.create(subTaskList);
		String[] films = new String[]{"The Usual Suspects", "Pretty Woman", "The Green Mile", "The Lion King", "Forest Gump", "The Shawshank Redemption", "Pulp Fiction "};
		for (String film : films) {
			Task task = new Task(subTaskList.getSubTaskListId(), film, "");
			bulkTasks.add(task);
			// Add a small delay between tasks
			SystemClock.sleep(1);
		}

		// Shopping
		taskList = new TaskList("Shopping", colors[6]);
		taskListRepo.create(taskList);
		subTaskList = new SubTaskList(taskList);
		subTaskList.setTitle("Groceries");
		subTaskListRepo.create(subTaskList);
		String[] groceries = new String[]{"Light bulbs", "Cheese", "Tea bags", "Bagels", "Chicken", "Eggs", "Salad", "Oranges", "Apples"};
		for (String grocery : groceries) {
			Task task = new Task(subTaskList.getSubTaskListId(), grocery, "");
			bulkTasks.add(task);
			SystemClock.sleep(1);
		}
		// Bread and Milk are added after the grocery loop so they can be marked highlighted.
		Task task = new Task(subTaskList.getSubTaskListId(), "Bread", "");
		task.setHighlight(true);
		bulkTasks.add(task);
		SystemClock.sleep(1);
		task = new Task(subTaskList.getSubTaskListId(), "Milk", "4 pints");
		task.setHighlight(true);
		bulkTasks.add(task);

		// Holiday sub task list
		subTaskList = new SubTaskList(taskList);
		subTaskList.setTitle("Holiday");
		subTaskListRepo.create(subTaskList);
		String[] holiday = new String[]{"Flip flops", "Toothbrush", "Sun cream", "Sun glasses", "Swimmers", "Charger", "Tickets"};
		// notes and completed run in parallel with holiday and are read at the same index i, so
		// all three must hold 7 entries.
		String[] notes = new String[]{"", "", "Factor 30", "", "", "And european adapter", ""};
		boolean[] completed = new boolean[]{true, true, true, true, false, false, false};
		for (int i = 0; i < holiday.length; i++) {
			String item = holiday[i];
			task = new Task(subTaskList.getSubTaskListId(), item, notes[i], completed[i]);
			bulkTasks.add(task);
			SystemClock.sleep(1);
		}

		// DIY sub task list
		subTaskList = new SubTaskList(taskList);
		subTaskList.setTitle("DIY");
		subTaskListRepo.create(subTaskList);
		String[] diy = new String[]{"Shower head", "Shower curtain", "Shelves"};
		// Replaced with 3-entry arrays to match diy, which has 3 items.
		notes = new String[]{"", "Colorful", "for the living room"};
		completed = new boolean[]{true, false, false};
		for (int i = 0; i < diy.length; i++) {
			String item = diy[i];
			task = new Task(subTaskList.getSubTaskListId(), item, notes[i], completed[i]);
			bulkTasks.add(task);
			SystemClock.sleep(1);
		}

		// Family
		taskList = new TaskList("Family", colors[4]);
		taskListRepo.create(taskList);
		subTaskList = new SubTaskList(taskList);
		subTaskListRepo.create(subTaskList);
		String[] family = new String[]{"Parents evening", "Renew passports", "Dentist appointment"};
		notes = new String[]{"Thursday", "", "Tuesday morning"};
		for (int i = 0; i < family.length; i++) {
			String item = family[i];
			task = new Task(subTaskList.getSubTaskListId(), item, notes[i]);
			bulkTasks.add(task);
			SystemClock.sleep(1);
		}

		// Personal
		taskList = new TaskList("Personal", colors[11]);
		taskListRepo.create(taskList);
		subTaskList = new SubTaskList(taskList);
		subTaskListRepo.create(subTaskList);
		task = new Task(subTaskList.getSubTaskListId(), "Pick up parcel", "Post office");
		bulkTasks.add(task);
		SystemClock.sleep(1);
		// The dry-cleaning reminder is one day after the calendar returned by nextHourCalendar.
		Calendar calendar = DateUtils2.nextHourCalendar();
		task = new Task(subTaskList.getSubTaskListId(), "Pick up dry cleaning", "");
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		task.setReminderEnabled(true);
		task.setDueDateEnabled(true);
		task.setReminder(calendar);
		bulkTasks.add(task);
		SystemClock.sleep(1);
		task = new Task(subTaskList.getSubTaskListId(), "Pay rent", "");
		task.setReminderEnabled(true);
		task.setDueDateEnabled(true);
		// The same calendar is then moved on one month and set to hour 9 for the rent reminder.
		// Its other fields are kept, so a start of 15:00 on one day gives 09:00 one day and one
		// month later.
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		task.setReminder(calendar);
		bulkTasks.add(task);
		SystemClock.sleep(1);
		task = new Task(subTaskList.getSubTaskListId(), "Book restaurant for Friday", "");
		task.setCompleted(true);
		bulkTasks.add(task);
		task = new Task(subTaskList.getSubTaskListId(), "Birthday card", "Mum");
		bulkTasks.add(task);
		SystemClock.sleep(1);

		// Present Ideas
		taskList = new TaskList("Present Ideas", colors[3]);
		taskListRepo.create(taskList);
		subTaskList = new SubTaskList(taskList);
		subTaskListRepo.create(subTaskList);
		String[] presents = new String[]{"Necklace", "Puppy", "Champagne", "Flowers", "Chocolates", "Cuddly toy"};
		for (String present : presents) {
			Task t = new Task(subTaskList.getSubTaskListId(), present, "");
			bulkTasks.add(t);
			SystemClock.sleep(1);
		}
		// Added after the loop so it can be marked highlighted.
		task = new Task(subTaskList.getSubTaskListId(), "Hover board", "");
		task.setHighlight(true);
		bulkTasks.add(task);
		SystemClock.sleep(1);

		// Work
		taskList = new TaskList("Work", colors[2]);
		taskListRepo.create(taskList);
		subTaskList = new SubTaskList(taskList);
		subTaskListRepo.create(subTaskList);
		String[] work = new String[]{"Update CV", "Meet with the boss"};
		for (String w : work) {
			Task t = new Task(subTaskList.getSubTaskListId(), w, "");
			bulkTasks.add(t);
			SystemClock.sleep(1);
		}

		// Coding Fun
		taskList = new TaskList("Coding Fun", colors[0]);
		taskListRepo.create(taskList);
		subTaskList = new SubTaskList(taskList);
		subTaskListRepo.create(subTaskList);
		String[] dataItems = new String[]{"Task 1", "Task 2", "Task 3", "Task 4", "Task 5", "Task 6", "Task 7", "Task 8"};
		// completes lines up by index with the 8 entries in dataItems.
		boolean[] completes = new boolean[]{true, true, false, false, true, false, true, false};
		for (int i = 0; i < dataItems.length; i++) {
			Task t = new Task(subTaskList.getSubTaskListId(), dataItems[i], "", completes[i]);
			bulkTasks.add(t);
			SystemClock.sleep(1);
		}

		// Create bucket list
		taskList = new TaskList("Bucket List", colors[9]);
		taskListRepo.create(taskList);
		subTaskList = new SubTaskList(taskList);
		subTaskListRepo.create(subTaskList);
		String[] list = new String[]{"Run a marathon", "Bathe in the Blue Lagoon Geothermal Spa", "Drive route 66", "Enter the Forbidden City", "Go on an African safari", "Ride a gondola"};
		// listNotes and listCompleted must match list, which has 6 entries.
		String[] listNotes = new String[]{"", "Iceland", "", "Beijing, China", "", "Venice, Italy"};
		boolean[] listCompleted = new boolean[]{true, false, false, false, false, false};
		for (int i = 0; i < list.length; i++) {
			String item = list[i];
			task = new Task(subTaskList.getSubTaskListId(), item, listNotes[i], listCompleted[i]);
			bulkTasks.add(task);
			SystemClock.sleep(1);
		}

		// Add all the bulk tasks
		taskRepo.createBulk(bulkTasks, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.developer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {

			// The up arrow in the action bar closes this screen.
			case android.R.id.home: // Back to previous activity
				finish();
				return true;

			// The menu refresh reloads every view without restarting the activity.
			case R.id.action_refresh:
				refreshViews();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Reloads the views each time the screen comes back, for example after
		// SubscriptionActivity closes.
		refreshViews();
	}
}
