/*
 * Shows a single-choice picker over reminder_type_entries, with the index passed to newInstance
 * checked at the start. Choosing a row sends that row's zero-based index to ReminderTypeListener
 * and closes the dialog; Cancel closes it with no callback and leaves the host's value as it was.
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

public class ReminderTypeDialog extends DialogFragment {

    public interface ReminderTypeListener {
        void onReminderTypeSelected(int type);
    }

    public static ReminderTypeDialog newInstance(int type){
        ReminderTypeDialog dialog = new ReminderTypeDialog();

        Bundle args = new Bundle();
        args.putInt("initial_value", type);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;
    private ReminderTypeListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement ReminderTypeListener, or this cast throws a
        // ClassCastException.
        listener = (ReminderTypeListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Bundle args = getArguments();

        // The reported type is the row position, so the second entry reports 1. Missing arguments
        // or a missing key check row 0.
        builder.setSingleChoiceItems(R.array.reminder_type_entries, (args != null)? args.getInt("initial_value", 0) : 0, (dialog, which) -> {
            listener.onReminderTypeSelected(which);
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.alert_cancel, null);

        builder.setTitle(getString(R.string.title_reminder_type));

        final AlertDialog dialog = builder.create();
        // Tinting waits for the show event, since before that the Cancel button has not been
        // created.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));

        return dialog;
    }
}
