/*
 * Shows a read-only message with a caller-supplied title and text and a single button that closes
 * it. newInstance puts both strings into the arguments and onCreateDialog reads them back; no
 * result is reported to the host, so no listener is needed.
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

public class MessageDialog extends DialogFragment {

    /**
     * Either string may be null; it is stored as given and later passed straight to the builder.
     */
    public static MessageDialog newInstance(String title, String message) {
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putString("dialog_title", title);
        args.putString("dialog_message", message);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String title = "";
        String message = "";

        final Bundle arguments = getArguments();
        // Without arguments the title and message stay empty strings; with arguments, a missing
        // key yields null from getString instead.
        if (arguments != null) {
            title = arguments.getString("dialog_title");
            message = arguments.getString("dialog_message");
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.alert_help_ok, null);

        final AlertDialog dialog = builder.create();
        // Only the positive button exists here, and it can be coloured only after the dialog is
        // shown.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));

        return dialog;
    }
}
