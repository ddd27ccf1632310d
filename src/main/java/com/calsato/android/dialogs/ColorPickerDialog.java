/*
 * Shows a color picker dialog and hands the chosen color to the host when OK is pressed. The
 * starting color comes from the arguments, falling back to the app's primary color. The color
 * field follows each selection made on the picker view until OK sends it, and Cancel sends
 * nothing.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.flask.colorpicker.ColorPickerView;
import com.jj.wancheng.R;

public class ColorPickerDialog extends DialogFragment {

    public interface ColorListener{
        public void onColorPicked(int color);
    }

    private ColorListener listener;
    private Context context;
    /**
     * Latest color chosen on the picker; it starts as the initial color, so OK with no change
     * returns that color.
     */
    private int color;

    public static ColorPickerDialog newInstance(int initialColor){
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("initial_value",initialColor);
        dialog.setArguments(args);
        return dialog;
    }

    public ColorPickerDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement ColorListener, or this cast throws ClassCastException on attach.
        listener = (ColorListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.title_list_color);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.dialog_color_chooser, null);

        int defaultColor = ContextCompat.getColor(context, R.color.colorPrimary);
        Bundle args = getArguments();
        color = defaultColor;
        if(args!=null) {
            // The primary color is used both when there are no arguments and when the key is
            // absent.
            color = args.getInt("initial_value", defaultColor);
        }

        ColorPickerView pickerView = v.findViewById(R.id.color_picker);
        pickerView.setInitialColor(color, false);
        // A selection only updates the field; the value is read when OK is tapped, not here.
        pickerView.addOnColorSelectedListener(colorInt -> {
            color = colorInt;
        });

        b.setPositiveButton(R.string.alert_ok, (dialogInterface, i) -> {
             listener.onColorPicked(color);
        });
        b.setNegativeButton(R.string.alert_cancel,null);
        b.setView(v);
        final AlertDialog dialog = b.create();

        // Tints both buttons with the accent color once they exist, after the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            Button pos = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            pos.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
