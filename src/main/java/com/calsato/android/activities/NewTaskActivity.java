/*
 * Edits one task in a form, either loading an existing task by id or building a new one for a list
 * chosen from the launch extras and saved preferences. Every edit, whether made in the form or
 * returned by a picker or dialog callback, changes the in-memory task, records the time in
 * lastModified and redraws the affected views; nothing reaches the database until saveTask runs.
 * The shared reminderCalendar holds the due date and time being edited, and updateReminderViews
 * writes it back into the task on each redraw. onCreate must bind every view before the update
 * methods run. Closing compares lastModified with initialDate, and the on-screen title and notes
 * with the task, to decide whether to ask about saving.
 */
package com.calsato.android.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.DragStartListener;
import com.calsato.android.ItemTouchCallback;
import com.calsato.android.adapter.SubTaskAdapter;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.AdvancedRepeatDialog;
import com.calsato.android.dialogs.DaysOfWeekDialog;
import com.calsato.android.dialogs.MessageDialog;
import com.calsato.android.dialogs.PriorityPickerDialog;
import com.calsato.android.dialogs.RepeatPickerDialog;
import com.calsato.android.dialogs.RepeatUntilDialog;
import com.calsato.android.dialogs.ReminderAdvanceDialog;
import com.calsato.android.dialogs.ReminderAdvanceTypeDialog;
import com.calsato.android.dialogs.ReminderTypeDialog;
import com.calsato.android.dialogs.ReminderWarningDialog;
import com.calsato.android.dialogs.SubTaskDialog;
import com.calsato.android.dialogs.SubTaskListChooserDialog;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.util.TaskNotifications;
import com.calsato.android.views.FixedTextInputEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each dialog listener interface below is answered by a method that changes the task and redraws,
 * so dialogs hold no task state of their own; DragStartListener lets the sub-task adapter start
 * drags through the ItemTouchHelper built in onCreate.
 */
public class NewTaskActivity extends AppCompatActivity
        implements AppBarLayout.OnOffsetChangedListener
        , ReminderTypeDialog.ReminderTypeListener
        , RepeatUntilDialog.RepeatUntilListener
        , PriorityPickerDialog.PriorityPickerListener
        , SubTaskListChooserDialog.SubTaskListChosenListener
        , AdvancedRepeatDialog.RepeatListener
        , DaysOfWeekDialog.DaysOfWeekListener
        , RepeatPickerDialog.RepeatPickerListener
        , ReminderAdvanceTypeDialog.ReminderAdvanceTypeListener
        , ReminderAdvanceDialog.ReminderAdvanceListener
        , DragStartListener {

    /**
     * Reference to the activity, used inside lambdas and listeners where this would point to the
     * inner object.
     */
    private NewTaskActivity self = this;
    /**
     * True only when no task with the requested id was found in onCreate; it selects create over
     * update in saveTask, hides the calendar, share and delete menu items, and skips the priority
     * bump when the list changes.
     */
    private boolean isNewTask = false;
    /**
     * Holds only the most recent dialog fragment opened through it, so onPause can dismiss it; the
     * date and time pickers are never stored here.
     */
    private DialogFragment activeDialog = null;
    /**
     * The launching intent, reused as the result intent, so the extras added here (task_id,
     * task_deleted, task_moved and a rewritten sub_task_list_id) go back beside the caller's own
     * extras.
     */
    private Intent intent;
    /**
     * Read from the launched_from extra; stays -1 when it is missing. The values 1 and 2 let
     * deleteTask remove the task from the repository, and 2 also selects the widget's list and the
     * alarm cancel in saveTask.
     */
    private int launchedFrom = -1;

    private Task task;
    private TaskRepo taskRepo;
    private SubTaskRepo subTaskRepo;
    private SubTaskAdapter subTasksAdapter;
    private ItemTouchHelper itemTouchHelper;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView dueDateView;
    private TextView dueTimeView;
    private TextView dueAtLabel;
    private TextView createdText, taskListText, reminderTypeText, reminderText, priorityText, repeatText;
    private TextView completedDateText, repeatUntilText;
    private AppCompatCheckBox dueIcon, reminderIcon, reminderTypeIcon, repeatIcon, completedCheckBox, highlightIcon, repeatUntilIcon;
    private AppCompatImageView listIcon, priorityIcon;
    private LinearLayout reminderTypeLayout, repeatLayout, repeatUntilLayout;
    private EditText notesEdit;
    private FixedTextInputEditText titleEdit;
    private TextInputLayout titleLayout;
    private FloatingActionButton fab;
    /**
     * Whether the fab is currently parked on the app bar edge rather than at the bottom of the
     * screen; animateFab reads it to skip redundant moves.
     */
    private boolean fabHidden = false;
    /**
     * Stays true until the window first gains focus; until then app bar offset changes do not move
     * the fab.
     */
    private boolean firstFocus = true;
    /**
     * Captured in onCreateOptionsMenu; until then setMenuItemTint does nothing, so icon tints
     * applied earlier reach only the toolbar buttons.
     */
    private Menu menu;
    private Date initialDate;
    private Date lastModified;
    /**
     * Working copy of the due date and time. Pickers change it in place and updateReminderViews
     * copies it into the task, so it must be reloaded from the task whenever the task's reminder
     * is changed some other way.
     */
    private Calendar reminderCalendar;
    private FirebaseAnalytics analytics;
    private SubTaskListRepo subTaskListRepo;

    /**
     * Picks light or dark text for the coloured header from the list colour: a dark list colour
     * selects the inverse colours. The null checks matter because onCreate calls this even when no
     * list was found and the views were never bound.
     */
    private void applyTextColors() {
        boolean isColorDark = ColorUtils.isDarkColor(getListColor());
        int mainTextColor = androidx.core.content.ContextCompat.getColor(this,
                isColorDark ? R.color.textColorPrimaryInverse : R.color.textColorPrimary);

        int secondaryTextColor = androidx.core.content.ContextCompat.getColor(this,
                isColorDark ? R.color.textColorSecondaryInverse : R.color.textColorSecondary);

        if (titleEdit != null) {
            titleEdit.setTextColor(mainTextColor);
            titleEdit.setHintTextColor(secondaryTextColor);
        }

        if (collapsingToolbar != null) {
            collapsingToolbar.setCollapsedTitleTextColor(mainTextColor);
        }

        // The enabled state maps to the main colour and the disabled state to the secondary one;
        // the two arrays must stay the same length and order.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };

        int[] colors = new int[]{
                mainTextColor,
                secondaryTextColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (titleLayout != null) {
            titleLayout.setDefaultHintTextColor(colorStateList);
            titleLayout.setErrorTextColor(colorStateList);
            titleLayout.setHintTextColor(colorStateList);
        }
    }

    /**
     * Switches the screen to a newly chosen list: header, status bar, list label and icon colours,
     * then re-tints icons and text. A null list changes nothing.
     */
    private void applyListColors(SubTaskList subTaskList) {
        if (subTaskList != null) {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(subTaskList.getColor()));
            }
            // The status bar colour can only be set from Lollipop onward, so older devices keep
            // their default.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(subTaskList.getColorDark());
            }
            taskListText.setText(subTaskList.getTitle());
            task.setSubTaskListId(subTaskList.getSubTaskListId());
            collapsingToolbar.setBackgroundColor(subTaskList.getColor());
            collapsingToolbar.setContentScrimColor(subTaskList.getColor());
            listIcon.setColorFilter(subTaskList.getColor());
            // Both re-tint calls depend on getListColor, which reads the task's list id; that is
            // why the id is stored on the task before these calls.
            tintToolbarIcons();
            applyTextColors();
        }
    }

    /**
     * Icons turn white on a dark list colour and black on a light one. SRC_ATOP keeps each icon's
     * shape and replaces its colour.
     */
    private void tintToolbarIcons() {
        int color = ColorUtils.isDarkColor(getListColor()) ? Color.WHITE : Color.BLACK;

        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Only ImageButton children are tinted, such as the navigation icon.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View v = toolbar.getChildAt(i);
                if (v instanceof ImageButton) {
                    ((ImageButton) v).getDrawable().setColorFilter(filter);
                }
            }
        }

        setMenuItemTint(R.id.action_add_to_calendar, filter);
        setMenuItemTint(R.id.action_share, filter);
        setMenuItemTint(R.id.action_delete_task, filter);
    }

    /**
     * The updateSubTasks flag is false when the change comes from the sub-task list itself, so the
     * adapter is not told to overwrite the sub-task states that caused it.
     */
    private void setCompletedState(boolean completed, boolean updateSubTasks) {
        task.setCompleted(completed);
        completedCheckBox.setChecked(completed);
        touchModified();
        if (subTasksAdapter != null && updateSubTasks) {
            subTasksAdapter.setAllCompleted(completed);
        }
        // When the auto-increment preference is off, completing a task advances its repeating
        // reminder here instead.
        if (completed && !AppPreferences.isAutoIncrementReminder(this)) {
            AlarmScheduler.advanceRepeatingReminder(this, null, task);
            // The advanced reminder must be copied back into reminderCalendar before
            // updateReminderViews, which writes reminderCalendar into the task and would otherwise
            // restore the old date.
            reminderCalendar = task.getReminderCalendar(false);
        }
        updateCompletedLabel();
        updateReminderViews();
    }

    /**
     * Only launches with launchedFrom 1 or 2 delete in the repository: the task is removed
     * outright when it already sits in the deleted-items list and is only marked deleted
     * otherwise. From any other launch the task_deleted result extra is all that is produced.
     */
    private void deleteTask() {
        analytics.logEvent("delete_task", null);
        if (launchedFrom == 1 || launchedFrom == 2) {
            AlarmScheduler.cancelTaskAlarms(this, task);
            if (task != null) {
                TaskNotifications.hideTaskNotification(this, task.getId(), getTaskRepo());
                if (TaskHelper.isDeletedItemsListId(task.getSubTaskListId())) {
                    getTaskRepo().delete(task, false);
                } else {
                    getTaskRepo().setDeleted(task);
                }
            }
            // The -1 is passed on to TaskHelper.updateWidgets unchanged, as saveTask does too.
            TaskHelper.updateWidgets(this, -1);
        }
        intent.putExtra("task_deleted", true);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * The completed date is shown only while the task is complete; otherwise the line is removed
     * from the layout with GONE.
     */
    private void updateCompletedLabel() {
        if (task.isComplete()) {
            completedDateText.setVisibility(View.VISIBLE);
            completedDateText.setText(task.getCompletedDateString(this));
        } else {
            completedDateText.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the list up in the repository each time rather than caching it, so a list change made
     * through task.setSubTaskListId is seen at once. Returns null when there is no task or no list
     * with that id.
     */
    private SubTaskList getCurrentSubTaskList() {
        if (task != null) {
            return getSubTaskListRepo().getBySubTaskListId(task.getSubTaskListId());
        } else {
            return null;
        }
    }

    private void updateCreatedLabel() {
        if (createdText != null) {
            createdText.setText(task.getCreatedString(this));
        }
    }

    /**
     * Falls back to the theme's primary colour when there is no current list, which is the case in
     * onCreate when no list could be resolved.
     */
    private int getListColor() {
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList == null) {
            return androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary);
        } else {
            return subTaskList.getColor();
        }
    }

    /**
     * A fresh Date object is a new reference, which is what handleClose compares against
     * initialDate, so any call here marks the task as edited even if the content ends up
     * unchanged.
     */
    private void touchModified() {
        lastModified = new Date();
    }

    /**
     * Created on first use and reused afterwards, as are the other two repository getters.
     */
    private SubTaskListRepo getSubTaskListRepo() {
        if (subTaskListRepo == null) {
            subTaskListRepo = new SubTaskListRepo(this);
        }
        return subTaskListRepo;
    }

    /**
     * The stored priority is mapped to a position that indexes both the label array and the colour
     * array; the two arrays must have matching lengths and order.
     */
    private void updatePriorityView() {
        String[] labels = getResources().getStringArray(R.array.user_priority);

        int index = TaskHelper.getPriorityIndex(this, task.userPriority());
        priorityText.setText(labels[index]);

        int[] colors = getResources().getIntArray(R.array.user_priority_colors);
        priorityIcon.setColorFilter(colors[index]);
    }

    private SubTaskRepo getSubTaskRepo() {
        if (subTaskRepo == null) {
            subTaskRepo = new SubTaskRepo(this);
        }
        return subTaskRepo;
    }

    /**
     * The reminder type is used directly as an index into reminder_type_entries, so any stored
     * value must be a valid position in that array.
     */
    private void updateReminderTypeView() {
        String[] labels = getResources().getStringArray(R.array.reminder_type_entries);
        reminderTypeText.setText(labels[task.getReminderType()]);
    }

    /**
     * Returns an empty string rather than null when the view or its text is missing, so callers
     * such as saveTask and handleClose can call isEmpty and equals without null checks.
     */
    private String getTitleText() {
        if (titleEdit != null) {
            Editable editText = titleEdit.getText();
            if (editText != null) {
                return titleEdit.getText().toString();
            }
        }
        return "";
    }

    /**
     * Redraws every reminder and repeat row from the task. The type and repeat rows show only when
     * there is both a due date and an enabled reminder; repeat-until also needs a repeat.
     */
    private void updateReminderViews() {
        int visibility = task.getDueDateEnabled() && task.isReminderEnabled() ? View.VISIBLE : View.GONE;
        reminderTypeLayout.setVisibility(visibility);
        repeatLayout.setVisibility(visibility);
        visibility = task.getDueDateEnabled() && task.isReminderEnabled() && task.taskRepeats() ? View.VISIBLE : View.GONE;
        repeatUntilLayout.setVisibility(visibility);
        // Pushes the working calendar into the task on every redraw, which is why callers that
        // change the task's reminder directly reload reminderCalendar first.
        task.setReminder(reminderCalendar);
        dueIcon.setChecked(task.getDueDateEnabled());
        reminderIcon.setChecked(task.isReminderEnabled());
        // Advance types other than 2 show a fixed label taken by index from reminder_advance_type.
        // Type 2 shows the actual reminder time after the advance is applied, turned to the delete
        // colour once that time has passed.
        if (task.getReminderAdvanceType() != 2) {
            String[] labels = getResources().getStringArray(R.array.reminder_advance_type);
            reminderText.setText(labels[task.getReminderAdvanceType()]);
            reminderText.setTextColor(
                    TaskHelper.resolveThemeDataValue(self, R.attr.textColorSecondary));
        } else {
            Date reminderDate = DateUtils2.reminderTimeWithAdvance(task);
            reminderText.setText(DateUtils2.formatDateTimeWithYear(self, reminderDate));
            int textColor = reminderDate.before(new Date()) ? androidx.core.content.ContextCompat.getColor(self, R.color.deleteBackground)
                    : TaskHelper.resolveThemeDataValue(self, R.attr.textColorSecondary);
            reminderText.setTextColor(textColor);
        }
        reminderTypeIcon.setChecked(task.isReminderEnabled());
        repeatIcon.setChecked(task.taskRepeats());
        repeatUntilIcon.setChecked(task.taskRepeats());
        int color = TaskHelper.resolveThemeDataValue(this, R.attr.textColorSecondary);
        // The due date turns the delete colour when reminderCalendar is before now. Without a due
        // date, the date view shows the not-set hint and the due-at label and time view are
        // hidden.
        if (task.getDueDateEnabled()) {
            visibility = View.VISIBLE;
            if (reminderCalendar.before(Calendar.getInstance())) {
                color = androidx.core.content.ContextCompat.getColor(this, R.color.deleteBackground);
            }
            dueDateView.setText(DateUtils2.formatDateOrToday(this, task.getReminderDate()));
            dueTimeView.setText(DateUtils2.formatTime(this, task.getReminderDate()));
        } else {
            visibility = View.GONE;
            dueDateView.setText(R.string.help_reminder_not_set);
        }
        // Type 6 reads as the advanced-repeat text, then the interval, then the unit label; for
        // interval 3 and a unit at index i it joins the hint, 3 and repeatTypes[i] with spaces.
        // Type 5 lists the chosen weekdays. Any other type indexes repeat_array directly.
        switch (task.getReminderRepeatType()) {
            case 6:
                String[] repeatTypes = getResources().getStringArray(R.array.advanced_repeat_type);
                int index = TaskHelper.getRepeatTypeIndex(self, task.getAdvancedRepeatType());
                repeatText.setText(String.format("%s %s %s",
                        getString(R.string.help_advanced_repeat),
                        task.getInterval(),
                        repeatTypes[index]));
                break;
            case 5:
                repeatText.setText(DateUtils2.formatWeekdays(task.getDaysOfWeek()));
                break;
            default:
                String[] repeatOptions = getResources().getStringArray(R.array.repeat_array);
                repeatText.setText(repeatOptions[task.getReminderRepeatType()]);
                break;
        }
        dueAtLabel.setVisibility(visibility);
        dueTimeView.setVisibility(visibility);
        dueDateView.setTextColor(color);
        dueTimeView.setTextColor(color);
    }

    /**
     * Returns an empty string when the view or its text is missing, matching getTitleText.
     */
    private String getNotesText() {
        if (notesEdit != null) {
            Editable editText = notesEdit.getText();
            if (editText != null) {
                return notesEdit.getText().toString();
            }
        }
        return "";
    }

    /**
     * Type 1 shows the end date, coloured red once it has passed; a missing date leaves the
     * previous text. Type 0 shows its label. Any other type leaves the text as it was, but the
     * colour is still reset to secondary at the end.
     */
    private void updateRepeatUntilView() {
        String[] labels;
        int color = TaskHelper.resolveThemeDataValue(this, R.attr.textColorSecondary);
        switch (task.getRepeatUntilType()) {
            case 1:
                if (task.getRepeatUntil() != null) {
                    if(task.getRepeatUntil().before(new Date())) {
                        color =  androidx.core.content.ContextCompat.getColor(this, R.color.deleteBackground);
                    }
                    repeatUntilText.setText(DateUtils2.formatDateOrToday(this, task.getRepeatUntil()));
                }
                break;
            case 0:
                labels = getResources().getStringArray(R.array.repeat_until_entries);
                repeatUntilText.setText(labels[task.getRepeatUntilType()]);
                break;
        }
        repeatUntilText.setTextColor(color);
    }

    private TaskRepo getTaskRepo() {
        if (taskRepo == null) {
            taskRepo = new TaskRepo(this);
        }
        return taskRepo;
    }

    /**
     * Fills in a new task from shared text: the subject becomes the title and the body becomes the
     * notes. Fields are only set when the task's list id is above zero, and each one set marks the
     * task modified, so closing without saving prompts.
     */
    private void handleSharedIntent(Intent intent) {
        String sharedTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (task.getSubTaskListId() > 0) {
            if (sharedTitle != null) {
                task.setTitle(sharedTitle);
                touchModified();
            }
            if (sharedText != null) {
                task.setNotes(sharedText);
                touchModified();
            }
        }

        analytics.logEvent("text_shared", null);
    }

    /**
     * Moves the fab between two spots: when hidden it straddles the app bar's bottom edge, and
     * when shown it sits near the bottom of the screen.
     */
    private void animateFab(boolean show, boolean animate) {
        if (fab != null) {
            // Stays -1, and so skips the move, when showing a fab that is already shown.
            float y = -1f;
            int fabHeight = fab.getHeight();
            if (show) {
                if (fabHidden) {
                    DisplayMetrics display = getResources().getDisplayMetrics();
                    float margin = getResources().getDimension(R.dimen.fab_margin);
                    // For example, a 1920 px display, a 112 px fab and a 32 px margin give y =
                    // 1920 - 112 - 32 = 1776.
                    y = display.heightPixels - fabHeight - margin;
                }
                fabHidden = false;
            } else {
                int innerHeight = fabHeight / 2;
                // Half the fab sits above the edge: an app bar bottom at 600 px and a 112 px fab
                // give y = 600 - 56 = 544.
                y = appBarLayout.getBottom() - innerHeight;
                // A fab that is already hidden is set directly instead of animated, so repeated
                // offset callbacks cause no animation; the position is still applied, following
                // the app bar's current bottom.
                if (fabHidden) {
                    animate = false;
                }
                fabHidden = true;
            }
            if (y >= 0) {
                if (animate) {
                    ViewPropertyAnimatorCompat viewPropertyAnimator = ViewCompat.animate(fab);
                    viewPropertyAnimator.y(y);
                    viewPropertyAnimator.start();
                } else {
                    fab.setY(y);
                }
            }
        }
    }

    /**
     * Returns false and writes nothing when the title is empty; the error it shows is cleared by
     * the title watcher set in onCreate. Otherwise it copies the on-screen title and notes into
     * the task, writes the task and every sub-task shown in the adapter, then reschedules alarms,
     * refreshes widgets and hides any notification for the task.
     */
    private boolean saveTask() {
        String title = getTitleText();
        if (title.isEmpty()) {
            titleLayout.setError(getString(R.string.alert_task_name_required));
            return false;
        } else {
            task.setTitle(title);
            task.setNotes(getNotesText());
            // New tasks are created and existing tasks are updated; isNewTask is never reset here,
            // because the activity finishes after a successful save.
            if (isNewTask) {
                getTaskRepo().create(task, false);
            } else {
                getTaskRepo().update(task);
            }
            getSubTaskRepo().updateBulk(subTasksAdapter.getSubTasks(), false);
            // The caller receives the task id through the result intent, beside the list id it
            // launched the editor with.
            intent.putExtra("task_id", task.getId());
            setResult(Activity.RESULT_OK, intent);
            AlarmScheduler.scheduleTaskAlarm(self, task, true);
            TaskHelper.updateWidgets(this, -1);
            TaskNotifications.hideTaskNotification(self, task.getId(), getTaskRepo());
            // After a widget launch, alarms are cancelled again when the reminder is off,
            // following the schedule call above.
            if (launchedFrom == 2) {
                if (task != null && !task.isReminderEnabled()) {
                    AlarmScheduler.cancelTaskAlarms(self, task);
                }
            }
            return true;
        }
    }

    /**
     * Sharing needs the task's list, so nothing happens and no event is logged when the list
     * cannot be found.
     */
    private void shareTask() {
        if (task != null) {
            SubTaskList subTaskList = getCurrentSubTaskList();
            if (subTaskList != null) {
                TaskHelper.shareTask(self, subTaskList, task);
                analytics.logEvent("share_task", null);
            }
        }
    }

    /**
     * Changes the completion date while keeping its time of day, then opens the time picker, so
     * changing the date always leads on to the time step. The date is stored as soon as it is
     * picked, so cancelling the time picker keeps the new date.
     */
    private void showCompletedDatePicker() {
        final Calendar completedCalendar = task.getCompletedCalendar();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                (view, year, monthOfYear, dayOfMonth) -> {
                    completedCalendar.set(Calendar.YEAR, year);
                    completedCalendar.set(Calendar.MONTH, monthOfYear);
                    completedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    task.setCompleted(completedCalendar);
                    touchModified();
                    analytics.logEvent("completed_date_set", null);
                    updateCompletedLabel();
                    showCompletedTimePicker();
                },
                completedCalendar.get(Calendar.YEAR),
                completedCalendar.get(Calendar.MONTH),
                completedCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
        datePickerDialog.setOkText(getString(R.string.alert_ok));
        datePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(self));
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList != null) {
            datePickerDialog.setAccentColor(subTaskList.getColor());
        } else {
            datePickerDialog.setAccentColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorPrimary));
        }
        datePickerDialog.setCancelColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setOkColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.show(getSupportFragmentManager(), "datePickerDialog");
    }

    /**
     * Reads the completion calendar from the task again, so it starts from the date the date
     * picker has just stored. Seconds are always zeroed; dismissOnPause closes the picker when the
     * activity pauses.
     */
    private void showCompletedTimePicker() {
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
        final Calendar completedCalendar = task.getCompletedCalendar();
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    completedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    completedCalendar.set(Calendar.MINUTE, minute);
                    completedCalendar.set(Calendar.SECOND, 0);
                    task.setCompleted(completedCalendar);
                    touchModified();
                    analytics.logEvent("completed_time_set", null);
                    updateCompletedLabel();
                },
                completedCalendar.get(Calendar.HOUR_OF_DAY),
                completedCalendar.get(Calendar.MINUTE),
                is24HourFormat);
        timePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
        timePickerDialog.dismissOnPause(true);
        timePickerDialog.enableSeconds(false);
        timePickerDialog.setOkText(getString(R.string.alert_ok));
        timePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(this));
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList != null) {
            timePickerDialog.setAccentColor(subTaskList.getColor());
        } else {
            timePickerDialog.setAccentColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorPrimary));
        }
        timePickerDialog.setCancelColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        timePickerDialog.setOkColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
        timePickerDialog.show(getSupportFragmentManager(), "timePickerDialog");
    }

    /**
     * Same two-step flow as the completion picker, applied to the creation date: the date is
     * stored, then the time picker opens.
     */
    private void showCreatedDatePicker() {
        final Calendar createdCalendar = task.getCreatedCalendar();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                (view, year, monthOfYear, dayOfMonth) -> {
                    createdCalendar.set(Calendar.YEAR, year);
                    createdCalendar.set(Calendar.MONTH, monthOfYear);
                    createdCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    task.setCreated(createdCalendar);
                    touchModified();
                    analytics.logEvent("created_date_set", null);
                    updateCreatedLabel();
                    showCreatedTimePicker();
                },
                createdCalendar.get(Calendar.YEAR),
                createdCalendar.get(Calendar.MONTH),
                createdCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
        datePickerDialog.setOkText(getString(R.string.alert_ok));
        datePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(self));
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList != null) {
            datePickerDialog.setAccentColor(subTaskList.getColor());
        } else {
            datePickerDialog.setAccentColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorPrimary));
        }
        datePickerDialog.setCancelColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setOkColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.show(getSupportFragmentManager(), "datePickerDialog");
    }

    /**
     * Sets the creation time on the date just chosen and zeroes the seconds.
     */
    private void showCreatedTimePicker() {
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
        final Calendar createdCalendar = task.getCreatedCalendar();
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    createdCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    createdCalendar.set(Calendar.MINUTE, minute);
                    createdCalendar.set(Calendar.SECOND, 0);
                    task.setCreated(createdCalendar);
                    touchModified();
                    analytics.logEvent("created_time_set", null);
                    updateCreatedLabel();
                },
                createdCalendar.get(Calendar.HOUR_OF_DAY),
                createdCalendar.get(Calendar.MINUTE),
                is24HourFormat);
        timePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
        timePickerDialog.dismissOnPause(true);
        timePickerDialog.enableSeconds(false);
        timePickerDialog.setOkText(getString(R.string.alert_ok));
        timePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(this));
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList != null) {
            timePickerDialog.setAccentColor(subTaskList.getColor());
        } else {
            timePickerDialog.setAccentColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorPrimary));
        }
        timePickerDialog.setCancelColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        timePickerDialog.setOkColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
        timePickerDialog.show(getSupportFragmentManager(), "timePickerDialog");
    }

    /**
     * Picking a date turns on both the due date and the reminder, redraws, and then asks for the
     * time. The picker starts at reminderCalendar, so it opens on the current due date, or on
     * whatever task.getReminderCalendar returned for a task without one.
     */
    private void showReminderDatePicker() {
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                (view, year, monthOfYear, dayOfMonth) -> {
                    reminderCalendar.set(Calendar.YEAR, year);
                    reminderCalendar.set(Calendar.MONTH, monthOfYear);
                    reminderCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    task.setReminder(reminderCalendar);
                    task.setDueDateEnabled(true);
                    task.setReminderEnabled(true);
                    touchModified();
                    updateReminderViews();
                    analytics.logEvent("reminder_date_set", null);
                    showReminderTimePicker();
                },
                reminderCalendar.get(Calendar.YEAR),
                reminderCalendar.get(Calendar.MONTH),
                reminderCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
        datePickerDialog.setOkText(getString(R.string.alert_ok));
        datePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(self));
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList != null) {
            datePickerDialog.setAccentColor(subTaskList.getColor());
        } else {
            datePickerDialog.setAccentColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorPrimary));
        }
        datePickerDialog.setCancelColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setOkColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.show(getSupportFragmentManager(), "datePickerDialog");
    }

    /**
     * The past-reminder check runs both when a time is set and when the picker is cancelled, so a
     * date picked in the past is still flagged even without a time step. Unlike the date picker,
     * setting a time does not enable the reminder on its own.
     */
    private void showReminderTimePicker() {
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    reminderCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    reminderCalendar.set(Calendar.MINUTE, minute);
                    reminderCalendar.set(Calendar.SECOND, 0);
                    task.setReminder(reminderCalendar);
                    task.setDueDateEnabled(true);
                    touchModified();
                    analytics.logEvent("reminder_time_set", null);
                    checkReminderInPast();
                    updateReminderViews();
                    checkRepeatWarning();
                },
                reminderCalendar.get(Calendar.HOUR_OF_DAY),
                reminderCalendar.get(Calendar.MINUTE),
                is24HourFormat);
        timePickerDialog.setOnCancelListener(dialog -> checkReminderInPast());
        timePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
        timePickerDialog.dismissOnPause(true);
        timePickerDialog.enableSeconds(false);
        timePickerDialog.setOkText(getString(R.string.alert_ok));
        timePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(this));
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList != null) {
            timePickerDialog.setAccentColor(subTaskList.getColor());
        } else {
            timePickerDialog.setAccentColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorPrimary));
        }
        timePickerDialog.setCancelColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        timePickerDialog.setOkColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
        timePickerDialog.show(getSupportFragmentManager(), "timePickerDialog");
    }

    /**
     * Warns only when the reminder is on and its time is before now; for example a reminder set a
     * minute ago shows ReminderWarningDialog once.
     */
    private void checkReminderInPast() {
        if (task.isReminderEnabled() && reminderCalendar.getTime().before(new Date())) {
            activeDialog = new ReminderWarningDialog();
            activeDialog.show(getSupportFragmentManager(), "ReminderInThePastDialog");
            analytics.logEvent("reminder_in_the_past_displayed", null);
        }
    }

    private void addToCalendar() {
        analytics.logEvent("add_to_calendar", null);
        // Copies the title and notes on screen into the task so the calendar event matches them.
        // No repository call is made here. A changed title or notes counts as an edit, since the
        // close check can no longer see it once copied.
        if (!getTitleText().equals(task.getTitle()) || !getNotesText().equals(task.getNotes())) {
            touchModified();
        }
        task.setTitle(getTitleText());
        task.setNotes(getNotesText());

        // When TaskHelper returns no intent, no activity is started and nothing is reported.
        Intent intent = TaskHelper.createCalendarEventIntent(task);
        if (intent != null && self != null) {
            self.startActivity(intent);
        }
    }

    /**
     * The picker opens on the task's current end date, but the stored value is built from the
     * current moment with only the year, month and day replaced, so it keeps the current time of
     * day.
     */
    private void showRepeatUntilDatePicker() {
        final Calendar calendar = task.getRepeatUntilCalendar();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                (view, year, monthOfYear, dayOfMonth) -> {
                    Calendar repeatUntil = Calendar.getInstance();
                    repeatUntil.set(Calendar.YEAR, year);
                    repeatUntil.set(Calendar.MONTH, monthOfYear);
                    repeatUntil.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    task.setRepeatUntil(repeatUntil);
                    touchModified();
                    analytics.logEvent("repeat_until_date_set", null);
                    updateRepeatUntilView();
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
        datePickerDialog.setOkText(getString(R.string.alert_ok));
        datePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(self));
        SubTaskList subTaskList = getCurrentSubTaskList();
        if (subTaskList != null) {
            datePickerDialog.setAccentColor(subTaskList.getColor());
        } else {
            datePickerDialog.setAccentColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorPrimary));
        }
        datePickerDialog.setCancelColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setOkColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.show(getSupportFragmentManager(), "repeatUntilDatePickerDialog");
    }

    /**
     * Tints one menu item's icon; nothing happens until onCreateOptionsMenu has stored the menu.
     */
    private void setMenuItemTint(int menuItemId, ColorFilter filter) {
        if (menu != null) {
            Drawable icon = menu.findItem(menuItemId).getIcon();
            if (icon != null) {
                icon.setColorFilter(filter);
            }
        }
    }

    @Override
    public void onSubTaskListChosen(SubTaskList subTaskList, int taskId) {
        if (!isNewTask) {
            analytics.logEvent("task_moved", null);
            int newPriority = getTaskRepo().getNextPriority();
            task.setPriority(newPriority);
            intent.putExtra("task_moved", true);
        }
        task.setSubTaskListId(subTaskList.getSubTaskListId());
        touchModified();
        applyListColors(subTaskList);
    }

    @Override
    public void onPrioritySelected(int input) {
        int[] priorities = getResources().getIntArray(R.array.user_priority_ref);
        int priority = priorities[input];
        task.setUserPriority(priority);
        touchModified();
        Bundle params = new Bundle();
        params.putInt("value", priority);
        analytics.logEvent("priority_changed", params);
        updatePriorityView();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onRepeatSelected(int input) {
        touchModified();
        Bundle params = new Bundle();
        params.putInt("value", input);
        analytics.logEvent("repeat_reminder_changed", params);
        // Types 5 and 6 open a follow-up dialog, which reports back through onDaysOfWeekSet or
        // onRepeatSet, which store the type; a cancelled follow-up leaves the task as it was.
        // Every other type is stored, resets the interval to 1 and refreshes at once.
        switch (input) {
            case 5:
                activeDialog = DaysOfWeekDialog.newInstance(task.getDaysOfWeekRaw());
                activeDialog.show(getSupportFragmentManager(), "DaysOfWeekDialog");
                break;
            case 6:
                activeDialog = AdvancedRepeatDialog.newInstance(task.getInterval(),
                        task.getAdvancedRepeatType());
                activeDialog.show(getSupportFragmentManager(), "AdvancedRepeatDialog");
                break;
            default:
                task.setReminderRepeatType(input);
                task.setInterval(1);
                updateReminderViews();
                checkRepeatWarning();
                break;
        }
    }

    @Override
    public void onRepeatSet(int interval, int type) {
        task.setReminderRepeatType(6);
        task.setInterval(interval);
        task.setAdvancedRepeatType(type);
        touchModified();
        updateReminderViews();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (!firstFocus) {
            if (Math.abs(verticalOffset) < 5) {
                animateFab(false, true);
            } else {
                animateFab(true, true);
            }
        }
    }

    @Override
    public void onReminderAdvanceSet(int interval, int advance) {
        task.setReminderAdvanceInterval(interval);
        task.setReminderAdvance(advance);
        touchModified();
        updateReminderViews();
    }

    @Override
    public void onBackPressed() {
        handleClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, which is why these calls
        // come before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }
        super.onCreate(savedInstanceState);
        // Theme 1 selects the dark theme and theme 2 the black one; any other value keeps the
        // theme the activity already has. It is applied before setContentView so the layout
        // inflates with it.
        switch (AppPreferences.getTheme(this)) {
            case 1:
                setTheme(R.style.AppTheme_NoActionBar_Dark);
                break;
            case 2:
                setTheme(R.style.AppTheme_NoActionBar_Black);
                break;
        }
        setContentView(R.layout.activity_new_task);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }
        analytics = FirebaseAnalytics.getInstance(this);

        appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);
        // A new Behavior is set on the app bar so the drag callback below has a behaviour to
        // attach to.
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.setBehavior(new AppBarLayout.Behavior());
        AppBarLayout.Behavior behaviour = (AppBarLayout.Behavior) appBarLayoutParams.getBehavior();
        if (behaviour != null) {
            // The app bar cannot be dragged
            behaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
        }

        // The -1 defaults mean no task, no list, no widget and no launch source; getInt, getLong
        // and getString return them whenever the extras lack a key.
        int selectedTaskId = -1;
        long selectedTaskListId = -1;
        int appWidgetId = -1;
        String shortcutTitle = null;
        intent = getIntent();
        Date preSelectedDate = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                selectedTaskId = extras.getInt("task_id", -1);
                selectedTaskListId = extras.getLong("sub_task_list_id", -1);
                shortcutTitle = extras.getString("shortcut");
                launchedFrom = extras.getInt("launched_from", -1);
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                preSelectedDate = (Date) extras.getSerializable("selected_date");
            }
        }

        SubTaskList currentSubListFromSelectedTask = null;
        // Without a list id from the caller, the list comes from the widget's saved list for
        // widget launches and from the current list otherwise. Filtered lists are rejected, and
        // the first list in priority order is used instead; with no list at all the user is told
        // and the activity finishes.
        if (selectedTaskListId < 0) {
            if (launchedFrom == 2) {
                currentSubListFromSelectedTask = getSubTaskListRepo().getBySubTaskListId(
                        AppPreferences.getWidgetSubListId(self, appWidgetId));
                if (currentSubListFromSelectedTask != null && !currentSubListFromSelectedTask.isNotFilteredList()) {
                    currentSubListFromSelectedTask = null;
                }
            } else {
                currentSubListFromSelectedTask = getSubTaskListRepo().getBySubTaskListId(AppPreferences.getCurrentSubListId(self));
                if (currentSubListFromSelectedTask != null && !currentSubListFromSelectedTask.isNotFilteredList()) {
                    currentSubListFromSelectedTask = null;
                }
            }
            if (currentSubListFromSelectedTask == null) {
                List<SubTaskList> subLists = getSubTaskListRepo().getAllByPriorityButFiltered();
                if (subLists.size() > 0) {
                    currentSubListFromSelectedTask = subLists.get(0);
                } else {
                    Toast.makeText(this, getString(R.string.help_no_task_list), Toast.LENGTH_LONG).show();
                    // finish does not stop onCreate, so the rest still runs; the list stays null,
                    // the form block below is skipped and task stays null.
                    finish();
                }
            }
        }

        // A filtered list cannot hold the task, so it is replaced by the first sub list of the
        // first task list in priority order, and the result intent's sub_task_list_id is rewritten
        // to match.
        SubTaskList selectedSubList = getSubTaskListRepo().getBySubTaskListId(selectedTaskListId);
        if (selectedSubList != null && selectedSubList.isFilteredList()) {
            List<TaskList> taskLists = new TaskListRepo(this).getAllByPriorityButFiltered();
            if (taskLists.size() > 0) {
                TaskList parentTaskList = taskLists.get(0);
                currentSubListFromSelectedTask = getSubTaskListRepo().getByParentTaskList(
                        parentTaskList).get(0);
                selectedTaskListId = currentSubListFromSelectedTask.getSubTaskListId();
                intent.putExtra("sub_task_list_id", selectedTaskListId);
            }
        }

        // The usual path when the caller passes a real list id: for example id 7 of an ordinary
        // list skips both blocks above and is loaded here.
        if (currentSubListFromSelectedTask == null) {
            currentSubListFromSelectedTask = getSubTaskListRepo().getBySubTaskListId(selectedTaskListId);
        }

        if (currentSubListFromSelectedTask != null) {
            // A missing or unknown task_id gives a null task, which starts a new task in the
            // resolved list with the default reminder type and priority from preferences.
            task = getTaskRepo().getById(selectedTaskId);
            if (task == null) {
                isNewTask = true;
                task = new Task(currentSubListFromSelectedTask.getSubTaskListId());
                task.setReminderType(AppPreferences.getDefaultReminderType(this));
                task.setUserPriority(AppPreferences.getDefaultPriority(this));
                String action = intent.getAction();
                String type = intent.getType();
                // Only plain-text shares fill in the new task; other share types open an empty
                // task.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)) {
                        handleSharedIntent(intent);
                    }
                }
                if (Intent.ACTION_VIEW.equals(action)) {
                    if (shortcutTitle != null) {
                        if (shortcutTitle.equals("add_task")) {
                            analytics.logEvent("add_task_shortcut", null);
                        }
                    }
                }
                task.setSubTasksExpanded(AppPreferences.isSubTasksExpandDefault(this));
            } else {
                // An existing task opened with a different list id keeps its own list for the
                // header colours and label.
                if (task.getSubTaskListId() != selectedTaskListId) {
                    SubTaskList taskSubList = getCurrentSubTaskList();
                    if (taskSubList != null) {
                        currentSubListFromSelectedTask = taskSubList;
                    }
                }
                if (task.isSynced()) {
                    ImageView createdIcon = findViewById(R.id.created_icon);
                    createdIcon.setImageResource(R.drawable.ic_cloud_done_white_24dp);
                }
            }
            // Both fields are deliberately set to one shared object; handleClose relies on that
            // until the first touchModified. Shared text has already called touchModified, and
            // keeps its own lastModified so that closing prompts.
            initialDate = new Date();
            if (lastModified == null) {
                lastModified = initialDate;
            }
            // Loaded only after any shared-text handling, and before the views are drawn, since
            // updateReminderViews later copies it back into the task.
            reminderCalendar = task.getReminderCalendar(false);

            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(currentSubListFromSelectedTask.getColor()));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(currentSubListFromSelectedTask.getColorDark());
                }
            }

            LinearLayout container = findViewById(R.id.container);
            // Animates size changes inside the form, such as rows that appear or vanish when
            // reminders are toggled.
            container.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

            titleLayout = findViewById(R.id.task_title_layout);
            titleEdit = findViewById(R.id.task_title);
            titleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Clears the required-title error as soon as the title has any text; an
                    // emptied title does not bring the error back until the next save.
                    if (editable.length() > 0) {
                        titleLayout.setError(null);
                    }
                }
            });
            collapsingToolbar = findViewById(R.id.toolbar_layout);
            collapsingToolbar.setTitle(task.getTitle());
            // The expanded title is transparent, so the title shows only once the toolbar
            // collapses.
            collapsingToolbar.setExpandedTitleColor(androidx.core.content.ContextCompat.getColor(this, R.color.transparent));
            collapsingToolbar.setContentScrimColor(currentSubListFromSelectedTask.getColor());
            collapsingToolbar.setBackgroundColor(currentSubListFromSelectedTask.getColor());

            notesEdit = findViewById(R.id.notes);
            if (task.getNotes() != null) {
                notesEdit.setText(task.getNotes());
            }

            LinearLayout notesLayout = findViewById(R.id.notes_layout);
            // Tapping anywhere in the notes row focuses the field, asks for the keyboard and puts
            // the cursor at the end of the text.
            notesLayout.setOnClickListener(view -> {
                notesEdit.requestFocus();
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(notesEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                notesEdit.setSelection(notesEdit.getText().length());
            });

            ImageButton addSubTaskView = findViewById(R.id.add_sub_task);
            // The sub-task editor is started with request code 11, which onActivityResult answers
            // by reloading the adapter; -1 asks for a new sub-task.
            addSubTaskView.setOnClickListener(view -> {
                Intent intent = new Intent(self, SubTaskDialog.class);
                intent.putExtra("sub_task_list_id", task.getSubTaskListId());
                intent.putExtra("sub_task_id", -1);
                intent.putExtra("task_id", task.getTaskId());
                startActivityForResult(intent, 11);
            });

            RecyclerView subTasksView = findViewById(R.id.sub_tasks);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            subTasksView.setLayoutManager(layoutManager);
            subTasksAdapter = new SubTaskAdapter(this, this, this, task, true);
            subTasksView.setAdapter(subTasksAdapter);
            // Edits to sub-tasks only mark the task as modified; they are written in bulk by
            // saveTask.
            subTasksAdapter.setListener(new SubTaskAdapter.SubTaskListener() {
                @Override
                public void onSubTaskDeleted(SubTask subTask) {

                }

                @Override
                public void onSubTaskChanged(SubTask subTask, int index) {
                    touchModified();
                }

                @Override
                public void onCompletionChanged(boolean checked) {
                    // The change comes from the sub-task list, so the sub-tasks are not updated
                    // again.
                    setCompletedState(checked, false);
                    // With the duplicate-on-complete preference, completing the task hands it to
                    // TaskHelper.repeatTask with both repositories; un-completing does not.
                    if (AppPreferences.isDuplicateOnComplete(self)) {
                        if (checked) {
                            TaskHelper.repeatTask(task, getTaskRepo(), getSubTaskRepo());
                        }
                    }
                }
            });
            ItemTouchCallback itemTouchHelperCallback = new ItemTouchCallback(subTasksAdapter);
            itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
            itemTouchHelper.attachToRecyclerView(subTasksView);

            taskListText = findViewById(R.id.task_list);
            taskListText.setText(currentSubListFromSelectedTask.getTitle());
            listIcon = findViewById(R.id.list_icon);
            listIcon.setColorFilter(currentSubListFromSelectedTask.getColor());
            LinearLayout taskListLayout = findViewById(R.id.task_list_layout);
            taskListLayout.setOnClickListener(view -> {
                activeDialog = SubTaskListChooserDialog.newInstance(task.getSubTaskListId(), task.getId());
                activeDialog.show(getSupportFragmentManager(), "SubTaskListChooserDialog");
            });

            completedCheckBox = findViewById(R.id.completed);
            LinearLayout completedLayout = findViewById(R.id.completed_layout);
            // The whole row toggles completion, including every sub-task, and logs the new state.
            completedLayout.setOnClickListener(view -> {
                boolean checked = !task.isComplete();
                setCompletedState(checked, true);
                Bundle params = new Bundle();
                params.putBoolean("value", checked);
                analytics.logEvent("task_completed", params);
                if (AppPreferences.isDuplicateOnComplete(self)) {
                    if (checked) {
                        TaskHelper.repeatTask(task, getTaskRepo(), getSubTaskRepo());
                    }
                }
            });

            completedDateText = findViewById(R.id.completed_date);
            completedDateText.setOnClickListener(view -> showCompletedDatePicker());

            createdText = findViewById(R.id.created);
            LinearLayout createdLayout = findViewById(R.id.created_layout);
            createdLayout.setOnClickListener(view -> {
                showCreatedDatePicker();
            });
            createdText.setText(task.getCreatedString(this));

            reminderIcon = findViewById(R.id.reminder_icon);
            LinearLayout reminderLayout = findViewById(R.id.reminder_layout);
            reminderText = findViewById(R.id.reminder);

            reminderTypeIcon = findViewById(R.id.reminder_type_icon);
            reminderTypeLayout = findViewById(R.id.reminder_type_layout);
            reminderTypeLayout.setOnClickListener(view -> {
                activeDialog = ReminderTypeDialog.newInstance(task.getReminderType());
                activeDialog.show(getSupportFragmentManager(), "ReminderTypeDialog");
            });
            reminderTypeText = findViewById(R.id.reminder_type);

            repeatUntilIcon = findViewById(R.id.repeat_until_icon);
            repeatUntilLayout = findViewById(R.id.repeat_until_layout);
            repeatUntilLayout.setOnClickListener(view -> {
                activeDialog = RepeatUntilDialog.newInstance(task.getRepeatUntilType());
                activeDialog.show(getSupportFragmentManager(), "RepeatUntilDialog");
            });

            repeatUntilText = findViewById(R.id.repeat_until);
            repeatUntilText.setOnClickListener(view -> {
                // The end-date text opens a date picker only for type 1; for other types the row's
                // own listener offers the type choice.
                if(task.getRepeatUntilType() == 1) {
                    showRepeatUntilDatePicker();
                }
            });

            repeatLayout = findViewById(R.id.repeat_layout);
            repeatText = findViewById(R.id.repeat);

            repeatIcon = findViewById(R.id.repeat_icon);
            repeatLayout.setOnClickListener(view -> {
                activeDialog = RepeatPickerDialog.newInstance(task.getReminderRepeatType());
                activeDialog.show(getSupportFragmentManager(), "ReminderRepeatTypeDialog");
            });

            dueAtLabel = findViewById(R.id.due_at);
            dueIcon = findViewById(R.id.due_icon);
            dueDateView = findViewById(R.id.due_date);
            dueDateView.setOnClickListener(view -> {
                showReminderDatePicker();
            });

            dueTimeView = findViewById(R.id.due_time);
            dueTimeView.setOnClickListener(view -> {
                showReminderTimePicker();
            });

            LinearLayout dueDateLayout = findViewById(R.id.due_layout);
            // Tapping the due row with no due date opens the date picker. With one, it clears the
            // due date and reminder and resets the advance type to 0; reminderCalendar keeps its
            // value for the next time.
            dueDateLayout.setOnClickListener(view -> {
                if (!task.getDueDateEnabled()) {
                    showReminderDatePicker();
                } else {
                    task.setDueDateEnabled(false);
                    task.setReminderEnabled(false);
                    task.setReminderAdvanceType(0);
                    touchModified();
                    updateReminderViews();
                }
            });
            reminderLayout.setOnClickListener(view -> {
                // Reminder advance options need a due date, so without one a message dialog
                // explains this instead.
                if (task.getDueDateEnabled()) {
                    activeDialog = ReminderAdvanceTypeDialog.newInstance(task.getReminderAdvanceType());
                    activeDialog.show(getSupportFragmentManager(), "ReminderAdvanceTypeDialog");
                } else {
                    activeDialog = MessageDialog.newInstance(getString(R.string.alert_reminder_warning_title),
                            getString(R.string.alert_missing_due_date));
                    activeDialog.show(getSupportFragmentManager(), "SimpleTextDialog");
                }
            });

            highlightIcon = findViewById(R.id.highlight);
            LinearLayout highlightLayout = findViewById(R.id.highlight_layout);
            highlightLayout.setOnClickListener(view -> {
                boolean highlight = !task.isHighlight();
                task.setHighlight(highlight);
                touchModified();
                highlightIcon.setChecked(highlight);
            });

            LinearLayout priorityLayout = findViewById(R.id.priority_layout);
            priorityLayout.setOnClickListener(view -> {
                activeDialog = PriorityPickerDialog.newInstance(TaskHelper.getPriorityIndex(self, task.userPriority()));
                activeDialog.show(getSupportFragmentManager(), "PriorityDialog");
            });
            priorityText = findViewById(R.id.priority);
            priorityIcon = findViewById(R.id.priority_icon);

            fab = findViewById(R.id.fab);
            // The fab saves and closes only when the save passes the title check; otherwise the
            // activity stays open with the error shown.
            fab.setOnClickListener(view -> {
                if (saveTask()) {
                    finish();
                }
            });

            ColorStateList stateList = ColorUtils.taskListColorStates(this);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(dueIcon, stateList);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(reminderIcon, stateList);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(reminderTypeIcon, stateList);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(repeatIcon, stateList);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(repeatUntilIcon, stateList);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(highlightIcon, stateList);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(completedCheckBox, stateList);

            // Shows the keyboard at start only when the task's title exists and is empty; a null
            // title does not trigger it.
            if (task.getTitle() != null) {
                if (task.getTitle().isEmpty()) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
            // A new task opened on a chosen day takes that day's year, month and day, keeping the
            // time of day from DateUtils2.nextHourCalendar, and gets a due date. With reminders
            // enabled by preference it also gets a reminder.
            if (isNewTask) {
                if (preSelectedDate != null) {
                    Calendar preSelectedCalendar = Calendar.getInstance();
                    preSelectedCalendar.setTime(preSelectedDate);
                    Calendar calendar = DateUtils2.nextHourCalendar();
                    calendar.set(preSelectedCalendar.get(Calendar.YEAR),
                            preSelectedCalendar.get(Calendar.MONTH),
                            preSelectedCalendar.get(Calendar.DAY_OF_MONTH));
                    reminderCalendar = calendar;
                    task.setDueDateEnabled(true);
                }
                if (AppPreferences.isEnableReminders(this)) {
                    task.setDueDateEnabled(true);
                    task.setReminderEnabled(true);
                }
                // New tasks always start with advance type 1, whatever the dialogs last chose.
                task.setReminderAdvanceType(1);
                if (task.getTitle() != null)
                    titleEdit.setText(task.getTitle());
                titleEdit.setFocusableInTouchMode(true);
                titleEdit.requestFocus();
            } else {
                titleEdit.setText(task.getTitle());
                notesEdit.setText(task.getNotes());
                completedCheckBox.setChecked(task.isComplete());
                highlightIcon.setChecked(task.isHighlight());
            }
            // These redraws run after every view is bound and the task is final, since each of
            // them reads views that are only set above.
            updateReminderViews();
            updateCompletedLabel();
            updatePriorityView();
            updateReminderTypeView();
            updateRepeatUntilView();
        }

        // Runs even when no list was resolved, relying on the null checks inside applyTextColors.
        applyTextColors();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.new_task_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_add_to_calendar).setVisible(!isNewTask);
            menu.findItem(R.id.action_share).setVisible(!isNewTask);
            menu.findItem(R.id.action_delete_task).setVisible(!isNewTask);
        }
        tintToolbarIcons();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleClose();
                break;

            case R.id.action_delete_task:
                deleteTask();
                finish();
                break;

            case R.id.action_add_to_calendar:
                addToCalendar();
                break;

            case R.id.action_share:
                shareTask();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            animateFab(false, false);
            firstFocus = false;
        }
    }

    @Override
    public void onReminderTypeSelected(int value) {
        task.setReminderType(value);
        touchModified();
        Bundle params = new Bundle();
        params.putInt("value", value);
        analytics.logEvent("reminder_type_changed", params);
        updateReminderTypeView();
    }

    @Override
    public void onReminderAdvanceTypeSelected(int input) {
        task.setReminderAdvanceType(input);
        touchModified();
        Bundle params = new Bundle();
        params.putInt("value", input);
        analytics.logEvent("reminder_advance_changed", params);
        switch (input) {
            case 0:
                task.setReminderEnabled(false);
                break;
            case 1:
                task.setReminderEnabled(true);
                break;
            case 2:
                task.setReminderEnabled(true);
                activeDialog = ReminderAdvanceDialog.newInstance(task.getReminderAdvanceInterval(),
                        task.getReminderAdvance(),
                        task.getReminderDate().getTime());
                activeDialog.show(getSupportFragmentManager(), "ReminderAdvanceDialog");
                break;
        }
        updateReminderViews();
    }

    @Override
    public void onDaysOfWeekSet(boolean[] days) {
        if (task.setDaysOfWeek(days)) {
            task.setReminderRepeatType(5);
            touchModified();
            updateReminderViews();
        } else {
            activeDialog = MessageDialog.newInstance(getString(R.string.alert_days_of_week_warning_title),
                    getString(R.string.alert_days_of_week_warning_message));
            activeDialog.show(getSupportFragmentManager(), "SimpleTextDialog");
            task.setReminderRepeatType(0);
            updateReminderViews();
        }
    }

    /**
     * Warns when repeat type 3 is chosen with an enabled reminder on a day after the 28th; for
     * example day 30 shows the dialog, day 28 does not.
     */
    private void checkRepeatWarning() {
        if (task.getReminderRepeatType() == 3) {
            if (reminderCalendar.get(Calendar.DAY_OF_MONTH) > 28) {
                if (task.isReminderEnabled()) {
                    activeDialog = MessageDialog.newInstance(getString(R.string.alert_repeat_warning_title),
                            getString(R.string.alert_repeat_warning_message));
                    activeDialog.show(getSupportFragmentManager(), "RepeatWarningDialog");
                    analytics.logEvent("repeat_warning_displayed", null);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    analytics.logEvent("new_sub_task", null);
                    touchModified();
                    if (subTasksAdapter != null) {
                        subTasksAdapter.loadSubTasks();
                    }
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK) {
                    touchModified();
                    if (data.getBooleanExtra("sub_task_deleted", false)) {
                        analytics.logEvent("delete_sub_task", null);
                        int subTaskId = data.getIntExtra("sub_task_id", -1);
                        SubTask subTask = getSubTaskRepo().getById(subTaskId);
                        if (subTask != null) {
                            getSubTaskRepo().delete(subTask, false);
                        }
                    } else {
                        analytics.logEvent("update_sub_task", null);
                    }
                    if (subTasksAdapter != null) {
                        subTasksAdapter.loadSubTasks();
                    }
                }
                break;
        }
    }

    @Override
    public void onRepeatUntilSelected(int type) {
        task.setRepeatUntilType(type);
        touchModified();
        Bundle params = new Bundle();
        params.putInt("value", type);
        analytics.logEvent("repeat_until_type_changed", params);
        switch (type) {
            case 1:
                showRepeatUntilDatePicker();
                break;
        }
        updateRepeatUntilView();
    }

    /**
     * Finishes only when no touchModified has happened and the on-screen title and notes equal the
     * task's. A stored title or notes of null never equals the text, which is at least an empty
     * string, so it counts as changed.
     */
    private void handleClose() {
        boolean titleChanged = false;
        boolean notesChanged = false;
        if (task != null) {
            titleChanged = !getTitleText().equals(task.getTitle());
            notesChanged = !getNotesText().equals(task.getNotes());
        }
        // This is a reference comparison: after any touchModified the two Date objects differ even
        // if the times were equal.
        if (initialDate == lastModified && !titleChanged && !notesChanged) {
            finish();
        } else {
            showUnsavedDialog();
        }
    }

    /**
     * Save runs saveTask and finishes only on success; with an empty title the dialog closes and
     * the screen stays open with the error. Cancel finishes without saving.
     */
    private void showUnsavedDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(self);
        dialogBuilder.setTitle(R.string.alert_task_modified_title);
        dialogBuilder.setMessage(getString(R.string.alert_task_modified));
        final DialogInterface.OnClickListener cancelListener = (dialog, which) -> finish();
        dialogBuilder.setPositiveButton(R.string.alert_save, (dialog, which) -> {
            if (saveTask()) {
                finish();
            }
        });
        dialogBuilder.setNegativeButton(R.string.alert_cancel, cancelListener);
        final androidx.appcompat.app.AlertDialog alertDialog = dialogBuilder.create();
        // Button colours are set in the show listener because the dialog's buttons exist only once
        // it is shown.
        alertDialog.setOnShowListener(dialog -> {
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(androidx.core.content.ContextCompat.getColor(self, R.color.colorAccent));
        });
        alertDialog.show();
    }
}
