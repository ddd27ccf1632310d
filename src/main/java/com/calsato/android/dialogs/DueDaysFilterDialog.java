/*
 * Picks a due-day filter from a wheel of 2003 labels and reports it to the host as a day offset.
 * buildDueDayLabels creates the labels: the first three come from filter_due_days, and each later
 * one repeats the third with " + n" appended. The stored value and the wheel index differ by two,
 * so onCreateDialog adds 2 when presetting and the OK handler subtracts 2 when reporting; Cancel
 * reports nothing.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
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

import java.util.Locale;

public class DueDaysFilterDialog extends DialogFragment {

    public interface DueDaysListener{
        public void onDueDaysSet(final int days);
    }

    private DueDaysListener listener;
    private Context context;

    public static DueDaysFilterDialog newInstance(int initialValue){
        DueDaysFilterDialog dialog = new DueDaysFilterDialog();
        Bundle args = new Bundle();
        args.putInt("initial_value",initialValue);
        dialog.setArguments(args);
        return dialog;
    }

    public DueDaysFilterDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        listener = (DueDaysListener) context;
    }

    /**
     * Static and needing only Resources, so the labels can be built without a dialog instance.
     */
    public static String[] buildDueDayLabels(Resources resources) {
        String[] dueDaysArray = resources.getStringArray(R.array.filter_due_days);
        // filter_due_days must have at least three entries, because indices 0 to 2 are read
        // directly.
        String[] dueDayLabels = new String[2003];
        dueDayLabels[0] = dueDaysArray[0];
        dueDayLabels[1] = dueDaysArray[1];
        dueDayLabels[2] = dueDaysArray[2];
        for(int i = 3;i<dueDayLabels.length;i++){
            String format = "%s + %d";
            // Index i shows i - 2 as its count. Index 3 gives "X + 1" and index 2002, the last,
            // gives "X + 2000", where X is dueDaysArray[2]. The default locale formats the digits.
            dueDayLabels[i] = String.format(Locale.getDefault(),format,dueDaysArray[2],i-2);
        }
        return dueDayLabels;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.title_date);
        b.setMessage(R.string.alert_due_days_message);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.dialog_filter_due_days, null);

        NumberPicker numberPicker = v.findViewById(R.id.days);
        numberPicker.setMinValue(0);
        // Wrapping lets the wheel move from the last label straight back to the first.
        numberPicker.setWrapSelectorWheel(true);

        String[] displayedValues = buildDueDayLabels(getResources());
        numberPicker.setMaxValue(displayedValues.length - 1);
        numberPicker.setDisplayedValues(displayedValues);
        Bundle args = getArguments();
        // A missing value defaults to -1, which becomes wheel index 1 after the shift below.
        int selectedId = -1;
        if(args!=null) {
            selectedId = args.getInt("initial_value", -1);
        }
        selectedId = selectedId + 2; //shift past the two leading entries
        // Stored values map as -2 to index 0, 0 to index 2 and 5 to index 7 ("X + 5"), so the
        // reportable range is -2 to 2000.
        numberPicker.setValue(selectedId);

        // Reverses the shift so the host gets back the same scale it passed in; for example index
        // 7 reports 5.
        b.setPositiveButton(R.string.alert_ok, (dialogInterface, i) ->
                listener.onDueDaysSet(numberPicker.getValue()-2));
        b.setNegativeButton(R.string.alert_cancel,null);

        b.setView(v);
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
