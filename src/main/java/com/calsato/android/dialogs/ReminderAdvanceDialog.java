/*
 * Lets the user set how far ahead of a reminder time to be alerted, as an interval number from 0
 * to 99 plus an entry chosen from the reminder_advance string array. newInstance stores the
 * starting interval, the starting entry index and the reminder time in milliseconds.
 * onCreateDialog builds two NumberPickers and a preview line from an inflated layout. Every picker
 * change calls refreshDisplay, which recomputes the previewed time and shows a warning when that
 * time is already past. OK passes both picker values to ReminderAdvanceListener; Cancel reports
 * nothing.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.jj.wancheng.R;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;

import java.util.Date;

public class ReminderAdvanceDialog extends DialogFragment {

    public interface ReminderAdvanceListener{
        void onReminderAdvanceSet(int interval, int advance);
    }

    /**
     * The reminder time is passed as epoch milliseconds and rebuilt into a Date in onCreateDialog.
     * The interval and advance values are the starting positions of the two pickers.
     */
    public static ReminderAdvanceDialog newInstance(int interval, int advance, long timeInMillis){

        ReminderAdvanceDialog dialog = new ReminderAdvanceDialog();

        Bundle args = new Bundle();
        args.putInt("initial_interval", interval);
        args.putInt("initial_value", advance);
        args.putLong("initial_date_time", timeInMillis);

        dialog.setArguments(args);

        return dialog;
    }

    private Context context;
    private ReminderAdvanceListener listener;

    /**
     * These views are kept as fields because refreshDisplay reads and updates them from the picker
     * change listeners.
     */
    private NumberPicker intervalPicker, advancePicker;
    private TextView dateTimeView, warningView;

    /**
     * This is the base time that the preview applies the advance to. It is set once per
     * onCreateDialog and is not changed by the pickers.
     */
    private Date reminderDate;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must implement ReminderAdvanceListener, or this cast throws a
        // ClassCastException.
        listener = (ReminderAdvanceListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_reminder_advance_title);

        final Bundle bundle = getArguments();
        long value = 0;

        if(bundle != null){
            // Without arguments the base time defaults to 0 milliseconds, which is the Unix epoch.
            value = bundle.getLong("initial_date_time", 0);
        }

        reminderDate = new Date(value);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent because the view is handed to the dialog
        // through setView rather than attached to a parent now.
        View view = inflater.inflate(R.layout.dialog_reminder_advance, null);

        final String[] advances = getResources().getStringArray(R.array.reminder_advance);

        intervalPicker = view.findViewById(R.id.interval);
        intervalPicker.setMinValue(0);
        // Wrapping is turned off so that scrolling past 0 or 99 stops at the end instead of
        // looping around.
        intervalPicker.setMaxValue(99);
        intervalPicker.setWrapSelectorWheel(false);

        int initialInterval = getArguments().getInt("initial_interval", 0);
        intervalPicker.setValue(initialInterval);

        intervalPicker.setOnValueChangedListener((picker, oldVal, newVal) -> refreshDisplay());

        advancePicker = view.findViewById(R.id.reminder_advance);
        advancePicker.setMinValue(0);
        // The picker shows the array's strings but its value is the index. With a five-entry array
        // the values run from 0 to 4, and the listener receives that index, not the text.
        advancePicker.setMaxValue(advances.length - 1);
        advancePicker.setWrapSelectorWheel(false);
        // setDisplayedValues needs at least as many strings as the picker range has values; this
        // holds because the maximum is derived from the length of the same array.
        advancePicker.setDisplayedValues(advances);
        int initialAdvance = getArguments().getInt("initial_value", 0);
        advancePicker.setValue(initialAdvance);

        advancePicker.setOnValueChangedListener((picker, oldVal, newVal) -> refreshDisplay());

        dateTimeView = view.findViewById(R.id.date_time_advance);
        warningView = view.findViewById(R.id.reminder_warning);

        // The first preview is drawn only after both pickers and both text views are found,
        // because refreshDisplay reads all four.
        refreshDisplay();

        // The values are read from the pickers at click time, so the host receives whatever is
        // showing when OK is pressed.
        builder.setPositiveButton(R.string.alert_ok, (dialog, which) -> listener.onReminderAdvanceSet(intervalPicker.getValue(), advancePicker.getValue()));

        builder.setNegativeButton(R.string.alert_cancel, null);

        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }


    // Shows the reminder time with the chosen advance applied and warns when it lies in the past.
    private void refreshDisplay() {
        // The null check skips the update until onCreateDialog has found the preview view.
        if(dateTimeView != null){

            // DateUtils2 decides how the interval and entry index are applied to reminderDate;
            // this method only displays the result and compares it with the current time.
            Date date = DateUtils2.subtractAdvance(reminderDate, intervalPicker.getValue(), advancePicker.getValue());

            dateTimeView.setText(DateUtils2.formatDateTimeWithYear(context, date));

            final int color;
            // A time before now takes the deleteBackground colour; any other time uses the colour
            // resolved from the theme's textColorPrimary attribute.
            if (date.before(new Date())) {
                color = ContextCompat.getColor(context, R.color.deleteBackground);
            } else {
                color = TaskHelper.resolveThemeDataValue(context, R.attr.textColorPrimary);
            }
            dateTimeView.setTextColor(color);

            // The warning is shown under the same past-time test; otherwise it is set to GONE, so
            // it takes no space in the layout.
            final int visibility = (date.before(new Date())) ? View.VISIBLE : View.GONE;
            warningView.setVisibility(visibility);
        }
    }
}
