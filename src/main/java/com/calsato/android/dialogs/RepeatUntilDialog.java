/*
 * Shows a single-choice list from repeat_until_entries, with the index given to newInstance
 * checked at the start. Tapping a row reports its zero-based index to RepeatUntilListener and
 * dismisses the dialog; Cancel dismisses it without reporting anything.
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

public class RepeatUntilDialog extends DialogFragment {

    public interface RepeatUntilListener {
        void onRepeatUntilSelected(int repeatUntil);
    }

    public static RepeatUntilDialog newInstance(int repeatUntil){
        RepeatUntilDialog dialog = new RepeatUntilDialog();

        Bundle args = new Bundle();
        args.putInt("initial_value", repeatUntil);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;
    private RepeatUntilListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement RepeatUntilListener; otherwise the cast throws a
        // ClassCastException.
        listener = (RepeatUntilListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Bundle args = getArguments();

        // The index sent is the row position, so the third row sends 2. Without arguments or the
        // key, row 0 starts checked.
        builder.setSingleChoiceItems(R.array.repeat_until_entries, (args != null)? args.getInt("initial_value", 0) : 0, (dialog, which) -> {
            listener.onRepeatUntilSelected(which);
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.alert_cancel, null);

        builder.setTitle(getString(R.string.title_repeat_until));

        final AlertDialog dialog = builder.create();
        // The Cancel button colour is set in the show listener, because before showing getButton
        // has no button to return.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));

        return dialog;
    }
}
