/*
 * Shows a task's sub-tasks in a RecyclerView and keeps edits in step with the database through the
 * sub-task repository. The first constructor loads the task's sub-tasks in the background and can
 * enable drag reordering. The second shows a given list with an optional highlight background and
 * no dragging. Row clicks open the SubTaskDialog activity when an activity was given, and an
 * inline edit dialog otherwise. Checkbox toggles, edits, deletions and drag moves are saved as
 * they happen, and the listener hears of changes and of whether all sub-tasks are now complete.
 */
package com.calsato.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jj.wancheng.R;
import com.calsato.android.DragStartListener;
import com.calsato.android.ItemTouchListener;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.SubTaskDialog;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.views.CustomEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> implements ItemTouchListener {
    /**
     * Used for inflating, preferences, colours and for building the repositories on first use.
     */
    private Context context;
    private DragStartListener dragStartListener;
    /**
     * Stays null with the second constructor, which sends row clicks to the inline edit dialog
     * instead of the activity.
     */
    private AppCompatActivity activity;
    private TaskRepo taskRepo;
    private SubTaskRepo subTaskRepo;
    private SubTaskListRepo subTaskListRepo;
    private List<SubTask> subTasks = new ArrayList<>();
    /**
     * Source for loadSubTasks; showEditDialog replaces it with the edited sub-task's own task.
     */
    private Task task;
    private boolean dragEnabled;
    /**
     * Positions touched by drag moves that are not yet saved; SaveOrderTask takes the set and
     * leaves an empty one.
     */
    private Set<Integer> changedPositions = new HashSet<>();
    private SubTaskListener listener;

    /**
     * -1 means no highlight, so bind leaves the row background as inflated.
     */
    private int highlightColor;

    public SubTaskAdapter(AppCompatActivity activity, Context context, DragStartListener dragStartListener,
                          Task task, boolean dragEnabled) {
        this.activity = activity;
        this.context = context;
        this.task = task;
        this.dragStartListener = dragStartListener;
        this.dragEnabled = dragEnabled;
        this.highlightColor = -1;

        // The list starts empty and is filled asynchronously, so getItemCount is 0 until LoadTask
        // finishes.
        loadSubTasks();
    }

    public SubTaskAdapter(Context context, List<SubTask> subTasks, int highlightColor) {
        this.context = context;
        this.task = null;
        this.dragStartListener = null;
        this.dragEnabled = false;
        // The caller's list is held, not copied, so later changes to it show here after a notify
        // call.
        this.subTasks = subTasks;
        this.highlightColor = highlightColor;
    }

    /**
     * Returns false and marks the field with the error icon when the title is empty, which keeps
     * the dialog open; a title of only spaces is not empty and is saved. The update writes the
     * whole sub-task, so a completion state toggled in the dialog is saved here too.
     */
    private boolean saveTitle(SubTask subTask, final CustomEditText titleView) {
        String title = readText(titleView);

        if(title.isEmpty()) {
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_error_red_24dp);

            if(icon != null) {
                // A drawable has no size until its bounds are set, so the icon would not show
                // without this.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                titleView.setError("", icon);
            }

            return false;
        }

        subTask.setTitle(title);
        getSubTaskRepo().update(subTask);

        return true;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    private void showEditDialog(final SubTask subTask, final int position) {
        // Reads the task fresh so the list colour matches the sub-task, and a later loadSubTasks
        // from Cancel reloads that task's sub-tasks.
        task = getTaskRepo().getByTaskId(subTask.getTaskId());

        SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(task.getSubTaskListId());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.sub_task_dialog, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogView);

            final AlertDialog currentAlertDialog = dialogBuilder.create();

            LinearLayout toolbar = dialogView.findViewById(R.id.toolbar);

            int color;

            // A sub-task list with no stored row falls back to the app's primary colour.
            if (subTaskList == null) {
                color = ContextCompat.getColor(context, R.color.colorPrimary);
            } else {
                color = subTaskList.getColor();
            }

            // Text, hint and sync icon colours follow from this so they contrast with the toolbar:
            // light on a dark colour, dark on a light one.
            final boolean isDarkColor = ColorUtils.isDarkColor(color);

            toolbar.setBackgroundColor(color);

            final CustomEditText titleView = dialogView.findViewById(R.id.sub_task_title);
            titleView.setText(subTask.getTitle());

            if(subTask.isSynced()) {
                ImageView syncIcon = dialogView.findViewById(R.id.sync_icon);
                syncIcon.setVisibility(View.VISIBLE);
                int iconColor = isDarkColor ? Color.WHITE : Color.BLACK;
                syncIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP));
            }

            int primaryColor = ContextCompat.getColor(context, isDarkColor ? R.color.textColorPrimaryInverse : R.color.textColorPrimary);
            int secondaryColor = ContextCompat.getColor(context, isDarkColor ? R.color.textColorSecondaryInverse : R.color.textColorSecondary);

            TextView subTaskNameHeading = dialogView.findViewById(R.id.sub_task_name_heading);
            subTaskNameHeading.setTextColor(primaryColor);

            titleView.setTextColor(primaryColor);
            titleView.setHintTextColor(secondaryColor);

            ColorStateList colorStateList = ColorUtils.taskListColorStates(context);

            final AppCompatCheckBox checkBox = dialogView.findViewById(R.id.completed);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
            checkBox.setChecked(subTask.isComplete());

            final TextView completedDate = dialogView.findViewById(R.id.completed_date);
            updateCompletedDate(subTask, completedDate);

            LinearLayout completedLayout = dialogView.findViewById(R.id.completed_layout);
            // Changes the sub-task only in memory; nothing is written until Save, and Cancel
            // throws it away by reloading.
            completedLayout.setOnClickListener(view -> {
                boolean completed = !subTask.isComplete();
                subTask.setCompleted(completed);
                checkBox.setChecked(completed);
                updateCompletedDate(subTask, completedDate);
            });

            TextView saveButton = dialogView.findViewById(R.id.save);
            saveButton.setOnClickListener(v -> {
                // On an empty title nothing is notified and the dialog stays open.
                if(saveTitle(subTask, titleView)) {
                    notifyItemChanged(position);

                    if(listener != null) {
                        listener.onSubTaskChanged(subTask, position);
                        // Completion is reported only when the preference ties sub-task completion
                        // to the parent task.
                        if(AppPreferences.isSubTasksCompleteTask(context)) {
                            listener.onCompletionChanged(allCompleted());
                        }
                    }

                    hideKeyboard(titleView);
                    currentAlertDialog.dismiss();
                }
            });

            TextView deleteButton = dialogView.findViewById(R.id.delete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(view -> {
                // Uses the position from when the dialog opened, and removes the item before
                // allCompleted runs so that check sees only the remaining sub-tasks.
                subTasks.remove(position);
                deleteSubTask(subTask);

                if(listener != null) {
                    listener.onSubTaskDeleted(subTask);
                    if(AppPreferences.isSubTasksCompleteTask(context)) {
                        listener.onCompletionChanged(allCompleted());
                    }
                }

                notifyItemRemoved(position);

                hideKeyboard(titleView);
                currentAlertDialog.dismiss();
            });

            TextView cancelButton = dialogView.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(view -> {
                // Reload to discard any unsaved in-memory changes
                loadSubTasks();
                hideKeyboard(titleView);
                currentAlertDialog.dismiss();
            });

            // Clearing the state list animators, which exist from API 21, stops the flat dialog
            // buttons from changing elevation when pressed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                deleteButton.setStateListAnimator(null);
                cancelButton.setStateListAnimator(null);
                saveButton.setStateListAnimator(null);
            }

            currentAlertDialog.show();
        }
    }

    @Override
    public SubTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Inflated with the parent but not attached, as RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_task_item, parent, false);
        return new SubTaskAdapter.ViewHolder(itemView);
    }

    public void loadSubTasks() {
        new LoadTask().execute();
    }

    /**
     * Does nothing unless the preference links sub-task completion to the task; otherwise every
     * sub-task gets the flag and all are written in one bulk update.
     */
    public void setAllCompleted(boolean completed) {
        if(AppPreferences.isSubTasksCompleteTask(context)) {
            for (SubTask subTask : subTasks) {
                subTask.setCompleted(completed);
            }

            getSubTaskRepo().updateBulk(subTasks, false);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return subTasks.size();
    }

    public void setListener(SubTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list, which LoadTask replaces with a new one on each load.
     */
    public List<SubTask> getSubTasks() {
        return subTasks;
    }

    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        // Swap step by step, exchanging priorities and remembering touched positions for saving
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(subTasks, i, i + 1);
                swapPriorities(i, i + 1);
                changedPositions.add(i);
                changedPositions.add(i+1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(subTasks, i, i - 1);
                swapPriorities(i, i - 1);
                changedPositions.add(i);
                changedPositions.add(i-1);
            }
        }

        // Only the moved item is reported; the others shift as a result of that one move.
        notifyItemMoved(fromPosition, toPosition);
        // Called on every move step of a drag, so each call saves only the positions changed since
        // the last save.
        new SaveOrderTask().execute();
        return true;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final SubTask subTask = subTasks.get(position);

        // Click handlers read the holder's current position at click time, since the bound
        // position can be stale after moves or removals; the range check also rejects -1, returned
        // while the row has no position.
        holder.container.setOnClickListener(view -> {
            if(activity != null) {
                int adapterPosition = holder.getAdapterPosition();

                if (adapterPosition >= 0 && adapterPosition < subTasks.size()) {
                    SubTask clickedSubTask = subTasks.get(adapterPosition);

                    Intent intent = new Intent(context, SubTaskDialog.class);
                    intent.putExtra("sub_task_id", clickedSubTask.getId());

                    // The list id goes with the intent only when a task is known, which the second
                    // constructor never sets.
                    if(task != null) {
                        intent.putExtra("sub_task_list_id", task.getSubTaskListId());
                    }

                    activity.startActivityForResult(intent, 12);
                }
            } else {
                int adapterPosition = holder.getAdapterPosition();

                if (adapterPosition >= 0 && adapterPosition < subTasks.size()) {
                    SubTask clickedSubTask = subTasks.get(adapterPosition);
                    showEditDialog(clickedSubTask, adapterPosition);
                }
            }
        });

        if(dragEnabled && dragStartListener != null) {
            // Dragging starts on touch down, and returning false lets the event keep going to
            // other handlers.
            holder.dragHandle.setOnTouchListener((View v, MotionEvent event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragStartListener.startDrag(holder);
                }
                return false;
            });
        }

        holder.checkBox.setOnClickListener(view -> {
            // By the time the click runs, the checkbox has already toggled, so this is the new
            // state.
            boolean checked = holder.checkBox.isChecked();

            int adapterPosition = holder.getAdapterPosition();

            if(adapterPosition >= 0 && adapterPosition < subTasks.size()) {
                SubTask clickedSubTask = subTasks.get(adapterPosition);
                clickedSubTask.setCompleted(checked);

                getSubTaskRepo().update(clickedSubTask);

                // Rebinds at once so the strikethrough matches the new state without a full
                // refresh.
                holder.bind(context, clickedSubTask, dragEnabled, highlightColor);

                if(listener != null) {
                    listener.onSubTaskChanged(clickedSubTask, adapterPosition);
                    if(AppPreferences.isSubTasksCompleteTask(context)) {
                        listener.onCompletionChanged(allCompleted());
                    }
                }
            }
        });

        holder.bind(context, subTask, dragEnabled, highlightColor);
    }

    /**
     * Runs the repository query off the main thread; with the second constructor task is null, and
     * the query is given that null.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<SubTask>> {
        @Override
        protected List<SubTask> doInBackground(Void... voids) {
            // The list is read on a background thread, and replaced on the main thread together
            // with the notice.
            return getSubTaskRepo().getAllByTask(task);
        }

        @Override
        protected void onPostExecute(List<SubTask> param) {
            // Replacing the list and notifying both happen on the main thread, so RecyclerView
            // never sees a new list without the notice.
            subTasks = param;
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps only the priority values; the caller swaps the list items.
     */
    private void swapPriorities(int position1, int position2) {
        int priority1 = subTasks.get(position1).getPriority();
        int priority2 = subTasks.get(position2).getPriority();

        subTasks.get(position1).setPriority(priority2);
        subTasks.get(position2).setPriority(priority1);
    }

    private class SaveOrderTask extends AsyncTask<Void, Void, Void> {
        private Set<Integer> positions;

        /**
         * The set is taken on the main thread before writing, and a new one is left, so the next
         * drag saves only the positions it touches itself, even while this task writes.
         */
        @Override
        protected void onPreExecute() {
            positions = changedPositions;
            changedPositions = new HashSet<>();
        }

        /**
         * Selects the touched sub-tasks by their current positions, so a sub-task is saved
         * wherever it sits after the move.
         */
        @Override
        protected Void doInBackground(Void[] voids) {
            List<SubTask> changedTasks = new ArrayList<>();

            for(int i = 0; i < subTasks.size(); i++) {
                if(positions.contains(i)) {
                    changedTasks.add(subTasks.get(i));
                }
            }

            getSubTaskRepo().updateBulk(changedTasks, false);

            return null;
        }
    }

    @Override
    public void onDropped() {

    }

    /**
     * A completed sub-task shows its completion date; an open one hides the row with GONE so it
     * takes no space.
     */
    private void updateCompletedDate(SubTask subTask, TextView completedDate) {
        if(subTask.isComplete()) {
            completedDate.setVisibility(View.VISIBLE);
            completedDate.setText(subTask.getCompletedDateString(context));
        } else {
            completedDate.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for an empty list, so a task with no sub-tasks is never reported as complete
     * through this.
     */
    private boolean allCompleted() {
        boolean completed = true;

        for(SubTask subTask : subTasks) {
            if(!subTask.isComplete()) {
                completed = false;
                break;
            }
        }

        // Example: an empty list leaves completed true but size 0 gives false; three items with
        // one open gives false.
        return subTasks.size() != 0 && completed;
    }

    private void hideKeyboard(CustomEditText view) {
        if(view != null) {
            // The window token of the edited field is what the input method needs to close the
            // keyboard.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void deleteSubTask(SubTask subTask) {
        // A null sub-task is ignored instead of passed to the repository.
        if(subTask != null) {
            getSubTaskRepo().delete(subTask, false);
        }
    }

    /**
     * Repositories are built on first use and then reused for the adapter's lifetime.
     */
    private SubTaskListRepo getSubTaskListRepo() {
        if(subTaskListRepo == null) {
            subTaskListRepo = new SubTaskListRepo(context);
        }

        return subTaskListRepo;
    }

    /**
     * Yields an empty string when the view or its text is null, so saveTitle treats that case as
     * an empty title.
     */
    private String readText(CustomEditText editText) {
        if(editText != null) {
            Editable editable = editText.getText();
            if(editable != null) {
                return editable.toString();
            }
        }

        return "";
    }

    /**
     * Callbacks fire on the main thread after the change has been made to the list and sent to the
     * repository.
     */
    public interface SubTaskListener {
        void onSubTaskDeleted(SubTask subTask);
        void onCompletionChanged(boolean allCompleted);
        void onSubTaskChanged(SubTask subTask, int position);
    }

    private SubTaskRepo getSubTaskRepo() {
        if(subTaskRepo == null) {
            subTaskRepo = new SubTaskRepo(context);
        }

        return subTaskRepo;
    }

    private TaskRepo getTaskRepo() {
        if(taskRepo == null) {
            taskRepo = new TaskRepo(context);
        }

        return taskRepo;
    }

    /**
     * Looks up the row views once per inflated row so binds reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final TextView titleView;
        final AppCompatCheckBox checkBox;
        final ImageView dragHandle;

        ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            titleView = itemView.findViewById(R.id.sub_task_title);
            checkBox = itemView.findViewById(R.id.complete);
            dragHandle = itemView.findViewById(R.id.drag_handle);
        }

        /**
         * Sets every row property from the sub-task, since recycled rows still carry the previous
         * item's state.
         */
        void bind(Context context, SubTask subTask, boolean dragEnabled, int highlightColor) {
            int handleVisibility = dragEnabled ? View.VISIBLE : View.GONE;
            dragHandle.setVisibility(handleVisibility);

            titleView.setText(subTask.getTitle());

            if(subTask.isComplete()) {
                // Strikethrough is added only when the preference is on; an open sub-task always
                // has it cleared by the bitwise AND with the flag's complement.
                if(AppPreferences.isStrikethroughCompleted(context)) {
                    titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else {
                titleView.setPaintFlags(titleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            }

            ColorStateList colorStateList = ColorUtils.taskListColorStates(context);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
            checkBox.setChecked(subTask.isComplete());

            // Without a highlight the background is not touched and keeps whatever the layout
            // gives it.
            if(highlightColor != -1) {
                container.setBackgroundColor(highlightColor);
            }
        }
    }
}
