/*
 * Creates or edits one sub task: its title and completed state. onCreate reads the task, sub task
 * and sub task list ids from the extras, treats a missing sub task id as a new sub task, loads or
 * builds the SubTask, and tints the toolbar and text from the list color. Save checks the title,
 * writes the sub task through SubTaskRepo and returns its id; Delete only returns a
 * "sub_task_deleted" flag, leaving removal to the caller; Cancel returns no data. Repositories are
 * created on first use, and the keyboard is hidden whenever the activity pauses.
 */
package com.calsato.android.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.views.CustomEditText;

public class SubTaskDialog extends AppCompatActivity {
    private Context context = this;
    /**
     * Set in onCreate; hideKeyboard and getTitleText both null-check it.
     */
    private CustomEditText titleEditText;
    private AppCompatCheckBox completedCheckBox;
    private TextView completedDateView;
    private SubTaskListRepo subTaskListRepo;
    private SubTaskRepo subTaskRepo;
    /**
     * True when no "sub_task_id" extra was passed; it decides insert versus update, focus and
     * keyboard behavior, and whether Delete is shown.
     */
    private boolean isNew;
    private SubTask subTask;
    /**
     * The launching intent, reused as result data so the caller's own extras come back along with
     * those added here.
     */
    private Intent intent;

    /**
     * Shows the completion date only while the sub task is complete; runs after loading and after
     * each toggle.
     */
    private void updateCompletedDate() {
        if (subTask.isComplete()) {
            completedDateView.setVisibility(View.VISIBLE);
            completedDateView.setText(subTask.getCompletedDateString(this));
        } else {
            completedDateView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the title field's window token so the keyboard opened for a new sub task is closed.
     */
    private void hideKeyboard() {
        if (titleEditText == null) {
            return;
        }
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        }
    }

    /**
     * Created on first call and reused after; getSubTaskRepo works the same way.
     */
    private SubTaskListRepo getSubTaskListRepo() {
        if (subTaskListRepo == null) {
            subTaskListRepo = new SubTaskListRepo(context);
        }
        return subTaskListRepo;
    }

    private SubTaskRepo getSubTaskRepo() {
        if (subTaskRepo == null) {
            subTaskRepo = new SubTaskRepo(context);
        }
        return subTaskRepo;
    }

    /**
     * Returns an empty string when the field or its text is missing, so save treats that like an
     * empty title.
     */
    private String getTitleText() {
        String titleText = "";
        if (titleEditText != null && titleEditText.getText() != null) {
            titleText = titleEditText.getText().toString();
        }
        return titleText;
    }

    /**
     * Returns true only after writing the sub task and setting RESULT_OK; an empty title instead
     * marks the field and keeps the dialog open. A title of only spaces is not empty and is
     * accepted.
     */
    private boolean save() {
        final String title = getTitleText();
        if (title.isEmpty()) {
            final Drawable errorIcon = ContextCompat.getDrawable(context, R.drawable.ic_error_red_24dp);
            final Drawable errorDrawable;
            if (errorIcon != null) {
                errorDrawable = errorIcon;
            } else {
                // If the icon cannot be loaded, save still refuses, just without marking the
                // field.
                return false;
            }
            // Bounds are set to the icon's own size, which setError with a drawable needs in order
            // to draw it.
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(),
                    errorDrawable.getIntrinsicHeight());
            // An empty message shows only the icon.
            titleEditText.setError("", errorDrawable);
            return false;
        }
        subTask.setTitle(title);
        // New sub tasks are inserted and existing ones updated; the id read afterwards is the one
        // sent back.
        if (isNew) {
            getSubTaskRepo().create(subTask, false);
        } else {
            getSubTaskRepo().update(subTask);
        }
        // The caller reads "sub_task_id" from the result to find the saved row.
        intent.putExtra("sub_task_id", subTask.getId());
        setResult(RESULT_OK, intent);
        return true;
    }

    /**
     * Keeps the model, the checkbox and the date line in step; it is called by the listener on the
     * whole completed row.
     */
    private void setCompleted(boolean checked) {
        subTask.setCompleted(checked);
        completedCheckBox.setChecked(checked);
        updateCompletedDate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppPreferences.isDarkThemeActive(context)) {
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_task_dialog);

        intent = getIntent();
        final Bundle extras = intent.getExtras();
        long taskId = -1;
        int subTaskId = -1;
        long subTaskListId = -1;
        if (extras != null) {
            taskId = extras.getLong("task_id", -1);
            subTaskId = extras.getInt("sub_task_id", -1);
            subTaskListId = extras.getLong("sub_task_list_id", -1);
        }

        // Any sub task id passed, including 0, means editing; only the -1 default means new.
        isNew = subTaskId == -1;

        // When no list matches, the app's primary color is used instead of a list color.
        final SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(subTaskListId);
        if (isNew) {
            subTask = new SubTask(taskId);
        } else {
            subTask = getSubTaskRepo().getById(subTaskId);
        }

        int mainColor;
        final LinearLayout toolbar = findViewById(R.id.toolbar);
        if (subTaskList == null) {
            mainColor = ContextCompat.getColor(context, R.color.colorPrimary);
        } else {
            mainColor = subTaskList.getColor();
        }

        final boolean isDarkColor = ColorUtils.isDarkColor(mainColor);
        toolbar.setBackgroundColor(mainColor);

        titleEditText = findViewById(R.id.sub_task_title);
        if (!isNew) {
            titleEditText.setText(subTask.getTitle());

            // The sync icon is tinted white on dark toolbar colors and black on light ones.
            if (subTask.isSynced()) {
                final ImageView syncIcon = findViewById(R.id.sync_icon);
                syncIcon.setVisibility(View.VISIBLE);
                final int syncColor;
                if (isDarkColor) {
                    syncColor = Color.WHITE;
                } else {
                    syncColor = Color.BLACK;
                }
                syncIcon.setColorFilter(new PorterDuffColorFilter(syncColor, PorterDuff.Mode.SRC_ATOP));
            }
        } else {
            // New sub tasks focus the title field and ask for the keyboard right away.
            titleEditText.setFocusableInTouchMode(true);
            titleEditText.requestFocus();

            final Window window = getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        final int textColorId;
        final int secondaryTextColorId;
        // Primary and secondary text colors follow the toolbar color's darkness so heading, field
        // text and hint stay readable.
        if (isDarkColor) {
            textColorId = R.color.textColorPrimaryInverse;
            secondaryTextColorId = R.color.textColorSecondaryInverse;
        } else {
            textColorId = R.color.textColorPrimary;
            secondaryTextColorId = R.color.textColorSecondary;
        }

        final int textColor = ContextCompat.getColor(this, textColorId);
        final int secondaryTextColor = ContextCompat.getColor(this, secondaryTextColorId);

        final TextView titleTextView = findViewById(R.id.sub_task_name_heading);
        titleTextView.setTextColor(textColor);
        titleEditText.setTextColor(textColor);
        titleEditText.setHintTextColor(secondaryTextColor);

        final ColorStateList colorStateList = ColorUtils.taskListColorStates(this);

        completedCheckBox = findViewById(R.id.completed);
        CompoundButtonCompat.setButtonTintList(completedCheckBox, colorStateList);
        completedCheckBox.setChecked(subTask.isComplete());
        final LinearLayout completedLayout = findViewById(R.id.completed_layout);
        // Toggles from the model's current state rather than from the checkbox.
        completedLayout.setOnClickListener(view -> setCompleted(!subTask.isComplete()));
        completedDateView = findViewById(R.id.completed_date);
        updateCompletedDate();

        final TextView save = findViewById(R.id.save);
        save.setOnClickListener(view -> {
            if (save()) {
                finish();
            }
        });

        final TextView delete = findViewById(R.id.delete);
        // Delete is offered only for existing sub tasks; it sets RESULT_OK with the
        // "sub_task_deleted" flag and does not touch the repository itself.
        if (!isNew) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(view -> {
                intent.putExtra("sub_task_deleted", true);
                setResult(RESULT_OK, intent);
                finish();
            });
        } else {
            delete.setVisibility(View.GONE);
        }

        final TextView cancel = findViewById(R.id.cancel);
        // Finishing without setResult gives the caller RESULT_CANCELED.
        cancel.setOnClickListener(view -> finish());
    }

    @Override
    protected void onPause() {
        // Runs on every pause, including when Save, Delete or Cancel finish the activity.
        hideKeyboard();
        super.onPause();
    }
}
