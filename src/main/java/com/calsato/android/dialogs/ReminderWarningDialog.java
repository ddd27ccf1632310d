/*
 * Shows a fixed warning title and message from string resources with a single button that closes
 * it. It takes no arguments and reports nothing to the host.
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

public class ReminderWarningDialog extends DialogFragment {

    private Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only the context is kept; unlike the choice dialogs, this one requires no listener from
        // the host.
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_reminder_warning_title);
        builder.setMessage(getString(R.string.alert_reminder_warning_message));
        builder.setPositiveButton(R.string.alert_help_ok, null);

        final AlertDialog dialog = builder.create();
        // The single button is coloured once the dialog is shown, when getButton can return it.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));

        return dialog;
    }
}
