/*
 * Asks a yes-or-no question built from string resources and reports the answer through
 * SplitQuickAddListener.onQuickAddChoice: the positive button sends true and the negative button
 * sends false. No arguments are read, and closing the dialog without a button sends no choice.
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

public class SplitQuickAddDialog extends DialogFragment {

    public interface SplitQuickAddListener {
        void onQuickAddChoice(boolean choice);
    }

    private Context context;
    private SplitQuickAddListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement SplitQuickAddListener, or this cast throws a
        // ClassCastException.
        listener = (SplitQuickAddListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.alert_split_quick_add_title));
        builder.setMessage(R.string.alert_split_quick_add_message);
        // Negative is registered before positive, but AlertDialog places the buttons by their
        // role, not by this order.
        builder.setNegativeButton(R.string.alert_split_no, (dialog, which) -> listener.onQuickAddChoice(false));
        builder.setPositiveButton(R.string.alert_split_ok, (dialog, which) -> listener.onQuickAddChoice(true));

        final AlertDialog dialog = builder.create();
        // Both buttons get the accent colour after showing, once the dialog has created them.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
