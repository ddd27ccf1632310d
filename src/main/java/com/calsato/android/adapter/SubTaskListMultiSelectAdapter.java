/*
 * Shows every sub task list under the filtered task lists, each row with a checkable color circle.
 * The constructor reads both repositories on the calling thread and records whether each row's id
 * appears in the given selected ids. A row click only reports its sub task list to the listener.
 * Checked states change through setSelectedById, which redraws the affected row, and allSelected
 * reports whether every row is checked.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.circlecolorview.ColorCircleView;
import com.jj.wancheng.R;
import com.calsato.android.SubTaskListener;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;

import java.util.ArrayList;
import java.util.List;

public class SubTaskListMultiSelectAdapter
    extends RecyclerView.Adapter<SubTaskListMultiSelectAdapter.CheckableHolder> {

  /**
   * Pairs one sub task list with its checked state; the adapter's rows are these pairs.
   */
  public class SelectableItem {

    SubTaskList subTaskList;
    boolean selected;

    SelectableItem(SubTaskList subTaskList, boolean selected) {
      this.subTaskList = subTaskList;
      this.selected = selected;
    }
  }

  private List<SelectableItem> items = new ArrayList<>();
  private SubTaskListener listener;

  /**
   * Rows follow the parents in the order getAllByPriorityButFiltered returns them, each parent's
   * sub task lists placed together.
   */
  public SubTaskListMultiSelectAdapter(Context context, List<Long> selectedIds) {
    TaskListRepo taskListRepo = new TaskListRepo(context);
    SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
    List<TaskList> taskLists = taskListRepo.getAllByPriorityButFiltered();
    List<SubTaskList> subTaskLists;
    for (TaskList taskList : taskLists) {
      subTaskLists = subTaskListRepo.getByParentTaskListId(taskList.getTaskListId());
      for (SubTaskList subTaskList : subTaskLists) {
        // A row starts checked when its id is in selectedIds.
        items.add(new SelectableItem(subTaskList, selectedIds.contains(subTaskList.getSubTaskListId())));
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Counts checked rows and compares that with the row count. With no rows it returns true, since
   * 0 equals 0.
   */
  public boolean allSelected() {
    int count = 0;
    for (SelectableItem item : items) {
      if (item.selected) {
        count++;
      }
    }

    return items.size() == count;
  }

  @Override
  public void onBindViewHolder(CheckableHolder holder, int position) {
    holder.bindItem(items.get(position), listener);
  }

  @Override
  public CheckableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.task_list_item, parent, false);
    return new CheckableHolder(view);
  }

  /**
   * Only the first row with a matching id changes, and only that row is redrawn. An unknown id
   * changes nothing.
   */
  public void setSelectedById(long itemId, boolean selected) {
    for ( int i=0; i<items.size(); i++ ){
      SelectableItem item = items.get(i);
      if (item.subTaskList.getSubTaskListId() == itemId) {
        item.selected = selected;
        notifyItemChanged(i);
        break;
      }
    }
  }

  public void setListener(SubTaskListener listener) {
    this.listener = listener;
  }

  /**
   * Holds a row's name and color circle; the circle's checked state shows selection.
   */
  static class CheckableHolder extends RecyclerView.ViewHolder {

    public final TextView nameView;
    final ColorCircleView colorView;

    CheckableHolder(View view) {
      super(view);
      nameView = view.findViewById(R.id.task_list_name);
      colorView = view.findViewById(R.id.highlight);
    }

    void bindItem(SelectableItem item, SubTaskListener listener) {
      nameView.setText(item.subTaskList.getTitle());
      colorView.setColorWithOutline(item.subTaskList.getColor(), item.subTaskList.getColorDark());
      colorView.setChecked(item.selected);

      // The click handler uses the listener passed at bind time, so setListener must be called
      // before rows are bound for their clicks to reach it.
      itemView.setOnClickListener((v) -> {
        listener.onSubTaskSelected(item.subTaskList);
      });
    }
  }
}
