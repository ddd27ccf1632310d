/*
 * Binds one task row in a draggable, swipeable list. The row shows the title, the notes or the
 * completion date, the reminder date and a priority-tinted checkbox, plus the background, the list
 * color strip, the reminder and repeat icons and the drag handle. It can also show an expandable
 * nested list of sub-tasks with a progress bar. bind reads the display preferences on every call
 * and resets most view state, because rows are recycled. It ends by calling updateSubTasks, which
 * the nested SubTaskAdapter's listener calls again when a sub-task is deleted or changed. The
 * caller sets sortOrder before bind, since the drag handle's visibility depends on it.
 */
package com.calsato.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.dashedprogressbar.DashedProgressBar;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.jj.wancheng.R;
import com.calsato.android.DragViewHolder;
import com.calsato.android.adapter.SubTaskAdapter;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.Task;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;

import java.util.Date;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;
import java.util.List;

/**
 * Wrapper class around a list row view.
 *
 */
public class TaskViewHolder extends AbstractDraggableSwipeableItemViewHolder implements DragViewHolder {
    /**
     * Background color chosen in bind; it is also passed to the nested SubTaskAdapter so sub-task
     * rows match the row.
     */
    public int backgroundColor;
    public ConstraintLayout container;
    public final ImageView dragHandle;
    public final TextView nameView;
    public final TextView notesView;
    public final AppCompatCheckBox checkBox;
    public final View highlightView;
    public final TextView reminderView;
    /**
     * Nothing in this class assigns this; bind shows the drag handle only when it is 0.
     */
    public int sortOrder;
    private final ImageView reminderIcon;
    private final ImageView repeatIcon;
    public final ImageView expandIcon;
	/**
	 * Copied from the task in bind; it decides whether updateSubTasks shows the nested list.
	 */
	public boolean subTasksExpanded = false;
	private final RecyclerView subTasksView;
	/**
	 * Created in bind only when the task has sub-tasks and they are expanded.
	 */
	private SubTaskAdapter subTaskAdapter;
	/**
	 * Kept in a field so the sub-task callback reads the listener from the latest bind.
	 */
	private CompleteListener completeListener;
	final private DashedProgressBar subTaskProgress;

    public TaskViewHolder(View view) {
        super(view);

        container = view.findViewById(R.id.container);
        dragHandle = view.findViewById(R.id.drag_handle);
        nameView = view.findViewById(R.id.task_name);
        notesView = view.findViewById(R.id.notes);
        checkBox = view.findViewById(R.id.complete);
        highlightView = view.findViewById(R.id.highlight);
        reminderView = view.findViewById(R.id.reminder);
        subTasksView = view.findViewById(R.id.sub_tasks);
        reminderIcon = view.findViewById(R.id.reminder_enabled_icon);
        repeatIcon = view.findViewById(R.id.repeat_enabled_icon);
        expandIcon = view.findViewById(R.id.expand_collapse);
        subTaskProgress = view.findViewById(R.id.sub_task_progress);
    }

	/**
	 * Called when the nested adapter reports a completion change, together with the parent task of
	 * this row.
	 */
	public interface CompleteListener {
		void onCompleteChanged(boolean isCompleted, Task task);
	}

	@Override
    public void onSelected() {

    }

    @Override
    public void onRelease() {

    }

	@Override
	public View getSwipeableContainerView() {
		// The swipe library moves this view, so the background color set on it moves with the row.
		return container;
	}

	public SubTaskAdapter getSubTaskAdapter() {
		return subTaskAdapter;
	}

	/**
	 * Sets the whole row from the task and the preferences; rowVerticalPadding sizes the padding
	 * of the name and the notes.
	 */
	public void bind(final Context context, final List<SubTask> subTasks, final Task task, SubTaskList list, final boolean showHighlight, CompleteListener completeListener, final int rowVerticalPadding) {
		this.completeListener = completeListener;

		subTasksExpanded = task.getSubTasksExpanded();

        final boolean completed = task.isComplete();
        int notesViewMode = AppPreferences.getNotesView(context);
        // Modes 0 to 2 set the notes' line limit; any other mode leaves it as it was, and mode 3
        // hides the notes further down.
        switch (notesViewMode) {
	        case 0: // all
		        notesView.setMaxLines(Integer.MAX_VALUE);
		        break;
	        case 1: // 2 lines
		        notesView.setMaxLines(2);
		        break;
	        case 2: // 1 line
		        notesView.setMaxLines(1);
		        break;
        }

        nameView.setText(task.getTitle());
        checkBox.setChecked(completed);

        // The verbose setting shows date and time with the year; otherwise the short date format
        // is used.
        if (AppPreferences.isVerboseDateTime(context)) {
            reminderView.setText(DateUtils2.formatDateTimeWithYear(context, task.getReminderDate()));
        } else {
            reminderView.setText(DateUtils2.formatDateShort(context, task.getReminderDate()));
        }

        boolean showCompleteDate = AppPreferences.isShowCompleteDate(context);

        // With the show-complete-date setting, a completed task shows its completion date in the
        // notes slot instead of its notes.
        if (completed && showCompleteDate) {
            notesView.setText(task.getCompletedDateString(context));
        } else {
            notesView.setText(task.getNotes());
        }

        // Priority index 3 uses the theme's icon tint; any other index selects an entry of
        // user_priority_colors, for example index 0 takes the first color.
        int priorityIndex = TaskHelper.getPriorityIndex(context, task.userPriority());
        int checkBoxColor;
        if (priorityIndex == 3) {
            checkBoxColor = TaskHelper.resolveThemeDataValue(context, R.attr.colorIconTint);
        } else {
            checkBoxColor = context.getResources().getIntArray(R.array.user_priority_colors)[priorityIndex];
        }
        // The first matching state wins, so the checked state gets the accent color and the empty
        // state array, which matches any state, must come last.
        ColorStateList checkboxColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        ContextCompat.getColor(context, R.color.colorAccent),
                        checkBoxColor
                }
        );
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkBox, checkboxColorStateList);

        // A highlight background needs both a highlighted task and a list to take the color from.
        if (task.isHighlight() && list != null) {
            backgroundColor = list.getHighlightColor(TaskHelper.resolveThemeDataValue(context, R.attr.colorBackground));
        } else {
            backgroundColor = TaskHelper.resolveThemeDataValue(context, R.attr.colorBackground);
        }
        container.setBackgroundColor(backgroundColor);
        // The keep-screen-on preference is applied through this row's container view.
        boolean keepScreenOn = AppPreferences.isKeepScreenOn(context);
        container.setKeepScreenOn(keepScreenOn);

        if (completed) {
            boolean strikethrough = AppPreferences.isStrikethroughCompleted(context);

            nameView.setTextColor(TaskHelper.resolveThemeDataValue(context, R.attr.textColorSecondary));
            if (strikethrough) {
                nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // A recycled row may have been struck through while the setting was on.
                nameView.setPaintFlags(nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (showCompleteDate || !strikethrough) {
                // The completion date shown in the notes slot is never struck through, nor are
                // the notes with the setting off.
                notesView.setPaintFlags(notesView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                notesView.setPaintFlags(notesView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // The strip on a completed row is the list's highlight color blended 15% toward the
            // divider color, that is 85% highlight and 15% divider.
            if (list != null) {
                int highlightColor = list.getHighlightColor(TaskHelper.resolveThemeDataValue(context, R.attr.colorBackground));
                int color = TaskHelper.resolveThemeDataValue(context, R.attr.divider);
                highlightView.setBackgroundColor(androidx.core.graphics.ColorUtils.blendARGB(highlightColor, color, 0.15f));
            }
        } else {
            int primaryTextColor = TaskHelper.resolveThemeDataValue(context, R.attr.textColorPrimary);

            nameView.setTextColor(primaryTextColor);

            // Incomplete rows always clear the strike-through, which a recycled completed row may
            // still carry.
            nameView.setPaintFlags(nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            notesView.setPaintFlags(notesView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            if (list != null) {
                highlightView.setBackgroundColor(list.getColor());
            }
        }

		// A reminder date in the past is shown in the deleteBackground color; completed tasks with
		// no due date keep their previous text color.
		if (task.getDueDateEnabled() || !completed) {
			if (task.getReminderDate().before(new Date())) {
				reminderView.setTextColor(ContextCompat.getColor(context, R.color.deleteBackground));
			} else {
				reminderView.setTextColor(TaskHelper.resolveThemeDataValue(context, R.attr.textColorSecondary));
			}
		}

		if (task.isReminderEnabled()) {
			int iconColor = TaskHelper.resolveThemeDataValue(context, R.attr.colorIconTint);

			// When the repeat-until type is 1 and the repeat type is not 0, the icons turn to the
			// deleteBackground color once the repeat-until date has passed. With repeat type 0
			// they turn once the reminder date has passed; other cases keep the icon tint.
			if (task.getRepeatUntilType() == 1 && task.getReminderRepeatType() != 0) {
				if (task.getRepeatUntil() != null && task.getRepeatUntil().before(new Date())) {
					iconColor = ContextCompat.getColor(context, R.color.deleteBackground);
				}
			} else if (task.getReminderRepeatType() == 0) {
				if (task.getReminderDate() != null && task.getReminderDate().before(new Date())) {
					iconColor = ContextCompat.getColor(context, R.color.deleteBackground);
				}
			}
			reminderIcon.setColorFilter(iconColor);
			repeatIcon.setColorFilter(iconColor);
		}

        // Empty notes, or notes mode 3, hide the notes view unless it is showing a completion
        // date.
        if (task.getNotes().equals("")) {
            if (completed && showCompleteDate) {
                notesView.setVisibility(View.VISIBLE);
            } else {
                notesView.setVisibility(View.GONE);
            }
        } else {
            if (notesViewMode == 3) {
                if (completed && showCompleteDate) {
                    notesView.setVisibility(View.VISIBLE);
                } else {
                    notesView.setVisibility(View.GONE);
                }
            } else {
                notesView.setVisibility(View.VISIBLE);
            }
        }

        // With notes visible, the gap is split: for example, padding 16 gives the name 16 on top
        // and 8 below, and the notes 16 below.
        if (notesView.getVisibility() == View.VISIBLE) {
            nameView.setPadding(0, rowVerticalPadding, 0, rowVerticalPadding / 2);
            notesView.setPadding(0, 0, 0, rowVerticalPadding);
        } else {
            nameView.setPadding(0, rowVerticalPadding, 0, rowVerticalPadding);
        }

        // The color strip shows when the caller asks for it or when the list-color preference is
        // on.
        int visibility = (showHighlight || AppPreferences.isShowListColor(context)) ? View.VISIBLE : View.GONE;
        highlightView.setVisibility(visibility);

        // The reminder text and icons appear only for incomplete tasks with a due date. Reminder
        // type 2 hides both icons, type 1 uses the alarm icon and other types the notification
        // icon.
        if (task.getDueDateEnabled() && !completed) {
            reminderView.setVisibility(View.VISIBLE);

			if (task.getReminderType() != 2) {
                if (task.isReminderEnabled()) {
	                reminderIcon.setVisibility(View.VISIBLE);
	                if (task.getReminderType() == 1) {
                        reminderIcon.setImageResource(R.drawable.ic_alarm_dark_24dp);
                    } else {
                        reminderIcon.setImageResource(R.drawable.ic_notifications_dark_24dp);
                    }

	                if (task.taskRepeats()) {
                        repeatIcon.setVisibility(View.VISIBLE);
	                } else {
		                repeatIcon.setVisibility(View.GONE);
	                }
                } else {
	                reminderIcon.setVisibility(View.GONE);
	                repeatIcon.setVisibility(View.GONE);
                }
            } else {
                reminderIcon.setVisibility(View.GONE);
                repeatIcon.setVisibility(View.GONE);
            }
		} else {
			reminderView.setVisibility(View.GONE);
			reminderIcon.setVisibility(View.GONE);
			repeatIcon.setVisibility(View.GONE);
		}

        // Dragging is offered only under sort order 0, and not for completed tasks while completed
        // tasks are sorted.
        if (sortOrder == 0) {
            if (AppPreferences.isSortCompleted(context) && completed) {
                dragHandle.setVisibility(View.GONE);
            } else {
                dragHandle.setVisibility(View.VISIBLE);
            }
        } else {
            dragHandle.setVisibility(View.GONE);
        }

        // With auto-link on, both text views get link handling and the chosen link color; the name
        // is linkified through BetterLinkMovementMethod and the notes through Linkify.
        if (AppPreferences.isAutoLink(context)) {
            int linkColor = AppPreferences.getAutoLinkTextColor(context);

            nameView.setMovementMethod(BetterLinkMovementMethod.getInstance());
	        nameView.setLinkTextColor(linkColor);

            // find links in name and turn them into links
            BetterLinkMovementMethod.linkify(Linkify.ALL, nameView);

            notesView.setMovementMethod(BetterLinkMovementMethod.getInstance());
	        notesView.setLinkTextColor(linkColor);

            // find links in notes and turn them into links
            Linkify.addLinks(notesView, Linkify.ALL);
        } else {
            // With auto-link off, the movement methods are cleared so taps on a recycled row are
            // no longer handled as link clicks.
            nameView.setMovementMethod(null);
            BetterLinkMovementMethod.linkify(0, nameView);

            notesView.setMovementMethod(null);
            Linkify.addLinks(notesView, 0);
        }

        // An expanded task gets a new layout manager and adapter on every bind, built over this
        // bind's sub-task list.
        if (subTasks.size() > 0) {
	        if (subTasksExpanded) {
		        subTasksView.setLayoutManager(new LinearLayoutManager(context));

		        subTaskAdapter = new SubTaskAdapter(context, subTasks, backgroundColor);
		        subTasksView.setAdapter(subTaskAdapter);
		        subTaskAdapter.setListener(new SubTaskAdapter.SubTaskListener() {
			        @Override
			        public void onSubTaskDeleted(SubTask subTaskDeleted) {
				        // Recomputes visibility and progress from the adapter's current list,
				        // which may differ from the list passed to bind.
				        updateSubTasks(context, subTaskAdapter.getSubTasks());
			        }

			        @Override
			        public void onCompletionChanged(boolean isCompleted) {
				        // Forwards the change together with the task captured by this bind.
				        if (TaskViewHolder.this.completeListener != null) {
					        TaskViewHolder.this.completeListener.onCompleteChanged(isCompleted, task);
				        }
			        }

                    @Override
                    public void onSubTaskChanged(SubTask modifiedSubTask, int position) {
                        updateSubTasks(context, subTaskAdapter.getSubTasks());
                    }
                });
	        }

	        // The expand icon is tinted only when there are sub-tasks to expand.
	        int iconColor = TaskHelper.resolveThemeDataValue(context, R.attr.colorIconTint);
	        expandIcon.setColorFilter(iconColor);
        }

	    // Runs even with no sub-tasks, so a recycled row hides its nested list, expand icon and
	    // progress bar.
	    updateSubTasks(context, subTasks);
    }

	/**
	 * Shows or hides the sub-task views and sets the progress bar to completed sub-tasks out of
	 * all sub-tasks, for example 2 of 5. The expand icon shows collapse or expand to match
	 * subTasksExpanded.
	 */
	private void updateSubTasks(Context context, List<SubTask> subTasks) {
		if (subTasks.size() > 0) {
			if (subTasksExpanded) {
				subTasksView.setVisibility(View.VISIBLE);
				expandIcon.setVisibility(View.VISIBLE);
				subTaskProgress.setVisibility(View.VISIBLE);
				expandIcon.setImageResource(R.drawable.ic_collapse_dark_24dp);
			} else {
				subTasksView.setVisibility(View.GONE);
				expandIcon.setVisibility(View.VISIBLE);
				subTaskProgress.setVisibility(View.VISIBLE);
				expandIcon.setImageResource(R.drawable.ic_expand_dark_24dp);
			}

			int completed = 0;
			for (SubTask subTask : subTasks) {
				if (subTask.isComplete()) {
					completed++;
				}
			}
			subTaskProgress.setMax(subTasks.size());
			subTaskProgress.setProgress(completed);
		} else {
			subTasksView.setVisibility(View.GONE);
			expandIcon.setVisibility(View.GONE);
			subTaskProgress.setVisibility(View.GONE);
		}
	}
}
