/*
 * Offers a single-choice list built from filter_priority. Tapping a row reports its position to
 * the host and closes the dialog, so there is no OK button. The preselected row comes from the
 * arguments, and position 4 is used when the key is absent.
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

public class PriorityFilterDialog extends DialogFragment {

    public interface PriorityListener{
        public void onPrioritySelected(final int priority);
    }

    private PriorityListener listener;
    private Context context;

    public static PriorityFilterDialog newInstance(int selectionId){
        PriorityFilterDialog dialog = new PriorityFilterDialog();
        Bundle args = new Bundle();
        args.putInt("initial_value",selectionId);
        dialog.setArguments(args);
        return dialog;
    }

    public PriorityFilterDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement PriorityListener, or attaching throws ClassCastException.
        listener = (PriorityListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);

        Bundle args = getArguments();
        int selectedId = args.getInt("initial_value",4);

        // i is the row position in filter_priority and is passed on unchanged; the dismiss closes
        // the dialog, because a single-choice tap alone does not.
        b.setSingleChoiceItems(R.array.filter_priority, selectedId, (dialogInterface, i) -> {
            listener.onPrioritySelected(i);
            dialogInterface.dismiss();
        });
        b.setNegativeButton(R.string.alert_cancel, null);
        b.setTitle(getString(R.string.title_priority));
        final AlertDialog dialog = b.create();

        // Only the Cancel button is present, so only it is tinted.
        dialog.setOnShowListener(dialogInterface -> {
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
