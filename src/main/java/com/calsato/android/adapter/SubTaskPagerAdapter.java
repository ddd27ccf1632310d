/*
 * Backs a ViewPager with one TaskListFragment per sub task list of a parent task list. The sub
 * task lists load on the calling thread in the constructor. Page titles are recomputed from
 * TaskRepo on each request, according to the heading preference. Fragments are cached in a map
 * keyed by page position, so add, remove and replace must keep those keys in step with the list.
 * getItemPosition marks every page as changed, so each notifyDataSetChanged rebuilds the pages.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.fragment.TaskListFragment;
import com.calsato.android.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SubTaskPagerAdapter extends FragmentStatePagerAdapter {

  private List<SubTaskList> subTaskLists;
  /**
   * Filled by both getItem and instantiateItem; removeItem renumbers its keys so they keep
   * matching list positions.
   */
  private HashMap<Integer, TaskListFragment> fragments = new HashMap<>();
  private TaskRepo taskRepo;
  private Context context;

  public SubTaskPagerAdapter(FragmentManager fm, Context context, long parentTaskListId) {
    // With this behavior only the page in view is resumed; the others are held at a lower
    // lifecycle state.
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    subTaskLists = new SubTaskListRepo(context).getByParentTaskListId(parentTaskListId);
    taskRepo = new TaskRepo(context);
    this.context = context;
  }

  /**
   * Drops the cached fragments and all pages, leaving zero pages until addItem is called.
   */
  public void reset() {
    fragments = new HashMap<>();
    subTaskLists = new ArrayList<>();
    notifyDataSetChanged();
  }

  /**
   * Drops the page's fragment and moves each cached fragment above it down one key. With fragments
   * at 0, 1 and 2, removing 1 moves the fragment at 2 to key 1.
   */
  public void removeItem(int position) {
    fragments.remove(position);
    // Keys are gathered first because the map cannot be changed while its key set is being
    // iterated.
    List<Integer> large = new ArrayList<>();
    for (int i : fragments.keySet()) {
      if (i > position) {
        large.add(i);
      }
    }
    for (int i : large) {
      TaskListFragment fragment = fragments.get(i);
      fragments.remove(i);
      fragments.put(i - 1, fragment);
    }
    subTaskLists.remove(position);
    notifyDataSetChanged();
  }

  public void replaceItem(int position, SubTaskList subTaskList) {
    // A position at or past the end is ignored.
    if (position < subTaskLists.size()) {
      subTaskLists.set(position, subTaskList);
      notifyDataSetChanged();
    }
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
  }

  @Override
  public int getCount() {
    return subTaskLists.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // A position past the end yields an empty title.
    String title = "";
    if (subTaskLists.size() > position) {
      SubTaskList subTaskList = subTaskLists.get(position);
      title = subTaskList.getTitle();
      // 1: completed/total, 2: percent complete, 3: overdue, 4: total, 5: incomplete
      int heading = AppPreferences.getSubTaskListHeading(context);
      // A heading value outside 1 to 5 leaves the bare title.
      if (heading == 1) {
        List<Task> subTasks = taskRepo.getAllBySubTaskList(subTaskList);
        int count = 0;
        for(Task task : subTasks) {
          if (task.isComplete()) {
            count++;
          }
        }
        // An empty sub task list gets no suffix instead of (0/0).
        if (subTasks.size() > 0) {
          title = String.format(Locale.getDefault(), "%s (%d/%d)", title, count, subTasks.size());
        }
      } else if (heading == 2) {
        List<Task> subTasks = taskRepo.getAllBySubTaskList(subTaskList);
        int count = 0;
        for(Task task : subTasks) {
          if (task.isComplete()) {
            count++;
          }
        }
        if (subTasks.size() > 0) {
          // The size check avoids dividing by zero. For example, 3 of 8 complete gives 37.5, which
          // %.0f prints as 38%.
          float percent = (float)count / subTasks.size() * 100f;
          title = String.format(Locale.getDefault(), "%s (%.0f%%)", title, percent);
        }
      } else if (heading == 3) {
        int count = taskRepo.getOverdueBySubTaskList(subTaskList).size();
        // Zero overdue tasks leaves the title bare.
        if (count > 0) {
          title = String.format(Locale.getDefault(), "%s (%d)", title, count);
        }
      } else if (heading == 4) {
        List<Task> subtasks = taskRepo.getAllBySubTaskList(subTaskList);
        if (subtasks.size() > 0) {
          title = String.format(Locale.getDefault(), "%s (%d)", title, subtasks.size());
        }
      } else if (heading == 5) {
        List<Task> subTasks = taskRepo.getAllBySubTaskList(subTaskList);
        int count = 0;
        for (Task task : subTasks) {
          if (!task.isComplete()) {
            count++;
          }
        }
        // A list with every task complete gets no suffix.
        if (count > 0) {
          title = String.format(Locale.getDefault(), "%s (%d)", title, count);
        }
      }
    }
    return title;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The superclass can return a fragment it already holds, including one restored from saved
    // state, without calling getItem, so the map is updated here as well.
    Object component = super.instantiateItem(container, position);
    fragments.put(position, (TaskListFragment) component);
    return component;
  }

  @Override
  public Fragment getItem(int position) {
    // A cached fragment at this position is reused; otherwise a new one is made for the sub task
    // list id and cached.
    TaskListFragment fragment = fragments.get(position);
    if (fragment == null) {
      fragment = TaskListFragment.newInstance(subTaskLists.get(position).getSubTaskListId());
      fragments.put(position, fragment);
    }
    return fragment;
  }

  public void addItem(SubTaskList subTaskList) {
    subTaskLists.add(subTaskList);
    notifyDataSetChanged();
  }

  public TaskListFragment getFragmentAt(int position) {
    prepareFragments();
    return fragments.get(position);
  }

  public TaskListFragment findFragmentById(long id) {
    // Only cached fragments are searched; null means none shows this id.
    for (int i : fragments.keySet()) {
      TaskListFragment fragment = fragments.get(i);
      if (fragment != null && id == fragment.getSubTaskListId()) {
        return fragments.get(i);
      }
    }
    return null;
  }

  public List<TaskListFragment> getFragments() {
    prepareFragments();
    return new ArrayList<>(fragments.values());
  }

  private void prepareFragments() {
  }

  @Override
  public int getItemPosition(Object object) {
    // Every page is treated as gone after notifyDataSetChanged, so pages are rebuilt and titles
    // are asked for again.
    return POSITION_NONE;
  }

  /**
   * Unlike indexOfSubTaskListId, an id that is not found yields 0, the first page.
   */
  public int positionOfSubTaskListId(long id) {
    int position = 0;
    for (int i=0; i<subTaskLists.size(); i++) {
      if (subTaskLists.get(i).getSubTaskListId() == id) {
        position = i;
        break;
      }
    }
    return position;
  }

  public int indexOfSubTaskList(SubTaskList subTaskList) {
    // Matching uses SubTaskList.equals and returns -1 when absent.
    return subTaskLists.indexOf(subTaskList);
  }

  public int indexOfSubTaskListId(long id) {
    for (int i=0; i<subTaskLists.size(); i++) {
      if (subTaskLists.get(i).getSubTaskListId() == id) {
        return i;
      }
    }
    return -1;
  }

  public void refreshFragments() {
    // Only fragments held in the map are refreshed; pages never created are skipped.
    for (int key : fragments.keySet()) {
      TaskListFragment fragment = fragments.get(key);
      if (fragment != null) {
        fragment.refreshTasks();
      }
    }
  }
}
