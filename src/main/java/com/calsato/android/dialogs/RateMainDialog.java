/*
 * Asks the user a yes-or-no rating question and reports the answer to the host through
 * RateMainListener: the positive button sends true and the negative button sends false. The dialog
 * reads no arguments, so it is created with the plain constructor. Leaving it without pressing a
 * button, for example with the back key, sends nothing.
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

public class RateMainDialog extends DialogFragment {

    public interface RateMainListener{
        void onMainRateChoice(boolean isPositiveRate);
    }

    private Context context;
    private RateMainListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement RateMainListener; otherwise the cast fails with a
        // ClassCastException.
        listener = (RateMainListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_rate_main_title);
        builder.setMessage(R.string.alert_rate_main_message);
        builder.setPositiveButton(R.string.alert_rate_main_ok, (dialog, which) -> listener.onMainRateChoice(true));
        builder.setNegativeButton(R.string.alert_rate_main_cancel, (dialog, which) -> listener.onMainRateChoice(false));

        final AlertDialog dialog = builder.create();
        // Both buttons are coloured in the show listener because the dialog creates them only when
        // it is shown.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
