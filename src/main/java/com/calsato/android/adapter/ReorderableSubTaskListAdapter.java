/*
 * Lets the user reorder the sub task lists under one parent task list by dragging. The constructor
 * starts a background load by parent id, so the adapter shows no rows until onPostExecute swaps in
 * the result and redraws. moveItem walks a row to its new slot with adjacent swaps, exchanging
 * priorities as it goes. saveOrder then writes the whole list back through the repository off the
 * main thread.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.calsato.android.DragStartListener;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.view.TaskListViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderableSubTaskListAdapter extends ReorderableAdapter {

  private List<SubTaskList> subTaskLists;
  private Context context;
  private SubTaskListRepo repo;
  /**
   * Fixed at construction; it selects which parent's sub task lists are loaded.
   */
  private long parentTaskListId;

  public ReorderableSubTaskListAdapter(DragStartListener listener,
                                       Context context,
                                       long parentTaskListId) {
    super(listener);
    this.context = context;
    subTaskLists = new ArrayList<>();
    this.parentTaskListId = parentTaskListId;
    new LoadSubTaskListsTask().execute();
  }

  /**
   * Builds the repository on first use and reuses it afterwards. Both background tasks reach the
   * database through here.
   */
  private SubTaskListRepo getRepo() {
    if (repo == null) {
      repo = new SubTaskListRepo(context);
    }
    return repo;
  }

  /**
   * Exchanges the priority values of two slots so that, after a positional swap, each slot keeps
   * its priority while the rows move. For example, slots holding priorities 3 and 5 before a swap
   * still read 3 and 5 afterwards, now on the other rows.
   */
  private void swapPriorities(int a, int b) {
    int firstPriority = subTaskLists.get(a).getPriority();
    int lastPriority = subTaskLists.get(b).getPriority();
    subTaskLists.get(a).setPriority(lastPriority);
    subTaskLists.get(b).setPriority(firstPriority);
  }

  @Override
  public int getItemCount() {
    super.getItemCount();
    // The count comes from the loaded list; it is zero before loading finishes.
    return subTaskLists.size();
  }

  @Override
  public void onBindViewHolder(TaskListViewHolder holder, int position) {
    // The base call wires the drag handle before the row content is bound.
    super.onBindViewHolder(holder, position);
    SubTaskList subTaskList = subTaskLists.get(position);
    holder.bindSubTaskList(context, subTaskList);
  }

  @Override
  public void saveOrder() {
    super.saveOrder();
    // A Handler built here uses this thread's looper. The zero delay starts the save task once the
    // current message has finished.
    Handler handler = new Handler();
    handler.postDelayed(
        () -> new SaveOrderTask().execute(),
        0
    );
  }

  @Override
  public boolean moveItem(int fromPosition, int toPosition) {
    super.moveItem(fromPosition, toPosition);

    // Moving 1 to 3 swaps slots 1–2, then 2–3. The dragged row lands at 3, the rows that were at 2
    // and 3 each shift up one, and every slot keeps its priority.
    if (fromPosition < toPosition) {
      for (int i = fromPosition; i < toPosition; i++) {
        Collections.swap(subTaskLists, i, i+1);
        swapPriorities(i, i+1);
      }
    } else {
      for (int i = fromPosition; i > toPosition; i--) {
        Collections.swap(subTaskLists, i, i-1);
        swapPriorities(i, i-1);
      }
    }
    // One move notification describes the net effect of the whole chain of swaps.
    notifyItemMoved(fromPosition, toPosition);

    return true;
  }

  private class SaveOrderTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Every row is written, not only the ones that moved.
      getRepo().updateBulk(subTaskLists, true);

      return null;
    }
  }

  private class LoadSubTaskListsTask extends AsyncTask<Void, Void, List<SubTaskList>> {

    @Override
    protected List<SubTaskList> doInBackground(Void... params) {
      SubTaskListRepo repo = getRepo();
      // The list is read here; onPostExecute replaces it on the main thread as it notifies the
      // view.
      return repo.getByParentTaskListId(parentTaskListId);
    }

    @Override
    protected void onPostExecute(List<SubTaskList> result) {
      // Runs on the main thread, replacing the empty list set up in the constructor.
      subTaskLists = result;
      notifyDataSetChanged();
    }
  }
}
