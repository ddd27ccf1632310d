/*
 * Shows a fixed title and message about including overdue items, with a single button that only
 * closes the dialog. It takes no arguments and reports nothing back, so it needs no listener.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.jj.wancheng.R;

public class IncludeOverdueDialog extends DialogFragment {

    private Context context;

    public IncludeOverdueDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for building the dialog and resolving the accent color.
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.title_include_overdue);
        b.setMessage(R.string.alert_include_overdue_message);

        // With a null listener, tapping the button just dismisses the dialog.
        b.setPositiveButton(R.string.alert_help_ok,null);
        final AlertDialog dialog = b.create();

        // The button is tinted once the dialog is showing and the button exists.
        dialog.setOnShowListener(dialogInterface -> {
            Button pos = dialog.getButton(Dialog.BUTTON_POSITIVE);
            pos.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
