package com.flask.colorpicker;

/**
 * Stands in for OnColorSelectedListener of the QuadFlask colorpicker library (not served by any
 * registry): told the colour the user picked in a ColorPickerView.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
