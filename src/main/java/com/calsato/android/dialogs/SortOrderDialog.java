package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;

/**
 * Single-choice dialog that stores the picked sort order on a sub-task list and reports it to the
 * host activity.
 */
public class SortOrderDialog extends DialogFragment {

    private Context context;
    private OnSortOrderListener listener;
    private SubTaskListRepo repo;

    /**
     * Creates a new instance of a {@link SortOrderDialog}
     *
     * @param listId the selected list identifier
     * @return {@link SortOrderDialog}
     */
    public static SortOrderDialog newInstance(long listId) {
        SortOrderDialog sortOrderDialog = new SortOrderDialog();
        Bundle args = new Bundle();
        args.putLong("initial_value", listId);
        sortOrderDialog.setArguments(args);
        return sortOrderDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement OnSortOrderListener, or this cast throws at attach
        // time.
        this.listener = (OnSortOrderListener) context;
        this.repo = new SubTaskListRepo(context);
    }

    /**
     * A callback to learn of a changed sort order after the dialog has been dismissed
     */
    public interface OnSortOrderListener {
        /**
         * Called after the dialog is dismissed, even when no list was found to store the order.
         */
        void onSortOrderChanged(int sortOrder);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the list reference
        long listId = -1;

        Bundle args = getArguments();
        if (args != null) {
            listId = args.getLong("initial_value", -1);
        }

        // Retrieve the flag for the selected list to configure the sort arrays
        SubTaskList selectedList = repo.getBySubTaskListId(listId);
        // Filtered lists use a separate label array and value array. In each pair, the label and
        // value at the same index must describe the same order, and the two arrays must be the
        // same length.
        boolean isFilteredList = selectedList != null && selectedList.isFilteredList();
        int resId = isFilteredList ? R.array.sort_array_all_tasks : R.array.sort_array;
        final String[] sortLabels = getResources().getStringArray(resId);

        // The sort order values matching the labels
        resId = isFilteredList ? R.array.sort_array_all_tasks_ref : R.array.sort_array_ref;
        final int[] sortValues = getResources().getIntArray(resId);

        // Initial selection is the list's current sort order
        int initialSelection = 0;
        if (selectedList != null) {
            try {
                for (int i = 0; i < sortValues.length; i++) {
                    if (sortValues[i] == selectedList.getSortOrder()) {
                        initialSelection = i;
                        break;
                    }
                }
            } catch (NullPointerException npe) {
                initialSelection = 0;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Tapping an item takes effect immediately: it saves the order, closes the dialog and
        // calls the host. There is no confirm button.
        builder.setSingleChoiceItems(sortLabels, initialSelection, (dialog, which) -> {
            // Retrieve the selected value
            int sortOrder = sortValues[which];
            // Check if a task list exists
            if (selectedList != null) {
                // Persist the sort order
                selectedList.setSortOrder(sortOrder);
                // Persist the list
                repo.update(selectedList);
            }
            // ...and finally close the dialog
            dialog.dismiss();
            // Callback to the activity with the new sort order
            listener.onSortOrderChanged(sortOrder);
        });

        // Add a negative (cancel) action
        builder.setNegativeButton(R.string.alert_cancel, null);

        // The dialog title
        builder.setTitle(getString(R.string.alert_sort_chooser_title));

        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so the negative button is tinted in
        // the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(
                    ContextCompat.getColor(context, R.color.colorAccent)
            );
        });

        return dialog;
    }
}
