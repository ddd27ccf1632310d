/*
 * Activity shown as a dialog for creating a task list, or editing the one whose id arrives in the
 * intent, with a color picker for the list color. onCreate loads the record and seeds color and
 * colorDark from it, or from a random list color. The picker callback onColorSelected animates the
 * toolbar to the new color and reruns applyThemeColors for contrasting text. Saving a non-empty
 * name creates the list, or updates it and copies color and colorDark to each child sub-task list.
 * It then returns the intent as RESULT_OK with an is_update flag.
 */
package com.calsato.android.dialogs;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;

import java.util.List;

/**
 * Task list add/edit dialog activity
 */
public class TaskListDialog extends AppCompatActivity implements OnColorSelectedListener {

    /**
     * Self reference set in the constructor and used by the save handler where a Context is
     * required.
     */
    private Context context;
    private EditText nameEditText;
    private ImageView syncIcon;
    private TextView headingView;
    /**
     * Kept as a field because onColorSelected animates its background long after onCreate.
     */
    private LinearLayout toolbar;
    /**
     * Current list color. It is also the start value of the next color animation, so
     * onColorSelected must only replace it after building the animator.
     */
    private int color;
    /**
     * Darker variant saved with the color and copied to every child sub-list on update.
     */
    private int colorDark;
    /**
     * Stays 0 when the intent has no extras, and is -1 when extras exist without the key.
     */
    private long listId;
    private FirebaseAnalytics analytics;
    private Intent intent;

    public TaskListDialog() {
        context = this;
    }

    /**
     * Picks a white tint and inverse text colors when color is dark, and a black tint and normal
     * colors otherwise, so the name and heading stay readable on the toolbar.
     */
    private void applyThemeColors() {
        boolean isDarkColor = ColorUtils.isDarkColor(color);
        int primaryColor = isDarkColor ? Color.WHITE : Color.BLACK;

        int headerTextColor = ContextCompat.getColor(this, isDarkColor ? R.color.textColorPrimaryInverse : R.color.textColorPrimary);
        int labelTextColor = ContextCompat.getColor(this, isDarkColor ? R.color.textColorSecondaryInverse : R.color.textColorSecondary);

        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        if (syncIcon != null) {
            syncIcon.setColorFilter(porterDuffColorFilter);
        }

        if (headingView != null) {
            headingView.setTextColor(headerTextColor);
        }

        if (nameEditText != null) {
            nameEditText.setTextColor(headerTextColor);
            nameEditText.setHintTextColor(labelTextColor);
        }
    }

    @Override
    public void onColorSelected(int newColor) {
        // this.color still holds the old value here, which is why it is reassigned only after the
        // animator is built. Otherwise the animation would run from the new color to itself.
        ValueAnimator backgroundColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        backgroundColorAnimator.setDuration(500);
        backgroundColorAnimator.addUpdateListener(animator -> {
            // This local shadows the field: only the toolbar sees the in-between colors, while the
            // field jumps straight to newColor.
            int color = (int) animator.getAnimatedValue();
            toolbar.setBackgroundColor(color);
        });
        backgroundColorAnimator.start();
        this.color = newColor;
        // Recomputed from the chosen color so both values stored on save belong together.
        this.colorDark = ColorUtils.darken(this.color);

        // Text colors switch immediately rather than animating with the background.
        applyThemeColors();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //========================================================
        // Binds
        //========================================================
        String listName;

        //========================================================
        // Themes
        //========================================================
        if (AppPreferences.isDarkThemeActive(this)) {
            // The theme must be set before super.onCreate and setContentView so the inflated views
            // use it.
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.task_list_dialog);

        //========================================================
        // Bind app globals
        //========================================================
        intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            listId = bundle.getLong("task_list_id", -1);
        }

        //========================================================
        // Analytics
        //========================================================
        analytics = FirebaseAnalytics.getInstance(this);

        //========================================================
        // Repositories
        //========================================================
        // Task list repo...
        final TaskListRepo taskListRepo = new TaskListRepo(this);
        // A null result selects create mode below.
        final TaskList taskList = taskListRepo.getByTaskListId(listId);

        //========================================================
        // Color picker indicator
        //========================================================
        ColorPickerView colorPickerView = findViewById(R.id.color_picker);
        // The activity itself receives picker selections through onColorSelected.
        colorPickerView.addOnColorSelectedListener(this);

        //========================================================
        // String binds
        //========================================================
        headingView = findViewById(R.id.list_name_heading);
        nameEditText = findViewById(R.id.task_list_name);
        syncIcon = findViewById(R.id.sync_icon);

        if (taskList != null) {

            // Prepare dialog for update details
            listName = taskList.getTitle();
            nameEditText.setText(listName);
            color = taskList.getColor();
            // Editing keeps the stored dark variant until a new color is chosen, which recomputes
            // it in onColorSelected.
            colorDark = taskList.getColorDark();

            // Sync icon visible?
            if (taskList.isSynced()) {
                syncIcon.setVisibility(View.VISIBLE);
            }
        } else {

            // Default color for a new list
            color = ColorUtils.randomListColor(this);
            colorDark = ColorUtils.darken(color);

            // Prepare dialog for a new task list
            nameEditText.setFocusableInTouchMode(true);
            nameEditText.requestFocus();

            // Open keyboard
            Window window = getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

        }
        // Called after color is decided so the picker opens on the list's current or random color.
        colorPickerView.setInitialColor(color, false);

        //========================================================
        // Tool bar binds
        //========================================================
        toolbar = findViewById(R.id.toolbar);
        // The initial color is applied directly, without animation.
        toolbar.setBackgroundColor(color);

        applyThemeColors();

        //========================================================
        // Apply Save button listener
        //========================================================
        TextView save = findViewById(R.id.save);
        // An empty name shows an error icon and keeps the dialog open. Otherwise the list is
        // created or updated and the activity finishes with RESULT_OK.
        save.setOnClickListener(v -> {

            String newName = nameEditText.getText().toString();

            if (!newName.isEmpty()) {

                if (taskList == null) {

                    // Create the task list
                    TaskList updatedTaskList = new TaskList(newName, color);
                    taskListRepo.create(updatedTaskList);

                    // The new list's id is read after create and returned together with is_update
                    // false so the caller can tell creation from editing.
                    intent.putExtra("task_list_id", updatedTaskList.getTaskListId());
                    intent.putExtra("is_update", false);

                    setResult(Activity.RESULT_OK, intent);

                    // Create a bundle to pass to the analytics service
                    Bundle params = new Bundle();
                    // Only logged when a list is created, carrying the chosen color as an int.
                    params.putInt("value", color);

                    // Analytics
                    analytics.logEvent("list_color_changed", params);

                } else {

                    // Update (rename) the task list
                    taskList.setTitle(newName);
                    // Color and its dark variant are written even when only the name changed.
                    taskList.setColor(color);
                    taskList.setColorDark(colorDark);
                    taskListRepo.update(taskList);

                    // Update child sub-lists to match
                    SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
                    // Each sub-list under this parent is recolored and saved one at a time so it
                    // matches the parent's new color.
                    List<SubTaskList> subTaskLists = subTaskListRepo.getByParentTaskListId(taskList.getTaskListId());
                    for (SubTaskList subTaskList : subTaskLists) {
                        // Update the color properties
                        subTaskList.setColor(color);
                        subTaskList.setColorDark(colorDark);
                        subTaskListRepo.update(subTaskList);
                    }

                    // On update the intent still carries its original task_list_id extra, so only
                    // is_update is added.
                    intent.putExtra("is_update", true);
                    setResult(Activity.RESULT_OK, intent);
                }

                finish();

            } else {

                // Show an error icon on the empty name field
                Drawable errorIcon = ContextCompat.getDrawable(context, R.drawable.ic_error_red_24dp);
                if (errorIcon != null) {
                    errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                    // An empty message with a custom icon leaves only the icon as the error
                    // indicator.
                    nameEditText.setError("", errorIcon);
                }
            }

        });

        //========================================================
        // Apply Cancel button listener
        //========================================================
        TextView cancel = findViewById(R.id.cancel);
        // Cancel finishes without setResult, so the caller receives the default canceled result.
        cancel.setOnClickListener(v -> finish());

        //========================================================
        // Disable state list animators for Lollipop+
        //========================================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStateListAnimator only exists from API 21, hence the version guard.
            save.setStateListAnimator(null);
            cancel.setStateListAnimator(null);
        }

    }
}
