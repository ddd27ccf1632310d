/*
 * Lets the user tick weekdays in a multi-choice list and returns the ticks to the host on OK. The
 * starting selection arrives as an int bitmask in the arguments, and DateUtils2 unpacks it into
 * one boolean per weekday name. That same array is updated in place by every tick and then handed
 * to the listener.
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
import com.calsato.android.util.DateUtils2;

public class DaysOfWeekDialog extends DialogFragment {

    public interface DaysOfWeekListener {
        public void onDaysOfWeekSet(boolean[] checked);
    }

    private DaysOfWeekDialog.DaysOfWeekListener listener;
    private Context context;

    public static DaysOfWeekDialog newInstance(int selection) {
        DaysOfWeekDialog dialog = new DaysOfWeekDialog();
        Bundle args = new Bundle();
        args.putInt("initial_value", selection);
        dialog.setArguments(args);
        return dialog;
    }

    public DaysOfWeekDialog() {
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement DaysOfWeekListener, or this cast throws ClassCastException.
        listener = (DaysOfWeekDialog.DaysOfWeekListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.alert_days_of_week_title);

        String[] items = DateUtils2.weekdayNames();
        Bundle args = getArguments();
        int selection = 0;
        if(args!=null) {
            selection = args.getInt("initial_value", 0);
        }
        // With no arguments the mask is 0 when it is passed to bitmaskToDays.
        boolean[] checked = DateUtils2.bitmaskToDays(selection);
        // The callback writes into the array the list was built from, so checked keeps matching
        // what is shown; position i indexes both items and checked.
        b.setMultiChoiceItems(items, checked, (dialogInterface, i, isChecked) -> {
            checked[i] = isChecked;
        });

        b.setPositiveButton(R.string.alert_ok, (dialogInterface, i) -> {
            // The listener receives this array object holding the state at the moment OK is
            // tapped; Cancel reports nothing.
            listener.onDaysOfWeekSet(checked);
        });
        b.setNegativeButton(R.string.alert_cancel,null);
        final AlertDialog dialog = b.create();

        dialog.setOnShowListener(dialogInterface -> {
            Button pos = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            pos.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
