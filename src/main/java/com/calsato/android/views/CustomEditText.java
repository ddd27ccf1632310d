/*
 * Adds no behaviour: its one constructor passes context and attributes straight to
 * AppCompatEditText, and that two-argument form is the one layout inflation calls.
 */
package com.calsato.android.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of the quick-add bar and the sub task editors; a plain AppCompatEditText that
 * layouts name by this class.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
