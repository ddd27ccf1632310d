/*
 * Activity shown as a dialog for creating or editing a sub-task list under a parent task list;
 * both are identified by ids in the launching intent. onCreate loads both records, fills the name
 * field, and colors the toolbar with the parent's color, using applyThemeColors for contrasting
 * text. Unless the list is filtered or a deleted-items list, it builds a spinner of target lists
 * whose selection sets nominatedListId. Save writes the name and nominatedListId through the
 * repository, puts the sub-list id on the launching intent, and returns it as RESULT_OK. onPause
 * hides the keyboard.
 */
package com.calsato.android.dialogs;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.adapter.SelectionListAdapter;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.TaskHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sub-task list add/edit dialog activity
 */
public class SubTaskListDialog extends AppCompatActivity {

    /**
     * Set to the activity itself in the constructor so lambdas and helpers can pass it wherever a
     * Context is needed; it is only used from onCreate onward.
     */
    private Context context;
    private EditText nameEditText;
    private ImageView syncIcon;
    private TextView headingView;
    /**
     * The parent task list's color, or the app primary color when there is no parent. It drives
     * the toolbar background, the text contrast in applyThemeColors, and the color of the 'this
     * list' spinner entry.
     */
    private int color;
    /**
     * Id of the list chosen in the spinner. -1 means no nomination and is also the id of the first
     * 'this list' entry. It is loaded from an existing record and written back on save.
     */
    private long nominatedListId = -1;
    private FirebaseAnalytics analytics;
    /**
     * The launching intent, reused as the result intent so the caller gets its original extras
     * plus the saved sub-list id.
     */
    private Intent intent;

    public SubTaskListDialog() {
        context = this;
    }

    /**
     * Hide the keyboard
     */
    private void hideKeyboard() {
        // Needs the name field's window token, so it does nothing before onCreate has bound the
        // view.
        if (nameEditText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //========================================================
        // Binds
        //========================================================
        String subListName = "";
        // Both ids stay -1 when the extras lack them. A null sub-task list from the lookup below
        // puts the dialog in create mode.
        long listId = -1;
        long subListId = -1;

        //========================================================
        // Themes
        //========================================================
        if (AppPreferences.isDarkThemeActive(context)) {
            // The theme has to be set before super.onCreate and setContentView so the inflated
            // views pick it up.
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_task_list_dialog);

        // ...and create a Firebase Analytics instance
        analytics = FirebaseAnalytics.getInstance(this);

        //========================================================
        // Bind app globals
        //========================================================
        intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            listId = bundle.getLong("task_list_id", -1);
            subListId = bundle.getLong("sub_task_list_id", -1);
        }

        //========================================================
        // Get List and Sub-Task List repos
        //========================================================
        // Sub-task list repo...
        final SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
        final SubTaskList subTaskList = subTaskListRepo.getBySubTaskListId(subListId);

        // Task list repo...
        final TaskListRepo taskListRepo = new TaskListRepo(context);
        final TaskList taskList = taskListRepo.getByTaskListId(listId);
        // finish only schedules the close, so the rest of onCreate still runs. The missing parent
        // is handled again when the toolbar color is chosen.
        if (taskList == null) {
            finish();
        }

        //========================================================
        // String binds
        //========================================================
        headingView = findViewById(R.id.sub_list_name_heading);
        nameEditText = findViewById(R.id.sub_task_list_name);
        syncIcon = findViewById(R.id.sync_icon);

        // An existing record means edit mode: prefill the name, restore its nomination, and show
        // the sync marker if it is synced.
        if (subTaskList != null) {

            // Prepare dialog for update details
            subListName = subTaskList.getTitle();
            nameEditText.setText(subListName);
            nominatedListId = subTaskList.getNominatedSubTaskListId();

            // Sync icon visible?
            if (subTaskList.isSynced()) {
                syncIcon.setVisibility(View.VISIBLE);
            }

        } else {

            // Prepare dialog for a new sub-task list
            nameEditText.setFocusableInTouchMode(true);
            // Create mode focuses the empty name field and asks the window to show the soft
            // keyboard.
            nameEditText.requestFocus();

            // Open keyboard
            Window window = getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

        }

        //========================================================
        // Tool bar binds
        //========================================================
        LinearLayout toolbar = findViewById(R.id.toolbar);

        // Use the parent task list color, or the primary color if there is none
        if (taskList != null) {
            color = taskList.getColor();
        } else {
            color = ContextCompat.getColor(context, R.color.colorPrimary);
        }
        toolbar.setBackgroundColor(color);

        // Must run after the views above are bound and color is assigned, since it reads both.
        applyThemeColors();

        //========================================================
        // Apply Save button listener
        //========================================================
        TextView save = findViewById(R.id.save);
        // An empty name shows an error icon and keeps the dialog open. Otherwise the record is
        // created or updated, its id goes onto the result intent, and the activity closes with
        // RESULT_OK.
        save.setOnClickListener(v -> {

            String newName = nameEditText.getText().toString();

            if (!newName.isEmpty()) {

                if (subTaskList == null) {

                    // Create a new sub-task list
                    final SubTaskList updatedSubTaskList = new SubTaskList(taskList.getTaskListId(), newName, color);
                    // Set the nominated list
                    updatedSubTaskList.setNominatedSubTaskListId(nominatedListId);
                    // Create the sub-task list
                    subTaskListRepo.create(updatedSubTaskList);

                    // Read after create, so the caller receives the id the new object holds once
                    // the repository has stored it.
                    intent.putExtra("sub_task_list_id", updatedSubTaskList.getSubTaskListId());

                } else {

                    // Update (rename) an existing sub-task list
                    subTaskList.setTitle(newName);
                    // Set the nominated list
                    subTaskList.setNominatedSubTaskListId(nominatedListId);
                    // Update the sub-task list
                    subTaskListRepo.update(subTaskList);

                    intent.putExtra("sub_task_list_id", subTaskList.getSubTaskListId());
                }

                setResult(Activity.RESULT_OK, intent);
                finish();

            } else {

                // Show an error icon on the empty name field
                Drawable errorIcon = ContextCompat.getDrawable(context, R.drawable.ic_error_red_24dp);
                if (errorIcon != null) {
                    errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                    // An empty message with a custom icon leaves only the icon as the error
                    // indicator on the field.
                    nameEditText.setError("", errorIcon);
                }
            }

        });

        //========================================================
        // Apply Cancel button listener
        //========================================================
        TextView cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> {
            finish();
        });

        //========================================================
        // Disable state list animators for Lollipop+
        //========================================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            save.setStateListAnimator(null);
            cancel.setStateListAnimator(null);
        }

        //========================================================
        // Nominated sub-task list spinner.
        //========================================================
        if (subTaskList != null && (subTaskList.isFilteredList() || subTaskList.isDeletedItemsList())) {
            // For filtered and deleted-items lists the picker is hidden, so nominatedListId keeps
            // the value loaded from the record and is saved unchanged.
            LinearLayout nominatedListContainer = findViewById(R.id.nominated_list_container);
            nominatedListContainer.setVisibility(View.GONE);
        } else {

            Spinner nominatedSpinner = findViewById(R.id.nominated_sub_list);

            // Add items to spinner
            final List<SelectionListAdapter.SelectionItem> items = new ArrayList<>();

            // ORDER IS IMPORTANT HERE!

            // 0 - Add 'this list' as the first list
            items.add(new SelectionListAdapter.SelectionItem(getString(R.string.misc_this_list), color, -1));

            // 1 - Add sub-lists
            List<SubTaskList> lists = subTaskListRepo.getAllByPriorityButFiltered();
            // Adds sub-lists from the repository's filtered, priority-ordered query, skipping the
            // list being edited so it is never offered as its own target. In create mode subListId
            // is -1, so every returned list is offered.
            for (int i = 0; i < lists.size(); i++) {
                SubTaskList item = lists.get(i);
                if (item.getSubTaskListId() != subListId) {
                    items.add(new SelectionListAdapter.SelectionItem(item.getTitle(), item.getColor(), item.getSubTaskListId()));
                }
            }

            // 2 - Add deleted items list
            SubTaskList deletedItemsList = TaskHelper.getOrCreateDeletedItemsList(context, taskListRepo, subTaskListRepo);
            // The deleted-items list is fetched or created on demand and appended last, so it is
            // always available as a target.
            items.add(new SelectionListAdapter.SelectionItem(deletedItemsList.getTitle(), deletedItemsList.getColor(), deletedItemsList.getSubTaskListId()));

            // Check selected list
            final int selectedIndex = findSelectedIndex(items);

            ArrayAdapter listItems = new SelectionListAdapter(context, items);

            listItems.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nominatedSpinner.setAdapter(listItems);
            // A result of -1 (no nomination, or the id is not among the items) leaves the spinner
            // on its first entry, 'this list'.
            if (selectedIndex > 0) {
                nominatedSpinner.setSelection(selectedIndex);
            }
            //====================================================
            // Listen for nominated list selection event
            //====================================================
            nominatedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    // Position indexes items directly, so choosing 'this list' at position 0 sets
                    // nominatedListId back to -1. Any other entry sets that sub-list's id.
                    nominatedListId = items.get(position).id;

                    // Analytics
                    analytics.logEvent("nominated_list_changed", null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
    }

    /**
     * Identify the current selected list to be nominated
     *
     * @param items a list of {@link com.calsato.android.adapter.SelectionListAdapter.SelectionItem}s available
     * @return a zero-based integer identifying the current selection
     */
    private int findSelectedIndex(List<SelectionListAdapter.SelectionItem> items) {
        // Check if any selection exists
        if (this.nominatedListId > 0) {
            // Only a positive nominatedListId is searched; -1 returns -1 at once. Example: with
            // item ids [-1, 7, 12] and nominatedListId 12 the result is 2, and with
            // nominatedListId 5 it is -1.
            for (int index = 0; index < items.size(); index++) {
                SelectionListAdapter.SelectionItem item = items.get(index);
                if (item.id == this.nominatedListId) return index;
            }
        }
        return -1;
    }

    /**
     * Applies the contrasting text colors depending on the selected color.
     */
    private void applyThemeColors() {
        // Contrast rule: a dark background gets a white icon tint and inverse text colors, a light
        // one gets a black tint and normal text colors.
        boolean isDarkColor = ColorUtils.isDarkColor(color);
        int primaryColor = isDarkColor ? Color.WHITE : Color.BLACK;

        int headerTextColor = ContextCompat.getColor(this, isDarkColor ? R.color.textColorPrimaryInverse : R.color.textColorPrimary);
        int labelTextColor = ContextCompat.getColor(this, isDarkColor ? R.color.textColorSecondaryInverse : R.color.textColorSecondary);

        // SRC_ATOP paints the tint only over the icon's opaque pixels, so its shape is kept.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        // The null checks let this run even if a view has not been bound.
        if (syncIcon != null) {
            syncIcon.setColorFilter(porterDuffColorFilter);
        }

        if (headingView != null) {
            headingView.setTextColor(headerTextColor);
        }

        if (nameEditText != null) {
            nameEditText.setTextColor(headerTextColor);
            nameEditText.setTextColor(headerTextColor);
            nameEditText.setHintTextColor(labelTextColor);
        }
    }

    /**
     * Hides the keyboard as the activity loses the foreground, so it does not stay open over the
     * caller.
     */
    @Override
    protected void onPause() {
        // Ensure keyboard is hidden
        hideKeyboard();
        super.onPause();
    }
}
