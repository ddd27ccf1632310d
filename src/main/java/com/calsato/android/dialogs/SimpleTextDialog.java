/*
 * Shows a title and a message, passed in as fragment arguments, inside an alert dialog built from
 * a custom layout with one OK button that dismisses it. newInstance stores the two strings under
 * fixed keys. onAttach keeps the host context. onCreateDialog uses that context to inflate and
 * build the dialog, reads the strings back into the title and message views, and wires the button.
 * onAttach must therefore have run before onCreateDialog.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jj.wancheng.R;

/**
 * Simple text dialog fragment
 */
public class SimpleTextDialog extends DialogFragment {

    /**
     * Host context saved in onAttach; it stays null until the fragment is attached, and
     * onCreateDialog relies on it to inflate and build the dialog.
     */
    private Context context;

    /**
     * Creates a new instance of a {@link SimpleTextDialog}
     *
     * @param title   the title of the dialog
     * @param message the message content
     * @return {@link SimpleTextDialog}
     */
    public static SimpleTextDialog newInstance(String title, String message) {
        // The keys written here must match the ones read in onCreateDialog. Fragment arguments
        // survive fragment recreation, which constructor parameters would not.
        SimpleTextDialog simpleTextDialog = new SimpleTextDialog();
        Bundle args = new Bundle();
        args.putString("dialog_title", title);
        args.putString("dialog_message", message);
        simpleTextDialog.setArguments(args);
        return simpleTextDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because the view is handed to the builder, not attached to a
        // container here.
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_simple_text_clickable, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);

        // Created before the views are filled so the OK button listener can capture this final
        // reference and dismiss it.
        final AlertDialog dialog = builder.create();

        String message = "";
        String title = "";

        // Without arguments both strings stay empty. getString can return null for an absent key,
        // so both are null-checked before use.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("dialog_title");
            message = args.getString("dialog_message");
        }

        //===============================================
        // Title...
        //===============================================
        TextView titleView = v.findViewById(R.id.title);
        // A null or empty title leaves whatever text the layout gives the title view.
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
        }

        //===============================================
        // Message...
        //===============================================
        TextView messageView = v.findViewById(R.id.message);

        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        }

        // Apply movement method to enable clicking on the link
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        //===============================================
        // Dismiss button
        //===============================================
        TextView okButton = v.findViewById(R.id.alert_ok);
        okButton.setOnClickListener(view -> dialog.dismiss());

        // Disable the state list animator for
        // Lollipop+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStateListAnimator only exists from API 21, hence the version guard.
            okButton.setStateListAnimator(null);
        }

        return dialog;
    }
}
