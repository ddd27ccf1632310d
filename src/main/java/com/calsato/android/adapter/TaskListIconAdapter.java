/*
 * Lists task lists as rows with a tinted icon and a title, optionally led by a default-list entry.
 * The constructor picks the repository query from listSource on the calling thread. Each bind
 * chooses a filter, repeat or list icon for the row, tints it with the list's color and reports
 * clicks to the listener passed at bind time.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jj.wancheng.R;
import com.calsato.android.TaskListener;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;

import java.util.ArrayList;
import java.util.List;

public class TaskListIconAdapter
    extends RecyclerView.Adapter<TaskListIconAdapter.IconHolder> {

  private Context context;
  private List<TaskList> taskLists;
  /**
   * Set through setListener; rows bound earlier keep the listener they captured.
   */
  private TaskListener listener;

  /**
   * When addDefaultOption is true, an entry built from the default-list option string and -1L is
   * placed first; it does not come from the repository.
   */
  public TaskListIconAdapter(Context context, boolean addDefaultOption, int listSource) {
    this.context = context;
    TaskListRepo taskListRepo = new TaskListRepo(context);

    taskLists = new ArrayList<>();
    // The default entry uses the accent color, and its -1L is what bindItem checks to give it the
    // repeat icon.
    if (addDefaultOption) {
      taskLists.add(new TaskList(
        context.getString(R.string.action_default_list_option),
        -1L,
        ContextCompat.getColor(context, R.color.colorAccent),
        0
      ));
    }

    // Source 0 uses getAllByPriority, 1 uses getAllByPriorityButFiltered and 2 uses
    // getAllFiltered. Any other value adds no repository rows, leaving only the default entry when
    // it was requested.
    switch (listSource) {
      case 0:
        taskLists.addAll(taskListRepo.getAllByPriority());
        break;
      case 1:
        taskLists.addAll(taskListRepo.getAllByPriorityButFiltered());
        break;
      case 2:
        taskLists.addAll(taskListRepo.getAllFiltered());
        break;
    }
  }

  @Override
  public int getItemCount() {
    return taskLists.size();
  }

  @Override
  public void onBindViewHolder(IconHolder holder, int position) {
    holder.bindItem(taskLists.get(position), context, listener);
  }

  @Override
  public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View taskListView = inflater.inflate(R.layout.task_list_icon_item, parent, false);
    return new IconHolder(taskListView);
  }

  public void setListener(TaskListener listener) {
    this.listener = listener;
  }

  static class IconHolder extends RecyclerView.ViewHolder {

    private ImageView iconView;
    private TextView nameView;

    IconHolder(View view) {
      super(view);
      iconView = view.findViewById(R.id.list_icon);
      nameView = view.findViewById(R.id.task_list_name);
    }

    void bindItem(TaskList taskList, Context context, TaskListener listener) {
      Drawable icon;
      // Filtered lists are tested first, so a filtered list gets the filter icon whatever its id.
      if (taskList.isFilteredList()) {
        icon = ContextCompat.getDrawable(context, R.drawable.ic_filter_black_24dp);
      }
      else if (taskList.getTaskListId() == -1L) {
        icon = ContextCompat.getDrawable(context, R.drawable.ic_repeat_accent_24dp);
      }
      else {
        icon = ContextCompat.getDrawable(context, R.drawable.ic_list_black_24dp);
      }

      // If the drawable cannot be loaded, the image view keeps what it showed before, which on a
      // reused row is another list's icon.
      if (icon != null) {
        // mutate gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource.
        icon.mutate().setColorFilter(taskList.getColor(), PorterDuff.Mode.SRC_ATOP);
        iconView.setImageDrawable(icon);
      }

      nameView.setText(taskList.getTitle());

      // Clicks hand over the bound list, including the default entry, to the listener given at
      // bind time.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onTaskSelected(taskList);
        }
      });
    }
  }
}
