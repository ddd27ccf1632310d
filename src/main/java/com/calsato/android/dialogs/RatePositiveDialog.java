/*
 * Shows a rating prompt that hands the host a single boolean through RatePositiveListener: true
 * from the positive button and false from the negative one. No arguments are read, and leaving the
 * dialog without pressing a button produces no callback.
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

public class RatePositiveDialog extends DialogFragment {

    public interface RatePositiveListener{
        void onPositiveRateChoice(boolean rateIt);
    }

    private Context context;
    private RatePositiveListener listener;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Attaching to a host that does not implement RatePositiveListener throws a
        // ClassCastException here.
        listener = (RatePositiveListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_rate_positive_title);
        builder.setMessage(R.string.alert_rate_positive_message);
        // Each button calls the listener, and the dialog then closes by the AlertDialog default
        // behaviour, so the host does not have to dismiss it.
        builder.setPositiveButton(R.string.alert_rate_positive_ok, (dialog, which) -> listener.onPositiveRateChoice(true));
        builder.setNegativeButton(R.string.alert_rate_positive_cancel, (dialog, which) -> listener.onPositiveRateChoice(false));

        final AlertDialog dialog = builder.create();
        // The accent colour is set after showing, since getButton has no buttons to return before
        // then.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
