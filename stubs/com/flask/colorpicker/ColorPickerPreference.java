package com.flask.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stands in for ColorPickerPreference of the QuadFlask colorpicker library (not served by any
 * registry): a Preference that stores an int colour and, on click, opens a ColorPickerView in a
 * dialog. OK stores the picked colour.
 */
public class ColorPickerPreference extends Preference {

    private int color;

    /**
     * This stub ignores the picker attributes in the XML, such as the alpha and lightness sliders,
     * which the library's preference applies to its dialog.
     */
    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            color = getPersistedInt(color);
        } else {
            color = (Integer) defaultValue;
            persistInt(color);
        }
    }

    @Override
    protected void onClick() {
        final ColorPickerView pickerView = new ColorPickerView(getContext());
        pickerView.setInitialColor(getPersistedInt(color), false);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(pickerView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int picked = pickerView.getSelectedColor();
                    if (callChangeListener(picked)) {
                        color = picked;
                        persistInt(color);
                        notifyChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
