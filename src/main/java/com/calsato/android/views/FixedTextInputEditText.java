/*
 * Adds no behaviour of its own: its only constructor forwards context and XML attributes to
 * TextInputEditText, and that two-argument form is what layout inflation uses.
 */
package com.calsato.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The title field of the task editor and the filtered-list editor; a plain TextInputEditText that
 * layouts name by this class.
 */
public class FixedTextInputEditText extends TextInputEditText {

    public FixedTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
