/*
 * Lets the user pick a priority from a single-choice list, with the value passed to newInstance
 * checked at the start. Tapping an entry reports its zero-based position to the host through
 * PriorityPickerListener and closes the dialog at once, so there is no confirm button. Cancel
 * closes the dialog without a callback.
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

public class PriorityPickerDialog extends DialogFragment {

    public interface PriorityPickerListener {
        void onPrioritySelected(int priority);
    }

    public static PriorityPickerDialog newInstance(int initialValue){
        PriorityPickerDialog dialog = new PriorityPickerDialog();

        Bundle args = new Bundle();
        args.putInt("initial_value", initialValue);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;
    private PriorityPickerListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement PriorityPickerListener, or this cast throws a
        // ClassCastException.
        listener = (PriorityPickerListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The reported priority is the index in the user_priority array, so tapping the third
        // entry sends 2. The initial value is used in the same way, as the index of the checked
        // row.
        builder.setSingleChoiceItems(R.array.user_priority, getArguments().getInt("initial_value", 0), (dialog, which) -> {
            listener.onPrioritySelected(which);
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.alert_cancel, null);

        builder.setTitle(getString(R.string.alert_priority_title));

        final AlertDialog dialog = builder.create();
        // Only the Cancel button is tinted, and only after showing, because that is when getButton
        // can return it.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));

        return dialog;
    }
}
