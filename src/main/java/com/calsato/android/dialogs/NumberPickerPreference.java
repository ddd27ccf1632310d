/*
 * A settings preference that stores one integer, edited in a dialog with a number wheel and a unit
 * label beside it. Styled attributes fix the unit text and the allowed range when the preference
 * is inflated. onSetInitialValue loads the stored or default value, onPrepareDialogBuilder builds
 * a fresh picker showing it, and onDialogClosed saves the picked number only if the dialog was
 * confirmed and the change listener accepts it. The summary is refreshed after each change of the
 * value.
 */
package com.calsato.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jj.wancheng.R;

import java.util.Locale;

public class NumberPickerPreference extends DialogPreference {
    private Context context;
    private NumberPicker picker;
    private int value;
    private String unit;
    private int minValue;
    private int maxValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Unit, minimum and maximum come from the preference's XML attributes; without them the
        // range is 0 to 10080. The TypedArray is recycled once read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        unit = a.getString(R.styleable.NumberPickerPreference_unit);
        minValue = a.getInt(R.styleable.NumberPickerPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.NumberPickerPreference_maxValue, 10_080);
        a.recycle();
    }

    /**
     * Formats with the default locale, e.g. value 30 with unit "min" gives "30 min".
     */
    private void updateSummary() {
        setSummary(String.format(Locale.getDefault(), "%d %s", value, unit));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // picker is only set once the dialog has been built; cancelling or a rejected listener
        // leaves the stored value and the summary unchanged.
        if (positiveResult && picker != null) {
            final int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                value = newValue;
                updateSummary();
                persistInt(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // Reads the default value attribute as an integer, 0 when it is absent.
        return a.getInteger(index, 0);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        picker = new NumberPicker(context);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
        // Wrapping is off so scrolling past the maximum does not jump back to the minimum.
        picker.setWrapSelectorWheel(false);
        picker.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));


        final TextView unitTextView = new TextView(context);
        unitTextView.setText(unit);

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(picker);
        linearLayout.addView(unitTextView);

        builder.setView(linearLayout);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With no Integer default the maximum is used, both as the value and as the fallback when
        // nothing is persisted; e.g. with maxValue 60 and no default, a fresh install shows 60
        // with its unit.
        int o = maxValue;
        if (defaultValue instanceof Integer) {
            o = (int) defaultValue;
        }
        value = restorePersistedValue ? getPersistedInt(o) : o;
        updateSummary();
    }
}
