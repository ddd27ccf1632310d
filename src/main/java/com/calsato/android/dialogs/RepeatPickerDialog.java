/*
 * Shows a single-choice list of repeat options from repeat_array, with the index passed to
 * newInstance checked at the start. A tap closes the dialog and reports the tapped index to
 * RepeatPickerListener; Cancel closes it without a callback.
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

public class RepeatPickerDialog extends DialogFragment {

    public interface RepeatPickerListener {
        void onRepeatSelected(int repeat);
    }

    public static RepeatPickerDialog newInstance(int initialValue){
        RepeatPickerDialog dialog = new RepeatPickerDialog();

        Bundle args = new Bundle();
        args.putInt("initial_value", initialValue);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;
    private RepeatPickerListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement RepeatPickerListener, or this cast throws a
        // ClassCastException.
        listener = (RepeatPickerListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Bundle bundle = getArguments();
        // The handler dismisses first and then calls the listener with the tapped position, for
        // example 0 for the first entry. Missing arguments or a missing key check position 0.
        builder.setSingleChoiceItems(R.array.repeat_array, (bundle != null)? bundle.getInt("initial_value", 0) : 0, (dialog, repeatId) -> {
            dialog.dismiss();
            listener.onRepeatSelected(repeatId);
        });

        builder.setNegativeButton(R.string.alert_cancel, null);

        builder.setTitle(R.string.alert_repeat_chooser_title);

        final AlertDialog dialog = builder.create();
        // Only Cancel is tinted, and only once the dialog is showing, when its button exists.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));

        return dialog;
    }
}
