/*
 * Static methods read and write the app's settings and bookkeeping values in the default
 * SharedPreferences of the given Context, each under a fixed string key held in the constants
 * below. Every read supplies a fallback for a missing key. Several list-style settings are stored
 * as strings and parsed to int on each read. Per-widget settings append the widget id to a base
 * key. Every write except clearWidgetPrefs goes through an editor that calls commit, so the value
 * is on disk when the method returns; clearWidgetPrefs uses apply. The class holds no state of its
 * own, so any caller with a Context sees the same stored values; hasCalendarList is the one method
 * that queries the database through SubTaskListRepo instead.
 */
package com.calsato.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.TaskList;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so callers reach the store through the class name plus a Context.
 */
public class AppPreferences {

  /**
   * Local sync times, stored as long milliseconds through setTimestamp; resetSyncTimestamps writes
   * 0 to all four.
   */
  private static final String KEY_LOCAL_SYNC_TASK_LISTS_UPDATE = "pref_key_local_sync_task_lists_update";
  private static final String KEY_LOCAL_SYNC_SUB_TASK_LISTS_UPDATE = "pref_key_local_sync_sub_task_lists_update";
  private static final String KEY_LOCAL_SYNC_TASKS_UPDATE = "pref_key_local_sync_tasks_update";
  private static final String KEY_LOCAL_SYNC_SUB_TASKS_UPDATE = "pref_key_local_sync_sub_tasks_update";

  /**
   * Remote sync markers, stored as decimal strings through setDouble and read back with getDouble,
   * so they must never be written with putLong or putInt under the same key.
   */
  private static final String KEY_REMOTE_SYNC_TASK_LISTS = "pref_key_remote_sync_task_lists";
  private static final String KEY_REMOTE_SYNC_SUB_TASK_LISTS = "pref_key_remote_sync_sub_task_lists";
  private static final String KEY_REMOTE_SYNC_TASKS = "pref_key_remote_sync_tasks";
  private static final String KEY_REMOTE_SYNC_SUB_TASKS = "pref_key_remote_sync_sub_tasks";

  private static final String KEY_DEFAULT_LIST = "pref_key_default_list";
  private static final String KEY_SHOW_LIST_COLOR = "pref_key_show_list_color";
  private static final String KEY_SHOW_QUICK_ADD = "pref_key_show_quick_add";
  private static final String KEY_SORT_COMPLETED = "pref_key_sort_completed";
  private static final String KEY_SHOW_COMPLETE_DATE = "pref_key_show_complete_date";
  /**
   * KEY_CURRENT_LIST_ID and KEY_CURRENT_LIST are written together by setCurrentList, while
   * KEY_CURRENT_SUB_LIST_ID has its own setter.
   */
  private static final String KEY_CURRENT_LIST_ID = "pref_key_current_list_id";
  private static final String KEY_CURRENT_SUB_LIST_ID = "pref_key_current_sub_list_id";
  private static final String KEY_CURRENT_LIST = "pref_key_current_list";
  /**
   * Stored as a string and parsed by getTheme; isDarkThemeActive treats the values 1 and 2 as
   * dark.
   */
  private static final String KEY_THEME = "pref_key_theme";
  /**
   * A separate boolean key from KEY_THEME; isDarkTheme reads only this key and ignores the theme
   * number.
   */
  private static final String KEY_DARK_THEME = "pref_key_dark_theme";
  private static final String KEY_VIBRATE_UI = "pref_key_vibrate_ui";
  private static final String KEY_VERBOSE_DATE_TIME = "pref_key_verbose_date_time";
  private static final String KEY_KEEP_SCREEN_ON = "pref_key_keep_screen_on";
  private static final String KEY_NOTES_VIEW = "pref_key_notes_view";
  private static final String KEY_COMPLETE_CLEARS_NOTIFICATION = "pref_key_complete_clears_notification";
  private static final String KEY_STRIKETHROUGH_COMPLETED = "pref_key_strikethrough_completed";
  private static final String KEY_USER_SUPPORTED_TASKS = "pref_key_user_supported_tasks";
  private static final String KEY_LIST_VIEW_MODE = "pref_key_list_view_mode";
  private static final String KEY_COMPACT_MODE = "pref_key_compact_mode";
  private static final String KEY_DELETE_CONFIRMATION = "pref_key_delete_confirmation";
  private static final String KEY_DUPLICATE_ON_COMPLETE = "pref_key_duplicate_on_complete";
  private static final String KEY_SYNC_IN_PROGRESS = "pref_key_sync_in_progress";
  private static final String KEY_SYNC_WIFI_ONLY = "pref_key_sync_wifi_only";
  /**
   * Created lazily by getDeviceUuid on first read and kept from then on.
   */
  private static final String KEY_USER_UUID = "pref_key_user_uuid";
  private static final String KEY_DEVICE_UUID = "pref_key_device_uuid";
  private static final String KEY_USER_EMAIL = "pref_key_user_email";
  private static final String KEY_USER_SYNC_ENABLED = "pref_key_user_sync_enabled";
  private static final String KEY_USER_SEEN_PREMIUM_DIALOG = "pref_key_user_seen_premium_dialog";
  /**
   * Expiry in epoch milliseconds, compared against the current time by isPremiumExpired.
   */
  private static final String KEY_USER_PREMIUM_EXPIRY = "pref_key_user_premium_expiry";
  private static final String KEY_USER_SEEN_PREMIUM_EXPIRED = "pref_key_user_seen_premium_expired";
  private static final String KEY_USER_SEEN_RATE_DIALOG = "pref_key_user_seen_rate_dialog";
  private static final String KEY_USER_SEEN_OVERDUE_HELP = "pref_key_user_seen_overdue_help";
  private static final String KEY_USER_SEEN_NEW_TASK_HELP = "pref_key_user_seen_new_task_help";
  private static final String KEY_USER_SEEN_SWIPE_HELP = "pref_key_user_seen_swipe_help";
  private static final String KEY_USER_SEEN_NEW_LIST_HELP = "pref_key_user_seen_new_list_help";
  private static final String KEY_USER_SEEN_ORDER_HELP = "pref_key_user_seen_order_help";
  /**
   * Epoch milliseconds of the first launch; 0 or absent means recordFirstLaunch has not run yet.
   */
  private static final String KEY_USER_APP_FIRST_LAUNCH = "pref_key_user_app_first_launch";
  private static final String KEY_USER_APP_LAUNCHES = "pref_key_user_app_launches";
  private static final String KEY_USER_LAST_SHUTDOWN = "pref_key_user_last_shutdown";
  private static final String KEY_APP_VERSION = "pref_app_version";
  private static final String KEY_PURCHASE_TOKEN = "pref_key_purchase_token";
  private static final String KEY_PURCHASE_SKU = "pref_key_purchase_sku";
  private static final String KEY_SYNC_SERVER_URL = "pref_key_sync_server_url";
  private static final String KEY_PURCHASE_COMPLETE = "pref_key_purchase_complete";
  /**
   * Both insert keys hold strings, and the matching getters treat the text "0" as disabled.
   */
  private static final String KEY_INSERT_NEW_SUB_TASKS = "pref_key_insert_new_sub_tasks";
  private static final String KEY_INSERT_NEW_TASKS = "pref_key_insert_new_tasks";
  private static final String KEY_SHOW_MENU_ON_OPEN = "pref_key_show_menu_on_open";
  private static final String KEY_SHOW_MENU_ON_BACK = "pref_key_show_menu_on_back";
  private static final String KEY_SHOW_PREMIUM_EXPIRED = "pref_key_show_premium_expired";
  private static final String KEY_USER_SEEN_NOTIFICATION_WARNING = "pref_key_user_seen_notification_warning";

  private static final String KEY_DEFAULT_REMINDER_TYPE = "pref_key_default_reminder_type";

  private static final String KEY_NOTIFICATION_SOUND = "pref_key_notification_sound";
  private static final String KEY_NOTIFICATION_ALARM_SOUND = "pref_key_notification_alarm_sound";
  private static final String KEY_NOTIFICATION_VIBRATE = "pref_key_notification_vibrate";
  private static final String KEY_NOTIFICATION_LED = "pref_key_notification_led";
  private static final String KEY_NOTIFICATION_PERSISTENT = "pref_key_notification_persistent";
  /**
   * Stored as an int, unlike the string-backed list settings, and read with a default of 7.
   */
  private static final String KEY_REMOVE_DELETED_ITEMS_DAYS = "pref_key_remove_deleted_items_days";
  private static final String KEY_CUSTOM_SNOOZE_DURATION = "pref_key_custom_snooze_duration";
  private static final String KEY_DEFAULT_PRIORITY = "pref_key_default_priority";
  private static final String KEY_TASK_PADDING = "pref_key_task_padding";
  private static final String KEY_AUTO_INCREMENT_REMINDER = "pref_key_auto_increment_reminder";
  private static final String KEY_SHOW_CALENDAR = "pref_key_show_calendar";

  private static final String KEY_SYNC_ON_OPEN = "pref_key_sync_on_open";
  private static final String KEY_SYNC_ON_CLOSE = "pref_key_sync_on_close";
  private static final String KEY_SUB_TASK_LIST_HEADING = "pref_key_sub_task_list_heading";
  private static final String KEY_MENU_LIST_INFO = "pref_key_menu_list_info";
  private static final String KEY_AUTO_LINK_TEXT_COLOR = "pref_key_auto_link_text_color";
  private static final String KEY_AUTO_LINK = "pref_key_auto_link";
  private static final String KEY_ALARM_DURATION = "pref_key_alarm_duration";
  private static final String KEY_ENABLE_REMINDERS = "pref_key_enable_reminders";
  /**
   * Stored as a string; getFontSize parses it and repairs a value it cannot read.
   */
  private static final String KEY_FONT_SIZE = "pref_key_font_size";

  private static final String KEY_FCM_TOKEN = "pref_key_fcm_token";

  private static final String KEY_APP_COLOR = "pref_key_app_color";
  private static final String KEY_APP_COLOR_DARK = "pref_key_app_color_dark";

  private static final String KEY_SUB_TASKS_COMPLETE_TASK = "pref_key_sub_tasks_complete_task";
  private static final String KEY_SUB_TASKS_EXPAND_DEFAULT = "pref_key_sub_tasks_expand_default";

  private static final String KEY_SWIPE_TO_DELETE_ENABLED = "pref_key_swipe_to_delete_enabled";

  // Widget settings are stored per widget as "<key>_<appWidgetId>"
  private static final String KEY_WIDGET_BACKGROUND_ALPHA = "pref_key_widget_background_alpha";
  private static final String KEY_WIDGET_FONT_SIZE = "pref_key_widget_font_size";
  private static final String KEY_WIDGET_LIST_ALPHA = "pref_key_widget_list_alpha";
  private static final String KEY_WIDGET_MOVE_ADD = "pref_key_widget_move_add";
  private static final String KEY_WIDGET_SHOW_DATE_TIME = "pref_key_widget_show_date_time";
  private static final String KEY_WIDGET_SHOW_FAB = "pref_key_widget_show_fab";
  private static final String KEY_WIDGET_SUB_LIST_ID = "pref_key_widget_sub_list_id";

  // ====================== Methods to update shared preferences
  public static void clearWidgetPrefs(Context context, int appWidgetId) {
    // Removes all seven per-widget keys for this id in a single editor, using the same "%s_%s"
    // scheme as the widget getters and setters. For example, id 12 removes
    // "pref_key_widget_font_size_12". Afterwards each widget getter returns its default for that
    // id.
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.remove(String.format("%s_%s", AppPreferences.KEY_WIDGET_SUB_LIST_ID, appWidgetId));
    editor.remove(String.format("%s_%s", AppPreferences.KEY_WIDGET_SHOW_DATE_TIME, appWidgetId));
    editor.remove(String.format("%s_%s", AppPreferences.KEY_WIDGET_BACKGROUND_ALPHA, appWidgetId));
    editor.remove(String.format("%s_%s", AppPreferences.KEY_WIDGET_LIST_ALPHA, appWidgetId));
    editor.remove(String.format("%s_%s", AppPreferences.KEY_WIDGET_SHOW_FAB, appWidgetId));
    editor.remove(String.format("%s_%s", AppPreferences.KEY_WIDGET_FONT_SIZE, appWidgetId));
    editor.remove(String.format("%s_%s", AppPreferences.KEY_WIDGET_MOVE_ADD, appWidgetId));
    // apply makes the removals visible in memory at once and writes to disk later, so this method
    // returns without waiting on storage.
    editor.apply();
  }

  public static boolean isSyncInProgress(Context context) {
    // false when the flag was never written.
    return getBooleanPref(context, KEY_SYNC_IN_PROGRESS, false);
  }

  public static void setSyncInProgress(Context context, boolean sync) {
    putBooleanPref(context, KEY_SYNC_IN_PROGRESS, sync);
  }

  public static long getCurrentListId(Context context) {
    // -1 when no current list has been stored.
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_CURRENT_LIST_ID, -1);
  }

  public static long getCurrentSubListId(Context context) {
    // -1 when no current sub list has been stored.
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_CURRENT_SUB_LIST_ID, -1);
  }

  /**
   * The SuppressLint annotation silences Android lint's advice to prefer apply; commit blocks
   * until the value is written and returns a success flag that is discarded here.
   */
  @SuppressLint("ApplySharedPref")
  public static void setCurrentSubListId(Context context, long id) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putLong(KEY_CURRENT_SUB_LIST_ID, id);
    editor.commit();
  }

  public static int getCurrentList(Context context) {
    // -1 when setCurrentList has never run.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CURRENT_LIST, -1);
  }

  /**
   * The list type and its id go into one editor and one commit, so both are stored together. Once
   * the call returns, a reader cannot see the new type paired with the old id.
   */
  @SuppressLint("ApplySharedPref")
  public static void setCurrentList(Context context, int currentListType, long id) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putInt(KEY_CURRENT_LIST, currentListType);
    editor.putLong(KEY_CURRENT_LIST_ID, id);
    editor.commit();
  }

  public static boolean hasCalendarList(Context context) {
    // Looks up one sub task list by a fixed id through a new SubTaskListRepo, which is a database
    // query rather than a preference read. The method is true only when a row comes back.
    return new SubTaskListRepo(context).getBySubTaskListId(613396800000L) != null;
  }

  public static boolean isSwipeToDeleteEnabled(Context context) {
    return getBooleanPref(context, KEY_SWIPE_TO_DELETE_ENABLED, true);
  }

  public static boolean isVibrateUi(Context context) {
    return getBooleanPref(context, KEY_VIBRATE_UI, true);
  }

  public static boolean isKeepScreenOn(Context context) {
    return getBooleanPref(context, KEY_KEEP_SCREEN_ON, false);
  }

  public static boolean isVerboseDateTime(Context context) {
    return getBooleanPref(context, KEY_VERBOSE_DATE_TIME, false);
  }

  public static boolean isStrikethroughCompleted(Context context) {
    return getBooleanPref(context, KEY_STRIKETHROUGH_COMPLETED, true);
  }

  public static boolean isSortCompleted(Context context) {
    return getBooleanPref(context, KEY_SORT_COMPLETED, false);
  }

  public static boolean isDarkTheme(Context context) {
    return getBooleanPref(context, KEY_DARK_THEME, false);
  }

  public static void setUserSupportedTasks(Context context, boolean supported) {
    putBooleanPref(context, KEY_USER_SUPPORTED_TASKS, supported);
  }

  public static void setAppVersion(Context context, int version) {
    putIntPref(context, KEY_APP_VERSION, version);
  }

  public static void setUserAppLaunches(Context context, int launches) {
    putIntPref(context, KEY_USER_APP_LAUNCHES, launches);
  }

  public static int getAppColor(Context context) {
    // When no color is stored, the fallback is resolved from the colorPrimary resource on every
    // call, so it follows the current theme resources.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_COLOR, ContextCompat.getColor(context, R.color.colorPrimary));
  }

  public static void setAppColor(Context context, int color) {
    putIntPref(context, KEY_APP_COLOR, color);
  }

  public static int getAppColorDark(Context context) {
    // Same pattern as getAppColor, with colorPrimaryDark as the fallback.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_COLOR_DARK, ContextCompat.getColor(context, R.color.colorPrimaryDark));
  }

  public static void setAppColorDark(Context context, int color) {
    putIntPref(context, KEY_APP_COLOR_DARK, color);
  }

  public static boolean isShowListColor(Context context) {
    return getBooleanPref(context, KEY_SHOW_LIST_COLOR, true);
  }

  public static boolean isShowQuickAdd(Context context) {
    return getBooleanPref(context, KEY_SHOW_QUICK_ADD, true);
  }

  public static boolean isQuickAddForList(Context context, TaskList taskList) {
    // The global quick-add setting is read first and decides the result whenever no list is given.
    boolean showQuickAdd = isShowQuickAdd(context);
    // Handle special lists, such as Filtered Lists
    if (taskList != null && (!showQuickAdd || !taskList.isNotFilteredList())) {
      return false;
    }
    // Reached only when taskList is null or both conditions passed, so the global setting is the
    // answer either way.
    return showQuickAdd;
  }

  public static boolean isShowCompleteDate(Context context) {
    return getBooleanPref(context, KEY_SHOW_COMPLETE_DATE, true);
  }

  public static boolean isShowCalendar(Context context) {
    return getBooleanPref(context, KEY_SHOW_CALENDAR, false);
  }

  /**
   * Package-private, so only classes in com.calsato.android.util can call it.
   */
  static boolean isNotificationPersistent(Context context) {
    return getBooleanPref(context, KEY_NOTIFICATION_PERSISTENT, false);
  }

  public static boolean isDuplicateOnComplete(Context context) {
    return getBooleanPref(context, KEY_DUPLICATE_ON_COMPLETE, false);
  }

  public static boolean isDeleteConfirmation(Context context) {
    return getBooleanPref(context, KEY_DELETE_CONFIRMATION, true);
  }

  public static boolean isCompleteClearsNotification(Context context) {
    return getBooleanPref(context, KEY_COMPLETE_CLEARS_NOTIFICATION, true);
  }

  public static boolean isUserSupportedTasks(Context context) {
    return getBooleanPref(context, KEY_USER_SUPPORTED_TASKS, false);
  }

  public static boolean isNotificationLed(Context context) {
    return getBooleanPref(context, KEY_NOTIFICATION_LED, true);
  }

  public static boolean isNotificationVibrate(Context context) {
    return getBooleanPref(context, KEY_NOTIFICATION_VIBRATE, true);
  }

  public static String getNotificationSound(Context context) {
    // The fallback is the system notification sound URI as text; callers get a String and must
    // turn it into a Uri themselves.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOTIFICATION_SOUND, "content://settings/system/notification_sound");
  }

  public static String getNotificationAlarmSound(Context context) {
    // Same pattern, falling back to the system alarm sound URI text.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOTIFICATION_ALARM_SOUND, "content://settings/system/alarm_alert");
  }

  public static String getFcmToken(Context context) {
    // null until setFcmToken has stored a token.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FCM_TOKEN, null);
  }

  public static void setFcmToken(Context context, String fcmToken) {
    putStringPref(context, KEY_FCM_TOKEN, fcmToken);
  }

  public static String getUserUuid(Context context) {
    // null until setUserUuid has stored a value, unlike the device id, which is created on demand.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_USER_UUID, null);
  }

  public static void setUserUuid(Context context, String userUuid) {
    putStringPref(context, KEY_USER_UUID, userUuid);
  }

  public static String getDeviceUuid(Context context) {
    // On the first call there is no stored id, so a random UUID is generated and committed at
    // once. Every later call returns that same text.
    String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEVICE_UUID, null);
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      putStringPref(context, KEY_DEVICE_UUID, uuid);
    }
    return uuid;
  }

  public static String getUserEmail(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_USER_EMAIL, null);
  }

  public static boolean isSyncOnOpen(Context context) {
    return getBooleanPref(context, KEY_SYNC_ON_OPEN, false);
  }

  public static boolean isSyncOnClose(Context context) {
    return getBooleanPref(context, KEY_SYNC_ON_CLOSE, true);
  }

  public static boolean isAutoLink(Context context) {
    return getBooleanPref(context, KEY_AUTO_LINK, true);
  }

  public static boolean isEnableReminders(Context context) {
    return getBooleanPref(context, KEY_ENABLE_REMINDERS, false);
  }

  public static int getAlarmDuration(Context context) {
    // The value is stored as a string, as list preferences save it, and parsed on each call.
    // Non-numeric text throws NumberFormatException to the caller; a missing key gives 0.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ALARM_DURATION, "0"));
  }

  public static boolean isSyncWifiOnly(Context context) {
    return getBooleanPref(context, KEY_SYNC_WIFI_ONLY, false);
  }

  public static boolean isUserSyncEnabled(Context context) {
    return getBooleanPref(context, KEY_USER_SYNC_ENABLED, false);
  }

  public static void setUserSyncEnabled(Context context, boolean syncEnabled) {
    putBooleanPref(context, KEY_USER_SYNC_ENABLED, syncEnabled);
  }

  /**
   * The upgrade entry shows until sync (premium) is on, as in the settings screen.
   */
  public static boolean isPremiumUpgradeVisible(Context context) {
    // Depends only on the sync flag; premium expiry and purchase state play no part.
    return !isUserSyncEnabled(context);
  }

  public static boolean isSeenPremiumDialog(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_PREMIUM_DIALOG, false);
  }

  public static void setSeenPremiumDialog(Context context, boolean seen) {
    putBooleanPref(context, KEY_USER_SEEN_PREMIUM_DIALOG, seen);
  }

  public static boolean isPremiumExpired(Context context) {
    // With no stored expiry the value is 0.
    long expiry = getPremiumExpiry(context);
    // Strictly greater, so the current time equal to the expiry is not yet expired. With expiry 0,
    // any present time is later, and the result is true.
    return new Date().getTime() > expiry;
  }

  public static int getRemoveDeletedItemsDays(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_REMOVE_DELETED_ITEMS_DAYS, 7);
  }

  public static int getCustomSnoozeDuration(Context context) {
    // 0 when no custom duration has been stored.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CUSTOM_SNOOZE_DURATION, 0);
  }

  public static int getDefaultPriority(Context context) {
    // Parsed from a string, like getAlarmDuration; non-numeric text throws NumberFormatException.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEFAULT_PRIORITY, "0"));
  }

  public static int getTaskPadding(Context context) {
    // An int setting with a fallback of 10.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_TASK_PADDING, 10);
  }

  public static boolean isSeenSwipeHelp(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_SWIPE_HELP, false);
  }

  public static boolean isSeenNotificationWarning(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_NOTIFICATION_WARNING, false);
  }

  public static boolean isSeenNewListHelp(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_NEW_LIST_HELP, false);
  }

  public static boolean isSeenNewTaskHelp(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_NEW_TASK_HELP, false);
  }

  public static boolean isSeenOrderHelp(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_ORDER_HELP, false);
  }

  public static boolean isSeenOverdueHelp(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_OVERDUE_HELP, false);
  }

  public static boolean isSeenPremiumExpired(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_PREMIUM_EXPIRED, false);
  }

  public static boolean isSeenRateDialog(Context context) {
    return getBooleanPref(context, KEY_USER_SEEN_RATE_DIALOG, false);
  }

  public static long getDaysSinceFirstLaunch(Context context) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // 0 stands for "never recorded" here and in recordFirstLaunch.
    long firstLaunchDate = sharedPrefs.getLong(KEY_USER_APP_FIRST_LAUNCH, 0);
    // Without a recorded first launch, the result is 0 rather than the days since the epoch.
    if (firstLaunchDate > 0) {
      long firstLaunchTime = new Date().getTime() - firstLaunchDate;
      // toDays truncates, so 36 hours after the first launch gives 1 and 23 hours gives 0.
      return TimeUnit.MILLISECONDS.toDays(firstLaunchTime);
    }
    return 0;
  }

  public static long getMinutesSinceFirstLaunch(Context context) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    long firstLaunchDate = sharedPrefs.getLong(KEY_USER_APP_FIRST_LAUNCH, 0);
    if (firstLaunchDate > 0) {
      long firstLaunchTime = new Date().getTime() - firstLaunchDate;
      // Truncates the same way; 90 seconds after the first launch gives 1.
      return TimeUnit.MILLISECONDS.toMinutes(firstLaunchTime);
    }
    return 0;
  }

  public static int getAppLaunches(Context context) {
    // 0 when nothing has been counted yet.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_USER_APP_LAUNCHES, 0);
  }

  public static void incrementAppLaunches(Context context) {
    // Reads then writes in two separate steps; on a fresh install the read gives 0, so the first
    // call stores 1, and a stored 4 becomes 5.
    int launches = getAppLaunches(context);
    setUserAppLaunches(context, launches + 1);
  }

  @SuppressLint("ApplySharedPref")
  public static void recordFirstLaunch(Context context) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Writes only while the stored value is 0 or absent, so repeated calls keep the time of the
    // very first launch.
    if (sharedPrefs.getLong(KEY_USER_APP_FIRST_LAUNCH, 0) == 0) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putLong(KEY_USER_APP_FIRST_LAUNCH, new Date().getTime());
      editor.commit();
    }
  }

  @SuppressLint("ApplySharedPref")
  public static void recordShutdown(Context context) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    // Overwritten on every call, so only the most recent shutdown time is kept.
    editor.putLong(KEY_USER_LAST_SHUTDOWN, new Date().getTime());
    editor.commit();
  }

  public static Date getLastShutdown(Context context) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    long lastShutdown = sharedPrefs.getLong(KEY_USER_LAST_SHUTDOWN, 0);
    // Never recorded returns the current time instead of the epoch, so a caller measuring time
    // since shutdown sees close to zero elapsed.
    if (lastShutdown == 0) {
      return new Date();
    }
    return new Date(lastShutdown);
  }

  public static int getAppVersion(Context context) {
    // -1 when setAppVersion has never run.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_VERSION, -1);
  }

  public static void setPurchaseComplete(Context context, boolean complete) {
    putBooleanPref(context, KEY_PURCHASE_COMPLETE, complete);
  }

  public static boolean isPurchaseComplete(Context context) {
    // false until setPurchaseComplete stores true.
    return getBooleanPref(context, KEY_PURCHASE_COMPLETE, false);
  }

  public static Boolean isInsertNewSubTasksDisabled(Context context) {
    // Disabled only when the stored text is exactly "0". The fallback "1" makes the result false
    // on a fresh install. The boxed Boolean is never null, because equals returns a primitive.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_INSERT_NEW_SUB_TASKS, "1").equals("0");
  }

  public static Boolean isInsertNewTasksDisabled(Context context) {
    // Here the fallback is "0", so with nothing stored this returns true; storing any other text,
    // such as "1", makes it false.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_INSERT_NEW_TASKS, "0").equals("0");
  }

  public static boolean isShowPremiumExpired(Context context) {
    return getBooleanPref(context, KEY_SHOW_PREMIUM_EXPIRED, false);
  }

  public static boolean isAutoIncrementReminder(Context context) {
    return getBooleanPref(context, KEY_AUTO_INCREMENT_REMINDER, false);
  }

  public static boolean isShowMenuOnOpen(Context context) {
    return getBooleanPref(context, KEY_SHOW_MENU_ON_OPEN, false);
  }

  public static boolean isShowMenuOnBack(Context context) {
    return getBooleanPref(context, KEY_SHOW_MENU_ON_BACK, false);
  }

  public static int getFontSize(Context context) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    try {
      // A missing key parses the fallback "2". Any exception lands in the catch, such as
      // NumberFormatException for text like "abc" or ClassCastException when the key holds a
      // non-string value.
      return Integer.valueOf(sharedPreferences.getString(KEY_FONT_SIZE, "2"));
    } catch (Exception e) {

      // Reset an unreadable stored value to the default
      putStringPref(context, KEY_FONT_SIZE, "2");
      // The repaired value has just been committed, so the next call parses "2" without reaching
      // this branch.
      return 2;
    }
  }

  public static void setShowCalendar(Context context, boolean showCalendar) {
    putBooleanPref(context, KEY_SHOW_CALENDAR, showCalendar);
  }

  public static void setDouble(Context context, String key, double value) {
    // SharedPreferences has no double type, so the value is kept as text; 0 is stored as "0.0".
    // The key is supplied by the caller and is not checked against the constants.
    putStringPref(context, key, Double.toString(value));
  }

  public static double getDouble(Context context, String key) {
    // A missing key parses "0" and gives 0.0. A key that holds a long or int instead of a string
    // throws ClassCastException from getString.
    return Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0"));
  }

  public static Date getDate(Context context, String key) {
    long ms = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    // A missing key gives 0 ms, so the returned Date is the Unix epoch rather than null.
    return new Date(ms);
  }

  private static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
    // Shared read helper for every boolean setting that is not keyed per widget.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
  }

  @SuppressLint("ApplySharedPref")
  private static void putBooleanPref(Context context, String key, boolean value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A fresh editor per call means each helper call is its own commit; callers setting several
    // keys pay one disk write each.
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  @SuppressLint("ApplySharedPref")
  private static void putIntPref(Context context, String key, int value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  @SuppressLint("ApplySharedPref")
  private static void putStringPref(Context context, String key, String value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(key, value);
    editor.commit();
  }

  public static void setTimestamp(Context context, String key, Long timestamp) {
    // A null timestamp means "now", taken from Calendar in epoch milliseconds; an explicit 0L is
    // stored as given.
    if (timestamp == null) {
      timestamp = Calendar.getInstance().getTimeInMillis();
    }
    // The Long is unboxed here, which is safe because null was replaced above.
    putLongPref(context, key, timestamp);
  }

  public static void resetSyncTimestamps(Context context) {
    // Remote markers are reset as the text "0.0" through setDouble, keeping their string type so
    // getDouble can still read them.
    setDouble(context, KEY_REMOTE_SYNC_TASK_LISTS, 0);
    setDouble(context, KEY_REMOTE_SYNC_SUB_TASK_LISTS, 0);
    setDouble(context, KEY_REMOTE_SYNC_TASKS, 0);
    setDouble(context, KEY_REMOTE_SYNC_SUB_TASKS, 0);
    // Local markers are reset as long 0, keeping their long type. Each of the eight writes is a
    // separate commit, so an interruption part-way can leave some markers reset and others not.
    setTimestamp(context, KEY_LOCAL_SYNC_TASK_LISTS_UPDATE, 0L);
    setTimestamp(context, KEY_LOCAL_SYNC_SUB_TASK_LISTS_UPDATE, 0L);
    setTimestamp(context, KEY_LOCAL_SYNC_TASKS_UPDATE, 0L);
    setTimestamp(context, KEY_LOCAL_SYNC_SUB_TASKS_UPDATE, 0L);
  }

  @SuppressLint("ApplySharedPref")
  private static void putLongPref(Context context, String key, long value) {
    // Used by setTimestamp and setPremiumExpiry; values written here must be read back with
    // getLong, as getDate and getPremiumExpiry do.
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putLong(key, value);
    editor.commit();
  }

  public static String getPurchaseSku(Context context) {
    // null until setPurchaseSku has stored a value.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PURCHASE_SKU, null);
  }

  public static void setPurchaseSku(Context context, String sku) {
    putStringPref(context, KEY_PURCHASE_SKU, sku);
  }

  /** The sync server's address, when a setting points the app at another one than its own. */
  public static String getSyncServerUrl(Context context, String defaultUrl) {
    // Returns defaultUrl unchanged whenever the key is absent, including a null defaultUrl if the
    // caller passes one.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SYNC_SERVER_URL, defaultUrl);
  }

  public static String getPurchaseToken(Context context) {
    // null until setPurchaseToken has stored a value.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PURCHASE_TOKEN, null);
  }

  public static void setPurchaseToken(Context context, String token) {
    putStringPref(context, KEY_PURCHASE_TOKEN, token);
  }

  public static long getPremiumExpiry(Context context) {
    // 0 when never set, which isPremiumExpired treats as already expired.
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_USER_PREMIUM_EXPIRY, 0);
  }

  public static void setPremiumExpiry(Context context, long premiumExpiry) {
    putLongPref(context, KEY_USER_PREMIUM_EXPIRY, premiumExpiry);
  }

  public static long getDefaultList(Context context) {
    // -1 when no default list has been chosen.
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_DEFAULT_LIST, -1);
  }

  @SuppressLint("ApplySharedPref")
  public static void setDefaultList(Context context, long listId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putLong(KEY_DEFAULT_LIST, listId);
    // Committed immediately, like the other list-id setters.
    editor.commit();
  }

  public static void setUserEmail(Context context, String email) {
    putStringPref(context, KEY_USER_EMAIL, email);
  }

  public static void setShowPremiumExpired(Context context, boolean show) {
    putBooleanPref(context, KEY_SHOW_PREMIUM_EXPIRED, show);
  }

  public static void setSeenNewListHelp(Context context, boolean seenHelp) {
    putBooleanPref(context, KEY_USER_SEEN_NEW_LIST_HELP, seenHelp);
  }

  public static void setSeenNewTaskHelp(Context context, boolean seenHelp) {
    putBooleanPref(context, KEY_USER_SEEN_NEW_TASK_HELP, seenHelp);
  }

  public static void setSeenSwipeHelp(Context context, boolean seenHelp) {
    putBooleanPref(context, KEY_USER_SEEN_SWIPE_HELP, seenHelp);
  }

  public static void setSeenNotificationWarning(Context context, boolean seen) {
    putBooleanPref(context, KEY_USER_SEEN_NOTIFICATION_WARNING, seen);
  }

  public static void setSeenOrderHelp(Context context, boolean seenHelp) {
    putBooleanPref(context, KEY_USER_SEEN_ORDER_HELP, seenHelp);
  }

  public static void setSeenOverdueHelp(Context context, boolean seenHelp) {
    putBooleanPref(context, KEY_USER_SEEN_OVERDUE_HELP, seenHelp);
  }

  public static void setSeenPremiumExpired(Context context, boolean seenHelp) {
    putBooleanPref(context, KEY_USER_SEEN_PREMIUM_EXPIRED, seenHelp);
  }

  public static void setSeenRateDialog(Context context, boolean rate) {
    putBooleanPref(context, KEY_USER_SEEN_RATE_DIALOG, rate);
  }

  public static boolean isCompactMode(Context context) {
    return getBooleanPref(context, KEY_COMPACT_MODE, false);
  }

  public static int getListViewMode(Context context) {
    // Parsed from a string; setListViewMode must therefore be given numeric text such as "1", or
    // this call throws NumberFormatException.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LIST_VIEW_MODE, "0"));
  }

  public static void setListViewMode(Context context, String listViewMode) {
    putStringPref(context, KEY_LIST_VIEW_MODE, listViewMode);
  }

  public static int getTheme(Context context) {
    // Parsed from a string; missing gives theme 0.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_THEME, "0"));
  }

  public static void setTheme(Context context, int theme) {
    // Stored as text so getTheme's getString can read it; storing an int under this key would make
    // getTheme throw ClassCastException.
    putStringPref(context, KEY_THEME, String.valueOf(theme));
  }

  public static boolean isDarkThemeActive(Context context) {
    int theme = AppPreferences.getTheme(context);
    // Only theme numbers 1 and 2 count as dark; 0 and any other number do not. The KEY_DARK_THEME
    // flag is not consulted.
    return theme == 1 || theme == 2;
  }

  public static boolean isSubTasksCompleteTask(Context context) {
    // true by default, unlike most of the flags here.
    return getBooleanPref(context, KEY_SUB_TASKS_COMPLETE_TASK, true);
  }

  public static boolean isSubTasksExpandDefault(Context context) {
    return getBooleanPref(context, KEY_SUB_TASKS_EXPAND_DEFAULT, false);
  }


  public static int getWidgetFontSize(Context context, int appWidgetId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The key carries the widget id, e.g. widget 7 reads "pref_key_widget_font_size_7", with a
    // fallback of 2 for a widget never configured.
    return sharedPrefs.getInt(String.format("%s_%s", KEY_WIDGET_FONT_SIZE, appWidgetId), 2);
  }

  @SuppressLint("ApplySharedPref")
  public static void setWidgetFontSize(Context context, int appWidgetId, int value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    // Built with the same "%s_%s" format as the getter and clearWidgetPrefs, so all three touch
    // the same key.
    editor.putInt(String.format("%s_%s", KEY_WIDGET_FONT_SIZE, appWidgetId), value);
    editor.commit();
  }

  public static int getWidgetBackgroundAlpha(Context context, int appWidgetId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The fallback 165 applies until this widget's alpha is set.
    return sharedPrefs.getInt(String.format("%s_%s", KEY_WIDGET_BACKGROUND_ALPHA, appWidgetId), 165);
  }

  @SuppressLint("ApplySharedPref")
  public static void setWidgetBackgroundAlpha(Context context, int appWidgetId, int value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putInt(String.format("%s_%s", KEY_WIDGET_BACKGROUND_ALPHA, appWidgetId), value);
    editor.commit();
  }

  public static int getWidgetListAlpha(Context context, int appWidgetId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Same fallback of 165 as the background alpha, kept under a separate per-widget key.
    return sharedPrefs.getInt(String.format("%s_%s", KEY_WIDGET_LIST_ALPHA, appWidgetId), 165);
  }

  @SuppressLint("ApplySharedPref")
  public static void setWidgetListAlpha(Context context, int appWidgetId, int value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putInt(String.format("%s_%s", KEY_WIDGET_LIST_ALPHA, appWidgetId), value);
    editor.commit();
  }

  public static boolean isWidgetShowFab(Context context, int appWidgetId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The floating add button shows by default for a widget with no stored choice.
    return sharedPrefs.getBoolean(String.format("%s_%s", KEY_WIDGET_SHOW_FAB, appWidgetId), true);
  }

  @SuppressLint("ApplySharedPref")
  public static void setWidgetShowFab(Context context, int appWidgetId, boolean value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(String.format("%s_%s", KEY_WIDGET_SHOW_FAB, appWidgetId), value);
    editor.commit();
  }

  public static boolean isWidgetMoveAdd(Context context, int appWidgetId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // false for a widget with no stored choice.
    return sharedPrefs.getBoolean(String.format("%s_%s", KEY_WIDGET_MOVE_ADD, appWidgetId), false);
  }

  @SuppressLint("ApplySharedPref")
  public static void setWidgetMoveAdd(Context context, int appWidgetId, boolean value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(String.format("%s_%s", KEY_WIDGET_MOVE_ADD, appWidgetId), value);
    editor.commit();
  }

  public static boolean isWidgetShowDateTime(Context context, int appWidgetId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // false for a widget with no stored choice.
    return sharedPrefs.getBoolean(String.format("%s_%s", KEY_WIDGET_SHOW_DATE_TIME, appWidgetId), false);
  }

  @SuppressLint("ApplySharedPref")
  public static void setWidgetShowDateTime(Context context, int appWidgetId, boolean value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(String.format("%s_%s", KEY_WIDGET_SHOW_DATE_TIME, appWidgetId), value);
    editor.commit();
  }

  public static long getWidgetSubListId(Context context, int appWidgetId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // -1 when this widget has no sub list stored, including after clearWidgetPrefs has run for its
    // id.
    return sharedPrefs.getLong(String.format("%s_%s", KEY_WIDGET_SUB_LIST_ID, appWidgetId), -1);
  }

  @SuppressLint("ApplySharedPref")
  public static void setWidgetSubListId(Context context, int appWidgetId, long widgetSubListId) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putLong(String.format("%s_%s", KEY_WIDGET_SUB_LIST_ID, appWidgetId), widgetSubListId);
    editor.commit();
  }

  public static int getMenuListInfo(Context context) {
    // String-backed like the other list settings, with "1" as the fallback.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MENU_LIST_INFO, "1"));
  }

  public static int getSubTaskListHeading(Context context) {
    // Parsed from a string with "1" as the fallback; non-numeric text throws
    // NumberFormatException.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SUB_TASK_LIST_HEADING, "1"));
  }

  public static int getDefaultReminderType(Context context) {
    // Parsed from a string; missing gives 0.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEFAULT_REMINDER_TYPE, "0"));
  }

  public static int getNotesView(Context context) {
    // Parsed from a string; missing gives 0.
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOTES_VIEW, "0"));
  }

  public static int getAutoLinkTextColor(Context context) {
    // Stored as an int color; when unset, the fallback is resolved from the colorAccent resource
    // on each call.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_AUTO_LINK_TEXT_COLOR, ContextCompat.getColor(context, R.color.colorAccent));
  }

}
