/*
 * Offers the user a yes-or-no choice from string resources and reports it through
 * UpgradePremiumListener.onUpgradeChoice: the positive button sends true and the negative button
 * sends false. It reads no arguments, and leaving it without a button produces no callback.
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

public class UpgradePremiumDialog extends DialogFragment {

    public interface UpgradePremiumListener{
        void onUpgradeChoice(boolean upgrade);
    }

    private Context context;
    private UpgradePremiumListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement UpgradePremiumListener, or this cast throws a
        // ClassCastException.
        listener = (UpgradePremiumListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.action_upgrade_to_premium);
        builder.setMessage(R.string.alert_upgrade_to_premium_message);
        // Each button calls the listener, and the dialog then closes on its own, so the host does
        // not need to dismiss it.
        builder.setPositiveButton(R.string.alert_rate_main_ok, (dialog, which) -> listener.onUpgradeChoice(true));
        builder.setNegativeButton(R.string.alert_rate_negative_cancel, (dialog, which) -> listener.onUpgradeChoice(false));

        final AlertDialog dialog = builder.create();
        // The colours are applied in the show listener, because the buttons exist only once the
        // dialog is shown.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
