/*
 * Runs a home-screen widget that shows one sub task list. updateWidget builds the RemoteViews from
 * per-widget settings held in AppPreferences under the widget id: background alpha, chosen list,
 * font size and add-button flags. It wires the buttons to activities and binds the row list to
 * WidgetService. Row taps come back as ACTION_CLICK broadcasts that onReceive turns into opening,
 * completing or expanding a task before calling TaskHelper.updateWidgets. The framework callbacks
 * onUpdate and onAppWidgetOptionsChanged redraw the views and ask the row list to reload its data.
 */
package com.calsato.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.activities.NewTaskActivity;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.SubTaskListChooserWidgetDialog;
import com.calsato.android.dialogs.WidgetSettingsDialog;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.TaskNotifications;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

import java.util.List;
import java.util.Locale;

public class LargeWidget
        extends AppWidgetProvider {

    /**
     * Created on first use by getTaskRepo and then reused for later calls on this provider
     * instance.
     */
    private TaskRepo taskRepo;
    private FirebaseAnalytics analytics;

    /**
     * Finds the list this widget shows by its stored id. If no list matches that id, it takes the
     * first list from getAllForWidget and saves that list's id, so later calls find it directly.
     * Returns null when there is no list at all, and updateWidget treats that as the empty state.
     */
    @SuppressWarnings("WeakerAccess")
    public static SubTaskList getWidgetSubTaskList(Context context, int widgetId) {
        SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
        SubTaskList subTaskList = subTaskListRepo.getBySubTaskListId(
                AppPreferences.getWidgetSubListId(context, widgetId));
        if (subTaskList == null) {
            List<SubTaskList> subTaskLists = subTaskListRepo.getAllForWidget();
            if (subTaskLists.size() > 0) {
                subTaskList = subTaskLists.get(0);
                // Saving the fallback id keeps the widget on this same list even if
                // getAllForWidget later returns the lists in a different order.
                AppPreferences.setWidgetSubListId(context, widgetId, subTaskList.getSubTaskListId());
            }
        }
        return subTaskList;
    }

    /**
     * Lazily creates the repo so that broadcasts which never touch tasks don't build one.
     */
    private TaskRepo getTaskRepo(Context context) {
        if (taskRepo == null) {
            taskRepo = new TaskRepo(context);
        }
        return taskRepo;
    }

    /**
     * Appends a counter to the list title, chosen by the heading preference. 1 gives
     * completed/total, 2 gives percent complete, 3 the overdue count, 4 the total count and 5 the
     * uncompleted count; any other value leaves the title bare. The method is static, so it builds
     * its own TaskRepo rather than using the field.
     */
    private static String buildListTitle(Context context, SubTaskList subTaskList) {
        TaskRepo taskRepo = new TaskRepo(context);
        CharSequence listTitle = subTaskList.getTitle();
        int subTaskListHeading = AppPreferences.getSubTaskListHeading(context);
        if (subTaskListHeading == 1) {
            // completed / total
            List<Task> tasks = taskRepo.getAllBySubTaskList(subTaskList);
            int completeCount = 0;
            for (Task task : tasks) {
                if (task.isComplete()) {
                    completeCount++;
                }
            }
            // A suffix is added only when the list has tasks, so an empty list shows just its
            // title. For example, 3 of 4 done gives "Title (3/4)".
            if (tasks.size() > 0) {
                listTitle = String.format("%s (%s/%s)", listTitle, completeCount, tasks.size());
            }
        } else if (subTaskListHeading == 2) {
            // completed percentage
            List<Task> tasks = taskRepo.getAllBySubTaskList(subTaskList);
            int completeCount = 0;
            for (Task task : tasks) {
                if (task.isComplete()) {
                    completeCount++;
                }
            }
            // This size check also keeps the division below from dividing by zero. For example, 1
            // of 3 done gives 33.33, which "%.0f" rounds to "(33%)".
            if (tasks.size() > 0) {
                float percent = ((float) completeCount / tasks.size()) * 100;
                listTitle = String.format(Locale.getDefault(), "%s (%.0f%%)", listTitle, percent);
            }
        } else if (subTaskListHeading == 3) {
            // overdue count
            List<Task> tasks = taskRepo.getOverdueBySubTaskList(subTaskList);
            if (tasks.size() > 0) {
                listTitle = String.format(Locale.getDefault(), "%s (%d)", listTitle, tasks.size());
            }
        } else if (subTaskListHeading == 4) {
            // total count
            List<Task> tasks = taskRepo.getAllBySubTaskList(subTaskList);
            if (tasks.size() > 0) {
                listTitle = String.format(Locale.getDefault(), "%s (%d)", listTitle, tasks.size());
            }
        } else if (subTaskListHeading == 5) {
            // uncompleted count
            int incCount = 0;
            List<Task> allTasks = taskRepo.getAllBySubTaskList(subTaskList);
            for (Task task : allTasks) {
                if (!task.isComplete()) {
                    incCount++;
                }
            }
            // The count is tested instead of the list size, so a list whose tasks are all complete
            // shows no suffix.
            if (incCount > 0) {
                listTitle = String.format(Locale.getDefault(), "%s (%d)", listTitle, incCount);
            }
        }
        return listTitle.toString();
    }

    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * Putting the widget id into the data URI makes each widget's adapter intent distinct under
     * Intent.filterEquals, which ignores extras. Without it, two widgets could be handed the same
     * cached row factory. WidgetService receives this intent.
     */
    private static void bindRemoteAdapter(Context context, RemoteViews views, int appWidgetId) {
        Intent adapterIntent = new Intent(context, WidgetService.class);
        adapterIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setRemoteAdapter(R.id.widget_list, adapterIntent);
    }

    /**
     * Rebuilds every view of one widget and pushes the result with updateAppWidget. It doesn't
     * reload the row data itself, so callers that changed tasks also call
     * notifyAppWidgetViewDataChanged.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.large_widget);
        // The per-widget alpha is applied to the theme background color. The dark theme uses the
        // inverse background and a black add icon; the light theme uses a white add icon.
        int alpha = AppPreferences.getWidgetBackgroundAlpha(context, appWidgetId);
        if (AppPreferences.isDarkThemeActive(context)) {
            views.setInt(R.id.widget_background, "setBackgroundColor",
                    ColorUtils.withAlpha(
                            ContextCompat.getColor(context, R.color.backgroundInverse),
                            alpha));
            views.setImageViewResource(R.id.widget_fab, R.drawable.ic_add_black_24dp);
        } else {
            views.setInt(R.id.widget_background, "setBackgroundColor",
                    ColorUtils.withAlpha(
                            ContextCompat.getColor(context, R.color.background),
                            alpha));
            views.setImageViewResource(R.id.widget_fab, R.drawable.ic_add_white_24dp);
        }
        SubTaskList subTaskList = getWidgetSubTaskList(context, appWidgetId);
        if (subTaskList != null) {
            // Heading text and icons are picked to contrast with the list color: a dark list color
            // gets inverse text and white icons, a light one gets primary text and black icons.
            boolean darkListColor = ColorUtils.isDarkColor(subTaskList.getColor());
            int listTextColor = ContextCompat.getColor(context,
                    darkListColor ? R.color.textColorPrimaryInverse : R.color.textColorPrimary);
            views.setTextViewText(R.id.widget_list_title, buildListTitle(context, subTaskList));
            views.setInt(R.id.widget_heading, "setBackgroundColor", subTaskList.getColor());
            views.setTextColor(R.id.widget_list_title, listTextColor);
            views.setViewVisibility(R.id.widget_list_chooser, View.VISIBLE);
            // There are three layouts. With show-fab and move-add both on, the add button sits in
            // the heading and the floating button is hidden. With only show-fab on, the floating
            // button shows. With show-fab off, both are hidden.
            if (AppPreferences.isWidgetShowFab(context, appWidgetId)) {
                if (AppPreferences.isWidgetMoveAdd(context, appWidgetId)) {
                    views.setViewVisibility(R.id.widget_fab, View.GONE);
                    views.setViewVisibility(R.id.widget_add, View.VISIBLE);
                    views.setImageViewResource(R.id.widget_add,
                            darkListColor ? R.drawable.ic_add_white_24dp : R.drawable.ic_add_black_24dp);
                } else {
                    views.setViewVisibility(R.id.widget_fab, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_add, View.GONE);
                }
            } else {
                views.setViewVisibility(R.id.widget_fab, View.GONE);
                views.setViewVisibility(R.id.widget_add, View.GONE);
            }
            views.setImageViewResource(R.id.widget_list_chooser,
                    darkListColor ? R.drawable.ic_list_white_24dp : R.drawable.ic_list_black_24dp);
            views.setImageViewResource(R.id.widget_settings,
                    darkListColor ? R.drawable.ic_settings_white_24dp : R.drawable.ic_settings_black_24dp);

            Intent listSelectIntent = new Intent(context, SubTaskListChooserWidgetDialog.class);
            listSelectIntent.putExtra("sub_task_list_id", subTaskList.getSubTaskListId());
            listSelectIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            listSelectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as request code keeps each widget's pending intents apart, so
            // FLAG_UPDATE_CURRENT doesn't replace another widget's extras. Buttons of one widget
            // share that code but target different components, so they don't collide either.
            views.setOnClickPendingIntent(R.id.widget_list_chooser,
                    PendingIntent.getActivity(context, appWidgetId, listSelectIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent widgetSettingsIntent = new Intent(context, WidgetSettingsDialog.class);
            widgetSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            widgetSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(R.id.widget_settings,
                    PendingIntent.getActivity(context, appWidgetId, widgetSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent addTaskIntent = new Intent(context, NewTaskActivity.class);
            addTaskIntent.putExtra("launched_from", 2);
            addTaskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The floating and heading add buttons get the same intent; the block above shows at
            // most one of them.
            views.setOnClickPendingIntent(R.id.widget_fab,
                    PendingIntent.getActivity(context, appWidgetId, addTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_add,
                    PendingIntent.getActivity(context, appWidgetId, addTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // This template is merged with each row's fill-in intent and broadcast back to this
            // provider. onReceive then reads the event, task_id and list id from the merged
            // extras.
            Intent clickIntentTemplate = new Intent(context, LargeWidget.class);
            clickIntentTemplate.setAction("com.calsato.android.widget.ACTION_CLICK");
            clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
            views.setPendingIntentTemplate(R.id.widget_list,
                    PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            // With no list to show, the heading falls back to the app name and primary color, and
            // the list-specific buttons are hidden.
            views.setTextViewText(R.id.widget_list_title, context.getString(R.string.app_name));
            views.setInt(R.id.widget_heading, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorPrimary));
            views.setViewVisibility(R.id.widget_fab, View.GONE);
            views.setViewVisibility(R.id.widget_list_chooser, View.GONE);
        }
        // The size is in sp and is derived from the per-widget font size setting through
        // TaskHelper.getLargeTextSize.
        views.setTextViewTextSize(R.id.widget_list_title, TypedValue.COMPLEX_UNIT_SP,
                TaskHelper.getLargeTextSize(AppPreferences.getWidgetFontSize(context, appWidgetId)));

        // Set in both branches, so tapping the title always opens the main screen tagged with
        // launched_from 2 and this widget id.
        Intent openAppIntent = new Intent(context, MainActivity.class);
        openAppIntent.putExtra("launched_from", 2);
        openAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.widget_list_title,
                PendingIntent.getActivity(context, appWidgetId, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        bindRemoteAdapter(context, views, appWidgetId);

        // Pushed last, after every setter, because the RemoteViews only reaches the host on this
        // call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows the date and time only when the widget spans at least 80% of the screen width. For
     * example, a min width of 300dp on a 360dp screen gives 0.83 and shows them, while 250dp gives
     * 0.69 and hides them. The widget is then redrawn and the rows reloaded so they are rebuilt.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        float percent = (float) minWidth / context.getResources().getConfiguration().screenWidthDp;
        AppPreferences.setWidgetShowDateTime(context, appWidgetId, percent >= 0.8);
        updateWidget(context, appWidgetManager, appWidgetId);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clearing the prefs per id removes the stored list, alpha and font settings of each
        // removed widget.
        for (int appWidgetId : appWidgetIds) {
            AppPreferences.clearWidgetPrefs(context, appWidgetId);
        }
        getAnalytics(context).logEvent("widget_removed", null);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance of this widget is placed.
        getAnalytics(context).logEvent("widget_added", null);
    }

    /**
     * The custom click action is handled first. super.onReceive still runs for every intent, and
     * it dispatches the standard widget broadcasts to onUpdate, onDeleted and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.calsato.android.widget.ACTION_CLICK")) {
                String event = intent.getStringExtra("event");
                // getInt returns 0 when the row sent no task_id.
                int taskId = intent.getExtras().getInt("task_id");
                switch (event) {
                    case "com.calsato.android.widget.OPEN_TASK":
                        // Opens the task editor with the task, its list and the widget id (-1 if
                        // absent). NEW_TASK is needed because this starts from a receiver, not
                        // from an activity.
                        Intent openAppIntent = new Intent(context, NewTaskActivity.class);
                        openAppIntent.putExtra("task_id", taskId);
                        openAppIntent.putExtra("sub_task_list_id", intent.getExtras().getLong("sub_task_list_id"));
                        openAppIntent.putExtra("single_activity", true);
                        openAppIntent.putExtra("launched_from", 2);
                        openAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
                        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(openAppIntent);
                        break;

                    // Toggles completion. Uncompleting only saves the flag. Completing may first
                    // duplicate the task via repeatTask, moves it to the list's nominated list
                    // when that list exists, saves it, then may clear its notification and advance
                    // its repeating reminder.
                    case "com.calsato.android.widget.CLICK_CHECKBOX":
                        Task task = getTaskRepo(context).getById(taskId);
                        if (task != null) {
                            if (task.isComplete()) {
                                task.setCompleted(false);
                                getTaskRepo(context).update(task);
                            } else {
                                task.setCompleted(true);
                                if (AppPreferences.isDuplicateOnComplete(context)) {
                                    SubTaskRepo subTaskRepo = new SubTaskRepo(context);
                                    TaskHelper.repeatTask(task, getTaskRepo(context), subTaskRepo);
                                }
                                SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
                                SubTaskList subTaskList = subTaskListRepo.getBySubTaskListId(task.getSubTaskListId());
                                if (subTaskList != null) {
                                    // If the nominated id matches no list, the task stays in its
                                    // current list.
                                    SubTaskList nominatedSubTaskList = subTaskListRepo.getBySubTaskListId(
                                            subTaskList.getNominatedSubTaskListId());
                                    if (nominatedSubTaskList != null) {
                                        task.setSubTaskListId(nominatedSubTaskList.getSubTaskListId());
                                    }
                                }
                                getTaskRepo(context).update(task);
                                if(AppPreferences.isCompleteClearsNotification(context)) {
                                    TaskNotifications.hideTaskNotification(context, task.getId(), getTaskRepo(context));
                                }
                                // This runs only when auto-increment is off, after the completed
                                // task has been saved.
                                if (!AppPreferences.isAutoIncrementReminder(context)) {
                                    AlarmScheduler.advanceRepeatingReminder(context, getTaskRepo(context), task);
                                }
                            }
                            // Subtasks copy the parent's new state in both directions, so
                            // uncompleting a task also reopens its subtasks.
                            if (AppPreferences.isSubTasksCompleteTask(context)) {
                                SubTaskRepo subTaskRepo = new SubTaskRepo(context);
                                List<SubTask> subTasks = subTaskRepo.getAllByTask(task);
                                for (SubTask subTask : subTasks) {
                                    subTask.setCompleted(task.isComplete());
                                }
                                subTaskRepo.updateBulk(subTasks, false);
                            }
                            // Refreshes the widgets through TaskHelper with -1 so the heading
                            // counters and rows reflect the change.
                            TaskHelper.updateWidgets(context, -1);
                        }
                        break;

                    case "com.calsato.android.widget.EXPAND_COLLAPSE":
                        // Flips the stored expanded state and logs the new value. The refresh
                        // below runs even if the task id matched nothing.
                        Task task2 = getTaskRepo(context).getById(taskId);
                        if (task2 != null) {
                            boolean newValue = !task2.getSubTasksExpanded();
                            task2.setSubTasksExpanded(newValue);
                            getTaskRepo(context).update(task2);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("value", newValue);
                            getAnalytics(context).logEvent("widget_expand_collapse", bundle);
                        }
                        TaskHelper.updateWidgets(context, -1);
                        break;
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Tells the row lists to reload, then rebuilds each widget's views and adapter binding.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
