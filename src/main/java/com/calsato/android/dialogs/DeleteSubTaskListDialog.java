/*
 * Asks the user to confirm deleting one sub-task list, identified by an id passed through the
 * fragment arguments. newInstance stores the id, onAttach captures the host as the listener, and
 * onCreateDialog loads the list to choose between filtered and ordinary wording for the title and
 * message. Only the delete button reports back, and it always sends true; cancelling closes the
 * dialog without any callback.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;

public class DeleteSubTaskListDialog extends DialogFragment {

    public interface DeleteSubTaskListListener {
        void onDeleteConfirmed(boolean isConfirmed);
    }

    /**
     * The id travels in the argument bundle so that it is still available when the system
     * recreates the fragment.
     */
    public static DeleteSubTaskListDialog newInstance(long subTaskListId) {

        DeleteSubTaskListDialog dialog = new DeleteSubTaskListDialog();

        Bundle args = new Bundle();

        args.putLong("sub_task_list_id", subTaskListId);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;
    private DeleteSubTaskListListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement DeleteSubTaskListListener; any other host fails here
        // with a ClassCastException.
        listener = (DeleteSubTaskListListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle arguments = getArguments();
        // Missing arguments or a missing key fall back to -1, which is passed to the repository
        // lookup unchanged.
        long subTaskListId = (arguments != null) ? arguments.getLong("sub_task_list_id", -1) : -1;

        SubTaskList subTaskList = new SubTaskListRepo(context).getBySubTaskListId(subTaskListId);

        String mTitle = "";
        boolean isFilteredList = false;

        // When no list is found, the title stays empty and the ordinary, non-filtered wording is
        // used.
        if (subTaskList != null) {
            mTitle = subTaskList.getTitle();
            isFilteredList = subTaskList.isFilteredList();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (isFilteredList) {
            // The list title is appended in parentheses, so a title string "Delete" and a list
            // named "Work" give "Delete (Work)?".
            builder.setTitle(String.format("%s (%s)?", getString(R.string.alert_delete_title_filtered), mTitle));
            builder.setMessage(R.string.alert_delete_message_filtered);
        } else {
            builder.setTitle(String.format("%s (%s)?", getString(R.string.alert_delete_title), mTitle));
            builder.setMessage(R.string.alert_delete_message);
        }

        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.setPositiveButton(R.string.alert_delete_ok, (dialog, which) -> listener.onDeleteConfirmed(true));

        final AlertDialog dialog = builder.create();
        // Buttons exist only once the dialog is showing, so their accent colour is applied in the
        // show listener rather than through the builder.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
