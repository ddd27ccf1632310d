/*
 * Lets the user tick several sub-task lists and returns their ids as a filter. newInstance copies
 * the ids into a long array for the Bundle. onCreateDialog turns that array back into the mutable
 * selectedIds list, which the tap callback and the OK handler share with the multi-select adapter.
 * Each tap toggles one id in the list and tells the adapter its new state; OK sends the list, or
 * null when the adapter reports every list selected, and Cancel sends nothing.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jj.wancheng.R;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.adapter.SubTaskListMultiSelectAdapter;
import com.calsato.android.SubTaskListener;

import java.util.ArrayList;
import java.util.List;

public class SubTaskListFilterDialog extends DialogFragment {

    public interface SubTaskListsListener {
        void onSubTaskListsChosen(List<Long> subTaskListIds);
    }

    private SubTaskListFilterDialog.SubTaskListsListener listener;
    private Context context;
    /**
     * Current selection; this same list object is given to the adapter and later passed to the
     * listener on OK.
     */
    private List<Long> selectedIds;
    private SubTaskListMultiSelectAdapter adapter;

    public static SubTaskListFilterDialog newInstance(List<Long> selectedIds){
        SubTaskListFilterDialog dialog = new SubTaskListFilterDialog();
        // A Bundle cannot hold a List<Long>, so the ids are unboxed into a long array; a null
        // element would throw NullPointerException during unboxing.
        long[] subTaskListIds = new long[selectedIds.size()];
        for(int i = 0;i<selectedIds.size();i++) {
            subTaskListIds[i] = selectedIds.get(i);
        }
        Bundle args = new Bundle();
        args.putLongArray("sub_task_list_id",subTaskListIds);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        listener = (SubTaskListsListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.dialog_filter_list_chooser, null);
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(v);

        RecyclerView recyclerView = v.findViewById(R.id.task_lists);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager( new LinearLayoutManager(context) );

        Bundle args = getArguments();
        // This is the array written by newInstance; an empty selection gives an empty array and so
        // an empty list.
        long[] subTaskListIds = args.getLongArray("sub_task_list_id");
        selectedIds = new ArrayList<Long>();
        for(long subTaskListId : subTaskListIds) {
            selectedIds.add(subTaskListId);
        }
        adapter = new SubTaskListMultiSelectAdapter(context, selectedIds);
        adapter.setListener(new SubTaskListener() {
            @Override
            public void onSubTaskSelected(SubTaskList subTaskList) {
                boolean selected = false;
                long selectedId = subTaskList.getSubTaskListId();
                // contains and remove receive a boxed Long here, so remove deletes by value rather
                // than by position; for example, tapping id 7 twice first adds it and then removes
                // it.
                if(selectedIds.contains(selectedId)){
                    selectedIds.remove(selectedId);
                } else {
                    selectedIds.add(selectedId);
                    selected = true;
                }
                // Keeps the adapter's row state in step with the list after each toggle.
                adapter.setSelectedById(selectedId, selected);
            }
        });

        recyclerView.setAdapter(adapter);

        b.setPositiveButton(R.string.alert_ok, (dialogInterface, i) -> {
            List<Long> subTaskListSelected = null;
            // When every list is ticked the listener gets null instead of the full id list;
            // otherwise it gets selectedIds itself.
            if(!adapter.allSelected()) {
                subTaskListSelected = selectedIds;
            }
            listener.onSubTaskListsChosen(subTaskListSelected);
        });
        b.setNegativeButton(R.string.alert_cancel, null);
        b.setView(v);
        final AlertDialog dialog = b.create();

        dialog.setOnShowListener(dialogInterface -> {
            Button pos = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            pos.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            neg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });

        return dialog;
    }
}
