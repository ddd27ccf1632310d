/*
 * Lets the user reorder all top-level task lists by dragging. Construction starts a background
 * load of the lists by priority, and the result replaces the initially empty list on the main
 * thread. During a drag, moveItem shifts the row one slot at a time and trades priorities so each
 * slot keeps its value. saveOrder later persists every list through the repository on a background
 * thread.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.calsato.android.DragStartListener;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.view.TaskListViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderableTaskListAdapter extends ReorderableAdapter {

  private List<TaskList> taskLists;
  private Context context;
  /**
   * Built lazily by getRepo, so no database object exists until a task needs one.
   */
  private TaskListRepo repo;

  public ReorderableTaskListAdapter(DragStartListener listener, Context context) {
    super(listener);
    this.context = context;
    taskLists = new ArrayList<>();

    new LoadTaskListsTask().execute();
  }

  /**
   * Shared by the load and save tasks, which create the repository on their first call.
   */
  private TaskListRepo getRepo() {
    if (repo == null) {
      repo = new TaskListRepo(context);
    }
    return repo;
  }

  /**
   * Trades the two slots' priority numbers after their rows have been swapped. A slot that held
   * priority 2 still holds 2, now on the row that moved into it.
   */
  private void swapPriorities(int a, int b) {
    int firstPriority = taskLists.get(a).getPriority();
    int lastPriority = taskLists.get(b).getPriority();

    taskLists.get(a).setPriority(lastPriority);
    taskLists.get(b).setPriority(firstPriority);
  }

  @Override
  public int getItemCount() {
    super.getItemCount();
    return taskLists.size();
  }

  @Override
  public void onBindViewHolder(TaskListViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    TaskList taskList = taskLists.get(position);
    holder.bindTaskList(context, taskList);
  }

  @Override
  public void saveOrder() {
    super.saveOrder();
    // Posting with no delay defers starting the save until the current main-thread work completes.
    Handler handler = new Handler();
    handler.postDelayed(
        () -> new SaveTaskListOrderTask().execute(),
        0
    );
  }

  @Override
  public boolean moveItem(int fromPosition, int toPosition) {
    super.moveItem(fromPosition, toPosition);

    // Moving from 4 down to 1 swaps 4–3, then 3–2, then 2–1. The dragged row ends at 1, and rows 1
    // to 3 each move down one slot.
    if (fromPosition < toPosition) {
      for (int i = fromPosition; i < toPosition; i++) {
        Collections.swap(taskLists, i, i+1);
        swapPriorities(i, i+1);
      }
    } else {
      for (int i = fromPosition; i > toPosition; i--) {
        Collections.swap(taskLists, i, i-1);
        swapPriorities(i, i-1);
      }
    }
    // A single notification covers the net move, since the intermediate swaps are never shown.
    notifyItemMoved(fromPosition, toPosition);

    return true;
  }

  private class SaveTaskListOrderTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Writes the full list, carrying the priorities set by the swaps.
      getRepo().updateBulk(taskLists, true);

      return null;
    }
  }

  private class LoadTaskListsTask extends AsyncTask<Void, Void, List<TaskList>> {

    @Override
    protected List<TaskList> doInBackground(Void... params) {
      // The list is read here; onPostExecute replaces it on the main thread as it notifies the
      // view.
      return getRepo().getAllByPriority();
    }

    @Override
    protected void onPostExecute(List<TaskList> result) {
      // The list loaded in the background becomes the adapter's data, and the whole view is
      // redrawn.
      taskLists = result;
      notifyDataSetChanged();
    }
  }
}
