/*
 * Feeds the rows of a home-screen collection widget through Android's RemoteViewsFactory
 * callbacks. loadTasks runs from onCreate and onDataSetChanged. It refills the task list from the
 * list that LargeWidget.getWidgetSubTaskList returns for this widget id, and it caches every
 * display setting in fields. getViewAt then builds one row per position from that task snapshot
 * and those cached settings, and it also queries each task's sub-tasks while building the row.
 * Clicks are expressed as fill-in intents that share one action and differ by an "event" extra;
 * the platform merges these into the collection's pending-intent template.
 */
package com.calsato.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private TaskRepo taskRepo;
    private SubTaskRepo subTaskRepo;
    private SubTaskListRepo subTaskListRepo;
    /**
     * Cleared and refilled in place by loadTasks. getCount, getItemId and getViewAt all index into
     * it, so a position stays valid only until the next reload.
     */
    private List<Task> tasks = new ArrayList<>();
    /**
     * Set to -1 when the creating intent carries no widget id. Used as the key for per-widget
     * preferences and for looking up the widget's list.
     */
    private int appWidgetId;
    private boolean darkTheme;
    /**
     * Both initial values are overwritten by loadTasks before any row is built, because onCreate
     * already calls it.
     */
    private boolean showDateTime = false;
    private boolean showHighlight = true;
    private boolean showCompletedDate;
    private boolean verboseDateTime;
    /**
     * In getViewAt, 1 selects the inverse background, 2 the black background, and any other value
     * the default background.
     */
    private int themeStyle;
    /**
     * Alpha handed to ColorUtils.withAlpha for the row background.
     */
    private int backgroundAlpha;
    /**
     * Level handed to TaskHelper to get the large and small sp sizes.
     */
    private int textSizeLevel;
    /**
     * The widget's list, or null when none is found. When it is a filtered list, each row looks up
     * its own task's list for colors instead.
     */
    private SubTaskList subTaskList;
    private boolean strikeCompleted;
    /**
     * 0 means unlimited lines, 1 means two lines, 2 means one line, and 3 hides the notes. The
     * switch in getViewAt leaves the layout's default for 3 and any other value.
     */
    private int notesMaxLines;
    private boolean autoLinkEnabled;

    @Override
    public void onCreate() {
        // Loads before the host first asks for getCount, so the first draw sees real data.
        loadTasks();
    }

    @Override
    public void onDataSetChanged() {
        // Tasks and every cached setting refresh together here, so a preference change shows on
        // the next data refresh as well.
        loadTasks();
    }

    @Override
    public void onDestroy() {
        // nothing to do
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        // A stale or out-of-range position yields -1 instead of throwing.
        if ( position < tasks.size() ) {
            Task task = tasks.get(position);
            return task.getId();
        }
        return -1;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // This guard also covers a null subTaskList, because loadTasks then leaves tasks empty and
        // the code never reaches the dereference of stl below.
        if ( position >= tasks.size() ) {
            return null;
        }

        Task task = tasks.get(position);

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.task_item_widget);

        SubTaskList stl = subTaskList;
        // A filtered list can mix tasks from several lists, so colors come from the list that owns
        // this task.
        if ( stl.isFilteredList() ) {
            stl = subTaskListRepo.getBySubTaskListId(task.getSubTaskListId());
        }

        row.setTextViewText(R.id.widget_task_name, task.getTitle());

        // Completed tasks get the secondary color and, by setting, strikethrough. The notes are
        // struck only when they still show notes rather than the completion date.
        if ( task.isComplete() ) {
            row.setTextColor(R.id.widget_task_name, ContextCompat.getColor(context, R.color.textColorSecondary));
            if ( strikeCompleted ) {
                row.setInt(R.id.widget_task_name, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                row.setInt(R.id.widget_task_name, "setPaintFlags", 0);
            }
            if ( showCompletedDate ) {
                row.setInt(R.id.widget_notes, "setPaintFlags", 0);
            } else {
                if ( strikeCompleted ) {
                    row.setInt(R.id.widget_notes, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            // The strip color is the list's highlight color, given the theme background as its
            // argument, blended 15% toward the divider color. That is 85% of the first color and
            // 15% of the second.
            row.setInt(R.id.widget_highlight, "setBackgroundColor", androidx.core.graphics.ColorUtils.blendARGB(stl.getHighlightColor(TaskHelper.resolveThemeDataValue(context, R.attr.colorBackground)), TaskHelper.resolveThemeDataValue(context, R.attr.divider), 0.15f));
        } else {
            row.setTextColor(R.id.widget_task_name, ContextCompat.getColor(context, R.color.textColorPrimary));
            row.setInt(R.id.widget_task_name, "setPaintFlags", 0);
            row.setInt(R.id.widget_notes, "setPaintFlags", 0);
            // Incomplete tasks show the plain list color in the strip.
            row.setInt(R.id.widget_highlight, "setBackgroundColor", stl.getColor());
        }

        // check to see if we need to show the highlight based on settings and if we are in a filtered list
        if ( this.subTaskList.isFilteredList() || showHighlight ) {
            row.setViewVisibility(R.id.widget_highlight, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.widget_highlight, View.GONE);
        }

        // The setting values map in reverse: 1 gives two lines and 2 gives one line.
        switch (this.notesMaxLines) {
            case 0:
                row.setInt(R.id.widget_notes, "setMaxLines", Integer.MAX_VALUE);
                break;
            case 1:
                row.setInt(R.id.widget_notes, "setMaxLines", 2);
                break;
            case 2:
                row.setInt(R.id.widget_notes, "setMaxLines", 1);
                break;
            default:
                break;
        }

        // Sub-tasks are queried for every row on each getViewAt call, not cached in loadTasks.
        List<SubTask> subTasks = this.subTaskRepo.getAllByTask(task);
        // A null or empty result hides the expand button, the sub-task text and the progress bar.
        if ( subTasks == null || subTasks.size() <= 0 ) {
            row.setViewVisibility(R.id.widget_expand_collapse, View.GONE);
            row.setViewVisibility(R.id.sub_tasks, View.GONE);
            row.setViewVisibility(R.id.widget_sub_task_progress, View.GONE);
        } else {
            row.setViewVisibility(R.id.widget_expand_collapse, View.VISIBLE);
            row.setViewVisibility(R.id.widget_sub_task_progress, View.VISIBLE);

            // get the number of sub-tasks that are complete
            int subTasksComplete = 0;
            for ( SubTask subTask : subTasks ) {
                if ( subTask.isComplete() ) {
                    subTasksComplete++;
                }
            }
            // The bar's max is the sub-task count and its progress is the completed count. With 5
            // sub-tasks and 2 complete, the bar reads 2 of 5.
            row.setInt(R.id.widget_sub_task_progress, "setMax", subTasks.size());
            row.setInt(R.id.widget_sub_task_progress, "setProgress", subTasksComplete);

            // The expanded state is stored on the task itself. Dark theme uses the light icon
            // variants so they contrast with the background, and the same rule holds for the other
            // icons below.
            if ( task.getSubTasksExpanded() ) {
                row.setViewVisibility(R.id.sub_tasks, View.VISIBLE);
                row.setTextViewText(R.id.sub_tasks, TaskHelper.buildSubTasksShareText(context, subTasks));
                row.setImageViewResource(R.id.widget_expand_collapse, darkTheme ? R.drawable.ic_collapse_light_24dp : R.drawable.ic_collapse_dark_24dp);
            } else {
                row.setViewVisibility(R.id.sub_tasks, View.GONE);
                row.setImageViewResource(R.id.widget_expand_collapse, darkTheme ? R.drawable.ic_expand_light_24dp : R.drawable.ic_expand_dark_24dp);
            }
        }

        // set autolinking
        if ( autoLinkEnabled ) {
            // Linkify.ALL turns on auto-linking for every link kind, and 0 clears it. Both
            // branches set it because rows can be recycled.
            row.setInt(R.id.widget_task_name, "setAutoLinkMask", Linkify.ALL);
            row.setInt(R.id.widget_notes, "setAutoLinkMask", Linkify.ALL);
        } else {
            row.setInt(R.id.widget_task_name, "setAutoLinkMask", 0);
            row.setInt(R.id.widget_notes, "setAutoLinkMask", 0);
        }

        // set the due date / reminder icons (if the task is completed, only show the due icons if enabled)
        if ( task.getDueDateEnabled() || !task.isComplete() ) {
            // With showDateTime the due date is colored text, otherwise it is an icon. A reminder date
            // earlier than now turns either one red.
            if ( showDateTime ) {
                // A color resource id is picked here and resolved to a color only at the end. The
                // dark theme uses the inverse secondary text color.
                int color = R.color.textColorSecondary;
                if ( darkTheme ) {
                    color = R.color.textColorSecondaryInverse;
                }
                if ( task.getReminderDate().before(new Date()) ) {
                    color = R.color.deleteBackground;
                }
                row.setTextColor(R.id.widget_due, ContextCompat.getColor(context, color));
            } else {
                if ( task.getReminderDate().before(new Date()) ) {
                    row.setImageViewResource(R.id.widget_due_icon, R.drawable.ic_event_red_24dp);
                } else {
                    row.setImageViewResource(R.id.widget_due_icon, darkTheme ? R.drawable.ic_event_light_24dp : R.drawable.ic_event_dark_24dp);
                }
            }
        }

        // only set the icons if there is a reminder
        if ( task.isReminderEnabled() ) {
            // Reminder type 1 uses alarm icons and every other type uses notification icons. Both
            // branches decide expiry the same way.
            if ( task.getReminderType() == 1 ) {
                boolean expired = false;
                // With a set end and a repeating reminder, expiry is judged only by the
                // repeat-until date. A repeating reminder without a set end therefore never shows
                // as expired. With repeat-until type 1 but repeat type 0, the code falls through
                // to the one-time check on the reminder date.
                if ( task.getRepeatUntilType() == 1 &&
                     task.getReminderRepeatType() != 0
                ) {
                    // if this repeats until a set end, see if it has expired based on the repeat until date
                    if ( task.getRepeatUntil() != null && task.getRepeatUntil().before(new Date()) ) {
                        expired = true;
                    }
                } else {
                    // check if this is a one time reminder that has expired
                    if ( task.getReminderRepeatType() == 0 &&
                         task.getReminderDate() != null &&
                         task.getReminderDate().before(new Date())
                    ) {
                        expired = true;
                    }
                }

                if ( expired ) {
                    row.setImageViewResource(R.id.widget_reminder_icon, R.drawable.ic_alarm_red_24dp);
                } else {
                    row.setImageViewResource(R.id.widget_reminder_icon, darkTheme ? R.drawable.ic_alarm_light_24dp : R.drawable.ic_alarm_dark_24dp);
                }
            } else {
                boolean expired = false;
                if ( task.getRepeatUntilType() == 1 &&
                        task.getReminderRepeatType() != 0
                ) {
                    // if this repeats until a set end, see if it has expired based on the repeat until date
                    if ( task.getRepeatUntil() != null && task.getRepeatUntil().before(new Date()) ) {
                        expired = true;
                    }
                } else {
                    // check if this is a one time reminder that has expired
                    if ( task.getReminderRepeatType() == 0 &&
                            task.getReminderDate() != null &&
                            task.getReminderDate().before(new Date())
                    ) {
                        expired = true;
                    }
                }

                if ( expired ) {
                    row.setImageViewResource(R.id.widget_reminder_icon, R.drawable.ic_notifications_red_24dp);
                } else {
                    row.setImageViewResource(R.id.widget_reminder_icon, darkTheme ? R.drawable.ic_notifications_light_24dp : R.drawable.ic_notifications_dark_24dp);
                }
            }
            // The repeat icon image is set whenever a reminder is enabled. Whether it is visible
            // is decided in the due-date block below.
            row.setImageViewResource(R.id.widget_repeat_icon, darkTheme ? R.drawable.ic_repeat_light_24dp : R.drawable.ic_repeat_dark_24dp);
        }

        // Due text and icons become visible only for incomplete tasks with a due date. Every other
        // case falls to the branch that hides all four views.
        if ( task.getDueDateEnabled() && !task.isComplete() ) {
            // Verbose mode formats the date with the year, and otherwise the short date format is
            // used.
            if ( verboseDateTime ) {
                row.setTextViewText(R.id.widget_due, DateUtils2.formatDateTimeWithYear(context, task.getReminderDate()));
            } else {
                row.setTextViewText(R.id.widget_due, DateUtils2.formatDateShort(context, task.getReminderDate()));
            }

            // Exactly one of the text or the icon is visible, as chosen by showDateTime.
            row.setViewVisibility(R.id.widget_due, showDateTime ? View.VISIBLE : View.GONE);
            row.setViewVisibility(R.id.widget_due_icon, !showDateTime ? View.VISIBLE : View.GONE);

            // show / hide the reminder and repeat icons based on the reminder type
            boolean showIcons = task.getReminderType() != 2;
            // Reminder type 2 hides both icons even when a reminder or repeat is set.
            if ( showIcons ) {
                if ( task.isReminderEnabled() ) {
                    row.setViewVisibility(R.id.widget_reminder_icon, View.VISIBLE);
                } else {
                    row.setViewVisibility(R.id.widget_reminder_icon, View.GONE);
                }
                if ( task.taskRepeats() ) {
                    row.setViewVisibility(R.id.widget_repeat_icon, View.VISIBLE);
                } else {
                    row.setViewVisibility(R.id.widget_repeat_icon, View.GONE);
                }
            } else {
                row.setViewVisibility(R.id.widget_reminder_icon, View.GONE);
                row.setViewVisibility(R.id.widget_repeat_icon, View.GONE);
            }
        } else {
            row.setViewVisibility(R.id.widget_due, View.GONE);
            row.setViewVisibility(R.id.widget_due_icon, View.GONE);
            row.setViewVisibility(R.id.widget_reminder_icon, View.GONE);
            row.setViewVisibility(R.id.widget_repeat_icon, View.GONE);
        }

        // completed tasks show their completion date in place of the notes if that setting is on
        boolean isCompleted = task.isComplete() && showCompletedDate;
        if ( isCompleted ) {
            // The completion date string replaces the notes text.
            row.setTextViewText(R.id.widget_notes, task.getCompletedDateString(context));
        } else {
            row.setTextViewText(R.id.widget_notes, task.getNotes());
        }

        // Completed tasks show a check. Otherwise priorities 1 to 3 pick colored circles and any
        // other value picks the plain themed circle.
        if ( task.isComplete() ) {
            row.setImageViewResource(R.id.widget_checkbox, R.drawable.ic_circle_check_24dp);
        } else {
            // the checkbox icon shows the priority
            switch (task.userPriority()) {
                case 1:
                    row.setImageViewResource(R.id.widget_checkbox, R.drawable.ic_circle_low_24dp);
                    break;
                case 2:
                    row.setImageViewResource(R.id.widget_checkbox, R.drawable.ic_circle_medium_24dp);
                    break;
                case 3:
                    row.setImageViewResource(R.id.widget_checkbox, R.drawable.ic_circle_high_24dp);
                    break;
                default:
                    row.setImageViewResource(R.id.widget_checkbox, darkTheme ? R.drawable.ic_circle_light_24dp :  R.drawable.ic_circle_dark_24dp);
                    break;
            }
        }

        // With empty notes the view stays visible only when it holds the completion date.
        if ( task.getNotes().equals("") ) {
            if ( isCompleted ) {
                row.setViewVisibility(R.id.widget_notes, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.widget_notes, View.GONE);
            }
        } else {
            // check if the notes setting is "hide"
            if ( this.notesMaxLines == 3 ) {
                // the completion date is still shown for completed tasks
                if ( isCompleted ) {
                    row.setViewVisibility(R.id.widget_notes, View.VISIBLE);
                } else {
                    row.setViewVisibility(R.id.widget_notes, View.GONE);
                }
            } else {
                row.setViewVisibility(R.id.widget_notes, View.VISIBLE);
            }
        }

        int backgroundColor;
        // The base background gets the widget's alpha first. Highlighted tasks then take the
        // list's highlight color, with that alpha-applied base as the argument.
        if ( themeStyle == 1 ) {
            backgroundColor = ColorUtils.withAlpha(ContextCompat.getColor(context, R.color.backgroundInverse), backgroundAlpha);
            // highlighted tasks take the list's highlight color
            if ( task.isHighlight() ) {
                backgroundColor = stl.getHighlightColor(backgroundColor);
            }
            // inverse text color on the inverse background
            row.setTextColor(R.id.widget_task_name, ContextCompat.getColor(context, R.color.textColorPrimaryInverse));
            row.setTextColor(R.id.widget_notes, ContextCompat.getColor(context, R.color.textColorPrimaryInverse));
            row.setTextColor(R.id.sub_tasks, ContextCompat.getColor(context, R.color.textColorPrimaryInverse));
        } else if ( themeStyle == 2 ) {
            backgroundColor = ColorUtils.withAlpha(ContextCompat.getColor(context, R.color.backgroundBlack), backgroundAlpha);
            // highlighted tasks take the list's highlight color
            if ( task.isHighlight() ) {
                backgroundColor = stl.getHighlightColor(backgroundColor);
            }
            // inverse text color on the black background
            row.setTextColor(R.id.widget_task_name, ContextCompat.getColor(context, R.color.textColorPrimaryInverse));
            row.setTextColor(R.id.widget_notes, ContextCompat.getColor(context, R.color.textColorPrimaryInverse));
            row.setTextColor(R.id.sub_tasks, ContextCompat.getColor(context, R.color.textColorPrimaryInverse));
        } else {
            backgroundColor = ColorUtils.withAlpha(ContextCompat.getColor(context, R.color.background), backgroundAlpha);
            // highlighted tasks take the list's highlight color
            if ( task.isHighlight() ) {
                backgroundColor = stl.getHighlightColor(backgroundColor);
            }
            row.setTextColor(R.id.widget_task_name, ContextCompat.getColor(context, R.color.textColorPrimary));
            row.setTextColor(R.id.widget_notes, ContextCompat.getColor(context, R.color.textColorPrimary));
            row.setTextColor(R.id.sub_tasks, ContextCompat.getColor(context, R.color.textColorPrimary));
        }
        // The background goes on the item container, not the row root, while the highlight strip
        // keeps its own color.
        row.setInt(R.id.widget_item_background, "setBackgroundColor", backgroundColor);
        // Text sizes are in sp. The task name uses the large size for the level, and notes, due
        // text and sub-tasks use the small size.
        row.setTextViewTextSize(R.id.widget_task_name, TypedValue.COMPLEX_UNIT_SP, TaskHelper.getLargeTextSize(textSizeLevel));
        row.setTextViewTextSize(R.id.widget_notes, TypedValue.COMPLEX_UNIT_SP, TaskHelper.getSmallTextSize(textSizeLevel));
        row.setTextViewTextSize(R.id.widget_due, TypedValue.COMPLEX_UNIT_SP, TaskHelper.getSmallTextSize(textSizeLevel));
        row.setTextViewTextSize(R.id.sub_tasks, TypedValue.COMPLEX_UNIT_SP, TaskHelper.getSmallTextSize(textSizeLevel));

        // tasks always bring up the task detail
        Intent fillInIntent = new Intent();
        fillInIntent.setAction("com.calsato.android.widget.ACTION_CLICK");
        Bundle extras = new Bundle();
        extras.putString("event", "com.calsato.android.widget.OPEN_TASK");
        extras.putLong("sub_task_list_id", task.getSubTaskListId());
        extras.putInt("task_id", task.getId());
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        fillInIntent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.widget_container, fillInIntent);

        // set an intent for the checkbox
        Intent checkBoxIntent = new Intent();
        checkBoxIntent.setAction("com.calsato.android.widget.ACTION_CLICK");
        Bundle checkboxExtras = new Bundle();
        checkboxExtras.putString("event", "com.calsato.android.widget.CLICK_CHECKBOX");
        checkboxExtras.putInt("task_id", task.getId());
        checkBoxIntent.putExtras(checkboxExtras);
        row.setOnClickFillInIntent(R.id.widget_checkbox, checkBoxIntent);

        // set an intent for the expand collapse button
        Intent expandCollapseIntent = new Intent();
        expandCollapseIntent.setAction("com.calsato.android.widget.ACTION_CLICK");
        Bundle expandCollapseExtras = new Bundle();
        expandCollapseExtras.putString("event", "com.calsato.android.widget.EXPAND_COLLAPSE");
        expandCollapseExtras.putInt("task_id", task.getId());
        expandCollapseIntent.putExtras(expandCollapseExtras);
        row.setOnClickFillInIntent(R.id.widget_expand_collapse, expandCollapseIntent);

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the one task_item_widget layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // False, so the host does not treat the ids from getItemId as stable across data changes.
        return false;
    }

    /**
     * Builds the three repos from the context. The widget id is read from the intent, and a
     * missing bundle or a missing key both give -1.
     */
    public TaskWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.taskRepo = new TaskRepo(context);
        this.subTaskRepo = new SubTaskRepo(context);
        this.subTaskListRepo = new SubTaskListRepo(context);

        Bundle extras = intent.getExtras();
        if ( extras != null ) {
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        } else {
            appWidgetId = -1;
        }
    }

    /**
     * Clears first, so a null list leaves the widget empty. Preferences are still read in that
     * case.
     */
    private void loadTasks() {
        this.tasks.clear();
        this.subTaskList = LargeWidget.getWidgetSubTaskList(this.context, this.appWidgetId);
        if ( this.subTaskList != null ) {
            // The sort-completed preference is passed through to the repo's sorted query.
            List<Task> displayTasks = taskRepo.getAllTasksSorted(this.subTaskList, AppPreferences.isSortCompleted(this.context), null);
            // With hide-completed set on the list, only incomplete tasks are kept, in the sorted
            // order.
            if ( this.subTaskList.getHideCompleted() ) {
                List<Task> filteredDisplayTasks = new ArrayList<>();
                for ( Task task : displayTasks ) {
                    if ( !task.isComplete() ) {
                        filteredDisplayTasks.add(task);
                    }
                }
                this.tasks.addAll(filteredDisplayTasks);
            } else {
                this.tasks.addAll(displayTasks);
            }
        }

        // Settings are re-read on every reload, so getViewAt always uses values from the most
        // recent load.
        themeStyle = AppPreferences.getTheme(this.context);
        darkTheme = AppPreferences.isDarkThemeActive(this.context);
        // showDateTime, list alpha and text size are read per widget id. The other settings are
        // app-wide.
        showDateTime = AppPreferences.isWidgetShowDateTime(this.context, this.appWidgetId);
        showHighlight = AppPreferences.isShowListColor(this.context);
        showCompletedDate = AppPreferences.isShowCompleteDate(this.context);
        strikeCompleted = AppPreferences.isStrikethroughCompleted(this.context);
        notesMaxLines = AppPreferences.getNotesView(this.context);
        autoLinkEnabled = AppPreferences.isAutoLink(this.context);
        verboseDateTime = AppPreferences.isVerboseDateTime(this.context);
        // The alpha and font level are keyed by this widget's id, so several widgets can differ.
        backgroundAlpha = AppPreferences.getWidgetListAlpha(this.context, this.appWidgetId);
        textSizeLevel = AppPreferences.getWidgetFontSize(this.context, appWidgetId);
    }
}
