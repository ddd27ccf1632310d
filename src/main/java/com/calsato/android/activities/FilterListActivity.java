/*
 * Edits a filtered sub-list, or creates one, together with the parent list that supplies its
 * colors. onCreate loads the sub-list by the id in the intent extras; otherwise it builds a
 * default filter under the given parent, or under a fresh in-memory parent. Most rows open a
 * dialog, and its callback writes the choice into the in-memory subTaskList and refreshes that
 * row's text. Nothing is stored until the floating button's save() succeeds. The floating button
 * sits on the app bar's lower edge and drops to the screen bottom once the bar scrolls, but only
 * after the first window focus.
 */
package com.calsato.android.activities;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.dialogs.ColorPickerDialog;
import com.calsato.android.dialogs.CompleteFilterDialog;
import com.calsato.android.dialogs.DaysOfWeekDialog;
import com.calsato.android.dialogs.DueDaysFilterDialog;
import com.calsato.android.dialogs.HighlightFilterDialog;
import com.calsato.android.dialogs.IncludeOverdueDialog;
import com.calsato.android.dialogs.MessageDialog;
import com.calsato.android.dialogs.PriorityFilterDialog;
import com.calsato.android.dialogs.SubTaskListFilterDialog;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.views.FixedTextInputEditText;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import java.util.Calendar;
import java.util.List;

/**
 * Most listener callbacks follow one pattern: store the value on subTaskList, log an analytics
 * event carrying it, then refresh only the matching row. The color and days-of-week callbacks work
 * differently.
 */
public class FilterListActivity extends AppCompatActivity
	implements AppBarLayout.OnOffsetChangedListener,
	PriorityFilterDialog.PriorityListener,
	CompleteFilterDialog.CompleteListener,
	HighlightFilterDialog.HighlightListener,
	ColorPickerDialog.ColorListener,
	SubTaskListFilterDialog.SubTaskListsListener,
	DueDaysFilterDialog.DueDaysListener,
	DaysOfWeekDialog.DaysOfWeekListener {
	private Intent intent;
	/**
	 * Alias of the activity, passed as the Context from inside listeners and lambdas.
	 */
	private FilterListActivity self = this;
	private FloatingActionButton fab;

	private FixedTextInputEditText listTitleEdit;
	private TextInputLayout listTitleLayout;
	private AppBarLayout appBar;
	private CollapsingToolbarLayout collapsingToolbar;

	/**
	 * True when no stored sub-list matched the incoming id, so save() creates rather than updates.
	 */
	private boolean isNewList;
	/**
	 * Only read when isNewList is true; it is set when the parent id matched nothing either, so
	 * the parent must be created as well.
	 */
	private boolean isNewParentList;
	private SubTaskListRepo subTaskListRepo;
	private TaskListRepo taskListRepo;
	private SubTaskList subTaskList;
	private TaskList taskList;

	/**
	 * Holds only the most recently shown dialog, so onPause can dismiss it; an earlier dialog is
	 * no longer referenced once another is shown.
	 */
	private DialogFragment currentDialog = null;
	private AppCompatImageView colorIcon;
	private TextView priorityText;
	/**
	 * True while the button is docked over the app bar's edge, and false once it has been moved to
	 * the bottom of the screen.
	 */
	private boolean isFabHidden = false;
	/**
	 * Blocks offset-driven button moves until onWindowFocusChanged first reports focus, when the
	 * view heights used by moveFab are known.
	 */
	private boolean isWaitingFocus = true;
	private TextView listsText;
	private TextView dueText;
	private TextView completedText;
	private TextView highlightText;
	private AppCompatCheckBox reminderIcon;
	private TextView reminderText;
	private LinearLayout repeatLayout;
	private AppCompatCheckBox repeatIcon;
	private TextView repeatText;
	/**
	 * Working time for the picker, taken from the stored sub-list or set to the next hour for a
	 * new one; the picker edits it in place.
	 */
	private Calendar reminderCalendar;

	private FirebaseAnalytics analytics;

	/**
	 * Created on first use and then reused for the life of the activity.
	 */
	private SubTaskListRepo getSubTaskListRepo() {
		if (subTaskListRepo == null) {
			subTaskListRepo = new SubTaskListRepo(this);
		}
		return subTaskListRepo;
	}

	private TaskListRepo getTaskListRepo() {
		if (taskListRepo == null) {
			taskListRepo = new TaskListRepo(this);
		}
		return taskListRepo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes ahead of
		// setContentView and the other setup.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
			getWindow().requestFeature(android.view.Window.FEATURE_ACTIVITY_TRANSITIONS);
		}
		super.onCreate(savedInstanceState);

		// Any theme value other than 1 or 2 keeps the manifest theme; the call sits before
		// setContentView so the views inflate with the chosen style.
		switch (AppPreferences.getTheme(this)) {
		case 1:
			setTheme(R.style.AppTheme_NoActionBar_Dark);
			break;
		case 2:
			setTheme(R.style.AppTheme_NoActionBar_Black);
			break;
		}

		setContentView(R.layout.activity_filtered_list);
		// This takes the function of the ActionBar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		//noinspection ConstantConditions
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp));
		}

		analytics = FirebaseAnalytics.getInstance(this);

		appBar = findViewById(R.id.app_bar);
		appBar.addOnOffsetChangedListener(this);
		CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams)appBar.getLayoutParams();
		// The behavior is replaced first so that a non-null behavior can be read back and given
		// the drag callback.
		appBarLayoutParams.setBehavior(new AppBarLayout.Behavior());
		AppBarLayout.Behavior appBarLayoutBehavior = (AppBarLayout.Behavior)appBarLayoutParams.getBehavior();
		if (appBarLayoutBehavior != null) {
			// Returning false stops the user from dragging the app bar itself; it then moves only
			// when the content scrolls.
			appBarLayoutBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
				@Override
				public boolean canDrag(AppBarLayout appBarLayout) {
					return false;
				}
			});
		}

		listTitleLayout = findViewById(R.id.list_title_layout);
		listTitleEdit = findViewById(R.id.list_title);
		listTitleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Clears the error that save() shows for an empty title as soon as any text is
				// typed.
				if (s.length() > 0) {
					listTitleLayout.setError(null);
				}
			}
		});

		// With no extras both ids stay -1 and are looked up with that value.
		long listId = -1;
		long parentId = -1;

		intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			listId = extras.getLong("sub_task_list_id",
								  -1);
			parentId = extras.getLong("task_list_id",
										  -1);
		}

		// When the sub-list is found, its parent comes from the sub-list's own parent id and the
		// task_list_id extra is not used.
		subTaskList = getSubTaskListRepo().getBySubTaskListId(listId);
		isNewList = (subTaskList == null);
		if (subTaskList != null) {
			listTitleEdit.setText(subTaskList.getTitle());
			taskList = getTaskListRepo().getByTaskListId(subTaskList.getParentTaskListId());
			reminderCalendar = subTaskList.getReminderCalendar();
		} else {
			taskList = getTaskListRepo().getByTaskListId(parentId);
			isNewParentList = (taskList == null);
			// The new parent starts with an empty title and the default list color; save() later
			// gives it the sub-list's title.
			if (taskList == null) {
				taskList = new TaskList("", ColorUtils.listColor(this, null));
				taskList.setListType(1);
			}
			// A new sub-list needs a name, so the title field takes focus and the keyboard is
			// asked to show.
			subTaskList = SubTaskList.getDefaultFilteredList(taskList);
			reminderCalendar = DateUtils2.nextHourCalendar();
			listTitleEdit.setFocusableInTouchMode(true);
			listTitleEdit.requestFocus();
			Window window = getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
		//noinspection ConstantConditions
		if (actionBar != null) {
			// The header and status bar take the parent's colors, and onColorPicked animates both
			// when a new color is picked.
			actionBar.setBackgroundDrawable(new ColorDrawable(taskList.getColor()));
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(taskList.getColorDark());
		}

		ViewGroup container = findViewById(R.id.container);
		// Lets the container animate the size changes of its children, not only views being added
		// and removed.
		container.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

		collapsingToolbar = findViewById(R.id.toolbar_layout);
		collapsingToolbar.setTitle(subTaskList.getTitle());
		// Keeps the large expanded title invisible, so the title shows only in the collapsed bar.
		collapsingToolbar.setExpandedTitleColor(
			ContextCompat.getColor(this, R.color.transparent));
		collapsingToolbar.setContentScrimColor(taskList.getColor());
		collapsingToolbar.setBackgroundColor(taskList.getColor());

		// Must happen after collapsingToolbar has been created
		applyThemeColors();

		colorIcon = findViewById(R.id.color);
		ImageViewCompat.setImageTintList(
			colorIcon, ColorStateList.valueOf(taskList.getColor()));

		LinearLayout colorLayout = findViewById(R.id.color_layout);
		colorLayout.setOnClickListener(v -> {
			// Create an instance of the dialog fragment and show it
			currentDialog = ColorPickerDialog.newInstance(taskList.getColor());
			currentDialog.show(getSupportFragmentManager(), "FilterColorDialog");
		});

		LinearLayout listsLayout = findViewById(R.id.list_layout);
		listsLayout.setOnClickListener(v -> {
			// A null filter means every list, so the dialog opens with every stored id
			// preselected.
			List<Long> selected = subTaskList.getFilterSubTaskLists();
			if (selected == null) {
				selected = getSubTaskListRepo().getAllId();
			}
			currentDialog = SubTaskListFilterDialog.newInstance(selected);
			currentDialog.show(getSupportFragmentManager(), "FilterListChooserDialog");
		});

		listsText = findViewById(R.id.lists);
		// Each row's text is filled once here and then again only by the callback for that row.
		updateListsText();

		LinearLayout dueLayout = findViewById(R.id.due_layout);
		dueLayout.setOnClickListener(v -> {
			currentDialog = DueDaysFilterDialog.newInstance(subTaskList.getFilterDueDays());
			currentDialog.show(getSupportFragmentManager(), "FilterDueDaysDialog");
		});

		dueText = findViewById(R.id.due);
		updateDueText();

		// Switch
		androidx.appcompat.widget.SwitchCompat overdueSwitch = findViewById(R.id.include_overdue);
		// The switch writes straight to subTaskList; turning it off for the first time shows the
		// help dialog once and records that it was seen.
		overdueSwitch.setChecked(subTaskList.getFilterIncludeOverdue());
		overdueSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
			subTaskList.setFilterIncludeOverdue(checked);
			if (!checked && !AppPreferences.isSeenOverdueHelp(self)) {
				// show a dialog here very first launch only
				currentDialog = new IncludeOverdueDialog();
				currentDialog.show(getSupportFragmentManager(), "OverdueHelpDialog");
				AppPreferences.setSeenOverdueHelp(self, true);
			}
		});

		LinearLayout priorityLayout = findViewById(R.id.priority_layout);
		priorityLayout.setOnClickListener(v -> {
			// Create an instance of the dialog fragment and show it
			currentDialog = PriorityFilterDialog.newInstance(TaskHelper.indexOfValue(self, subTaskList.getFilterPriority(), R.array.filter_priority_ref, 4));
			currentDialog.show(getSupportFragmentManager(), "FilterPriorityDialog");
		});

		priorityText = findViewById(R.id.priority);
		updatePriorityText();

		LinearLayout highlightLayout = findViewById(R.id.highlight_layout);
		highlightLayout.setOnClickListener(v -> {
			currentDialog = HighlightFilterDialog.newInstance(TaskHelper.indexOfValue(self, subTaskList.getFilterHighlight(), R.array.filter_highlight_ref, 2));
			currentDialog.show(getSupportFragmentManager(), "FilterHighlightDialog");
		});
		highlightText = findViewById(R.id.highlight);
		updateHighlightText();

		LinearLayout completedLayout = findViewById(R.id.completed_layout);
		completedLayout.setOnClickListener(v -> {
			currentDialog = CompleteFilterDialog.newInstance(TaskHelper.indexOfValue(self, subTaskList.getFilterCompleted(), R.array.filter_complete_ref, 2));
			currentDialog.show(getSupportFragmentManager(), "FilterCompleteDialog");
		});
		completedText = findViewById(R.id.completed);
		updateCompletedText();

		LinearLayout reminderLayout = findViewById(R.id.reminder_layout);
		reminderLayout.setOnClickListener(v -> {
			// Tapping the row while the reminder is off opens the picker, and the reminder is
			// enabled only once a time is picked. Tapping it while on turns the reminder off at
			// once.
			if (!subTaskList.isReminderEnabled()) {
				showTimePicker();
			} else {
				subTaskList.setReminderEnabled(false);
				updateReminderViews();
			}
		});

		reminderIcon = findViewById(R.id.reminder_icon);
		reminderText = findViewById(R.id.reminder);
		// The time text always opens the picker, so the time can change without first turning the
		// reminder off.
		reminderText.setOnClickListener(v -> showTimePicker());

		repeatLayout = findViewById(R.id.repeat_layout);
		repeatLayout.setOnClickListener(v -> {
			currentDialog = DaysOfWeekDialog.newInstance(subTaskList.getDaysOfWeekRaw());
			currentDialog.show(getSupportFragmentManager(), "DaysOfWeekDialog");
		});
		repeatText = findViewById(R.id.repeat);

		repeatIcon = findViewById(R.id.repeat_icon);

		// Both checkboxes share one color state list, so their checked look follows the same
		// colors.
		ColorStateList colorList = ColorUtils.taskListColorStates(this);

		CompoundButtonCompat.setButtonTintList(reminderIcon, colorList);
		CompoundButtonCompat.setButtonTintList(repeatIcon, colorList);

		updateReminderViews();

		fab = findViewById(R.id.fab);
		fab.setOnClickListener(view -> {
			if (save()) {
				finish();
			}
		});

		// Any sub-list whose title is empty also gets the keyboard, an existing one included.
		if (subTaskList.getTitle() != null && subTaskList.getTitle().isEmpty()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

	}

	/**
	 * The picker starts at reminderCalendar's hour and minute. Picking 9:05 on a calendar at
	 * 14:37:20 leaves the date alone and gives 09:05:00, and it also turns the reminder on.
	 */
	private void showTimePicker() {
		// Initialize a new instance of TimePickerDialog
		boolean is24HrFormat = DateFormat.is24HourFormat(this);
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
			(view, hoursOfDay, minute, second) -> {
				reminderCalendar.set(Calendar.HOUR_OF_DAY, hoursOfDay);
				reminderCalendar.set(Calendar.MINUTE, minute);
				reminderCalendar.set(Calendar.SECOND, 0);
				subTaskList.setReminder(reminderCalendar);
				subTaskList.setReminderEnabled(true);
				analytics.logEvent("summary_time_set", null);
				updateReminderViews();
			},
			reminderCalendar.get(Calendar.HOUR_OF_DAY),
			reminderCalendar.get(Calendar.MINUTE),
			is24HrFormat);
		timePickerDialog.vibrate(AppPreferences.isVibrateUi(self));
		// The picker is not kept in currentDialog, so onPause cannot dismiss it; this flag makes
		// it close itself on pause instead.
		timePickerDialog.dismissOnPause(true);
		timePickerDialog.enableSeconds(false);
		timePickerDialog.setOkText(getString(R.string.alert_ok));
		timePickerDialog.setThemeDark(AppPreferences.isDarkThemeActive(this));
		int color;
		if (subTaskList == null) {
			color = ContextCompat.getColor(self, R.color.colorPrimary);
		} else {
			color = subTaskList.getColor();
		}
		timePickerDialog.setAccentColor(color);
		timePickerDialog.setCancelColor(ContextCompat.getColor(this, R.color.colorAccent));
		timePickerDialog.setOkColor(ContextCompat.getColor(this, R.color.colorAccent));
		timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
		timePickerDialog.show(getSupportFragmentManager(), "timePickerDialog");

	}

	/**
	 * The label and ref arrays must run in the same order, since a position found in the ref array
	 * is used to index the label array.
	 */
	private void updateCompletedText() {
		String [] completedStrings = getResources().getStringArray(R.array.filter_complete);
		int index = TaskHelper.indexOfValue(self, subTaskList.getFilterCompleted(), R.array.filter_complete_ref, 0);
		completedText.setText(completedStrings[index]);
	}

	/**
	 * Returns false and keeps the activity open when the title is missing or empty. On success it
	 * stores the title, settles the reminder, persists the records, sets the result intent and
	 * schedules the summary, in that order.
	 */
	private boolean save() {
		Editable editTitle = listTitleEdit.getText();
		if (editTitle == null) {
			return false;
		}
		String newTitle = editTitle.toString();
		if (newTitle.isEmpty()) {
			listTitleLayout.setError(getString(R.string.alert_list_name_required));
			return false;
		}
		// set new name
		subTaskList.setTitle(newTitle);

		// An enabled reminder is replaced by getNextValidReminder before storing, while a disabled
		// one cancels any summary already scheduled.
		if (subTaskList.isReminderEnabled()) {
			subTaskList.setReminder(subTaskList.getNextValidReminder());
		} else {
			AlarmScheduler.cancelSubTaskListSummary(this, subTaskList);
		}

		// For a new sub-list the parent takes the same title. The parent is created before the
		// sub-list, and only when it was new as well.
		if (isNewList) {
			taskList.setTitle(newTitle);
			if (isNewParentList) {
				getTaskListRepo().create(taskList);
			}
			getSubTaskListRepo().create(subTaskList);
		} else {
			// Existing records update both rows, since a color pick changes the parent as well as
			// the sub-list; is_update tells the caller an edit happened.
			getTaskListRepo().update(taskList);
			getSubTaskListRepo().update(subTaskList);
			intent.putExtra("is_update", true);
		}
		// Ids are read after create or update, so the caller gets whatever values those calls left
		// on the objects.
		intent.putExtra("task_list_id",
						subTaskList.getParentTaskListId());
		intent.putExtra("sub_task_list_id",
						subTaskList.getSubTaskListId());
		setResult(RESULT_OK, intent);

		// Scheduling comes after the records are stored, so it works with the saved sub-list.
		AlarmScheduler.scheduleSubTaskListSummary(this, subTaskList);

		return true;
	}

	private void updateDueText() {
		// Example: due days 0 shows values[2], and -2 shows values[0].
		String [] values = DueDaysFilterDialog.buildDueDayLabels(getResources());
		// labels are indexed from due days -2
		dueText.setText(String.valueOf(values[subTaskList.getFilterDueDays() + 2]));
	}

	private void updateHighlightText() {
		String [] highlightStrings = getResources().getStringArray(R.array.filter_highlight);
		// As with the other rows, this relies on filter_highlight and filter_highlight_ref being
		// parallel arrays.
		int index = TaskHelper.indexOfValue(self, subTaskList.getFilterHighlight(), R.array.filter_highlight_ref, 0);
		highlightText.setText(highlightStrings[index]);
	}

	private void updateListsText() {
		// Populate the sub-list names.
		List<Long> selected = subTaskList.getFilterSubTaskLists();
		// A non-null list that is empty, or whose ids all miss, leaves the text blank rather than
		// showing the all label.
		if (selected == null) {
			listsText.setText(getString(R.string.misc_all));
		} else {
			StringBuilder newString = new StringBuilder();
			SubTaskList list;
			// Ids with no stored list are skipped. Each title after the first shown one gets ", "
			// before it.
			for (long id : selected) {
				list = getSubTaskListRepo().getBySubTaskListId(id);
				if (list != null) {
					if (newString.length() > 0) {
						newString.append(", ");
					}
					newString.append(list.getTitle());
				}
			}
			listsText.setText(newString.toString());
		}
	}

	private void updatePriorityText() {
		String [] priorityStrings = getResources().getStringArray(R.array.filter_priority);
		// Relies on filter_priority and filter_priority_ref being parallel arrays.
		int index = TaskHelper.indexOfValue(self, subTaskList.getFilterPriority(), R.array.filter_priority_ref, 0);
		priorityText.setText(priorityStrings[index]);
	}

	private void updateReminderViews() {
		// The repeat row shows only while the reminder is on, but its weekday text is refreshed
		// either way.
		int visibility = subTaskList.isReminderEnabled() ? View.VISIBLE : View.GONE;
		repeatLayout.setVisibility(visibility);

		// Both checkboxes mirror the single reminder flag; neither holds a state of its own.
		reminderIcon.setChecked(subTaskList.isReminderEnabled());
		repeatIcon.setChecked(subTaskList.isReminderEnabled());
		repeatText.setText(DateUtils2.formatWeekdays(subTaskList.getDaysOfWeek()));
		if (subTaskList.isReminderEnabled()) {
			reminderText.setText(DateUtils2.formatTime(self, subTaskList.getReminderDate()));
		} else {
			reminderText.setText(getString(R.string.help_reminder_not_set));
		}
	}

	/**
	 * show=true moves the fab to the bottom of the screen, but only if it is currently docked on
	 * the app bar. show=false docks it half over the app bar's bottom edge. newY stays -1 when
	 * there is nothing to move. Example: app bar bottom 600 and fab height 111 gives 600 - 55 =
	 * 545, since the halving is integer division.
	 */
	private void moveFab(boolean show, boolean animate) {
		if (fab == null) {
			return;
		}
		float newY = -1f;
		int height = fab.getHeight();
		if (show) {
			if (isFabHidden) {
				final DisplayMetrics metrics = getResources().getDisplayMetrics();
				float bottomMargin = getResources().getDimension(R.dimen.fab_margin);
				// The bottom target comes from the full display height minus the button height and
				// fab_margin.
				newY = metrics.heightPixels - height - bottomMargin;
			}
			isFabHidden = false;
		} else {
			newY = appBar.getBottom() - height / 2;
			// Docking while already docked jumps without animation, so small offset changes near
			// the top do not restart an animation each time.
			if (isFabHidden) {
				animate = false;
			}
			isFabHidden = true;
		}
		if (newY >= 0) {
			if (animate) {
				ViewPropertyAnimatorCompat animator = ViewCompat.animate(fab);
				animator.y(newY);
				animator.start();
			} else {
				fab.setY(newY);
			}
		}
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		if (!isWaitingFocus) {
			// Within 5 pixels of fully expanded the button docks on the bar; an offset of -3 docks
			// it, while -40 sends it to the bottom.
			if (Math.abs(verticalOffset) < 5) {
				moveFab(false, true);
			} else {
				moveFab(true, true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled. Home closes without saving and without setting a
		// result, so the caller gets the default canceled result.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps dialog callbacks from arriving after the activity has paused; the
		// keyboard is hidden for the same pause.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		// hide the keyboard
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			//noinspection ConstantConditions
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On first focus the views have their sizes, so the button is docked at once with no
		// animation and offset handling is turned on.
		if (hasFocus && isWaitingFocus) {
			moveFab(false, false);
			isWaitingFocus = false;
		}
	}

	@Override
	public void onDueDaysSet(int days) {
		// Stored as the raw day count; updateDueText adds 2 to find its label.
		subTaskList.setFilterDueDays(days);
		Bundle bundle = new Bundle();
		bundle.putInt("value", days);
		analytics.logEvent("filter_due_days_changed", bundle);
		updateDueText();
	}

	@Override
	public void onSubTaskListsChosen(List<Long> selected) {
		subTaskList.setFilterSubTaskLists(selected);
		Bundle bundle = new Bundle();
		// A null selection means all lists, and it is logged as -1 so it differs from an empty
		// choice, which logs 0.
		if (selected != null) {
			bundle.putInt("value", selected.size());
		} else {
			bundle.putInt("value", -1);
		}
		analytics.logEvent("filter_lists_changed", bundle);
		updateListsText();
	}

	/**
	 * Both records get the new color and a darkened variant. Two 500 ms animators blend the header
	 * and the status bar from the old colors to the new ones.
	 */
	@Override
	public void onColorPicked(int color) {
		// Save new color
		int currColor = taskList.getColor();
		int currColorDark = taskList.getColorDark();
		taskList.setColor(color);
		subTaskList.setColor(color);
		int colorDark = ColorUtils.darken(color);
		taskList.setColorDark(colorDark);
		subTaskList.setColorDark(colorDark);

		ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), currColor, color);
		anim.setDuration(500);
		ActionBar actionBar = getSupportActionBar();
		anim.addUpdateListener(valueAnimator -> {
			int animatedColor = (Integer)valueAnimator.getAnimatedValue();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(animatedColor));
			}
			collapsingToolbar.setContentScrimColor(animatedColor);
			collapsingToolbar.setBackgroundColor(animatedColor);
			// The color icon gets the final color on every frame rather than the blended one.
			ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(color));
		});

		ValueAnimator notifAnim = ValueAnimator.ofObject(new ArgbEvaluator(), currColorDark, colorDark);
		notifAnim.setDuration(500);
		// below code changes notification bar color too.
		final Window window = this.getWindow();
		notifAnim.addUpdateListener(valueAnimator -> {
			int animatedColorDark = (Integer)valueAnimator.getAnimatedValue();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(animatedColorDark);
			}
		});
		anim.start();
		notifAnim.start();

		// Runs at once with the new color, so icon and text contrast switch at the start of the
		// fade, not at its end.
		applyThemeColors();

		Bundle bundle = new Bundle();
		bundle.putInt("value", color);
		analytics.logEvent("filter_color_changed", bundle);
	}

	/**
	 * Picks white icons and inverse text on a dark list color, and black icons and normal text on
	 * a light one, so the title and up button stay readable on the header.
	 */
	private void applyThemeColors() {
		int color = subTaskList.getColor();
		boolean darkColorAccent = ColorUtils.isDarkColor(color);
		int iconColor = (darkColorAccent) ? Color.WHITE : Color.BLACK;
		PorterDuffColorFilter filter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
		Toolbar toolbar = findViewById(R.id.toolbar);
		// Tints only the ImageButton children of the toolbar, such as the up button.
		for (int index = 0; index < toolbar.getChildCount(); ++index) {
			View view = toolbar.getChildAt(index);
			if (view instanceof ImageButton) {
				((ImageButton)view).getDrawable().setColorFilter(filter);
			}
		}
		int titleColor = ContextCompat.getColor(this, (darkColorAccent) ? R.color.textColorPrimaryInverse : R.color.textColorPrimary);
		int textColor = ContextCompat.getColor(this, (darkColorAccent) ? R.color.textColorSecondaryInverse : R.color.textColorSecondary);
		if (listTitleEdit != null) {
			listTitleEdit.setTextColor(titleColor);
			listTitleEdit.setHintTextColor(textColor);
		}
		if (collapsingToolbar != null) {
			collapsingToolbar.setCollapsedTitleTextColor(titleColor);
		}

		// Enabled states use the title color and disabled states use the secondary text color.
		ColorStateList sl = new ColorStateList(
			new int [][] {
				new int [] {
					android.R.attr.state_enabled
				}, //enabled
				new int [] {
					-android.R.attr.state_enabled
				}, //disabled
			},
			new int [] {
				titleColor, //enabled
				textColor //disabled
			});
		if (listTitleLayout != null) {
			listTitleLayout.setDefaultHintTextColor(sl);
			listTitleLayout.setErrorTextColor(sl);
			listTitleLayout.setHintTextColor(sl);
		}
	}

	@Override
	public void onDaysOfWeekSet(boolean[] daysOfWeek) {
		// When setDaysOfWeek reports no change, the views stay as they are and a warning dialog is
		// shown instead.
		boolean changed = subTaskList.setDaysOfWeek(daysOfWeek);
		if (changed) {
			updateReminderViews();
		} else {
			currentDialog = MessageDialog.newInstance(
				getString(R.string.alert_days_of_week_warning_title),
				getString(R.string.alert_days_of_week_warning_message));
			currentDialog.show(getSupportFragmentManager(), "SimpleTextDialog");
		}
	}

	@Override
	public void onCompleteSelected(int which) {
		// which is the position picked in the dialog, and the ref array turns it into the stored
		// value; the same pattern is used for highlight and priority.
		int newCompleted = getResources().getIntArray(R.array.filter_complete_ref)[which];
		subTaskList.setFilterCompleted(newCompleted);
		Bundle bundle = new Bundle();
		bundle.putInt("value", newCompleted);
		analytics.logEvent("filter_complete_changed", bundle);
		updateCompletedText();
	}

	@Override
	public void onHighlightSelected(int which) {
		int newHighlight = getResources().getIntArray(R.array.filter_highlight_ref)[which];
		subTaskList.setFilterHighlight(newHighlight);
		Bundle bundle = new Bundle();
		bundle.putInt("value", newHighlight);
		analytics.logEvent("filter_highlight_changed", bundle);
		updateHighlightText();
	}

	@Override
	public void onPrioritySelected(int which) {
		int newPriority = getResources().getIntArray(R.array.filter_priority_ref)[which];
		subTaskList.setFilterPriority(newPriority);
		Bundle bundle = new Bundle();
		bundle.putInt("value", newPriority);
		analytics.logEvent("filter_priority_changed", bundle);
		updatePriorityText();
	}
}
