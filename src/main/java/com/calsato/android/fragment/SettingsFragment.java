/*
 * Drives the app's preference screen and the data-transfer actions behind it. onCreate inflates
 * the preference tree, finds each preference by key and attaches a listener that logs an analytics
 * event and usually flags a change to the host with setResult. Backup, restore, CSV export and
 * list import all follow the same path: a storage and permission check, then on Q and later a
 * system document picker whose answer returns through onActivityResult by request code, and below
 * Q a fixed file in the public Downloads folder. A permission grant resumes the waiting action in
 * onRequestPermissionsResult, with backupPending choosing between backup and restore. The four
 * lazily created repositories are shared by restore, export, import, the debug dialog and the
 * account-removal cleanup.
 */
package com.calsato.android.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerPreference;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.activities.SubscriptionActivity;
import com.calsato.android.adapter.TaskListIconAdapter;
import com.calsato.android.auth.DeleteUserTask;
import com.calsato.android.auth.ServerTimeLoader;
import com.calsato.android.auth.dto.ServerTime;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.NumberPickerPreference;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen built from R.xml.settings. Besides wiring each preference, it backs up and
 * restores the four tables as JSON, exports CSV, imports lists from a JSON file, toggles the
 * calendar list and removes the account. It receives ServerTimeLoader and DeleteUserTask results, and
 * most changes report setResult(RESULT_OK) to the hosting activity.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class SettingsFragment extends PreferenceFragment implements ServerTimeLoader.Listener, DeleteUserTask.DeleteUserListener {

    // Log tag, used only by the version-lookup failures in the about and debug dialogs.
    private static final String TAG = "appSettingsFragment";
    // Channel id shared by the import progress notification and, on O and later, the shortcut to
    // the system settings for this channel's sound; the alarm shortcut passes its own literal id
    // instead.
    private static final String TASKS_CHANNEL_LOW = "TASKS_CHANNEL_01";
    // Permission request codes matched in onRequestPermissionsResult. Backup and restore both use
    // PERM_STORAGE_BACKUP, so backupPending records which of them asked; PERM_NOTIFICATION is what
    // hasReadStoragePermission sends, and its result case takes no action.
    private static final int PERM_STORAGE_BACKUP = 1;
    private static final int PERM_NOTIFICATION = 2;
    private static final int PERM_STORAGE_CSV = 3;

    // Activity request codes dispatched in onActivityResult, and only when the picker returns
    // RESULT_OK; the subscription screen uses the separate literal 14.
    private static final int ACTIVITY_RESULT_BACKUP = 1000;
    private static final int ACTIVITY_RESULT_CSV = 1001;
    private static final int ACTIVITY_RESULT_RESTORE = 2000;
    private static final int ACTIVITY_RESULT_WUNDERLIST = 2001;

    // This is the listener handed to DeleteUserTask and ServerTimeLoader.
    private SettingsFragment fragment = this;
    // The hosting activity, captured in onCreate; every dialog, toast, repository and
    // AppPreferences call here reads it, so none of them may run before onCreate.
    private Context context;
    // Receives one logEvent per tapped or changed preference, usually with the new value in a
    // "value" bundle entry.
    private FirebaseAnalytics analytics;
    // The four repository fields start null and are filled on first use by their getters, so code
    // must go through getTaskListRepo() and the like rather than the fields.
    private TaskListRepo taskListRepo = null;
    private SubTaskListRepo subTaskListRepo = null;
    private TaskRepo taskRepo = null;
    private SubTaskRepo subTaskRepo = null;
    // Intent that launched the host activity; it is handed back with every setResult call and
    // re-added as the top of the stack in returnToMain, so the settings screen itself is what gets
    // relaunched.
    private Intent activityIntent;
    // Set true by startBackup and false by startRestore; onRequestPermissionsResult reads it to
    // decide which flow to resume once write access is granted.
    private boolean backupPending;

    // Reads the picked document for the list import, then hands the whole text to
    // WunderlistImportTask, which parses it off the main thread. JSON parse failures therefore
    // surface in the task's own result message, not in the catch branches here.
    private void restoreFromUri(Intent data) {
        try {
            StringBuilder buf = new StringBuilder();
            // A null Uri means the picker returned no document, which is reported the same way as
            // a missing file.
            Uri uri = data.getData();
            if (uri != null) {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String str;
                    // readLine drops line terminators, so lines are joined with nothing between
                    // them; JSON stays parseable because its line breaks are only whitespace
                    // between tokens.
                    while ((str = in.readLine()) != null) {
                        buf.append(str);
                    }
                    inputStream.close();
                    // Passing non-null text makes the task skip its own read of the Downloads
                    // file.
                    new WunderlistImportTask(context, buf.toString()).execute();
                }
            } else {
                showToast(getString(R.string.alert_restore_error_file_not_found));
            }
        } catch (IOException e) {
            showToast(getString(R.string.alert_restore_error_file_not_found));
            TaskHelper.logError(e);
        } catch (NumberFormatException e) {
            showToast(getString(R.string.alert_restore_error_number_format));
            TaskHelper.logError(e);
        } catch (JsonSyntaxException e) {
            showRestoreDateError();
            TaskHelper.logError(e);
        }
    }

    // Below M permissions are granted at install, so true is returned at once. Otherwise a missing
    // grant fires an asynchronous request and returns false straight away, so callers treat it as
    // "not now" rather than waiting for the answer.
    private boolean hasReadStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERM_NOTIFICATION);
                return false;
            }
        }

        return true;
    }

    // Returns true when write access is already held (or the platform predates runtime
    // permissions); otherwise it starts a request tagged with requestId and returns false, and the
    // caller's work is resumed later by onRequestPermissionsResult matching that id.
    private boolean requestWriteStoragePermission(int requestId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                this.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Back out to main activity
     */
    private void returnToMain() {
        // The stack is MainActivity with the settings activity's own intent on top, and
        // startActivities launches both, so the settings screen is rebuilt, for instance with a
        // new theme, while Back still leads to a fresh main screen. Used after a theme change,
        // after the subscription screen and after account removal.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        stackBuilder.addNextIntent(new Intent(getActivity(), MainActivity.class));
        stackBuilder.addNextIntent(activityIntent);
        stackBuilder.startActivities();
        // The transition override has to follow startActivities so it applies to that launch.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Remove the calendar list
     */
    private void removeCalendarList() {
        // The calendar list uses the fixed id 613396800000L for both its sub-list and its list,
        // matching addCalendarList. The sub-list is removed before the list, and each only if
        // found, so toggling the calendar off when it is already gone does nothing.
        SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(613396800000L);
        if (subTaskList != null) {
            getSubTaskListRepo().delete(subTaskList, true);
        }
        TaskList taskList = getTaskListRepo().getByTaskListId(613396800000L);
        if (taskList != null) {
            getTaskListRepo().delete(taskList, true);
        }
    }

    /**
     * Check storage and permission before restoring
     */
    private void startRestore() {
        // Cleared so that a permission grant arriving later reopens the restore picker instead of
        // starting a backup.
        backupPending = false;
        if (TaskHelper.isExternalStorageAvailable()) {
            // When this returns false, a permission request is already on screen; the toast
            // appears now, and if the user grants, onRequestPermissionsResult calls
            // openRestoreFile. For example, a first tap with no grant shows the toast plus the
            // dialog, and accepting opens the picker.
            if (requestWriteStoragePermission(PERM_STORAGE_BACKUP)) {
                openRestoreFile();
            } else {
                showToast(getString(R.string.alert_restore_permission_disabled));
            }
        } else {
            showToast(getString(R.string.alert_restore_no_storage));
        }
    }

    private void openRestoreFile() {
        // On Q and later the user picks the backup document and restoreJsonFromUri receives it;
        // earlier versions read tasks_backup.json from Downloads directly, the same file
        // writeBackupFile produces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("json"));
            startActivityForResult(intent, ACTIVITY_RESULT_RESTORE);
        } else {
            restoreBackupFile(getBackupFile());
        }
    }

    /**
     * Read a JSON backup from the chosen document and restore all the missing/modified data
     */
    private void restoreJsonFromUri(Intent data) {
        // Same reading loop as restoreFromUri, but the text is merged synchronously on the calling
        // thread through importJsonBackup.
        try {
            StringBuilder buf = new StringBuilder();
            Uri uri = data.getData();
            if (uri != null) {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String str;
                    while ((str = in.readLine()) != null) {
                        buf.append(str);
                    }
                    inputStream.close();
                    importJsonBackup(buf.toString());
                }
            } else {
                showToast(getString(R.string.alert_restore_error_file_not_found));
            }
        } catch (IOException e) {
            showToast(getString(R.string.alert_restore_error_file_not_found));
            TaskHelper.logError(e);
        } catch (NumberFormatException e) {
            showToast(getString(R.string.alert_restore_error_number_format));
            TaskHelper.logError(e);
        } catch (JsonSyntaxException e) {
            showRestoreDateError();
            TaskHelper.logError(e);
        }
    }

    // Pre-Q restore from a fixed file. A missing file raises FileNotFoundException, an
    // IOException, and so shows the file-not-found toast.
    private void restoreBackupFile(File file) {
        try {
            StringBuilder intBuf = new StringBuilder();
            FileInputStream fstream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                intBuf.append(strLine);
            }
            // Closing the outer DataInputStream also closes the FileInputStream it wraps.
            in.close();

            importJsonBackup(intBuf.toString());

        } catch (IOException e) {
            showToast(getString(R.string.alert_restore_error_file_not_found));
            TaskHelper.logError(e);
        } catch (NumberFormatException e) {
            showToast(getString(R.string.alert_restore_error_number_format));
            TaskHelper.logError(e);
        } catch (JsonSyntaxException e) {
            showRestoreDateError();
            TaskHelper.logError(e);
        }
    }

    // Merges a backup into the existing data instead of replacing it. After the version gate, each
    // of the four tables is decoded and compared by id: unknown ids are created, known ids are
    // overwritten only when the backup copy was modified strictly later, and anything else is left
    // alone. Lists are written one at a time, tasks and sub-tasks in bulk, and alarms are
    // scheduled last.
    private void importJsonBackup(String data) {
        try {
            JSONObject obj = new JSONObject(data);

            // app_version is required, so its absence raises JSONException and the reading-file
            // toast; database_version is optional and defaults to -1.
            int backupAppVersion = obj.getInt("app_version");
            int backupDatabaseVersion = obj.optInt("database_version", -1);
            // App versions 77 to 97 count as database version 21 whatever the field says. For
            // example app_version 90 with no database_version gives -1, which becomes 21 and the
            // restore proceeds; app_version 60 with no field stays at -1 and shows the mismatch
            // dialog with (-1 != 21).
            if (backupAppVersion > 76 && backupAppVersion < 98) {
                backupDatabaseVersion = 21;
            }
            // Only database version 21 is accepted, and the check returns before any write, so a
            // rejected backup changes nothing.
            if (backupDatabaseVersion != 21) {
                showVersionMismatch(backupDatabaseVersion);
                return;
            }

            // Each table is stored as a JSON string value inside the outer object, as
            // buildBackupJson writes it, so getString unwraps the text and Gson parses it a second
            // time.
            String taskListJson = obj.getString("task_lists");
            String subTaskListJson = obj.getString("sub_task_lists");
            String taskJson = obj.getString("tasks");
            String subTaskJson = obj.getString("sub_tasks");

            GsonBuilder builder = new GsonBuilder();
            // This date pattern must stay identical to the one in buildBackupJson; a date that
            // does not match makes Gson throw JsonSyntaxException, which leads to the date-format
            // dialog.
            builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Gson gson = builder.create();

            List<TaskList> taskLists = gson.fromJson(taskListJson, new TypeToken<List<TaskList>>() {
            }.getType());
            List<SubTaskList> subTaskLists = gson.fromJson(subTaskListJson, new TypeToken<List<SubTaskList>>() {
            }.getType());
            List<Task> tasks = gson.fromJson(taskJson, new TypeToken<List<Task>>() {
            }.getType());
            List<SubTask> subTasks = gson.fromJson(subTaskJson, new TypeToken<List<SubTask>>() {
            }.getType());

            int taskListsCreated = 0;
            int taskListsUpdated = 0;
            // Map from list id to the stored row, used both to test membership and to fetch the
            // row that receives newer values.
            HashMap<Long, TaskList> existingTaskLists = getTaskListRepo().getTaskListIds();
            for (TaskList taskList : taskLists) {
                // Lists whose id TaskHelper.isDeletedItemsListId flags are neither created nor
                // updated; the task and sub-task loops below apply no such filter.
                if (!TaskHelper.isDeletedItemsListId(taskList.getTaskListId())) {
                    if (!existingTaskLists.containsKey(taskList.getTaskListId())) {
                        getTaskListRepo().create(taskList);
                        taskListsCreated += 1;
                    } else {
                        TaskList existing = existingTaskLists.get(taskList.getTaskListId());
                        // Strictly later only: equal timestamps or a newer local copy keep the
                        // local values, so restoring the same backup twice updates nothing the
                        // second time.
                        if (taskList.getModified().after(existing.getModified())) {
                            // Values are copied into the row read from the database and that row
                            // is saved, rather than the decoded backup object.
                            existing.updateValuesFrom(taskList);
                            getTaskListRepo().update(existing);
                            taskListsUpdated += 1;
                        }
                    }
                }
            }

            int subTaskListsCreated = 0;
            int subTaskListsUpdated = 0;
            // Sub-lists follow the same create-or-newer-wins rule as the lists above.
            HashMap<Long, SubTaskList> existingSubTaskLists  = getSubTaskListRepo().getSubTaskListIds(true);
            for (SubTaskList subTaskList : subTaskLists) {
                if (!TaskHelper.isDeletedItemsListId(subTaskList.getSubTaskListId())) {
                    if (!existingSubTaskLists.containsKey(subTaskList.getSubTaskListId())) {
                        getSubTaskListRepo().create(subTaskList);
                        subTaskListsCreated += 1;
                    } else {
                        SubTaskList existing = existingSubTaskLists.get(subTaskList.getSubTaskListId());
                        if (subTaskList.getModified().after(existing.getModified())) {
                            existing.updateValuesFrom(subTaskList);
                            getSubTaskListRepo().update(existing);
                            subTaskListsUpdated += 1;
                        }
                    }
                }
            }

            // Tasks are only sorted into create and update lists during the loop, then written in
            // two bulk calls, updates first.
            List<Task> tasksToCreate = new ArrayList<>();
            List<Task> tasksToUpdate = new ArrayList<>();
            HashMap<Long, Task> existingTasks  = getTaskRepo().getTaskIds();
            for (Task task : tasks) {
                if (!existingTasks.containsKey(task.getTaskId())) {
                    tasksToCreate.add(task);
                } else {
                    Task existing = existingTasks.get(task.getTaskId());
                    if (task.getModified().after(existing.getModified())) {
                        existing.updateValuesFrom(task);
                        tasksToUpdate.add(existing);
                    }
                }
            }
            getTaskRepo().updateBulk(tasksToUpdate, true);
            getTaskRepo().createBulk(tasksToCreate, true);

            List<SubTask> subTasksToCreate = new ArrayList<>();
            List<SubTask> subTasksToUpdate = new ArrayList<>();
            HashMap<Long, SubTask> existingSubTasks  = getSubTaskRepo().getSubTaskIds();
            // Sub-tasks use the same rule as tasks and are likewise written in bulk after the
            // loop.
            for (SubTask subTask : subTasks) {
                if (!existingSubTasks.containsKey(subTask.getSubTaskId())) {
                    subTasksToCreate.add(subTask);
                } else {
                    SubTask existing = existingSubTasks.get(subTask.getSubTaskId());
                    if (subTask.getModified().after(existing.getModified())) {
                        existing.updateValuesFrom(subTask);
                        subTasksToUpdate.add(existing);
                    }
                }
            }
            getSubTaskRepo().updateBulk(subTasksToUpdate, true);
            getSubTaskRepo().createBulk(subTasksToCreate, true);

            // Alarms are scheduled only after tasks and sub-tasks are both stored; updated tasks
            // are scheduled from the merged existing rows, not from the backup copies.
            for (Task task : tasksToUpdate) {
                AlarmScheduler.scheduleTaskAlarm(context, task, true);
            }

            for (Task task : tasksToCreate) {
                AlarmScheduler.scheduleTaskAlarm(context, task, true);
            }

            // write success alert
            String successAlert = String.format("%s - %s %s %s %s : %s %s %s %s",
                    getString(R.string.alert_restore_success),
                    taskListsCreated, subTaskListsCreated, tasksToCreate.size(), subTasksToCreate.size(),
                    taskListsUpdated, subTaskListsUpdated, tasksToUpdate.size(), subTasksToUpdate.size()
            );
            // The counts come in the order task lists, sub-lists, tasks, sub-tasks, created before
            // the colon and updated after it; "… - 1 1 10 3 : 0 0 2 0" means one list, one
            // sub-list, ten tasks and three sub-tasks were created and two tasks were updated.
            showToast(successAlert);

        } catch (JSONException e) {
            // The JSON reading and Gson decoding that raise these exceptions all finish before the
            // first repository write.
            showToast(getString(R.string.alert_restore_error_reading_file));
            TaskHelper.logError(e);
        } catch (NumberFormatException e) {
            showToast(getString(R.string.alert_restore_error_number_format));
            TaskHelper.logError(e);
        } catch (JsonSyntaxException e) {
            showRestoreDateError();
            TaskHelper.logError(e);
        }
    }

    /**
     * Share the backup file
     */
    private void shareBackupFile() {
        // Shares the pre-Q Downloads backup; if that file does not exist nothing happens and no
        // message is shown.
        File file = getBackupFile();
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_TEXT, "Download this file on your other device.  Open Tasks and click restore.");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Tasks backup file");
            // FileProvider turns the file into a content Uri other apps can read; the authority
            // string has to match a provider declared for the app.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.calsato.android.com.tasks.android.provider", file));
            startActivity(Intent.createChooser(intent, "Send backup file with"));
            analytics.logEvent("setting_backup_share", null);
        }
    }

    private void shareAppLink() {
        // Builds the store listing address from the R.string.package_name resource and offers it
        // through the share chooser.
        String appLink = String.format("http://play.google.com/store/apps/details?id=%s", getResources().getText(R.string.package_name));

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, appLink);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.misc_share_tasks_app_subject));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.title_share_tasks_app)));
    }

    /**
     * Add a standalone list for the calendar
     */
    private void addCalendarList() {
        // Only the sub-list with the fixed calendar id is checked; when it is absent a list and a
        // sub-list are created, both given 613396800000L so removeCalendarList can find them
        // again. The default filtered sub-list gets its id overwritten before it is saved.
        SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(613396800000L);
        if (subTaskList == null) {
            TaskList taskList = new TaskList(getString(R.string.title_calendar_list), 613396800000L, ContextCompat.getColor(context, R.color.colorPrimary), 9);
            taskList.setListType(1);
            getTaskListRepo().create(taskList);
            subTaskList = SubTaskList.getDefaultFilteredList(taskList);
            subTaskList.setSubTaskListId(613396800000L);
            subTaskList.setShowCalendar(true);
            getSubTaskListRepo().create(subTaskList);
        }
    }

    /**
     * Open the file chooser
     */
    private void startBackup() {
        // backupPending is set before the permission check so a grant that arrives later continues
        // with createBackupDocument; while the request is pending nothing else is shown.
        if (TaskHelper.isExternalStorageMounted()) {
            backupPending = true;
            if (requestWriteStoragePermission(PERM_STORAGE_BACKUP)) {
                createBackupDocument();
            }
        } else {
            showToast(getString(R.string.alert_backup_no_storage));
            backupPending = false;
        }
    }

    // Shows the rejected version against the accepted 21, for example "(-1 != 21)".
    private void showVersionMismatch(int version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_error_title);
        builder.setMessage(String.format("%s (%s != %s). %s",
                getString(R.string.alert_restore_version_mismatch),
                version, 21, getString(R.string.alert_contact_support)));
        builder.setPositiveButton(R.string.alert_help_ok, null);
        final AlertDialog dialog = builder.create();
        // AlertDialog creates its buttons only when it is shown, so the accent tint is applied in
        // the show listener instead of right after create().
        dialog.setOnShowListener(dialogInterface ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(context, R.color.colorAccent)));
        dialog.show();
    }

    /**
     * Open the premium FAQs
     */
    private void openPremiumHelp() {
        // Opens the premium help page in whichever app handles ACTION_VIEW for that address.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://productivity.example/help/premium"));
        startActivity(browserIntent);
    }

    // Error dialog for JsonSyntaxException failures during restore. OK opens the FAQs and cancel only closes the
    // dialog.
    private void showRestoreDateError() {
        // Raised for any JsonSyntaxException from Gson during restore, which covers dates that do
        // not match the backup pattern.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_restore_error_date_format_title);
        builder.setMessage(R.string.alert_restore_error_date_format_message);
        builder.setPositiveButton(R.string.alert_rate_main_ok, (dialogInterface, i) -> TaskHelper.openFaqs(context));
        builder.setNegativeButton(R.string.alert_rate_main_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });
        dialog.show();
    }

    private void openPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://productivity.example/legal/privacy-policy"));
        startActivity(browserIntent);
    }

    /**
     * Open the file chooser
     */
    private void startCsvExport() {
        // No pending flag is needed here because the CSV flow has its own request code,
        // PERM_STORAGE_CSV.
        if (TaskHelper.isExternalStorageMounted()) {
            if (requestWriteStoragePermission(PERM_STORAGE_CSV)) {
                createCsvDocument();
            }
        } else {
            showToast(getString(R.string.alert_backup_no_storage));
        }
    }

    // Confirms account deletion. OK starts a DeleteUserTask, and its outcome arrives in onDeleteUserResult.
    private void confirmDeleteAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_delete_user_title);
        builder.setMessage(R.string.help_settings_logout);
        builder.setPositiveButton(R.string.alert_delete_ok, (dialogInterface, i) -> {
            analytics.logEvent("setting_delete_user_ok", null);
            // The fragment is passed as the DeleteUserListener, so the outcome is handled by
            // onDeleteUserResult.
            new DeleteUserTask(context, fragment).start();
        });
        builder.setNegativeButton(R.string.alert_cancel, (dialogInterface, i) -> analytics.logEvent("setting_delete_user_cancel", null));
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });
        dialog.show();
    }

    // On Q and later the picker suggests a timestamped name and writeCsvToUri receives the choice;
    // earlier versions write to Downloads directly. getCsvFileName is called separately on each
    // path, so every export gets a fresh millisecond-based name.
    private void createCsvDocument() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv"));
            intent.putExtra(Intent.EXTRA_TITLE, getCsvFileName());
            startActivityForResult(intent, ACTIVITY_RESULT_CSV);
        } else {
            writeCsvFile(getCsvFile());
        }
    }

    private void showFeedbackOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The tapped row index goes to sendFeedback, so the order of R.array.feedback_options must
        // match that switch's cases 0 to 4.
        builder.setItems(R.array.feedback_options, (dialog, which) -> {
            dialog.dismiss();
            sendFeedback(which);
        });
        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.setTitle(getString(R.string.alert_send_feedback_title));

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(context, R.color.colorAccent)));
        dialog.show();
    }

    // Opens the picked document in "w" mode and writes the CSV through a FileWriter on its
    // descriptor; writeCsv closes that writer, and the descriptor is closed afterwards.
    private void writeCsvToUri(Intent data) {
        try {
            Uri uri = data.getData();
            if (uri != null) {
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "w");
                if (descriptor != null) {
                    FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                    FileWriter fileWriter = new FileWriter(fileDescriptor);
                    // The success toast appears only when writeCsv returns true; on failure
                    // writeCsv has already shown its own error toast.
                    if (writeCsv(fileWriter)) {
                        showToast(getString(R.string.alert_write_success));
                    }
                    descriptor.close();
                }
            } else {
                showToast(getString(R.string.alert_backup_cant_write_file));
            }
        } catch (IOException e) {
            showToast(getString(R.string.alert_backup_cant_write_file));
        }
    }

    // Reached from feedback option 4; OK opens the store page, and both buttons log their own
    // analytics event.
    private void showRatePositiveDialog() {
        // Prompt the user to rate the app
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_rate_positive_title);
        builder.setMessage(R.string.alert_rate_positive_message);

        builder.setPositiveButton(R.string.alert_rate_positive_ok, (dialog, which) -> {
            TaskHelper.openAppInStore(context);
            analytics.logEvent("setting_show_pos_rate_ok", null);
        });

        builder.setNegativeButton(R.string.alert_rate_positive_cancel, (dialog, which) -> analytics.logEvent("setting_show_pos_rate_cancel", null));

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });
        dialog.show();
    }

    // Pre-Q CSV export. FileWriter truncates an existing file, and since the name carries the
    // current millisecond the target is normally new. The success toast includes the full path.
    private void writeCsvFile(File file) {
        try {

            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter writer = new FileWriter(file);
            if (writeCsv(writer)) {
                showToast(String.format("%s %s", getString(R.string.alert_write_success), file.getPath()));
            }

        } catch (IOException e) {
            showToast(getString(R.string.alert_backup_cant_write_file));
        }
    }

    // Offered only after the pre-Q writeBackupFile; Send calls shareBackupFile on the file just
    // written.
    private void showSendBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.title_send_backup));
        builder.setMessage(getString(R.string.alert_send_backup));
        builder.setPositiveButton(R.string.alert_send, (dialog, whichButton) -> shareBackupFile());
        builder.setNegativeButton(R.string.alert_cancel, (dialog, whichButton) -> dialog.cancel());

        // Tint the buttons once the dialog is shown
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }
        });
        dialog.show();
    }

    // Maps the feedback row index: 0 opens help, 1 to 3 start emails with different subjects, 4
    // shows the rate dialog. The analytics event is logged for any index, so which=4 shows the
    // rate dialog and logs value 4.
    private void sendFeedback(int which) {
        switch (which) {
            case 0:
                TaskHelper.openHelp(context);
                break;
            case 1:
                TaskHelper.sendFeedbackEmail(context, analytics, "email_request", "Tasks Feature Request", null);
                break;
            case 2:
                TaskHelper.sendFeedbackEmail(context, analytics, "email_bug", "Tasks Issue/Bug Report", getString(R.string.help_email_bug_body));
                break;
            case 3:
                TaskHelper.sendFeedbackEmail(context, analytics, "email_error", "Tasks Translation Error", null);
                break;
            case 4:
                showRatePositiveDialog();
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("value", which);
        analytics.logEvent("setting_send_feedback", bundle);

    }

    // Lets the user pick the default list. The adapter callback saves the chosen list id,
    // refreshes the summary by passing null to updateDefaultListSummary so it looks the preference
    // up again, and closes the dialog.
    private void showTaskListChooser() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.task_list_chooser_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);
            // The dialog is created before the listeners so the adapter and button lambdas can
            // capture it and dismiss it.
            final AlertDialog dialog = builder.create();
            
            RecyclerView recyclerView = layout.findViewById(R.id.task_lists);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            TaskListIconAdapter listAdapter = new TaskListIconAdapter(context, true, 0);
            listAdapter.setListener(taskList -> {
                AppPreferences.setDefaultList(context, taskList.getTaskListId());
                updateDefaultListSummary(null);
                dialog.dismiss();
            });

            recyclerView.setAdapter(listAdapter);

            TextView done = layout.findViewById(R.id.delete_cancel);
            done.setOnClickListener(view -> dialog.dismiss());
            // setStateListAnimator exists only from Lollipop, so the call is guarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                done.setStateListAnimator(null);
            }
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker is ignored for the four document flows; nothing is written
        // or read.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_RESULT_BACKUP:
                    writeBackupToUri(data);
                    break;
                case ACTIVITY_RESULT_CSV:
                    writeCsvToUri(data);
                    break;
                case ACTIVITY_RESULT_RESTORE:
                    restoreJsonFromUri(data);
                    break;
                case ACTIVITY_RESULT_WUNDERLIST:
                    restoreFromUri(data);
                    break;
            }
        }

        // Returning from the subscription screen
        if (requestCode == 14) {
            returnToMain();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        activityIntent = getActivity().getIntent();
        analytics = FirebaseAnalytics.getInstance(context);
        addPreferencesFromResource(R.xml.settings);

        String appVersion;
        try {
            // The version name feeds the about preference summary further down; the help_unknown
            // string is the fallback.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = getString(R.string.help_unknown);
        }

        PreferenceCategory premiumCategory = (PreferenceCategory) findPreference("pref_key_premium");
        Preference account = findPreference("pref_key_premium_account");
        account.setSummary(AppPreferences.getUserEmail(context));

        final Preference syncOnClose = findPreference("pref_key_sync_on_close");
        // Returning false leaves the click unconsumed, so the framework's own click handling for
        // the preference still runs.
        syncOnClose.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isSyncOnClose(context));
            analytics.logEvent("setting_sync_on_close", bundle);
            // Signals to the activity that started settings that something changed; repeated calls
            // just overwrite the same result.
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        final Preference syncOnWifi = findPreference("pref_key_sync_wifi_only");
        syncOnWifi.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isSyncWifiOnly(context));
            analytics.logEvent("setting_sync_wifi_only", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        final Preference upgrade = findPreference("pref_key_upgrade_to_premium");
        upgrade.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("settings_premium_upgrade", null);
            // Request code 14 is matched in onActivityResult, which calls returnToMain when the
            // subscription screen closes, whatever it returns.
            startActivityForResult(new Intent(context, SubscriptionActivity.class), 14);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference premiumHelp = findPreference("pref_key_premium_help");
        premiumHelp.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_premium_help", null);
            openPremiumHelp();
            return false;
        });

        Preference logout = findPreference("pref_key_logout");
        logout.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_delete_account", null);
            confirmDeleteAccount();
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        // With sync enabled only the upgrade entry is hidden. Otherwise the account, sync and
        // logout entries are removed, and the upgrade entry is also removed before Lollipop. The
        // listeners are attached first; removing a preference just keeps it off screen.
        if (AppPreferences.isUserSyncEnabled(context)) {
            premiumCategory.removePreference(upgrade);
        } else {
            if (!TaskHelper.isLollipopOrLater()) {
                premiumCategory.removePreference(upgrade);
            }
            premiumCategory.removePreference(account);
            premiumCategory.removePreference(syncOnClose);
            premiumCategory.removePreference(syncOnWifi);
            premiumCategory.removePreference(logout);
        }

        Preference showQuickAddMode = findPreference("pref_key_show_quick_add");
        showQuickAddMode.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isShowQuickAdd(context));
            analytics.logEvent("setting_quick_add", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference autoLink = findPreference("pref_key_auto_link");
        autoLink.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isAutoLink(context));
            analytics.logEvent("setting_auto_link", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference showListColor = findPreference("pref_key_show_list_color");
        showListColor.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isShowListColor(context));
            analytics.logEvent("setting_show_list_color", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference verboseDateTime = findPreference("pref_key_verbose_date_time");
        verboseDateTime.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isVerboseDateTime(context));
            analytics.logEvent("setting_verbose_date_time", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        final ListPreference themePref = (ListPreference) findPreference("pref_key_theme");
        themePref.setOnPreferenceChangeListener((preference, o) -> {
            // List values are strings holding an index into the matching entries array, so entry
            // values must run 0..n-1 in array order; "2" shows the third theme entry. A theme
            // change then relaunches the stack through returnToMain.
            int theme = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", theme);
            analytics.logEvent("setting_theme", bundle);
            themePref.setSummary(getResources().getStringArray(R.array.theme_entries)[theme]);
            returnToMain();
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        // Shows the stored choice when the screen opens; the change listener above keeps it
        // current afterwards.
        themePref.setSummary(themePref.getEntry()); // Update the summary

        final ColorPickerPreference autoLinkTextColor = (ColorPickerPreference) findPreference("pref_key_auto_link_text_color");
        autoLinkTextColor.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_auto_link_color_changed", null);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        final Preference showCalendar = findPreference("pref_key_show_calendar");
        showCalendar.setOnPreferenceClickListener(preference -> {
            boolean showCal = AppPreferences.isShowCalendar(context);
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", showCal);
            analytics.logEvent("setting_show_calendar", bundle);
            // The flag read at click time decides whether the calendar list is created or removed.
            if (showCal) {
                addCalendarList();
            } else {
                removeCalendarList();
            }
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference defaultList = findPreference("pref_key_default_list");
        defaultList.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_default_list_changed", null);
            showTaskListChooser();
            return false;
        });
        // Sets the initial summary from the saved default list id.
        updateDefaultListSummary(defaultList);

        final NumberPickerPreference removeAfter = (NumberPickerPreference) findPreference("pref_key_remove_deleted_items_days");
        removeAfter.setOnPreferenceChangeListener((preference, o) -> {
            Bundle bundle = new Bundle();
            // NumberPickerPreference passes its new value as an Integer, unboxed here; this
            // setting only logs the value and does not call setResult.
            bundle.putInt("value", (int) o);
            analytics.logEvent("setting_remove_deleted", bundle);
            return true;
        });

        Preference sortCompleteBelow = findPreference("pref_key_sort_completed");
        sortCompleteBelow.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isSortCompleted(context));
            analytics.logEvent("setting_move_completed", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        // Confirm deletion
        Preference confirmDelete = findPreference("pref_key_delete_confirmation");
        confirmDelete.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isDeleteConfirmation(context));
            analytics.logEvent("setting_confirm_delete", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        // Swipe to delete
        Preference swipeToDelete = findPreference("pref_key_swipe_to_delete_enabled");
        swipeToDelete.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isSwipeToDeleteEnabled(context));
            analytics.logEvent("setting_swipe_to_delete", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        // Keep screen on
        Preference keepScreenOn = findPreference("pref_key_keep_screen_on");
        keepScreenOn.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isKeepScreenOn(context));
            analytics.logEvent("setting_keep_screen_on", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        // Vibrate UI
        Preference vibrate = findPreference("pref_key_vibrate_ui");
        vibrate.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isVibrateUi(context));
            analytics.logEvent("setting_vibrate_ui", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        final ListPreference fontSize = (ListPreference) findPreference("pref_key_font_size");
        fontSize.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_font_size", bundle);
            fontSize.setSummary(getResources().getStringArray(R.array.font_size_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        fontSize.setSummary(fontSize.getEntry()); // Update the summary

        Preference showMenuOnBack = findPreference("pref_key_show_menu_on_back");
        showMenuOnBack.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isShowMenuOnBack(context));
            analytics.logEvent("setting_show_menu_on_back", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference showMenuOnOpen = findPreference("pref_key_show_menu_on_open");
        showMenuOnOpen.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isShowMenuOnOpen(context));
            analytics.logEvent("setting_show_menu_on_open", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference duplicateOnComplete = findPreference("pref_key_duplicate_on_complete");
        duplicateOnComplete.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isDuplicateOnComplete(context));
            analytics.logEvent("setting_duplicate_on_complete", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        final ListPreference menuListInfo = (ListPreference) findPreference("pref_key_menu_list_info");
        menuListInfo.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_menu_list_info", bundle);
            menuListInfo.setSummary(getResources().getStringArray(R.array.sub_task_list_heading_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        menuListInfo.setSummary(menuListInfo.getEntry()); // Update the summary

        final ListPreference headingType = (ListPreference) findPreference("pref_key_sub_task_list_heading");
        headingType.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_sub_list_heading", bundle);
            headingType.setSummary(getResources().getStringArray(R.array.sub_task_list_heading_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        headingType.setSummary(headingType.getEntry()); // Update the summary

        final ListPreference insertTasks = (ListPreference) findPreference("pref_key_insert_new_tasks");
        insertTasks.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_insert_new_tasks", bundle);
            insertTasks.setSummary(getResources().getStringArray(R.array.insert_new_tasks_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        insertTasks.setSummary(insertTasks.getEntry()); // Update the summary

        final ListPreference insertSubTasks = (ListPreference) findPreference("pref_key_insert_new_sub_tasks");
        insertSubTasks.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_insert_new_sub_tasks", bundle);
            insertSubTasks.setSummary(getResources().getStringArray(R.array.insert_new_tasks_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        insertSubTasks.setSummary(insertSubTasks.getEntry()); // Update the summary

        final ListPreference notesView = (ListPreference) findPreference("pref_key_notes_view");
        notesView.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_note_view", bundle);
            notesView.setSummary(getResources().getStringArray(R.array.notes_view_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        notesView.setSummary(notesView.getEntry()); // Update the summary

        final ListPreference listViewMode = (ListPreference) findPreference("pref_key_list_view_mode");
        listViewMode.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_list_view", bundle);
            listViewMode.setSummary(getResources().getStringArray(R.array.list_view_mode_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        listViewMode.setSummary(listViewMode.getEntry()); // Update the summary

        final NumberPickerPreference taskPadding = (NumberPickerPreference) findPreference("pref_key_task_padding");
        taskPadding.setOnPreferenceChangeListener((preference, o) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("value", (int) o);
            analytics.logEvent("setting_task_padding", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });

        Preference showCompleteDate = findPreference("pref_key_show_complete_date");
        showCompleteDate.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isShowCompleteDate(context));
            analytics.logEvent("setting_show_completed_date", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference strikeThru = findPreference("pref_key_strikethrough_completed");
        strikeThru.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isStrikethroughCompleted(context));
            analytics.logEvent("setting_strikethrough_completed", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference subTasksCompleteTask = findPreference("pref_key_sub_tasks_complete_task");
        subTasksCompleteTask.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isSubTasksCompleteTask(context));
            analytics.logEvent("setting_sub_tasks_complete_task", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference expandLists = findPreference("pref_key_sub_tasks_expand_default");
        expandLists.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isSubTasksExpandDefault(context));
            analytics.logEvent("setting_sub_tasks_expand_default", bundle);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference enableReminders = findPreference("pref_key_enable_reminders");
        enableReminders.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isEnableReminders(context));
            analytics.logEvent("setting_enable_reminders", bundle);
            return false;
        });

        final ListPreference defaultReminderType = (ListPreference) findPreference("pref_key_default_reminder_type");
        defaultReminderType.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_default_reminder_type", bundle);
            defaultReminderType.setSummary(getResources().getStringArray(R.array.reminder_type_entries)[value]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        defaultReminderType.setSummary(defaultReminderType.getEntry());

        final ListPreference defaultPriority = (ListPreference) findPreference("pref_key_default_priority");
        defaultPriority.setOnPreferenceChangeListener((preference, o) -> {
            int value = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            analytics.logEvent("setting_default_priority", bundle);
            // The stored priority value is not an array index; TaskHelper.getPriorityIndex
            // converts it into a position in R.array.user_priority.
            int pos = TaskHelper.getPriorityIndex(context, value);
            defaultPriority.setSummary(getResources().getStringArray(R.array.user_priority)[pos]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        defaultPriority.setSummary(defaultPriority.getEntry());

        Preference autoIncrement = findPreference("pref_key_auto_increment_reminder");
        autoIncrement.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isAutoIncrementReminder(context));
            analytics.logEvent("setting_auto_increment", bundle);
            return false;
        });

        Preference clearNotification = findPreference("pref_key_complete_clears_notification");
        clearNotification.setOnPreferenceClickListener(preference -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", AppPreferences.isCompleteClearsNotification(context));
            analytics.logEvent("setting_complete_clears_notification", bundle);
            return false;
        });

        final RingtonePreference notificationSound = (RingtonePreference) findPreference("pref_key_notification_sound");
        Preference notificationSoundNew = findPreference("pref_key_notification_sound_new");
        PreferenceCategory storageCategory = (PreferenceCategory) findPreference("pref_key_storage_notification");
        // From O onward sound is set per notification channel, so the ringtone picker is removed
        // and replaced by a shortcut to the system settings of TASKS_CHANNEL_LOW; before O the
        // shortcut is removed and the picker kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            storageCategory.removePreference(notificationSound);
            notificationSoundNew.setOnPreferenceClickListener(preference -> {
                analytics.logEvent("setting_notification_sound_new", null);
                Intent channelIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                channelIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                channelIntent.putExtra(Settings.EXTRA_CHANNEL_ID, TASKS_CHANNEL_LOW);
                startActivity(channelIntent);
                return false;
            });
        } else {
            storageCategory.removePreference(notificationSoundNew);
            notificationSound.setOnPreferenceChangeListener((preference, o) -> {
                // The new value is the chosen ringtone's Uri string; the summary shows its title,
                // or stays empty when no Ringtone can be resolved for it.
                String notificationSoundUri = (String) o;
                Bundle bundle = new Bundle();
                bundle.putString("value", notificationSoundUri);
                analytics.logEvent("setting_notification_sound", bundle);
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(notificationSoundUri));
                if (ringtone != null) {
                    notificationSound.setSummary(ringtone.getTitle(context));
                } else {
                    notificationSound.setSummary("");
                }
                return true;
            });
            // The stored sound's title is resolved only with read-storage permission; without it,
            // including right after the request has just been fired, the summary stays empty,
            // since it is computed only here in onCreate.
            if (hasReadStoragePermission()) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(AppPreferences.getNotificationSound(context)));
                if (ringtone != null) {
                    notificationSound.setSummary(ringtone.getTitle(context));
                } else {
                    notificationSound.setSummary("");
                }
            } else {
                notificationSound.setSummary("");
            }
        }

        final RingtonePreference notificationAlarmSound = (RingtonePreference) findPreference("pref_key_notification_alarm_sound");
        Preference notificationAlarmNew = findPreference("pref_key_notification_alarm_new");
        // Same split as the notification sound, for the alarm sound and its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            storageCategory.removePreference(notificationAlarmSound);
            notificationAlarmNew.setOnPreferenceClickListener(preference -> {
                analytics.logEvent("setting_notification_alarm_new", null);
                Intent channelIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                channelIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                channelIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "TASKS_CHANNEL_02");
                startActivity(channelIntent);
                return false;
            });
        } else {
            storageCategory.removePreference(notificationAlarmNew);
            notificationAlarmSound.setOnPreferenceChangeListener((preference, o) -> {
                String notificationAlarmSoundUri = (String) o;
                Bundle bundle = new Bundle();
                bundle.putString("value", notificationAlarmSoundUri);
                analytics.logEvent("setting_notification_alarm", bundle);
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(notificationAlarmSoundUri));
                if (ringtone != null) {
                    notificationAlarmSound.setSummary(ringtone.getTitle(context));
                } else {
                    notificationAlarmSound.setSummary("");
                }
                return true;
            });
            if (hasReadStoragePermission()) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(AppPreferences.getNotificationAlarmSound(context)));
                if (ringtone != null) {
                    notificationAlarmSound.setSummary(ringtone.getTitle(context));
                } else {
                    notificationAlarmSound.setSummary("");
                }
            } else {
                notificationAlarmSound.setSummary("");
            }
        }

        final ListPreference alarmDuration = (ListPreference) findPreference("pref_key_alarm_duration");
        alarmDuration.setOnPreferenceChangeListener((preference, o) -> {
            int duration = Integer.valueOf((String) o);
            Bundle bundle = new Bundle();
            bundle.putInt("value", duration);
            analytics.logEvent("setting_alarm_duration", bundle);
            // The duration value is an index into R.array.alarm_duration_entries, like the other
            // list preferences.
            alarmDuration.setSummary(getResources().getStringArray(R.array.alarm_duration_entries)[duration]);
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return true;
        });
        alarmDuration.setSummary(alarmDuration.getEntry()); // Update the summary

        Preference customSnooze = findPreference("pref_key_custom_snooze_duration");
        customSnooze.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_custom_snooze", null);
            return false;
        });

        Preference backup = findPreference("pref_key_backup");
        backup.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_backup", null);
            // Backup runs only when AppPreferences.isUserSupportedTasks is true; otherwise an
            // explanation dialog appears. Restore has no such gate.
            if (AppPreferences.isUserSupportedTasks(context)) {
                startBackup();
            } else {
                showBackupSupportDialog();
            }
            return false;
        });

        Preference restore = findPreference("pref_key_restore");
        restore.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_restore", null);
            startRestore();
            // The result is flagged as soon as restore starts, before any data has been read.
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference importWunderlist = findPreference("pref_key_import_wunderlist");
        importWunderlist.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_import_wunderlist", null);
            // On Q and later the user picks the file and restoreFromUri passes its text to the
            // import task; earlier versions start the task with null so it reads wunderlist.json
            // from Downloads. No permission check comes first on either path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("json"));
                startActivityForResult(intent, ACTIVITY_RESULT_WUNDERLIST);
            } else {
                new WunderlistImportTask(context, null).execute();
            }
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference exportCsv = findPreference("pref_key_export_csv");
        exportCsv.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_export_csv", null);
            startCsvExport();
            getActivity().setResult(Activity.RESULT_OK, activityIntent);
            return false;
        });

        Preference feedback = findPreference("pref_key_feedback");
        feedback.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_feedback", null);
            showFeedbackOptions();
            return false;
        });

        Preference shareApp = findPreference("pref_key_share_tasks_app");
        shareApp.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_share", null);
            shareAppLink();
            return false;
        });

        Preference privacy = findPreference("pref_key_privacy_policy");
        privacy.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_privacy", null);
            openPrivacyPolicy();
            return false;
        });

        Preference aboutVersion = findPreference("pref_key_about_version");
        // Shows the version name found at the start of onCreate, or the unknown-version text.
        aboutVersion.setSummary(appVersion);
        aboutVersion.setOnPreferenceClickListener(preference -> {
            analytics.logEvent("setting_about", null);
            showAboutDialog();
            return false;
        });
    }

    private void showBackupSupportDialog() {

        // Logged each time a non-qualifying user taps backup.
        analytics.logEvent("setting_backup_show_support", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_setting_backup);
        builder.setMessage(R.string.alert_premium_support_feature);
        builder.setPositiveButton(R.string.alert_help_ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array comes from a cancelled request and is ignored; each request
        // here asks for one permission, so only the first entry is checked, and a denial simply
        // ends the flow.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case PERM_STORAGE_BACKUP:

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // For example, startBackup set the flag, so a grant goes on to
                        // createBackupDocument; startRestore cleared it, so a grant opens the
                        // restore picker.
                        if (backupPending) {
                            createBackupDocument();
                        } else {
                            openRestoreFile();
                        }
                    }
                    break;
                case PERM_STORAGE_CSV:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        createCsvDocument();
                    }
                    break;
                case PERM_NOTIFICATION:
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view != null) {
            // Theme values 1 and 2 replace the background colour; any other value keeps the
            // layout's default.
            switch (AppPreferences.getTheme(context)) {
                case 1:
                    view.setBackgroundColor(getResources().getColor(R.color.backgroundInverse));
                    break;
                case 2:
                    view.setBackgroundColor(getResources().getColor(R.color.backgroundBlack));
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Every message here uses the long duration and the context captured in onCreate.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onServerTime(ServerTime serverTime) {
        // A null ServerTime means the probe failed; otherwise its time field is cast to long and
        // shown through DateUtils2.formatTimestampSeconds.
        String text = (serverTime != null)
                ? String.format("Probe success: %s", DateUtils2.formatTimestampSeconds(new Date((long) serverTime.time)))
                : "Probe failed";
        showToast(text);
    }

    // Created on first call with no locking; the import task also calls these getters from its
    // background thread.
    private TaskListRepo getTaskListRepo() {
        if (taskListRepo == null) {
            taskListRepo = new TaskListRepo(context);
        }
        return taskListRepo;
    }

    private SubTaskListRepo getSubTaskListRepo() {
        if (subTaskListRepo == null) {
            subTaskListRepo = new SubTaskListRepo(context);
        }
        return subTaskListRepo;
    }

    private TaskRepo getTaskRepo() {
        if (taskRepo == null) {
            taskRepo = new TaskRepo(context);
        }
        return taskRepo;
    }

    private SubTaskRepo getSubTaskRepo() {
        if (subTaskRepo == null) {
            subTaskRepo = new SubTaskRepo(context);
        }
        return subTaskRepo;
    }

    // A null argument makes the method look the preference up again. When the saved default id
    // matches no list, for instance a deleted one, the generic default-list text is shown.
    private void updateDefaultListSummary(Preference listPref) {
        if (listPref == null) {
            listPref = findPreference("pref_key_default_list");
        }

        TaskList taskList = getTaskListRepo().getByTaskListId(AppPreferences.getDefaultList(context));
        if (taskList != null) {
            listPref.setSummary(taskList.getTitle());
        } else {
            listPref.setSummary(getString(R.string.action_default_list_option));
        }
    }

    @Override
    public void onDeleteUserResult(boolean success) {
        String message = getString(R.string.help_settings_user_deleted_error);
        if (success) {
            AppPreferences.setUserSyncEnabled(context, false);
            AppPreferences.resetSyncTimestamps(context);
            AppPreferences.setPremiumExpiry(context, 0L);

            List<TaskList> taskLists = getTaskListRepo().getAll();
            for (TaskList taskList: taskLists) {
                taskList.setUuid(null);
            }
            getTaskListRepo().updateBulk(taskLists, false);

            List<SubTaskList> subTaskLists = getSubTaskListRepo().getAll();
            for (SubTaskList subTaskList: subTaskLists) {
                subTaskList.setUuid(null);
            }
            getSubTaskListRepo().updateBulk(subTaskLists, false);

            List<Task> tasks = getTaskRepo().getAll();
            for (Task task: tasks) {
                task.setUuid(null);
            }
            getTaskRepo().updateBulk(tasks, false);

            List<SubTask> subTasks = getSubTaskRepo().getAll();
            for (SubTask subTask: subTasks) {
                subTask.setUuid(null);
            }
            getSubTaskRepo().updateBulk(subTasks, false);

            message = getString(R.string.help_settings_user_deleted);
        }
        showToast(message);
        returnToMain();
    }

    public void showAboutDialog() {
        // Opening the about dialog also clears the stored sync-in-progress flag, so the debug
        // screen reached from it reports that flag as false.
        AppPreferences.setSyncInProgress(context, false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.about_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);
            final AlertDialog dialog = builder.create();
            dialog.setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_launcher));

            TextView version = layout.findViewById(R.id.app_version);
            try {
                // The leading newline adds a blank line above the version text in the layout; if
                // the lookup fails the view is hidden.
                String versionText = "\nVersion " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                version.setText(versionText);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to retrieve app version information");
                version.setVisibility(View.GONE);
            }

            TextView debug = layout.findViewById(R.id.about_debug_info);
            // The about dialog is dismissed before the debug dialog opens, so only one is on
            // screen at a time.
            debug.setOnClickListener(view -> {
                dialog.dismiss();
                showDebugInfo();
            });

            TextView done = layout.findViewById(R.id.about_ok);
            done.setOnClickListener(view -> dialog.dismiss());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                done.setStateListAnimator(null);
            }

            dialog.show();
        }
    }

    // Builds one line per fact. %S upper-cases booleans to TRUE or FALSE, and the Data line gives
    // counts in the order task lists, sub-lists, tasks, sub-tasks, such as "Data: 3 3 42 7". If
    // the version lookup fails that line is left out.
    public void showDebugInfo() {
        analytics.logEvent("setting_debug_info", null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.dialog_debug, null);
            TextView message = layout.findViewById(R.id.message);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            StringBuilder debugInfo = new StringBuilder();

            try {
                debugInfo.append(String.format("App version: %s\n", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to retrieve app version information");
            }

            debugInfo.append(String.format("Language: %s\n", Locale.getDefault().toString()));
            debugInfo.append(String.format("Android SDK: %s\n", Build.VERSION.SDK_INT));
            debugInfo.append(String.format("Android version: %s\n", Build.VERSION.RELEASE));
            debugInfo.append(String.format("Use 24-hour format: %S\n", DateFormat.is24HourFormat(context)));
            debugInfo.append(String.format("Data: %s %s %s %s\n",
                    getTaskListRepo().getAllCount(),
                    getSubTaskListRepo().getAllCount(),
                    getTaskRepo().getAllCount(),
                    getSubTaskRepo().getAllCount()
            ));

            debugInfo.append(String.format("Email: %s\n", AppPreferences.getUserEmail(context)));
            debugInfo.append(String.format("Subscription: %S\n", AppPreferences.isUserSyncEnabled(context)));
            debugInfo.append(String.format("Expiry: %s %S\n", AppPreferences.getPremiumExpiry(context), AppPreferences.isPremiumExpired(context)));
            debugInfo.append(String.format("User UUID: %s\n", AppPreferences.getUserUuid(context)));
            debugInfo.append(String.format("Device UUID: %s\n", AppPreferences.getDeviceUuid(context)));
            debugInfo.append(String.format("Last synced: %s\n", TaskHelper.getLastSyncTimeText(context)));
            boolean onWifi = AppPreferences.isSyncWifiOnly(context);
            debugInfo.append(String.format("Sync on WiFi only: %S\n", onWifi));
            debugInfo.append(String.format("Network connected: %S\n", TaskHelper.isNetworkAvailable(context, onWifi)));
            debugInfo.append(String.format("Sync in progress: %S", AppPreferences.isSyncInProgress(context)));

            builder.setTitle(context.getResources().getString(R.string.alert_debug_info));
            message.setText(debugInfo.toString());
            builder.setView(layout);
            builder.setPositiveButton(R.string.alert_ok, null);
            // The Probe button is added only for sync users; it starts a ServerTimeLoader with
            // this fragment as listener, and the answer arrives in onServerTime.
            if (AppPreferences.isUserSyncEnabled(context)) {
                builder.setNeutralButton("Probe", (dialogInterface, i) -> new ServerTimeLoader(context, fragment).start());
            }

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(dialogInterface -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            });
            dialog.show();
        }
    }

    private void createBackupDocument() {
        // On Q and later the picker suggests tasks_backup.json and writeBackupToUri receives the
        // chosen document; earlier versions overwrite tasks_backup.json in Downloads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("json"));
            intent.putExtra(Intent.EXTRA_TITLE, "tasks_backup.json");
            startActivityForResult(intent, ACTIVITY_RESULT_BACKUP);
        } else {
            writeBackupFile(getBackupFile());
        }
    }

    // Serialises all four tables through buildBackupJson and writes them to the picked document;
    // the descriptor is closed in finally even if the write fails. Unlike the pre-Q path, no send
    // dialog follows.
    private void writeBackupToUri(Intent data) {
        try {
            Uri uri = data.getData();
            if (uri != null) {
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "w");
                if (descriptor != null) {
                    FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                    FileOutputStream fs = new FileOutputStream(fileDescriptor);
                    String dbContents = buildBackupJson();
                    try {
                        // getBytes() uses the platform default charset, which is UTF-8 on Android.
                        fs.write(dbContents.getBytes());
                        fs.close();
                    } finally {
                        descriptor.close();
                    }

                    showToast(getString(R.string.alert_write_success));

                } else {
                    showToast(getString(R.string.alert_backup_cant_write_file));
                }
            } else {
                showToast(getString(R.string.alert_backup_cant_write_file));
            }
        } catch (IOException e) {
            showToast(getString(R.string.alert_backup_cant_write_file));
        }
    }

    // FileOutputStream truncates any older backup before the new JSON is written. Success shows
    // the path and then offers to share the file.
    private void writeBackupFile(File file) {
        try {

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fs = new FileOutputStream(file);
            String dbContents = buildBackupJson();
            try {
                fs.write(dbContents.getBytes());
            } finally {
                fs.close();
            }

            showToast(String.format("%s %s", getString(R.string.alert_write_success), file.getPath()));

            showSendBackupDialog();

        } catch (IOException e) {
            showToast(getString(R.string.alert_backup_cant_write_file));
        }
    }

    // Runs the list import with a notification, all under id 11: onPreExecute posts an
    // indeterminate progress notice on the UI thread, doInBackground parses and stores the data,
    // and onPostExecute replaces the notice with the result text and also shows it as a toast. As
    // an inner class it uses the fragment's context and repository getters.
    private class WunderlistImportTask extends AsyncTask<Void, Void, String> {

        private String jsonInput;
        private NotificationCompat.Builder notificationBuilder;
        private NotificationManagerCompat notificationManager;

        private WunderlistImportTask(Context context, String input) {
            notificationBuilder = new NotificationCompat.Builder(context, TASKS_CHANNEL_LOW);
            notificationBuilder.setContentTitle(getString(R.string.alert_import));
            notificationBuilder.setSmallIcon(R.drawable.ic_done_white_24dp);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText("");
            notificationBuilder.setStyle(style);
            // Zero max and progress with indeterminate true shows a moving bar with no percentage.
            notificationBuilder.setProgress(0, 0, true);
            notificationManager = NotificationManagerCompat.from(context);
            jsonInput = input;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return importWunderlistData();
        }

        @Override
        protected void onPreExecute() {
            if (notificationBuilder != null && notificationManager != null) {
                notificationManager.notify(11, notificationBuilder.build());
            }
        }

        @Override
        protected void onPostExecute(String message) {
            if (notificationBuilder != null && notificationManager != null) {
                // Passing false with zero values removes the progress bar from the finished
                // notice.
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentTitle(getString(R.string.title_complete));
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(message);
                notificationBuilder.setStyle(style);
                notificationManager.notify(11, notificationBuilder.build());
            }
            showToast(message);
        }

        /**
         * Expects a JSON array of list objects, each with title and tasks; each task needs title,
         * completed, starred, notes, dueDate and subtasks, plus completedAt when completed. Lists
         * and their sub-lists are stored as they are read, while tasks and sub-tasks are written
         * only at the end, so a missing key partway through leaves the lists already created but
         * none of the tasks.
         */
        private String importWunderlistData() {
            try {
                StringBuilder intBuf = new StringBuilder();
                File file = null;

                String json;
                // With no text supplied the Downloads file is read and remembered so its path
                // appears in the result; picked documents report an empty path.
                if (jsonInput == null) {
                    file = getWunderlistFile();
                    FileInputStream fstream = new FileInputStream(file);
                    DataInputStream in = new DataInputStream(fstream);
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String strLine;
                    while ((strLine = br.readLine()) != null) {
                        intBuf.append(strLine);
                    }
                    in.close();
                    json = intBuf.toString();
                } else {
                    json = jsonInput;
                }

                List<Task> tasks = new ArrayList<>();
                List<SubTask> subTasks = new ArrayList<>();
                JSONArray lists = new JSONArray(json);
                int numLists = 0;
                for (int i = 0; i < lists.length(); i++) {
                    JSONObject list = lists.getJSONObject(i);
                    String title = list.getString("title");

                    // Create the list
                    TaskList taskList = new TaskList(title, ColorUtils.randomListColor(context));
                    // Each imported list is stored at once with a random colour, together with a
                    // sub-list built from it, whose id the tasks below use as their parent.
                    getTaskListRepo().create(taskList);
                    numLists += 1;

                    SubTaskList subTaskList = new SubTaskList(taskList);
                    getSubTaskListRepo().create(subTaskList);

                    JSONArray tasksArray = list.getJSONArray("tasks");
                    for (int j = 0; j < tasksArray.length(); j++) {

                        JSONObject taskObject = tasksArray.getJSONObject(j);
                        Task task = new Task(subTaskList.getSubTaskListId(), taskObject.getString("title"), "");

                        // Is the task completed?
                        boolean completed = taskObject.getBoolean("completed");
                        task.setCompleted(completed);
                        if (completed) {
                            String completedAt = taskObject.getString("completedAt");
                            // org.json's getString returns the text "null" for a JSON null, so
                            // both an empty string and that literal mean no completion time.
                            if (!completedAt.isEmpty() && !completedAt.equals("null")) {
                                // 2017-07-02T23:41:30.617Z
                                @SuppressLint("SimpleDateFormat")
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                // The 'Z' is quoted as a literal in the pattern, so UTC has to be
                                // set explicitly for the time to be read as UTC.
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date utcDate = null;

                                try {
                                    utcDate = sdf.parse(completedAt);
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(utcDate);
                                    // A parse failure leaves the task marked completed but without
                                    // a completion time.
                                    task.setCompleted(cal);
                                } catch (ParseException e) {
                                    // leave completed
                                }
                            }
                        }

                        // Does the task have a star?
                        boolean starred = taskObject.getBoolean("starred");
                        task.setHighlight(starred);

                        // Does the task have a note?
                        JSONArray notesArray = taskObject.getJSONArray("notes");
                        if (notesArray.length() > 0) {
                            // Only the first note's content is kept; any further notes are
                            // dropped.
                            JSONObject noteObject = notesArray.getJSONObject(0);
                            String notes = noteObject.getString("content");
                            task.setNotes(notes);
                        }

                        // Does the task have a reminder?
                        String reminderDue = taskObject.getString("dueDate");
                        // dueDate has no zone and is read as UTC, so a value ending T00:00:00
                        // becomes midnight UTC, shown in the device's local time. A parsed date
                        // also turns on the due date and the reminder.
                        if (!reminderDue.isEmpty() && !reminderDue.equals("null")) {
                            // 2018-07-11T00:00:00
                            @SuppressLint("SimpleDateFormat")
                            SimpleDateFormat sdfReminder = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            sdfReminder.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                Date reminder = sdfReminder.parse(reminderDue);
                                task.setReminder(reminder);
                                task.setDueDateEnabled(true);
                                task.setReminderEnabled(true);
                                task.setReminderAdvanceType(1);
                            } catch (ParseException e) {
                                // Leave reminder out
                            }
                        }

                        JSONArray subTasksArray = taskObject.getJSONArray("subtasks");
                        for (int k = 0; k < subTasksArray.length(); k++) {
                            JSONObject subTasksObject = subTasksArray.getJSONObject(k);
                            // The link uses task.getTaskId() before the task has been stored, so
                            // it relies on the id the Task object carries from its constructor.
                            SubTask subTask = new SubTask(task.getTaskId(), subTasksObject.getString("title"), subTasksObject.getBoolean("completed"));

                            subTasks.add(subTask);
                            // Pauses one millisecond per sub-task and per task, so 500 tasks with
                            // 1000 sub-tasks add about 1.5 seconds to the import.
                            SystemClock.sleep(1);
                        }

                        tasks.add(task);
                        SystemClock.sleep(1);
                    }
                }

                // Tasks are stored before their sub-tasks, both in single bulk calls.
                getTaskRepo().createBulk(tasks, false);
                getSubTaskRepo().createBulk(subTasks, false);

                // Reminders are scheduled once the tasks have their row ids.
                for (Task task : tasks) {
                    AlarmScheduler.scheduleTaskAlarm(context, task, false);
                }

                String importFile = file != null ? file.getPath() : "";
                // The result reads "<success> <path> - lists tasks subtasks", for example "… - 2
                // 30 5" for a picked document.
                return String.format("%s %s - %s %s %s",
                        getString(R.string.alert_import_success), importFile, numLists, tasks.size(), subTasks.size());

            } catch (IOException e) {
                // IOException here means the Downloads file could not be opened or read; malformed
                // or incomplete JSON gives the reading-file message instead.
                TaskHelper.logError(e);
                return getString(R.string.alert_restore_error_file_not_found);
            } catch (JSONException e) {
                TaskHelper.logError(e);
                return getString(R.string.alert_restore_error_reading_file);
            }
        }
    }

    // Fixed input for the pre-Q import, read from the public Downloads folder.
    private File getWunderlistFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(dir, "wunderlist.json");
    }

    // Shared by pre-Q backup, restore and sharing, so all three refer to the same file.
    private File getBackupFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(dir, "tasks_backup.json");
    }

    private File getCsvFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(dir, getCsvFileName());
    }

    // The name carries the current time in milliseconds, as in tasks_<millis>.csv, so separate
    // exports do not overwrite each other.
    private String getCsvFileName() {
        return String.format("tasks_%s.csv", new Date().getTime());
    }

    // Each table is turned into a JSON text by Gson and stored as a string value inside the outer
    // object, so the file holds escaped JSON within JSON, which importJsonBackup unwraps with
    // getString. The database_version written, 21, is the one value the importer accepts. Task
    // lists and sub-lists are taken in priority order.
    private String buildBackupJson() {
        GsonBuilder builder = new GsonBuilder();
        // The same pattern is required by importJsonBackup to read the dates back.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Gson gson = builder.create();

        String taskListJson = gson.toJson(getTaskListRepo().getAllByPriority(), new TypeToken<List<TaskList>>() {
        }.getType());
        String subTaskListJson = gson.toJson(getSubTaskListRepo().getAllByPriority(), new TypeToken<List<SubTaskList>>() {
        }.getType());
        String taskJson = gson.toJson(getTaskRepo().getAll(), new TypeToken<List<Task>>() {
        }.getType());
        String subTaskJson = gson.toJson(getSubTaskRepo().getAll(), new TypeToken<List<SubTask>>() {
        }.getType());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_version", 98);
            jsonObject.put("database_version", 21);
            jsonObject.put("task_lists", taskListJson);
            jsonObject.put("sub_task_lists", subTaskListJson);
            jsonObject.put("tasks", taskJson);
            jsonObject.put("sub_tasks", subTaskJson);
        } catch (JSONException e) {
            showToast(getString(R.string.alert_backup_error_writing_data));
        }

        return jsonObject.toString();
    }

    // Try-with-resources closes the BufferedWriter and with it the FileWriter passed in, so
    // callers must not reuse that writer. After one header line, rows are written in the order
    // lists, sub-lists, tasks, sub-tasks; nothing is added between rows, so each toCsv result has
    // to end with its own line break. Returns false after a toast on IOException.
    private boolean writeCsv(FileWriter writer) {
        try (BufferedWriter buffer = new BufferedWriter(writer)) {

            String header = "type,created,modified,id,parent_id,title,notes,completed\n";
            buffer.write(header);
            for (TaskList taskList: getTaskListRepo().getAll()) {
                buffer.write(taskList.toCsv());
            }
            for (SubTaskList subTaskList: getSubTaskListRepo().getAll()) {
                buffer.write(subTaskList.toCsv());
            }
            for (Task task: getTaskRepo().getAll()) {
                buffer.write(task.toCsv());
            }
            for (SubTask subTask: getSubTaskRepo().getAll()) {
                buffer.write(subTask.toCsv());
            }
            return true;

        } catch (IOException e) {
            showToast(getString(R.string.alert_backup_cant_write_file));
        }
        return false;
    }

}
