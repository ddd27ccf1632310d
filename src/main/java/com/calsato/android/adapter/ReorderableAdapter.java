/*
 * Base RecyclerView adapter for drag-to-reorder screens. It inflates the reorder row layout for
 * each holder, and pressing a row's drag handle asks the DragStartListener to start dragging that
 * holder. Subclasses supply the rows, the count, the moving and the saving, and call these methods
 * through super.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jj.wancheng.R;
import com.calsato.android.DragStartListener;
import com.calsato.android.ItemTouchListener;
import com.calsato.android.view.TaskListViewHolder;

public class ReorderableAdapter
    extends RecyclerView.Adapter<TaskListViewHolder>
    implements ItemTouchListener {

  /**
   * Set once by the constructor; every bound drag handle hands its holder to this listener when
   * pressed.
   */
  private DragStartListener listener;

  ReorderableAdapter(DragStartListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return -1;
  }

  @Override
  public void onBindViewHolder(TaskListViewHolder holder, int position) {
    // Dragging begins as soon as the finger touches the handle, with no long press. Returning
    // false leaves the touch event to the rest of the view's handling.
    holder.dragHandle.setOnTouchListener((v, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        listener.startDrag(holder);
      return false;
    });
  }

  @Override
  public TaskListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View taskListView = inflater.inflate(R.layout.reorder_item, parent, false);
    return new TaskListViewHolder(taskListView);
  }

  public void saveOrder() { }

  @Override
  public boolean moveItem(int fromPosition, int toPosition) {
    return true;
  }

  @Override
  public void onDropped() { }
}
