/*
 * Asks a yes-or-no question after a negative rating and reports the answer to the host as a
 * boolean. The positive button reports true and the negative button reports false. Closing the
 * dialog any other way, such as with the back key, calls neither listener, so the host hears
 * nothing in that case.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.jj.wancheng.R;

public class RateNegativeDialog extends DialogFragment {

    public interface RateListener{
        public void onRateResponse(boolean askForFeedback);
    }

    private RateListener listener;
    private Context context;

    public RateNegativeDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement RateListener, or this cast throws ClassCastException.
        listener = (RateListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.alert_rate_negative_title);
        b.setMessage(R.string.alert_rate_negative_message);

        // The anonymous class here and the lambda below work the same way; each button sends one
        // fixed value.
        b.setPositiveButton(R.string.alert_rate_negative_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onRateResponse(true);
            }
        });
        b.setNegativeButton(R.string.alert_rate_negative_cancel, (dialogInterface, i) ->
                listener.onRateResponse(false));
        final AlertDialog dialog = b.create();

        // Both buttons get the accent color once they exist, after the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            Button pos = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            pos.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
