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

/**
 * Offers a single-choice list built from filter_highlight. Tapping a row reports its position to
 * the host and closes the dialog, so there is no OK button. The preselected row comes from the
 * arguments, and position 2 is used when the key is absent.
 */
public class HighlightFilterDialog extends DialogFragment {

    public interface HighlightListener{
        public void onHighlightSelected(final int highlight);
    }

    private HighlightListener listener;
    private Context context;

    public static HighlightFilterDialog newInstance(int selectionId){
        HighlightFilterDialog dialog = new HighlightFilterDialog();
        Bundle args = new Bundle();
        args.putInt("initial_value",selectionId);
        dialog.setArguments(args);
        return dialog;
    }

    public HighlightFilterDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement HighlightListener, or attaching throws ClassCastException.
        listener = (HighlightListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);

        Bundle args = getArguments();
        int selectedId = args.getInt("initial_value",2);

        // i is the row position in filter_highlight and is passed on as is; the dismiss is needed
        // because a single-choice tap does not close the dialog on its own.
        b.setSingleChoiceItems(R.array.filter_highlight, selectedId, (dialogInterface, i) -> {
            listener.onHighlightSelected(i);
            dialogInterface.dismiss();
        });
        b.setNegativeButton(R.string.alert_cancel, null);
        b.setTitle(getString(R.string.title_highlight));
        final AlertDialog dialog = b.create();

        // Only the Cancel button exists, so it is the only one given the accent color.
        dialog.setOnShowListener(dialogInterface -> {
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
