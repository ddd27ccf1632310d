/*
 * Shows a list of sub-task lists and hands the tapped one, together with a task id, back to the
 * host. newInstance stores the preselected list id and the task id in the arguments.
 * onCreateDialog builds the dialog first so that the adapter's tap callback can close it, then
 * fills a RecyclerView through SubTaskListSelectAdapter. A delete_cancel text view only closes the
 * dialog and reports nothing.
 */
package com.calsato.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.adapter.SubTaskListSelectAdapter;

public class SubTaskListChooserDialog extends DialogFragment {

    public interface SubTaskListChosenListener {
        /**
         * taskId is the value given to newInstance, passed back unchanged alongside the chosen
         * list.
         */
        public void onSubTaskListChosen(SubTaskList subTaskList, int taskId);
    }

    private SubTaskListChosenListener listener;
    /**
     * Held in a field so the tap callback reads the value set in onCreateDialog.
     */
    private int taskId;
    private Context context;

    public SubTaskListChooserDialog(){
        //required empty ctor
    }

    public static SubTaskListChooserDialog newInstance(long subTaskListId, int taskId){
        SubTaskListChooserDialog dialog = new SubTaskListChooserDialog();
        Bundle args = new Bundle();
        args.putLong("sub_task_list_id",subTaskListId);
        args.putInt("task_id",taskId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        listener = (SubTaskListChosenListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.sub_task_list_chooser_dialog, null);
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(v);
        // Created before the adapter because the tap callback captures this dialog to dismiss it.
        final AlertDialog dialog = b.create();

        RecyclerView recyclerView = v.findViewById(R.id.task_lists);
        // Tells RecyclerView that content changes do not change its own size, which spares it
        // extra layout passes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager( new LinearLayoutManager(context) );

        // Both ids fall back to -1 when there are no arguments or a key is absent.
        taskId = -1;
        long selectedSubTaskListId = -1;
        Bundle args = getArguments();
        if (args != null) {
            selectedSubTaskListId = args.getLong("sub_task_list_id",-1);
            taskId = args.getInt("task_id",-1);
        }

        // The preselected id is passed to the adapter; the two booleans are passed as they stand.
        SubTaskListSelectAdapter selectAdapter = new SubTaskListSelectAdapter(context, selectedSubTaskListId, true, false);
        selectAdapter.setListener(subTaskList -> {
            listener.onSubTaskListChosen(subTaskList,taskId);
            dialog.dismiss();
        });
        recyclerView.setAdapter(selectAdapter);


        TextView delete = v.findViewById(R.id.delete_cancel);
        delete.setOnClickListener(view -> dialog.dismiss());
        // setStateListAnimator exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            delete.setStateListAnimator(null);
        }

        return dialog;
    }
}
