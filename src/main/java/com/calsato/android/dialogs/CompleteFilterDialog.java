/*
 * Offers a single-choice list built from filter_complete. Tapping a row reports its position to
 * the host right away and closes the dialog, so there is no OK button. The preselected row comes
 * from the arguments and defaults to position 2.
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

public class CompleteFilterDialog extends DialogFragment {

    public interface CompleteListener{
        public void onCompleteSelected(final int complete);
    }

    private CompleteListener listener;
    private Context context;

    public static CompleteFilterDialog newInstance(int selectionId){
        CompleteFilterDialog dialog = new CompleteFilterDialog();
        Bundle args = new Bundle();
        args.putInt("initial_value",selectionId);
        dialog.setArguments(args);
        return dialog;
    }

    public CompleteFilterDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement CompleteListener, or attaching throws ClassCastException.
        listener = (CompleteListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);

        Bundle args = getArguments();
        int selectedId = 2;
        if(args!=null) {
            selectedId = args.getInt("initial_value", 2);
        }

        // i is the row position in filter_complete and is passed on unchanged; the explicit
        // dismiss is needed because tapping a single-choice row does not close the dialog by
        // itself.
        b.setSingleChoiceItems(R.array.filter_complete, selectedId, (dialogInterface, i) -> {
            listener.onCompleteSelected(i);
            dialogInterface.dismiss();
        });
        b.setNegativeButton(R.string.alert_cancel, null);
        b.setTitle(getString(R.string.title_complete));
        final AlertDialog dialog = b.create();

        // Only the Cancel button exists, so it is the only one tinted.
        dialog.setOnShowListener(dialogInterface -> {
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
