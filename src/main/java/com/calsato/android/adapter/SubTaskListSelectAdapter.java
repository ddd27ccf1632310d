/*
 * Shows sub task lists gathered from every task list, with at most a single chosen id marked. The
 * constructor loads everything on the calling thread. Two flags decide which parent lists are read
 * and whether calendar sub task lists are skipped. Each bind compares a row's id with the stored
 * id to set its check mark, and a click hands that sub task list to the listener.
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

public class SubTaskListSelectAdapter
    extends RecyclerView.Adapter<SubTaskListSelectAdapter.SubTaskListHolder> {

  private List<SubTaskList> subTaskLists;
  private SubTaskListener listener;
  /**
   * Fixed at construction; any row whose id equals it shows checked, and an id matching no row
   * leaves all rows unchecked.
   */
  private long selectedId;

  /**
   * withFilters picks getAllByPriorityButFiltered over getAllByPriority for the parents.
   * noCalendar picks getByParentTaskListIdNoCalendar for each parent's sub task lists.
   */
  public SubTaskListSelectAdapter(Context context, long selectedId, boolean withFilters, boolean noCalendar) {
    subTaskLists = new ArrayList<>();
    TaskListRepo taskListRepo = new TaskListRepo(context);
    SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
    this.selectedId = selectedId;
    List<TaskList> taskLists = withFilters ?
      taskListRepo.getAllByPriorityButFiltered() :
      taskListRepo.getAllByPriority();

    for (TaskList taskList : taskLists) {
      if (noCalendar) {
        subTaskLists.addAll(subTaskListRepo.getByParentTaskListIdNoCalendar(taskList.getTaskListId()));
      }
      else {
        subTaskLists.addAll(subTaskListRepo.getByParentTaskListId(taskList.getTaskListId()));
      }
    }
  }

  @Override
  public int getItemCount() {
    return subTaskLists.size();
  }

  @Override
  public void onBindViewHolder(SubTaskListHolder holder, int position) {
    SubTaskList subTaskList = subTaskLists.get(position);
    // The checked state is recomputed on each bind from selectedId, not stored per row.
    holder.bindItem(subTaskList, subTaskList.getSubTaskListId() == selectedId, listener);
  }

  @Override
  public SubTaskListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View taskListView = inflater.inflate(R.layout.task_list_item, parent, false);
    return new SubTaskListHolder(taskListView);
  }

  /**
   * Rows bound before this call keep the listener they were bound with.
   */
  public void setListener(SubTaskListener listener) {
    this.listener = listener;
  }

  static class SubTaskListHolder extends RecyclerView.ViewHolder {

    public final TextView nameView;
    final ColorCircleView colorView;

    SubTaskListHolder(View view) {
      super(view);
      nameView = view.findViewById(R.id.task_list_name);
      colorView = view.findViewById(R.id.highlight);
    }

    void bindItem(SubTaskList subTaskList, boolean selected, SubTaskListener listener) {
      nameView.setText(subTaskList.getTitle());
      colorView.setColorWithOutline(subTaskList.getColor(), subTaskList.getColorDark());
      colorView.setChecked(selected);

      // The row reports which sub task list was clicked; the check mark does not change here.
      itemView.setOnClickListener((v) -> {
        listener.onSubTaskSelected(subTaskList);
      });
    }
  }
}
