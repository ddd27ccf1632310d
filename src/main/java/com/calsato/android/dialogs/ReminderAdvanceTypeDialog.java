/*
 * Shows a single-choice picker over the reminder_advance_type array, opened with the entry at the
 * index given to newInstance checked. A tap sends the tapped index to ReminderAdvanceTypeListener
 * and dismisses the dialog immediately, so no OK button is needed. Cancel dismisses it with no
 * callback.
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

public class ReminderAdvanceTypeDialog extends DialogFragment {

    public interface ReminderAdvanceTypeListener {
        void onReminderAdvanceTypeSelected(int advanceType);
    }

    public static ReminderAdvanceTypeDialog newInstance(int advanceType){
        ReminderAdvanceTypeDialog dialog = new ReminderAdvanceTypeDialog();

        Bundle args = new Bundle();
        args.putInt("initial_value", advanceType);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;
    private ReminderAdvanceTypeListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement ReminderAdvanceTypeListener; any other host makes this
        // cast throw a ClassCastException.
        listener = (ReminderAdvanceTypeListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Bundle args = getArguments();

        // With no arguments, or with the key absent, the first entry (index 0) is checked. A tap
        // on the third row reports 2.
        builder.setSingleChoiceItems(R.array.reminder_advance_type, (args != null)? args.getInt("initial_value", 0) : 0, (dialog, which) -> {
            listener.onReminderAdvanceTypeSelected(which);
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.alert_cancel, null);

        builder.setTitle(getString(R.string.title_reminder));

        final AlertDialog dialog = builder.create();
        // The Cancel button is tinted once the dialog is showing, because it does not exist
        // earlier.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));

        return dialog;
    }
}
