/*
 * Lists task lists with icons and returns the tapped one to the host. The preselected id comes
 * from the arguments, defaults to 0, and is handed to TaskListIconAdapter. A tap reports the list
 * and closes the dialog, while the delete_cancel view closes it without reporting anything.
 */
package com.calsato.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jj.wancheng.R;
import com.calsato.android.database.TaskList;
import com.calsato.android.adapter.TaskListIconAdapter;

public class TaskListChooserDialog extends DialogFragment {

    public interface TaskListChosenListener{
        public void onTaskListChosen(TaskList taskList);
    }

    private TaskListChosenListener listener;
    private Context context;

    public static TaskListChooserDialog newInstance(int selectionId){
        TaskListChooserDialog dialog = new TaskListChooserDialog();
        Bundle args = new Bundle();
        args.putInt("initial_value",selectionId);
        dialog.setArguments(args);
        return dialog;
    }

    public TaskListChooserDialog(){
        //required empty ctor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement TaskListChosenListener, or this cast throws ClassCastException.
        listener = (TaskListChosenListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.task_list_chooser_dialog, null);
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(v);
        // Built before the adapter callback is set, because that callback captures the dialog to
        // dismiss it.
        final AlertDialog dialog = b.create();

        Bundle args = getArguments();
        int selectedId = 0;
        if(args!=null) {
            selectedId = args.getInt("initial_value", 0);
        }

        RecyclerView recyclerView = v.findViewById(R.id.task_lists);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager( new LinearLayoutManager(context) );
        // The boolean is passed as it stands, and selectedId marks the preselected list.
        TaskListIconAdapter adapter = new TaskListIconAdapter(context, false, selectedId);
        // Reports the TaskList object itself rather than an id, then closes the dialog.
        adapter.setListener(taskList -> {
            listener.onTaskListChosen(taskList);
            dialog.dismiss();
        });
        recyclerView.setAdapter(adapter);


        TextView delete = v.findViewById(R.id.delete_cancel);
        delete.setOnClickListener(view -> dialog.dismiss());
        // setStateListAnimator exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            delete.setStateListAnimator(null);
        }

        return dialog;
    }
}
