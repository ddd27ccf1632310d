/*
 * Static helpers for a task app. They build Intents that hand tasks to calendar, share, store,
 * browser and email apps, and probe device state such as network, storage, call mode, layout
 * direction and theme attributes. They also look up positions in lists and array resources, and
 * format the progress text chosen by a preference. Persistence goes through the caller's
 * repositories: getOrCreateDeletedItemsList creates the deleted-items lists on first use, while
 * repeatTask and copyTask write a copied task and copies of its sub tasks. Apart from the
 * DELETED_ITEMS_LIST_ID constant, the class keeps no state, so the methods can be called in any
 * order.
 */
package com.calsato.android.util;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.view.ArrayTaskItemList.TaskItem;
import com.calsato.android.widget.LargeWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskHelper {

    /**
     * A single fixed id used for both the deleted-items TaskList and its SubTaskList;
     * getOrCreateDeletedItemsList looks up each table by it, and isDeletedItemsListId compares
     * against it.
     */
    public static final long DELETED_ITEMS_LIST_ID = 727488000000L;

    /**
     * A null task gives a null Intent, so callers must check before starting it; otherwise the
     * Intent opens the calendar's insert screen filled with the task's title and notes.
     */
    public static Intent createCalendarEventIntent(Task task) {
        if (task == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, task.getTitle());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, task.getNotes());

        // A start time is set only when the task's reminder is valid; otherwise the calendar app
        // chooses its own default time.
        if (task.isReminderValid()) {
            Calendar reminderCal = task.getReminderCalendar(false);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, reminderCal.getTimeInMillis());
        }

        return intent;
    }

    /**
     * Does nothing if either argument is null. The subject is the list title and the body comes
     * from buildTaskShareText; passing a null repository there makes it build its own SubTaskRepo
     * from the context.
     */
    public static void shareTask(Context context, SubTaskList list, Task task) {
        if (list != null && task != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, list.getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, buildTaskShareText(context, task, null));
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.title_share_task)));
        }
    }

    @SuppressLint("NewApi")
    public static boolean isRtlLayout(Context context) {
        // getLayoutDirection exists only from API 17, so it is called only above JELLY_BEAN (16),
        // and older devices report left-to-right; the annotation above stops lint flagging the
        // call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            Configuration config = context.getResources().getConfiguration();
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } else {
            return false;
        }
    }

    public static float mapRange(int value, float fromMin, float fromMax, float toMin, float toMax) {
        // Maps value linearly from fromMin..fromMax onto toMin..toMax. For example, value 5 in
        // 0..10 mapped onto 100..200 gives 0.5 * 100 + 100 = 150. When fromMax equals fromMin, the
        // float division yields infinity or NaN rather than throwing.
        return ((value - fromMin) / (fromMax - fromMin)) * (toMax - toMin) + toMin;
    }

    /**
     * A larger sortOrder yields a smaller key, so sorting keys ascending orders items by
     * descending sortOrder: 0 maps to 2147483647 and 5 to 2147483642. The key stays non-negative
     * only for non-negative input, since -1 wraps to Integer.MIN_VALUE.
     */
    public static int getReverseSortKey(int sortOrder) {
        return Integer.MAX_VALUE - sortOrder;
    }

    /**
     * On the first call no TaskList exists under the fixed id, so one is built with a localized
     * title and the deleted-items colour, stored, and then a default SubTaskList is built from it
     * and stored. Later calls only read the SubTaskList by the same id.
     */
    public static SubTaskList getOrCreateDeletedItemsList(Context context, TaskListRepo taskListRepo, SubTaskListRepo subTaskListRepo) {
        SubTaskList deletedItems;
        TaskList deleteItemsTaskList = taskListRepo.getByTaskListId(DELETED_ITEMS_LIST_ID);

        if (deleteItemsTaskList == null) {
            deleteItemsTaskList = new TaskList(context.getString(R.string.action_deleted_items), DELETED_ITEMS_LIST_ID, ContextCompat.getColor(context, R.color.deletedItems), 9);
            deleteItemsTaskList.setListType(2);
            taskListRepo.create(deleteItemsTaskList);
            deletedItems = SubTaskList.getDefaultDeletedItemsList(deleteItemsTaskList);
            subTaskListRepo.create(deletedItems);
        } else {
            deletedItems = subTaskListRepo.getBySubTaskListId(DELETED_ITEMS_LIST_ID);
        }

        return deletedItems;
    }

    public static boolean isDeletedItemsListId(long subTaskListId) {
        return subTaskListId == DELETED_ITEMS_LIST_ID;
    }

    /**
     * Each branch sets three transport flags, and the wifiOnly argument decides which of them
     * count. Without a ConnectivityManager the answer is false.
     */
    public static boolean isNetworkAvailable(Context context, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            boolean isWifi = false;
            boolean isMobile = false;
            boolean isEthernet = false;

            // getActiveNetwork and NetworkCapabilities exist only from API 23 (M), so older
            // devices fall back to NetworkInfo, where mobile and Wi-Fi also need isConnected().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = cm.getActiveNetworkInfo();

                if (info != null) {
                    isMobile = info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
                    isWifi = info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
                    isEthernet = info.getType() == ConnectivityManager.TYPE_ETHERNET;
                }
            } else {
                Network network = cm.getActiveNetwork();

                if (network != null) {
                    NetworkCapabilities networkCap = cm.getNetworkCapabilities(network);

                    if (networkCap != null) {
                        isWifi = networkCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        isMobile = networkCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        isEthernet = networkCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    }
                }
            }

            // With wifiOnly set, a cellular or Ethernet connection alone gives false.
            if (wifiOnly) {
                return isWifi;
            } else {
                return isWifi || isMobile || isEthernet;
            }
        }

        return false;
    }

    /**
     * Sync needs the user's sync switch and a network allowed by the Wi-Fi only preference, unless
     * ignoreWifiOnly is set.
     */
    public static boolean canSync(Context context, boolean ignoreWifiOnly) {
        // For example, with sync enabled, the Wi-Fi only preference on and only mobile data up,
        // ignoreWifiOnly false asks for Wi-Fi and returns false, while ignoreWifiOnly true accepts
        // any transport and returns true.
        return AppPreferences.isUserSyncEnabled(context)
                && isNetworkAvailable(context, !ignoreWifiOnly && AppPreferences.isSyncWifiOnly(context));
    }

    /**
     * Counts read-only media as available, whereas isExternalStorageMounted below requires the
     * writable MEDIA_MOUNTED state.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only AudioManager.MODE_IN_CALL counts, so other audio modes such as MODE_IN_COMMUNICATION
     * return false.
     */
    public static boolean isInPhoneCall(Context context) {
        AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        return am != null && am.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Resolves the attribute through the current theme, following references, and returns the raw
     * data, such as a colour. If the attribute is absent, the fresh TypedValue keeps its default
     * data of 0.
     */
    public static int resolveThemeDataValue(Context context, int attrId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, outValue, true);
        return outValue.data;
    }

    /**
     * Same lookup as resolveThemeDataValue, but returns the resource id the attribute resolved to,
     * which stays 0 if it does not resolve.
     */
    public static int resolveThemeResourceId(Context context, int attrId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, outValue, true);
        return outValue.resourceId;
    }

    /**
     * The menu list info preference picks the mode. Modes 1, 2, 4 and 5 count complete and
     * incomplete tasks over every given list, mode 3 counts overdue tasks, and any other value
     * counts nothing, so formatProgress returns null. Each list costs one repository query.
     */
    public static String getProgressText(Context context, TaskRepo taskRepo, List<SubTaskList> subTaskLists) {
        int listInfo = AppPreferences.getMenuListInfo(context);
        int totalComplete = 0;
        int totalIncomplete = 0;
        int overdue = 0;

        switch (listInfo) {
            case 1:
            case 2:
            case 4:
            case 5: {
                for (SubTaskList list : subTaskLists) {
                    List<Task> tasks = taskRepo.getAllBySubTaskList(list);

                    for (Task task : tasks) {
                        if (task.isComplete()) totalComplete++;
                        else totalIncomplete++;
                    }
                }
                break;
            }
            case 3: {
                for (SubTaskList list : subTaskLists) {
                    List<Task> tasks = taskRepo.getOverdueBySubTaskList(list);
                    overdue += tasks.size();
                }
                break;
            }
        }

        // The total is complete plus incomplete, so formatProgress gets the complete count and the
        // task count rather than two disjoint counts.
        return formatProgress(listInfo, totalComplete, totalIncomplete + totalComplete, overdue);
    }

    /**
     * Returns null when there is nothing to show: zero tasks and zero overdue, an unknown mode, or
     * mode 5 with nothing left. With 3 of 4 complete, mode 1 gives "3/4", mode 2 "75%", mode 4 "4"
     * and mode 5 "1".
     */
    private static String formatProgress(int listInfo, int complete, int total, int overdue) {
        String text = null;

        // getProgressText fills overdue only in mode 3, so in mode 2 this check guarantees total >
        // 0 before the division.
        if (total > 0 || overdue > 0) {
            switch (listInfo) {
                case 2: {
                    // %.0f rounds the percentage, so 2 of 3 complete gives 66.67 and then "67%".
                    text = String.format(Locale.getDefault(), "%.0f%%", ((float) complete / total) * 100);
                    break;
                }
                case 3: {
                    text = String.format(Locale.getDefault(), "%d", overdue);
                    break;
                }
                case 4: {
                    text = String.format(Locale.getDefault(), "%d", total);
                    break;
                }
                case 1: {
                    text = String.format(Locale.getDefault(), "%d/%d", complete, total);
                    break;
                }
                case 5: {
                    int remaining = total - complete;

                    if (remaining > 0) {
                        text = String.format(Locale.getDefault(), "%d", remaining);
                    }

                    break;
                }
            }
        }

        return text;
    }

    /**
     * Joins each sub task's share content with newlines and no trailing newline; an empty list
     * gives an empty string.
     */
    public static String buildSubTasksShareText(Context context, List<SubTask> subTasks) {
        StringBuilder shareText = new StringBuilder();
        SubTask tempSubTask;

        for (int i = 0; i < subTasks.size(); i++) {
            tempSubTask = subTasks.get(i);
            shareText.append(tempSubTask.getShareContent(context));

            if (i < subTasks.size() - 1) {
                shareText.append("\n");
            }
        }

        return shareText.toString();
    }

    /**
     * The task's own line comes first, then each sub task on its own line indented by three
     * spaces. For example, a task T with sub tasks A and B gives "T\n   A\n   B". A null
     * repository is replaced with a new SubTaskRepo built from the context.
     */
    public static String buildTaskShareText(Context context, Task task, @Nullable SubTaskRepo subTaskRepo) {
        if (subTaskRepo == null) {
            subTaskRepo = new SubTaskRepo(context);
        }

        List<SubTask> subTasks = subTaskRepo.getAllByTask(task);
        StringBuilder shareText = new StringBuilder();
        SubTask tempSubTask;

        shareText.append(task.getShareContent(context));
        if (subTasks.size() > 0) {
            shareText.append("\n");
        }

        for (int i = 0; i < subTasks.size(); i++) {
            tempSubTask = subTasks.get(i);
            shareText.append("   ");
            shareText.append(tempSubTask.getShareContent(context));

            if (i < subTasks.size() - 1) {
                shareText.append("\n");
            }
        }

        return shareText.toString();
    }

    /**
     * Only a non-null task that repeats is copied, and copyTask is called with reactivate true,
     * which clears the repeat type on the stored copy. Every other case returns null.
     */
    public static Task repeatTask(Task task, TaskRepo taskRepo, SubTaskRepo subTaskRepo) {
        Task newTask;

        if (task != null && task.taskRepeats()) {
            newTask = copyTask(task, taskRepo, subTaskRepo, true);
        } else {
            newTask = null;
        }

        return newTask;
    }

    public static int getRepeatTypeIndex(Context context, int repeatType) {
        // Gives the position of repeatType in the advanced repeat type array resource, or 0 when
        // it is not there.
        return indexOfValue(context, repeatType, R.array.advanced_repeat_type_ref, 0);
    }

    /**
     * Size settings from -2 to 4 map to 6 through 18 in steps of 2. Setting 2 and any unlisted
     * value fall through to the default of 14. getLargeTextSize uses the same scale shifted up by
     * 4.
     */
    public static int getSmallTextSize(int size) {
        switch (size) {
            case 0:
                return 10;
            case 1:
                return 12;
            case 3:
                return 16;
            case 4:
                return 18;
            case -1:
                return 8;
            case -2:
                return 6;
            default:
                return 14;
        }
    }

    public static int getLargeTextSize(int size) {
        switch (size) {
            case 0:
                return 14;
            case 1:
                return 16;
            case 3:
                return 20;
            case 4:
                return 22;
            case -1:
                return 12;
            case -2:
                return 10;
            default:
                return 18;
        }
    }

    public static int getPriorityIndex(Context context, int priority) {
        // Priorities missing from the priority array resource map to index 3 instead of 0.
        return indexOfValue(context, priority, R.array.user_priority_ref, 3);
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Premium (sign-in and subscription) is offered from Lollipop on, as in the settings screen.
     */
    public static boolean isPremiumAvailable() {
        return isLollipopOrLater();
    }

    /**
     * Tries the store app's market URI first; when no activity handles it, the
     * ActivityNotFoundException is caught and the same Intent is retried with the store's web page
     * address.
     */
    public static void openAppInStore(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        String packageName = context.getString(R.string.package_name);

        try {
            rateIntent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException anf) {
            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(rateIntent);
        }
    }

    /**
     * Starts from the task-lists timestamp and keeps the earliest of the four sync timestamps, so
     * the text reflects the table synced least recently. If any timestamp is the epoch (time 0),
     * the minimum is 0 and the result is "Never".
     */
    public static String getLastSyncTimeText(Context context) {
        Date lastSyncDate = AppPreferences.getDate(context, "pref_key_local_sync_task_lists_update");
        String[] keys = new String[3];
        keys[0] = "pref_key_local_sync_sub_task_lists_update";
        keys[1] = "pref_key_local_sync_tasks_update";
        keys[2] = "pref_key_local_sync_sub_tasks_update";

        for (String key : keys) {
            Date date = AppPreferences.getDate(context, key);

            if (date.before(lastSyncDate)) {
                lastSyncDate = date;
            }
        }

        String lastSync;

        if (lastSyncDate.getTime() == 0) {
            lastSync = "Never";
        } else {
            lastSync = DateUtils2.formatTimestampSeconds(lastSyncDate);
        }

        return lastSync;
    }

    public static void openHelp(Context context) {
        openUrl(context, "https://helpdesk.example/help");
    }

    public static void openFaqs(Context context) {
        openUrl(context, "https://helpdesk.example/help/faqs");
    }

    /**
     * No handler check is made here, unlike in sendFeedbackEmail, so if nothing can view the URL,
     * ActivityNotFoundException reaches the caller.
     */
    private static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * ACTION_SENDTO with a bare mailto URI limits the handlers to email apps. The error text
     * becomes the body only when it is non-null.
     */
    public static void sendFeedbackEmail(Context context, FirebaseAnalytics analytics, String analyticsEvent, String subject, @Nullable String error) {
        final String emailAddress = "feedback@support.example";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

        if (error != null) {
            intent.putExtra(Intent.EXTRA_TEXT, error);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Starting only after resolveActivity finds a handler avoids ActivityNotFoundException.
        // The analytics event, carrying the subject as "value", is logged only when the email app
        // is actually launched; otherwise a toast explains that no email client exists.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            Bundle bundle = new Bundle();
            bundle.putString("value", subject);
            analytics.logEvent(analyticsEvent, bundle);

        } else {
            Toast.makeText(context, context.getString(R.string.alert_no_email_client), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the index of Value in resId array, if found; Otherwise, returns defaultIndex
     */
    public static int indexOfValue(Context context, int value, int resId, int defaultIndex) {
        // A linear scan returns the first match, so for duplicate values the lowest index wins.
        int[] valueArray = context.getResources().getIntArray(resId);

        for (int j = 0; j < valueArray.length; j++) {
            if (value == valueArray[j]) {
                return j;
            }
        }

        //none found, return default
        return defaultIndex;
    }

    /**
     * Returns 0 when the id is absent, so a missing task is indistinguishable from the first one;
     * indexOfTaskItemById returns -1 instead.
     */
    public static int indexOfTaskId(List<Task> tasks, int taskId) {
        for (int j = 0; j < tasks.size(); j++) {
            if (tasks.get(j).getId() == taskId)
                return j;
        }

        return 0;
    }

    /**
     * Drops every task whose id is in taskIds, except taskId itself, and then finds taskId's
     * position among the rest. For example, ids [10, 11, 12], taskId 12 and taskIds [11, 12] leave
     * [10, 12], giving 1.
     */
    public static int indexOfTaskExcluding(List<Task> tasks, int taskId, List<Integer> taskIds) {
        ArrayList<Task> tasksFiltered = new ArrayList<>(tasks);

        for (Task task : tasks) {
            if (task.getId() != taskId && taskIds.contains(task.getId())) {
                tasksFiltered.remove(task);
            }
        }

        return indexOfTaskId(tasksFiltered, taskId);
    }

    public static int indexOfTaskItemById(List<TaskItem> taskItems, int taskId) {
        for (int i = 0; i < taskItems.size(); i++) {
            if (taskItems.get(i).getTask().getId() == taskId) {
                return i;
            }
        }

        return -1;
    }

    public static boolean containsTaskId(List<Task> tasks, int taskId) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == taskId) {
                return true;
            }
        }

        return false;
    }

    /**
     * A non-negative id refreshes just that widget; a negative id asks AppWidgetManager for every
     * LargeWidget instance and refreshes them all. The broadcast names LargeWidget explicitly, so
     * only that provider receives it.
     */
    public static void updateWidgets(Context context, int appWidgetId) {
        Intent intent = new Intent(context, LargeWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids;

        if (appWidgetId >= 0) {
            ids = new int[]{appWidgetId};
        } else {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            ids = widgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), LargeWidget.class));
        }

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Stores a copy of the task and its sub tasks and returns the copied task
     */
    public static Task copyTask(Task originalTask, TaskRepo taskRepo, SubTaskRepo subTaskRepo, boolean reactivate) {
        if (originalTask != null) {
            Task copiedTask = new Task(originalTask);

            // reactivate clears the repeat type on the copy only; the original task keeps its own.
            if (reactivate) {
                copiedTask.setReminderRepeatType(0);
            }

            // The copy is stored before its sub tasks are built, and each sub task copy takes
            // copiedTask.getTaskId(). The sub tasks are read from the original task and written in
            // one bulk call.
            taskRepo.create(copiedTask, false);
            List<SubTask> subTasks = subTaskRepo.getAllByTask(originalTask);
            List<SubTask> copiedSubTasks = new ArrayList<>();

            for (SubTask subTask : subTasks) {
                SubTask copiedSubTask = new SubTask(subTask, copiedTask.getTaskId());
                copiedSubTasks.add(copiedSubTask);
            }

            subTaskRepo.createBulk(copiedSubTasks, true);

            return copiedTask;
        } else {
            return null;
        }
    }

    /**
     * Writes the exception's message, when present, followed by its stack trace, to a fixed file
     * in the public Downloads directory. FileOutputStream is opened without append, so each call
     * replaces the previous content. The bytes use the platform default charset, the finally block
     * closes the stream even if a write fails, and any IOException is dropped.
     */
    public static void logError(Exception e) {
        File errorLogFile = getErrorLogFile();
        FileOutputStream ous;

        try {
            if (!errorLogFile.exists()) {
                errorLogFile.createNewFile();
            }

            ous = new FileOutputStream(errorLogFile);
            try {
                if (e.getMessage() != null) {
                    ous.write(e.getMessage().getBytes());
                }
                ous.write(Log.getStackTraceString(e).getBytes());
            } finally {
                ous.close();
            }
        } catch (IOException ioe) {
            //ignore
        }
    }

    private static File getErrorLogFile() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadDir, "tasks_error.log");
    }

    /**
     * Builds default sign-in options that request an ID token for the client id from
     * getSignInParameter, and the user's email.
     */
    public static GoogleSignInOptions getSignInOptions() {
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestIdToken(getSignInParameter());
        gsoBuilder.requestEmail();
        return gsoBuilder.build();
    }

    public static String getSignInParameter() {
        // The flag 0 is Base64.DEFAULT; the decoded bytes become a String in the platform default
        // charset.
        return new String(Base64.decode("OTI1MTUwMDk4ODY2LWtvZTJqOWoyN2FkdjZxYm5qdGluamMwM2JiaWs2Y3Q1LmFwcHMuZ29vZ2xldXNlcmNvbnRlbnQuY29t", 0));
    }
}
