/*
 * Builds a two-wheel dialog for choosing how often a task repeats. One wheel sets a count from 1
 * to 99 and the other picks a repeat type from a string array. newInstance stores the starting
 * count and repeat code in the arguments, onAttach takes the host as the listener, and
 * onCreateDialog reads the arguments back to preset both wheels. The repeat code is turned into a
 * wheel index on the way in, and back into a code through a parallel int array when OK is pressed;
 * Cancel reports nothing.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.jj.wancheng.R;
import com.calsato.android.util.TaskHelper;

public class AdvancedRepeatDialog extends DialogFragment {

    /**
     * Implemented by the host; it receives the chosen count and the repeat code, not the wheel
     * index.
     */
    public interface RepeatListener{
        public void onRepeatSet(int repeatInterval, int repeatTime);
    }

    private RepeatListener listener;
    private Context context;

    /**
     * The values go into the arguments Bundle so they come back when the system recreates the
     * fragment.
     */
    public static AdvancedRepeatDialog newInstance(int repeatInterval, int repeatTime){
        AdvancedRepeatDialog dialog = new AdvancedRepeatDialog();
        Bundle args = new Bundle();
        args.putInt("initial_interval",repeatInterval);
        args.putInt("initial_value",repeatTime);
        dialog.setArguments(args);
        return dialog;
    }

    public AdvancedRepeatDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement RepeatListener, otherwise this cast throws
        // ClassCastException when the dialog attaches.
        listener = (RepeatListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.alert_advanced_repeat_title);

        Bundle args = getArguments();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.dialog_advanced_repeat, null);

        String[] repeatTypes= getResources().getStringArray(R.array.advanced_repeat_type);

        final NumberPicker interval = v.findViewById(R.id.interval);
        interval.setMinValue(1);
        interval.setMaxValue(99);
        interval.setWrapSelectorWheel(false);
        int selectedInterval = 1;
        if(args!=null) {
            selectedInterval = args.getInt("initial_interval", 1);
        }
        interval.setValue(selectedInterval);

        final NumberPicker repeatType = v.findViewById(R.id.repeat_type);
        repeatType.setMinValue(0); //set min
        // Indices run 0 to n-1 for n type labels, so each label has exactly one wheel position.
        repeatType.setMaxValue(repeatTypes.length-1); //set max
        repeatType.setWrapSelectorWheel(false); //don't allow users to wrap
        repeatType.setDisplayedValues(repeatTypes);
        int selectedType = 0;
        if(args!=null) {
            selectedType = args.getInt("initial_value", 0);
        }
        selectedType = TaskHelper.getRepeatTypeIndex(context, selectedType); //convert the actual repeat code into selection
        repeatType.setValue(selectedType);

        b.setPositiveButton(R.string.alert_ok, (dialogInterface, i) -> {
            // The reference array is indexed by wheel position, so it needs an entry for every
            // label in advanced_repeat_type; for example wheel index 2 sends repeatTypeRef[2] as
            // the repeat code.
            int[] repeatTypeRef = context.getResources().getIntArray(R.array.advanced_repeat_type_ref);
            int repeatTimeCode = repeatTypeRef[repeatType.getValue()];
            listener.onRepeatSet(interval.getValue(),repeatTimeCode);
        });
        b.setNegativeButton(R.string.alert_cancel,null);
        b.setView(v);
        final AlertDialog dialog = b.create();

        // The button colors are set once the dialog is showing, when the AlertDialog has created
        // its buttons.
        dialog.setOnShowListener(dialogInterface -> {
            Button pos = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            pos.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
