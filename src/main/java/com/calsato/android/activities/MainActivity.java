/*
 * Runs the main screen: a navigation drawer of task lists, a tabbed pager of the selected list's
 * sub lists, a quick-add bar, and option-menu actions that change tasks in bulk. reloadData starts
 * RepoPreloadTask, which rebuilds the map from drawer menu ids to task list ids, builds the
 * drawer, picks a list through restoreSelectedList and switchToTaskList, and then lets
 * TaskCountLoader fill in the count labels. Actions write through the four lazily created
 * repositories, then refresh drawer counts, tab titles and pages, and most offer an undo snackbar.
 * Child screens started for a result come back through onActivityResult by request code. Sync,
 * widget and notification launches feed in through onCreate, onNewIntent, onResume and onStop.
 */
package com.calsato.android.activities;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.VibrationPatterns;
import com.calsato.android.adapter.SubTaskPagerAdapter;
import com.calsato.android.auth.SyncManager;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.SubTaskRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.DeleteSubTaskListDialog;
import com.calsato.android.dialogs.DonateDialog;
import com.calsato.android.dialogs.MessageDialog;
import com.calsato.android.dialogs.RateMainDialog;
import com.calsato.android.dialogs.RateNegativeDialog;
import com.calsato.android.dialogs.RatePositiveDialog;
import com.calsato.android.dialogs.ReorderDialog;
import com.calsato.android.dialogs.SimpleTextDialog;
import com.calsato.android.dialogs.SortOrderDialog;
import com.calsato.android.dialogs.SplitQuickAddDialog;
import com.calsato.android.dialogs.SubTaskListChooserDialog;
import com.calsato.android.dialogs.SubTaskListDialog;
import com.calsato.android.dialogs.TaskListChooserDialog;
import com.calsato.android.dialogs.TaskListDialog;
import com.calsato.android.dialogs.UpgradePremiumDialog;
import com.calsato.android.fragment.TaskListFragment;
import com.calsato.android.util.AlarmScheduler;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;
import com.calsato.android.util.TaskNotifications;
import com.calsato.android.views.CustomEditText;

import androidx.core.view.MenuCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the callback interfaces of the dialogs it shows and of SyncManager, so their answers
 * return here as method calls such as onQuickAddChoice, onDeleteConfirmed or onAllIds.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DeleteSubTaskListDialog.DeleteSubTaskListListener,
        SortOrderDialog.OnSortOrderListener,
        SplitQuickAddDialog.SplitQuickAddListener,
        SubTaskListChooserDialog.SubTaskListChosenListener,
        RatePositiveDialog.RatePositiveListener,
        RateNegativeDialog.RateListener,
        RateMainDialog.RateMainListener,
        TaskListChooserDialog.TaskListChosenListener,
        SyncManager.SyncListener,
        UpgradePremiumDialog.UpgradePremiumListener {
    /**
     * Created on first use by getTaskRepo. Read it through that getter, because the field stays
     * null until then.
     */
    private TaskRepo taskRepo;
    private FirebaseAnalytics analytics;

    /**
     * These repositories are also created lazily, by getTaskListRepo, getSubTaskListRepo and
     * getSubTaskRepo. RepoPreloadTask touches the getters on a background thread so the first
     * access happens there.
     */
    private TaskListRepo taskListRepo;
    private SubTaskListRepo subTaskListRepo;
    private SubTaskRepo subTaskRepo;

    /**
     * Maps a drawer menu item id (TaskList.getId()) to its task list id (getTaskListId()). Null
     * means the map must be rebuilt, and getTaskListIdMap does that from the repository.
     * clearTaskListMenuIds removes the matching drawer items before setting it back to null.
     */
    private Map<Integer, Long> taskListMenuIds = null;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private SubTaskPagerAdapter pagerAdapter;

    private TabLayout tabLayout;
    private AppBarLayout appBarLayout;
    private ViewPager pager;
    /**
     * Holds the most recently shown dialog so that onPause can dismiss it. Each new dialog
     * overwrites the previous reference.
     */
    private DialogFragment activeDialog = null;
    private ImageView quickAddButton;

    private CustomEditText quickAddText;
    private ImageButton addSubTaskListButton;
    private LinearLayout quickAddLayout;
    private LinearLayout tabContainer;
    /**
     * The activity itself. Repositories, preferences and notification helpers receive it as their
     * Context.
     */
    private Context context = this;

    /**
     * Set in onCreateOptionsMenu. Until then it is null, so each method that touches toolbar menu
     * items checks it first.
     */
    private Menu optionsMenu;

    /**
     * Caches the selected task list id. Zero means "not cached": getCurrentTaskListId then reloads
     * it from preferences. switchToTaskList sets it back to zero after saving a new current list.
     */
    private long currentTaskListId;
    /**
     * Set when the rate dialog could not be shown because of an IllegalStateException.
     * onResumeFragments calls showPromptDialogs again while this is true.
     */
    private boolean rateHelpPending = false;
    /**
     * These two launch flags make restoreSelectedList reopen the last list instead of the startup
     * default. They also stop onCreate from opening the drawer automatically.
     */
    private boolean launchedFromWidget = false;
    private boolean launchedFromNotification = false;

    /**
     * Created anew in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver resultReceiver;

    private FloatingActionButton addTaskButton;
    /**
     * True while a child activity started for a result is expected back. onStop skips
     * sync-on-close while it is set, and onResume clears it.
     */
    private boolean pendingResult = false;
    /**
     * Set by every onActivityResult. The next onResume reads it to skip one sync-on-open, then
     * clears it.
     */
    private boolean resultReceived = false;

    /**
     * Refreshes drawer counts for the task list that owns the sub list on the current page. If no
     * page is showing, refreshList receives null and does nothing.
     */
    private void refreshCurrentList(boolean menuItemOnly) {
        SubTaskList currentList = getCurrentSubTaskList();
        refreshList(currentList, menuItemOnly);
    }

    /**
     * Uses the pager's current page index as the tab index and reads the title from the adapter
     * again. Call it after any change to the current sub list's tasks so the tab label stays in
     * step.
     */
    private void refreshTabTitle() {
        int i = getPager().getCurrentItem();
        if (i >= 0) {
            TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(i);
            if (tabLayoutTab != null) {
                SubTaskPagerAdapter adapter = getPagerAdapter();
                tabLayoutTab.setText(adapter.getPageTitle(i));
            }
        }
    }

    /**
     * With a null argument it falls back to the current page's sub list. It does nothing before
     * the options menu exists or when no sub list is showing.
     */
    private void updateHideCompletedMenu(SubTaskList subTaskList) {
        if (optionsMenu != null) {
            if (subTaskList == null) {
                subTaskList = getCurrentSubTaskList();
            }

            if (subTaskList != null) {
                MenuItem hideMenuItem = optionsMenu.findItem(R.id.action_hide_completed);
                hideMenuItem.setChecked(subTaskList.getHideCompleted());
            }
        }
    }

    /**
     * A deleted-items sub list can hold tasks from any task list, so every task list id is
     * refreshed for it. Any other sub list refreshes only its parent's id. For example, a sub list
     * under task list 7 gives [7], and refreshMenuCounts then appends the filtered lists.
     */
    private void refreshList(SubTaskList subTaskList, boolean menuItemOnly) {
        if (subTaskList != null) {
            List<Long> filteredTaskListIds = new ArrayList<>();
            if (subTaskList.isDeletedItemsList()) {
                filteredTaskListIds = getTaskListRepo().getAllTaskListIds();
            } else {
                Long taskListId = subTaskList.getParentTaskListId();
                filteredTaskListIds.add(taskListId);
            }

            refreshMenuCounts(filteredTaskListIds, menuItemOnly);
        }
    }

    /**
     * Resolves the task's sub list and then refreshes counts the same way refreshList does. A null
     * task is ignored.
     */
    private void refreshListForTask(Task task, boolean menuItemOnly) {
        if (task != null) {
            SubTaskList list = getSubTaskListRepo().getBySubTaskListId(task.getSubTaskListId());
            refreshList(list, menuItemOnly);
        }
    }

    /**
     * Adds every filtered task list id to the list it is given, which mutates the caller's list,
     * so filtered lists get fresh counts whenever any list changes. For each id it scans the
     * drawer by index for the item whose id equals the list's menu id. The scan is bounded by both
     * the map size and the menu size. It renames the item, re-tints the icon when menuItemOnly is
     * true, and rewrites the count.
     */
    private void refreshMenuCounts(List<Long> filteredTaskListIds, boolean menuItemOnly) {
        List<TaskList> filteredLists = getTaskListRepo().getAllFiltered();
        for (TaskList taskList : filteredLists) {
            if (!filteredTaskListIds.contains(taskList.getTaskListId())) {
                filteredTaskListIds.add(taskList.getTaskListId());
            }
        }

        for (long taskListId : filteredTaskListIds) {
            TaskList taskList = getTaskListRepo().getByTaskListId(taskListId);
            if (taskList != null) {
                Menu taskListMenu = getNavigationView().getMenu();

                // The index limit is the smaller of the map size and the drawer size. Drawer items
                // outside that range are not examined.
                for (int i = 0; i < getTaskListIdMap().size(); i++) {
                    if (i < taskListMenu.size()) {
                        MenuItem item = taskListMenu.getItem(i);
                        int itemId = item.getItemId();
                        if (itemId == taskList.getId()) {
                            item.setTitle(taskList.getTitle());

                            if (menuItemOnly) {
                                Drawable icon = taskListMenu.getItem(i).getIcon();
                                icon.setColorFilter(taskList.getColor(), PorterDuff.Mode.SRC_IN);
                            }

                            updateMenuItemCount(taskListMenu, taskList.getId());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the filter icon for filtered lists and the plain list icon otherwise. mutate() gives
     * this item its own drawable state, so tinting it with the list colour does not also recolour
     * other items loaded from the same resource. The item goes into group_task_list with the
     * menu_count action view, the TextView that the count methods later cast to.
     */
    private void addTaskListMenuItem(TaskList taskList) {
        if (taskList != null) {
            int iconId = R.drawable.ic_list_black_24dp;
            if (taskList.isFilteredList()) {
                iconId = R.drawable.ic_filter_black_24dp;
            }
            Drawable icon = ContextCompat.getDrawable(this, iconId);

            if (icon != null) {
                icon.mutate().setColorFilter(taskList.getColor(), PorterDuff.Mode.SRC_ATOP);
                int id = taskList.getId();
                Menu menu = getNavigationView().getMenu();
                menu.add(R.id.group_task_list, id, 0, taskList.getTitle())
                        .setIcon(icon)
                        .setCheckable(true)
                        .setActionView(R.layout.menu_count);

                // Writes the count straight away, unlike buildTaskListMenu, which leaves counts to
                // TaskCountLoader.
                updateMenuItemCount(menu, id);
            }
        }
    }

    /**
     * Writes precomputed count labels into the drawer for every menu id in the current map. Ids
     * whose item is no longer in the menu are skipped, because the map may have been rebuilt while
     * the counts were loading.
     */
    private void setMenuCounts(SparseArray<String> menuCounts) {
        Menu menu = getNavigationView().getMenu();
        for (int menuId : getTaskListIdMap().keySet()) {
            final MenuItem item = menu.findItem(menuId);
            if(item != null) {
                TextView count = (TextView) item.getActionView();
                count.setText(menuCounts.get(menuId));
            }
        }
    }

    /**
     * Adds one drawer item per task list in priority order, with the same icon and tint rules as
     * addTaskListMenuItem. It leaves the count labels empty for TaskCountLoader to fill. A list
     * whose icon cannot be loaded gets no item.
     */
    private void buildTaskListMenu() {
        List<TaskList> taskLists = getTaskListRepo().getAllByPriority();
        Menu menu = getNavigationView().getMenu();

        for (TaskList taskList : taskLists) {
            int iconId = R.drawable.ic_list_black_24dp;
            if (taskList.isFilteredList()) {
                iconId = R.drawable.ic_filter_black_24dp;
            }
            Drawable icon = ContextCompat.getDrawable(this, iconId);
            if (icon != null) {
                icon.mutate().setColorFilter(taskList.getColor(), PorterDuff.Mode.SRC_ATOP);
                int id = taskList.getId();

                menu.add(R.id.group_task_list, id, 0, taskList.getTitle())
                        .setIcon(icon)
                        .setCheckable(true)
                        .setActionView(R.layout.menu_count);
            }
        }
    }

    /**
     * Turns a task list id into its position within the whole drawer menu, which includes the
     * fixed items. It returns -1 when no item matches, including when findMenuIdForTaskList itself
     * reports -1.
     */
    private int getMenuIndex(long taskListId) {
        int menuId = findMenuIdForTaskList(taskListId);

        Menu menu = getNavigationView().getMenu();

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == menuId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Recomputes one drawer count label. The id is expected to resolve to an existing task list.
     */
    private void refreshMenuForTaskList(long taskListId) {
        TaskList taskList = getTaskListRepo().getByTaskListId(taskListId);
        Menu menu = getNavigationView().getMenu();
        updateMenuItemCount(menu, taskList.getId());
    }

    /**
     * Shows a new or edited task in the current page. It finds the task's index in that page's
     * sorted order so updateTask can place the row there, refreshes counts and the tab title, and
     * switches to the task's own sub list if it lives elsewhere. It then runs the first-use help
     * prompts, the rate or premium prompts, the reminder snackbar and analytics.
     */
    private void onTaskAdded(Task task) {
        if (task != null) {
            TaskListFragment fragment = getCurrentFragment();
            if (fragment != null) {
                long subTaskListId = task.getSubTaskListId();

                SubTaskList currentSubTaskList = getSubTaskListRepo().getBySubTaskListId(
                        fragment.getSubTaskListId());
                List<Task> tasks = getTaskRepo().getAllTasksSorted(
                        currentSubTaskList,
                        AppPreferences.isSortCompleted(this),
                        fragment.getSelectedDate());
                // The sort uses the current page's sub list, the sort-completed preference and the
                // page's selected date, so the index matches what the page displays.
                int position = TaskHelper.indexOfTaskId(tasks, task.getId());

                fragment.updateTask(task, position);
                refreshListForTask(task, false);
                refreshTabTitle();

                // Reaching this point means the task was saved to a different sub list than the
                // one on screen, so the view follows the task.
                if (subTaskListId != getCurrentSubTaskListId()) {
                    SubTaskList openList = getSubTaskListRepo()
                            .getBySubTaskListId(subTaskListId);
                    selectSubTaskList(openList);

                    Menu menu = getNavigationView().getMenu();
                    // The parent's drawer position can be -1 when no drawer item maps to it.
                    // Checking an item at such an index throws, and the catch below logs it.
                    int index = getMenuIndex(openList.getParentTaskListId());

                    try {
                        MenuItem menuItem = menu.getItem(index);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e("appMainActivity", String.format("Index %s not in menu", index));
                    }
                }

                showSwipeHelp();
                showReorderHelp();
                showPromptDialogs();
                showReminderSnackbar(task);

                // Both counts go to analytics as preformatted strings, for example "Task count: 4"
                // for the task's sub list.
                Bundle bundle = new Bundle();
                bundle.putString("total", String.format("Total task count: %s",
                                                          getTaskRepo().getAllCount()));
                bundle.putString("content", String.format("Task count: %s",
                                                          getTaskRepo().getCountBySubTaskListId(
                                                                  subTaskListId)));
                analytics.logEvent("new_task_added", bundle);
            }
        }
    }

    /**
     * Maps the menu id back to its task list, collects that list's sub lists and sets the progress
     * text that TaskHelper builds from them. The action view is the TextView from menu_count, set
     * when the item was added.
     */
    private void updateMenuItemCount(Menu menu, int menuId) {
        List<SubTaskList> subTaskLists = getSubTaskListRepo().getByParentTaskListId(
                getTaskListIdForMenuId(menuId));

        MenuItem item = menu.findItem(menuId);
        if (item != null) {
            TextView tv = (TextView) item.getActionView();
            String taskCount = TaskHelper.getProgressText(context, getTaskRepo(), subTaskLists);
            tv.setText(taskCount);
        }
    }

    /**
     * The new task goes into the current page's sub list, which is -1 when no page exists, with
     * the default reminder type and priority from preferences. onTaskAdded then places it in the
     * page and refreshes counts.
     */
    private void createTask(String title) {
        Task task = new Task(getCurrentSubTaskListId(), title, "");
        task.setReminderType(AppPreferences.getDefaultReminderType(this));
        task.setUserPriority(AppPreferences.getDefaultPriority(this));
        getTaskRepo().create(task, false);
        onTaskAdded(task);
    }

    /**
     * Looks the sub list up with indexOfSubTaskListId. A negative result means it has no page in
     * the current pager, and then nothing changes.
     */
    private void refreshTabForList(SubTaskList subTaskList) {
        if (subTaskList != null) {
            int position = getPagerAdapter().indexOfSubTaskListId(subTaskList.getSubTaskListId());
            if (position >= 0) {
                TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(position);
                if (tabLayoutTab != null) {
                    SubTaskPagerAdapter adapter = getPagerAdapter();
                    tabLayoutTab.setText(adapter.getPageTitle(position));
                }
            }
        }
    }

    /**
     * Registers the task list in the drawer map, adds its drawer item and checks it. It does not
     * switch the pager; callers follow it with switchToTaskList.
     */
    private void selectTaskList(long taskListId) {
        TaskList taskList = getTaskListRepo().getByTaskListId(taskListId);
        addTaskListToMenu(taskList);
    }

    /**
     * The map entry has to exist before the drawer item is added, because addTaskListMenuItem's
     * count update resolves the menu id through that map.
     */
    private void addTaskListToMenu(TaskList taskList) {
        getTaskListIdMap().put(taskList.getId(), taskList.getTaskListId());
        addTaskListMenuItem(taskList);
        getNavigationView().setCheckedItem(taskList.getId());
        showNoTaskListsHelp();
    }

    /**
     * Tints one toolbar action icon. It does nothing before the options menu has been created.
     */
    private void setMenuItemColorFilter(int menuId, ColorFilter filter) {
        Menu menu = optionsMenu;
        if (menu != null) {
            MenuItem menuItem = menu.findItem(menuId);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                drawable.setColorFilter(filter);
            }
        }
    }

    /**
     * First switches to the sub list's parent task list, which installs a new pager adapter. Then
     * it selects the sub list's tab. Position 0 is not selected explicitly because a newly set
     * adapter already shows its first page.
     */
    private void selectSubTaskList(SubTaskList subTaskList) {
        if (subTaskList != null) {
            Long taskListId = subTaskList.getParentTaskListId();
            switchToTaskList(taskListId);

            int position = getPagerAdapter().positionOfSubTaskListId(subTaskList.getSubTaskListId());
            if (position > 0) {
                TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(position);
                if (tabLayoutTab != null) {
                    tabLayoutTab.select();
                }
            }
        }
    }

    /**
     * Multi-line input asks through SplitQuickAddDialog whether to make one task per line. The
     * text stays in the field because onQuickAddChoice reads it again. For example "Milk\nEggs"
     * splits into two items and opens the dialog. A single line is saved at once, and the page
     * scrolls to the end unless inserting new tasks is disabled. Empty input shows only an error
     * icon with an empty message.
     */
    private void onQuickAdd() {
        Editable editable = quickAddText.getText();
        if (editable != null) {
            String text = editable.toString();
            if (!text.isEmpty()) {
                // Splits on the platform line separator, so only that separator produces separate
                // items.
                String[] items = text.split(System.getProperty("line.separator"));
                if (items.length > 1) {
                    activeDialog = new SplitQuickAddDialog();
                    activeDialog.show(getSupportFragmentManager(), "QuickAddSplit");
                } else {
                    createTask(text);
                    clearQuickAdd();

                    if (!AppPreferences.isInsertNewTasksDisabled(context)) {
                        scrollToBottom();
                    }
                }
            } else {
                Drawable iconError = ContextCompat.getDrawable(context, R.drawable.ic_error_red_24dp);
                if (iconError != null) {
                    iconError.setBounds(
                            0, 0, iconError.getIntrinsicWidth(), iconError.getIntrinsicHeight());
                    quickAddText.setError("", iconError);
                }
            }
        }
    }

    /**
     * Central list switch. A known list sets the title and animated colours and always installs a
     * new pager adapter. An unknown id, such as -1 with no lists, shows the app name and default
     * colours, resets any existing adapter and hides the tabs. Afterwards it saves the current
     * list, clears the cached id, and updates the quick-add bar, menus, FAB, add-sub-list button
     * and toolbar tints.
     */
    private void switchToTaskList(long taskListId) {
        TaskList taskList = getTaskListRepo().getByTaskListId(taskListId);
        if (taskList != null) {
            setTitle(taskList.getTitle());
            animateThemeColors(taskList.getColor(), taskList.getColorDark());
            pagerAdapter = getPagerAdapter(taskListId, true);
            tabContainer.setVisibility(View.VISIBLE);
        } else {
            setTitle(R.string.app_name);
            animateThemeColors(
                    ContextCompat.getColor(this, R.color.colorPrimary),
                    ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (pagerAdapter != null) {
                pagerAdapter.reset();
                getPager().setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(getPager());
            }
            tabContainer.setVisibility(View.GONE);
        }

        updateQuickAddVisibility(taskListId);

        // The menu id saved with the list can be -1 when the id is not in the drawer map, for
        // example the deleted-items list.
        AppPreferences.setCurrentList(
                this, findMenuIdForTaskList(taskListId), taskListId);

        // The cache is cleared after the preference is written. Later calls to
        // getCurrentTaskListId, including those in updateFabVisibility and updateToolbarColors,
        // therefore read the new list from preferences rather than the old cached value.
        currentTaskListId = 0;
        updateMenuVisibility(taskListId);
        updateFabVisibility();
        updateAddButtonVisibility(taskListId);
        updateToolbarColors();
    }

    /**
     * Removes every drawer item named in the map, then drops the map so that getTaskListIdMap
     * rebuilds it from the repository on its next call. The items must go before the map, because
     * the map is what identifies them.
     */
    private void clearTaskListMenuIds() {
        if (taskListMenuIds != null) {
            for (Integer key : taskListMenuIds.keySet()) {
                removeMenuItem(key);
            }
        }

        taskListMenuIds = null;
    }

    /**
     * Reloads the tasks of the visible page, if there is one.
     */
    private void refreshCurrentFragment() {
        TaskListFragment taskListFragment = getCurrentFragment();
        if (taskListFragment != null) {
            taskListFragment.refreshTasks();
        }
    }

    private void clearQuickAdd() {
        quickAddText.setText("");
        quickAddText.setError("", null); // Clear previous error message
    }

    /**
     * getFragment first tries the visible page, then the adapter. A sub list with no page created
     * yet is skipped.
     */
    private void refreshFragment(long fragmentId) {
        TaskListFragment fragment = getFragment(fragmentId);
        if (fragment != null) {
            fragment.refreshTasks();
        }
    }

    /**
     * A dark list colour gets white icons and light text. A light colour, or no list at all, gets
     * black. The same filter goes to the toolbar buttons and to the other views.
     * applyColorsToViews changes nothing when there is no current list.
     */
    private void updateToolbarColors() {
        TaskList taskList = getCurrentTaskList();
        boolean useDarkTheme = false;
        if (taskList != null && ColorUtils.isDarkColor(taskList.getColor())) {
            useDarkTheme = true;
        }

        int color = Color.BLACK;
        if (useDarkTheme) {
            color = Color.WHITE;
        }

        ColorFilter dark = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        applyToolbarFilter(taskList, dark);
        applyColorsToViews(taskList, dark, useDarkTheme);
    }

    /**
     * Accepts nulls for both arguments. onCreateOptionsMenu passes two nulls, and then the list is
     * looked up and the filter is worked out with the same dark-colour rule as
     * updateToolbarColors. It tints every ImageButton child of the toolbar, which includes the
     * drawer toggle, plus the share and search icons. With no current list it changes nothing.
     */
    private void applyToolbarFilter(TaskList taskList, ColorFilter colorFilter) {
        if (taskList == null) {
            taskList = getCurrentTaskList();
        }

        if (colorFilter == null) {
            int color = Color.BLACK;
            boolean useDarkTheme = false;

            if (taskList != null && ColorUtils.isDarkColor(taskList.getColor())) {
                useDarkTheme = true;
            }

            if (useDarkTheme) {
                color = Color.WHITE;
            }

            colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (taskList != null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View toolbarChild = toolbar.getChildAt(i);
                    if (toolbarChild instanceof ImageButton) {
                        ImageButton actionButton = (ImageButton) toolbarChild;
                        actionButton.getDrawable().setColorFilter(colorFilter);
                    }
                }
            }

            setMenuItemColorFilter(R.id.action_share_task_list, colorFilter);
            setMenuItemColorFilter(R.id.action_search, colorFilter);
        }
    }

    private void setActivityTitle(String taskListTitle) {
        setTitle(taskListTitle);
    }

    /**
     * Recolours the overflow icon, title, tab texts, quick-add field, its button, the add-sub-list
     * button and the drawer header title to match the list's colour. On a dark list the inverse
     * text colours are used, and the quick-add field gets the rounded_border background instead of
     * rounded_border_dark.
     */
    private void applyColorsToViews(TaskList taskList, ColorFilter colorFilter, boolean useDarkTheme) {
        if (taskList != null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                Drawable overflowIcon = toolbar.getOverflowIcon();
                if (overflowIcon != null) {
                    overflowIcon.setColorFilter(colorFilter);
                    // The tinted overflow drawable is set back on the toolbar so the toolbar uses
                    // the tinted instance.
                    toolbar.setOverflowIcon(overflowIcon);
                }
            }

            int titleTextColor = ContextCompat
                    .getColor(this, useDarkTheme ? R.color.textColorPrimaryInverse : R.color.textColorPrimary);

            int secondaryTextColor = ContextCompat
                    .getColor(this, useDarkTheme ? R.color.textColorSecondaryInverse : R.color.textColorSecondary);
            if (toolbar != null) {
                toolbar.setTitleTextColor(titleTextColor);
            }

            if(tabLayout != null) {
                tabLayout.setTabTextColors(secondaryTextColor, titleTextColor);
            }

            if(quickAddText != null) {
                quickAddText.setTextColor(titleTextColor);
                quickAddText.setHintTextColor(secondaryTextColor);
                Drawable drawable = null;
                if (useDarkTheme) {
                    drawable = ContextCompat.getDrawable(this, R.drawable.rounded_border);
                } else {
                    drawable = ContextCompat.getDrawable(this, R.drawable.rounded_border_dark);
                }

                quickAddText.setBackground(drawable);
            }
            if (addSubTaskListButton != null) {
                addSubTaskListButton.setColorFilter(colorFilter);
            }
            if(quickAddButton != null) {
                quickAddButton.setColorFilter(colorFilter);
            }

            // Only the first header view is recoloured, and only when the drawer has one.
            if (getNavigationView().getHeaderCount() > 0) {
                View navigationHeaderView = getNavigationView().getHeaderView(0);
                if (navigationHeaderView != null) {
                    TextView title = navigationHeaderView.findViewById(
                            R.id.navigation_header_title);
                    if (title != null) {
                        title.setTextColor(titleTextColor);
                    }
                }
            }
        }
    }

    /**
     * Completes every task of a sub list and all their sub tasks. A missing sub list or one with
     * no tasks changes nothing. Three cases follow: a normal sub list with a nominated done sub
     * list moves the tasks there; a normal sub list without one completes them in place; a
     * filtered list completes tasks from any sub list and refreshes each parent. Sub tasks are
     * saved once after the branch. Only the last two cases set needsTaskListRefresh, so only they
     * show the undo snackbar.
     */
    private void completeAll(long subTaskListId) {
        analytics.logEvent("complete_all", null);
        final SubTaskList subTaskList
                = getSubTaskListRepo().getBySubTaskListId(subTaskListId);
        List<Task> tasks = getTaskRepo().getAllBySubTaskList(subTaskList, false);
        List<SubTask> subTasks = new ArrayList<>();

        if (subTaskList != null && tasks.size() > 0) {
            List<SubTask> allSubTasks = new ArrayList<>();
            boolean refresh = false;
            boolean needsTaskListRefresh = false;
            // When this preference is on, each completed task's notification is hidden as well.
            boolean cancelAlarms = AppPreferences.isCompleteClearsNotification(context);

            // The done sub list is the one the sub list nominates. If it no longer exists, the
            // tasks are completed where they are.
            if (subTaskList.isNotFilteredList()) {
                SubTaskList doneSubTaskList = getSubTaskListRepo().getBySubTaskListId(
                        subTaskList.getNominatedSubTaskListId());

                if (doneSubTaskList != null) {
                    TaskListFragment currentFragment = getCurrentFragment();

                    for (Task task : tasks) {
                        task.setCompleted(true);
                        task.setSubTaskListId(doneSubTaskList.getSubTaskListId());

                        if (currentFragment != null) {
                            // Each moved row is removed from the visible page one by one. The page
                            // is fully refreshed at the end of the method.
                            currentFragment.removeTask(task.getId());
                        }

                        List<SubTask> taskSubTasks
                                = getSubTaskRepo().getAllByTask(task, false);
                        for (SubTask subTask : taskSubTasks) {
                            subTasks.add(subTask);
                            subTask.setCompleted(true);
                            allSubTasks.add(subTask);
                        }

                        if(cancelAlarms) {
                            TaskNotifications.hideTaskNotification(
                                    context, task.getId(), getTaskRepo());
                        }
                        refresh = true;
                    }

                    getTaskRepo()
                            .updateBulk(tasks, true);

                    // Repeating reminders are advanced here one task at a time, but only when the
                    // auto-increment preference is off.
                    if(!AppPreferences.isAutoIncrementReminder(context)){
                        for(Task task : tasks) {
                            AlarmScheduler
                                    .advanceRepeatingReminder(context, getTaskRepo(), task);
                        }
                    }

                    // Both the source and the done sub list get their drawer counts refreshed. So
                    // do the done list's tab title and its page, because all the tasks now belong
                    // to it.
                    refreshList(subTaskList, false);
                    refreshList(doneSubTaskList, false);
                    refreshTabForList(doneSubTaskList);
                    refreshFragment(doneSubTaskList.getSubTaskListId());
                } else {
                    for (Task task : tasks) {
                        task.setCompleted(true);
                        List<SubTask> taskSubTasks
                                = getSubTaskRepo().getAllByTask(task, false);
                        for (SubTask subTask : taskSubTasks) {
                            subTasks.add(subTask);
                            subTask.setCompleted(true);
                            allSubTasks.add(subTask);
                        }

                        if(cancelAlarms) {
                            TaskNotifications.hideTaskNotification(
                                    context, task.getId(), getTaskRepo());
                        }
                        refresh = true;
                    }

                    getTaskRepo()
                            .updateBulk(tasks, true);

                    if(!AppPreferences.isAutoIncrementReminder(context)){
                        for(Task task : tasks) {
                            AlarmScheduler
                                    .advanceRepeatingReminder(context, getTaskRepo(), task);
                        }
                    }

                    // The tasks stayed in this sub list, so its parent's count is rewritten, and
                    // then filtered lists are refreshed as well.
                    refreshMenuForTaskList(subTaskList.getParentTaskListId());

                    List<Long> filteredTaskLists = getTaskListRepo().getFilteredTaskListIds();
                    refreshMenuCounts(filteredTaskLists, false);
                    needsTaskListRefresh = true;
                }
            } else {
                // In a filtered list the tasks can belong to many sub lists. Each sub list id is
                // recorded once, and its parent task list id once, so that each affected drawer
                // count is refreshed a single time.
                List<Long> subTaskListIds = new ArrayList<>();
                List<Long> filteredTaskListIds = new ArrayList<>();
                for (Task task : tasks) {
                    task.setCompleted(true);

                    List<SubTask> taskSubTasks
                            = getSubTaskRepo().getAllByTask(task, false);
                    for (SubTask subTask : taskSubTasks) {
                        subTasks.add(subTask);
                        subTask.setCompleted(true);
                        allSubTasks.add(subTask);
                    }
                    if (!subTaskListIds.contains(task.getSubTaskListId())) {
                        subTaskListIds.add(task.getSubTaskListId());
                    }

                    if(cancelAlarms) {
                        TaskNotifications.hideTaskNotification(
                                context, task.getId(),
                                getTaskRepo());
                    }
                    refresh = true;
                }

                getTaskRepo().updateBulk(tasks, true);

                if(!AppPreferences.isAutoIncrementReminder(context)){
                    for(Task task : tasks) {
                        AlarmScheduler
                                .advanceRepeatingReminder(context, getTaskRepo(), task);
                    }
                }

                for (long uniqueSubTaskListId : subTaskListIds) {
                    SubTaskList openSubTaskList = getSubTaskListRepo().getBySubTaskListId(
                            uniqueSubTaskListId);

                    if (openSubTaskList != null) {
                        if (!filteredTaskListIds.contains(
                                openSubTaskList.getParentTaskListId())) {
                            filteredTaskListIds.add(
                                    openSubTaskList.getParentTaskListId());
                        }
                    }
                }

                refreshMenuCounts(filteredTaskListIds, false);
                needsTaskListRefresh = true;
            }

            // Both subTasks and allSubTasks receive the same objects. This saves the completed sub
            // tasks for every branch, and the same list goes to the undo snackbar.
            getSubTaskRepo().updateBulk(allSubTasks, true);

            refreshTabTitle();

            if (needsTaskListRefresh) {
                showCompleteAllSnackbar(tasks, subTasks);
            }

            if (refresh) {
                refreshCurrentFragment();
            }
        }
    }

    /**
     * Removes every task and sub task of the current sub list permanently through deleteBulk. The
     * option is shown only while the deleted-items list is selected. Each task's page position is
     * recorded before the delete so that undo can put it back. Alarms and notifications are
     * cleared first.
     */
    private void deleteAllTasks() {
        analytics.logEvent("remove_all", null);
        SubTaskList subTaskList = getCurrentSubTaskList();

        List<Task> tasks = getTaskRepo()
                .getAllBySubTaskList(subTaskList);
        List<SubTask> subTasks = new ArrayList<>();

        if (tasks.size() > 0) {
            List<Integer> positions = new ArrayList<>();
            TaskListFragment fragment = getCurrentFragment();

            if (subTaskList != null && fragment != null) {
                for (Task task : tasks) {
                    positions.add(fragment.findPosition(task.getId()));
                    AlarmScheduler.cancelTaskAlarms(context, task);
                    TaskNotifications.hideTaskNotification(
                            context, task.getId(), getTaskRepo());
                    List<SubTask> taskSubTasks
                            = getSubTaskRepo().getAllByTask(task);
                    subTasks.addAll(taskSubTasks);
                }

                getTaskRepo().deleteBulk(tasks, false);
                getSubTaskRepo().deleteBulk(subTasks, false);
                // The page reloads from the repository after the bulk delete instead of removing
                // rows one at a time.
                fragment.refreshTasks();

                refreshMenuForTaskList(subTaskList.getParentTaskListId());
            }

            showTasksDeletedSnackbar(tasks, positions, subTasks);
        }

        refreshTabTitle();
    }

    /**
     * Registers the channel used for task notifications from Android O on. On older versions
     * nothing happens. LED, vibration and sound come from preferences. Once a channel with this id
     * exists, creating it again does not change those settings on the platform, so later
     * preference changes do not reach an existing channel this way.
     */
    private void createTaskListChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            final String NOTIFICATION_CHANNEL_ID = "TASKS_CHANNEL_01";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Notification", importance);
            notificationChannel.setDescription(null);
            notificationChannel.enableLights(AppPreferences.isNotificationLed(context));
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(AppPreferences.isNotificationVibrate(context));
            notificationChannel.setVibrationPattern(VibrationPatterns.alarmPattern);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // The sound preference string is parsed as a URI and played with notification usage
            // attributes.
            notificationChannel.setSound(Uri
                    .parse(AppPreferences
                            .getNotificationSound(context)), att);

            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Clears finished tasks from a sub list. Of the tasks fetched with the flag set to true, only
     * those whose next alarm is not valid are removed. In the deleted-items list they are deleted
     * for good; elsewhere setDeleted marks them. Positions are collected in a separate pass before
     * any row is removed, so each index refers to the list as it was shown. If tasks sat at 2 and
     * 5, removing the first would otherwise shift the second to 4.
     */
    private void clearCompleted(long subTaskListId) {
        analytics.logEvent("clear_completed", null);
        SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(
                subTaskListId
        );
        List<Task> allTasks = getTaskRepo().getAllBySubTaskList(subTaskList, true);
        List<Task> tasks = new ArrayList<>();
        for (Task task : allTasks) {
            if (!task.nextAlarmValid()) {
                tasks.add(task);
            }
        }

        if (tasks.size() > 0) {
            List<Integer> positions = new ArrayList<>();
            List<SubTask> subTasks = new ArrayList<>();
            TaskListFragment fragment = getCurrentFragment();

            // A normal sub list is handled as one group. The filtered-list branch below decides
            // hard or soft deletion task by task, because its tasks come from different sub lists.
            if (subTaskList != null && subTaskList.isNotFilteredList()) {
                for (Task task : tasks) {
                    positions.add(fragment.findPosition(task.getId()));
                }

                for (Task task : tasks) {
                    AlarmScheduler.cancelTaskAlarms(context, task);
                    TaskNotifications.hideTaskNotification(
                            context, task.getId(), getTaskRepo());
                    fragment.removeTask(task.getId());
                    List<SubTask> taskSubTasks =
                            getSubTaskRepo().getAllByTask(task);
                    subTasks.addAll(taskSubTasks);
                }

                if (subTaskList.isDeletedItemsList()) {
                    getTaskRepo().deleteBulk(tasks, false);
                    getSubTaskRepo().deleteBulk(subTasks, false);
                } else {
                    getTaskRepo().setDeleted(tasks);
                }

                // The parent's count and every filtered list's count both change after a clear.
                refreshMenuForTaskList(subTaskList.getParentTaskListId());

                List<Long> filteredTaskLists = getTaskListRepo().getFilteredTaskListIds();
                refreshMenuCounts(filteredTaskLists, false);
            } else {
                List<Long> subTaskListIds = new ArrayList<>();
                List<Long> filteredTaskListIds = new ArrayList<>();

                for (Task task : tasks) {
                    positions.add(fragment.findPosition(task.getId()));
                }

                for (Task task : tasks) {
                    AlarmScheduler.cancelTaskAlarms(context, task);
                    TaskNotifications.hideTaskNotification(
                            context, task.getId(), getTaskRepo());
                    fragment.removeTask(task.getId());
                    List<SubTask> taskSubTasks
                            = getSubTaskRepo().getAllByTask(task);
                    subTasks.addAll(taskSubTasks);
                    if (!subTaskListIds.contains(task.getSubTaskListId())) {
                        subTaskListIds.add(task.getSubTaskListId());
                    }
                }

                for (Task task : tasks) {
                    // A task that already sits in the deleted-items list is removed together with
                    // its sub tasks. Any other task is only marked deleted.
                    if (TaskHelper.isDeletedItemsListId(task.getSubTaskListId())) {
                        getTaskRepo().delete(task, false);
                        getSubTaskRepo().deleteBulk(getSubTaskRepo().getAllByTask(task), false);
                    } else {
                        getTaskRepo().setDeleted(task);
                    }
                }

                // Collects each distinct parent task list of the affected sub lists, so each
                // drawer count is rewritten once.
                for (long uniqueSubTaskListId : subTaskListIds) {
                    SubTaskList openSubTaskList = getSubTaskListRepo().getBySubTaskListId(
                            uniqueSubTaskListId);

                    if (!filteredTaskListIds.contains(
                            openSubTaskList.getParentTaskListId())) {
                        filteredTaskListIds.add(
                                openSubTaskList.getParentTaskListId());
                    }
                }

                refreshMenuCounts(filteredTaskListIds, false);
            }

            showTasksDeletedSnackbar(tasks, positions, subTasks);
        }

        refreshTabTitle();
    }

    /**
     * Same as the task channel, but under its own id, with alarm usage attributes and the alarm
     * sound preference. The platform keeps the settings of an already created channel.
     */
    private void createAlarmChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            final String NOTIFICATION_CHANNEL_ID = "TASKS_CHANNEL_02";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Alarm", importance);
            notificationChannel.setDescription(null);
            notificationChannel.enableLights(AppPreferences.isNotificationLed(context));
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(AppPreferences.isNotificationVibrate(context));
            notificationChannel.setVibrationPattern(VibrationPatterns.alarmPattern);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            notificationChannel.setSound(Uri.parse(AppPreferences.getNotificationAlarmSound(context))
                    , att);

            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Removes a drawer item by its menu id. An id with no item leaves the menu unchanged.
     */
    private void removeMenuItem(int menuId) {
        Menu menu = getNavigationView().getMenu();
        menu.removeItem(menuId);
    }

    /**
     * Creates a first sub list for a new task list, built from the task list by SubTaskList's
     * constructor.
     */
    private void createSubTaskList(long taskListId) {
        TaskList taskList = getTaskListRepo().getByTaskListId(taskListId);
        SubTaskList subTaskList = new SubTaskList(taskList);
        getSubTaskListRepo().create(subTaskList);
    }

    /**
     * Deletes the current page's sub list. For a normal sub list, its tasks are first soft
     * deleted, or hard deleted inside the deleted-items list, after alarms and notifications are
     * cleared. A filtered sub list keeps its tasks, since they belong to other lists. If the
     * parent task list then has no sub lists left, it is deleted as well, its drawer item and map
     * entry are removed, and another list is selected. The snackbar receives the task list only in
     * that case, which decides how undo restores things.
     */
    private void deleteTaskList() {
        long taskListId = getCurrentTaskListId();
        long subTaskListId = getCurrentSubTaskListId();
        analytics.logEvent("delete_task_list", null);
        SubTaskList subTaskList
                = getSubTaskListRepo().getBySubTaskListId(subTaskListId);
        List<Task> tasks = new ArrayList<>();
        List<SubTask> subTasks = new ArrayList<>();

        if (subTaskList != null && subTaskList.isNotFilteredList()) {

            tasks = getTaskRepo().getAllBySubTaskList(subTaskList);
            for (Task task : tasks) {
                AlarmScheduler.cancelTaskAlarms(context, task);
                TaskNotifications.hideTaskNotification(
                        context, task.getId(), getTaskRepo());

                List<SubTask> taskSubTasks = getSubTaskRepo().getAllByTask(task);
                subTasks.addAll(taskSubTasks);
            }

            // Tasks change only for a positive sub list id. The deleted-items id gets the
            // permanent bulk delete, and every other id marks the tasks deleted.
            if (subTaskListId > 0) {
                if (TaskHelper.isDeletedItemsListId(subTaskListId)) {
                    getTaskRepo().deleteBulk(tasks, false);
                    getSubTaskRepo().deleteBulk(subTasks, false);
                } else {
                    getTaskRepo().setDeleted(tasks);
                }
            }

            List<Long> filteredTaskLists = getTaskListRepo().getFilteredTaskListIds();
            refreshMenuCounts(filteredTaskLists, false);
        }

        if (subTaskList != null) {
            // A sub list with reminders has its summary alarm and list notification cancelled
            // before it is deleted.
            if (subTaskList.isReminderEnabled()){
                AlarmScheduler.cancelSubTaskListSummary(context, subTaskList);
                TaskNotifications.cancelListNotification(context, subTaskList.getNotificationId());
            }

            // The page is removed from the adapter before the sub list record is deleted, and the
            // drawer count is refreshed afterwards.
            int position = getPagerAdapter().positionOfSubTaskListId(subTaskList.getSubTaskListId());
            getPagerAdapter().removeItem(position);
            getSubTaskListRepo().delete(subTaskList, subTaskList.isCalendarList());
            refreshMenuForTaskList(taskListId);
        }

        List<SubTaskList> subTaskLists = getSubTaskListRepo().getByParentTaskListId(taskListId);
        if (subTaskLists.size() == 0) {
            TaskList taskList = getTaskListRepo()
                    .getByTaskListId(taskListId);
            if (taskList != null) {
                getTaskListRepo().delete(taskList, taskList.isCalendarList());
                removeMenuItem(taskList.getId());
                getTaskListIdMap().remove(taskList.getId());
                // Picks a remaining list, or the empty state if none is left, since the selected
                // task list has just been removed.
                restoreSelectedList();
                showTaskListDeletedSnackbar(taskList, subTaskList, tasks);
            } else {
                showTaskListDeletedSnackbar(null, subTaskList, tasks);
            }
        } else {
            showTaskListDeletedSnackbar(null, subTaskList, tasks);
            refreshCurrentFragment();
        }
    }

    /**
     * A silent, low-importance channel for sync progress, available from Android O on, with no
     * sound, lights or vibration.
     */
    private void createSyncChannel() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "TASKS_CHANNEL_SYNC";

            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.alert_sync),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(null);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            NotificationManager notificationManager
                    = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(
                        notificationChannel);
            }
        }
    }

    /**
     * Undo path for a deleted sub list whose task list still exists. It restores the sub list
     * record, then each task with position -1 so no page is touched row by row, then switches to
     * the sub list, which builds a new adapter that includes the restored page. A filtered sub
     * list also rebuilds the drawer.
     */
    private void restoreSubTaskList(SubTaskList subTaskList, List<Task> tasks) {
        if (subTaskList != null) {
            getSubTaskListRepo().restore(subTaskList);
        }

        for (Task task : tasks) {
            restoreTask(subTaskList, task, -1);
        }

        selectSubTaskList(subTaskList);

        if (subTaskList != null) {
            if (subTaskList.isFilteredList()) {
                reloadTaskLists();
            }
        }

        refreshTabTitle();
    }

    /**
     * Copies a sub list and its tasks and sub tasks. The copy is titled as the copy prefix, " - ",
     * then the original title. Tasks are read in display order and copied from last to first. The
     * copy order is then reversed unless inserting new tasks is disabled. For example A,B,C is
     * copied as C,B,A, and reversing gives A,B,C back. After the bulk creates, alarms are
     * scheduled, the new page is added and selected, and the drawer count is refreshed.
     */
    private void duplicateList(long subTaskListId) {
        analytics.logEvent("duplicate_list", null);
        SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(subTaskListId);
        if (subTaskList != null) {
            SubTaskList copiedSubTaskList = new SubTaskList(subTaskList);
            copiedSubTaskList.setTitle(String.format("%s - %s",
                                                     getString(R.string.misc_copy_prefix),
                                                     subTaskList.getTitle()));
            getSubTaskListRepo().create(copiedSubTaskList);

            List<Task> tasks
                    = getTaskRepo().getAllTasksSorted(subTaskList, AppPreferences.isSortCompleted(context), null);
            List<Task> copiedTasks = new ArrayList<>();
            List<SubTask> copiedSubTasks = new ArrayList<>();

            int size = tasks.size();
            for (int i = size - 1; i >= 0; i--) {
                Task currentTask = tasks.get(i);
                // The copied task already has its task id at this point, since the sub task copies
                // reference it before createBulk stores anything.
                Task copiedTask = new Task(currentTask, copiedSubTaskList.getSubTaskListId());
                copiedTasks.add(copiedTask);
                List<SubTask> subTasks = getSubTaskRepo().getAllByTask(tasks.get(i));
                for (SubTask subTask : subTasks) {
                    copiedSubTasks.add(new SubTask(subTask, copiedTask.getTaskId()));
                    // The loop pauses for one millisecond after each copied sub task and each
                    // copied task.
                    SystemClock.sleep(1);
                }
                SystemClock.sleep(1);
            }

            if (!AppPreferences.isInsertNewTasksDisabled(context)) {
                Collections.reverse(copiedTasks);
            }
            getTaskRepo().createBulk(copiedTasks, false);
            getSubTaskRepo().createBulk(copiedSubTasks, true);

            for (Task task : copiedTasks) {
                AlarmScheduler.scheduleTaskAlarm(context, task, false);
            }

            addSubTaskListToPager(copiedSubTaskList);

            refreshMenuForTaskList(copiedSubTaskList.getParentTaskListId());
        }
    }

    /**
     * Restores one deleted task and reschedules its alarm. A task inside a deleted-items sub list
     * goes through restore(); any other task goes through restoreDeleted, whose returned task
     * replaces the argument. A negative position, as used by the list-level undo paths, leaves the
     * pages alone. Otherwise the task is put back into the visible page when a filtered or
     * deleted-items list is showing, or else into its own sub list's page.
     */
    private void restoreTask(SubTaskList subTaskList, Task task, int position) {
        analytics.logEvent("restore_task_from_list", null);
        if (subTaskList != null && subTaskList.isDeletedItemsList()) {
            getTaskRepo().restore(task);
        } else {
            task = getTaskRepo().restoreDeleted(task);
        }

        refreshListForTask(task, true);
        AlarmScheduler.scheduleTaskAlarm(context, task, false);
        if (position >= 0) {
            SubTaskList currentSubTaskList = getCurrentSubTaskList();
            TaskListFragment taskListFragment;

            if (currentSubTaskList != null &&
                (currentSubTaskList.isFilteredList() || currentSubTaskList
                        .isDeletedItemsList())) {
                taskListFragment = getCurrentFragment();
            } else {
                taskListFragment = getFragment(task.getSubTaskListId());
            }

            if (taskListFragment != null) {
                long fragmentSubTaskListId = taskListFragment.getSubTaskListId();
                // A deleted-items page is reloaded in full instead of inserting the row at its old
                // index.
                if (TaskHelper.isDeletedItemsListId(fragmentSubTaskListId)) {
                    taskListFragment.refreshTasks();
                } else {
                    taskListFragment.updateTask(task, position);
                }
            }
        }
    }

    /**
     * Filtered sub lists open FilterListActivity in update mode with request 10 and mark a pending
     * result. Normal sub lists open SubTaskListDialog with request 8. A sub list id that resolves
     * to nothing opens nothing.
     */
    private void editSubTaskList(long taskListId, long subTaskListId) {
        SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(subTaskListId);
        if (subTaskList != null) {
            if (subTaskList.isFilteredList()) {
                analytics.logEvent("edit_filtered_list", null);
                Intent intent = new Intent(context, FilterListActivity.class);
                intent.putExtra("task_list_id", taskListId);
                intent.putExtra("sub_task_list_id", subTaskListId);
                intent.putExtra("is_update", true);
                startActivityForResult(intent, 10);
                pendingResult = true;
            } else {
                analytics.logEvent("edit_sub_task_list", null);
                Intent intent = new Intent(context, SubTaskListDialog.class);
                intent.putExtra("task_list_id", taskListId);
                intent.putExtra("sub_task_list_id", subTaskListId);
                startActivityForResult(intent, 8);
            }
        }
    }

    /**
     * Undo path for a deletion that removed both the sub list and its task list. Records are
     * restored first, then the drawer item is added back, then the tasks are restored. The switch
     * comes after the tasks so the new adapter shows them. A filtered task list also rebuilds the
     * drawer.
     */
    private void restoreTaskListAndSubTask(TaskList taskList, SubTaskList subTaskList,
                                           List<Task> tasks) {
        if (taskList != null) {
            getTaskListRepo().restore(taskList);
        }

        if (subTaskList != null) {
            getSubTaskListRepo().restore(subTaskList);
        }

        if (taskList != null) {
            addTaskListToMenu(taskList);
            getNavigationView().setCheckedItem(taskList.getId());
        }

        for (Task task : tasks) {
            restoreTask(subTaskList, task, -1);
        }

        if (taskList != null) {
            switchToTaskList(taskList.getTaskListId());

            if (taskList.isFilteredList()) {
                reloadTaskLists();
            }
        }

        refreshTabTitle();
    }

    /**
     * Ids of zero or less are ignored. Otherwise TaskListDialog opens with request 3, whose result
     * onActivityResult treats as an update by default.
     */
    private void editTaskList(long taskListId) {
        if (taskListId > 0) {
            analytics.logEvent("edit_task_list", null);
            Intent intent = new Intent(context, TaskListDialog.class);
            intent.putExtra("task_list_id", taskListId);
            startActivityForResult(intent, 3);
        }
    }

    private void scrollToBottom() {
        TaskListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.scrollToEnd();
        }
    }

    /**
     * Widget and notification launches reopen the last list; else the startup preference applies. If
     * that list is gone, the saved menu id is tried. If the chosen id is not in the map, the first
     * navigation item is used, which assumes that item is a task list. With no task lists, -1
     * makes switchToTaskList show its empty state.
     */
    private void restoreSelectedList() {
        long listToSelect;
        if (getTaskListIdMap().size() > 0) {
            long preference;
            if (launchedFromWidget || launchedFromNotification) {
                preference = AppPreferences.getCurrentListId(context);
            } else {
                preference = AppPreferences.getDefaultList(context);
            }

            TaskList selectedList = getTaskListRepo().getByTaskListId(preference);
            int menuId;
            if (selectedList == null) {
                menuId = AppPreferences.getCurrentList(this);
            } else {
                menuId = selectedList.getId();
            }

            if (getTaskListIdMap().containsKey(menuId)) {
                listToSelect = getTaskListIdForMenuId(menuId);
                getNavigationView().getMenu().getItem(getMenuIndex(listToSelect)).setChecked(true);
            } else {
                MenuItem firstItem = getNavigationView().getMenu().getItem(0);
                firstItem.setChecked(true);
                listToSelect = getTaskListIdForMenuId(firstItem.getItemId());
            }
        } else {
            listToSelect = -1;
        }
        switchToTaskList(listToSelect);
    }

    /**
     * Wires the toolbar search view: each change to the query text filters the visible page, and
     * submitting is left to default handling. Expanding logs an event, and collapsing calls
     * reloadData to rebuild the whole screen from the repositories. updateMenuVisibility calls
     * this each time task lists exist, attaching the listeners again.
     */
    private void setupSearch() {
        if (optionsMenu != null) {
            MenuItem searchMenuItem = optionsMenu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            SearchManager searchManager = (SearchManager) getSystemService(
                    Context.SEARCH_SERVICE);
            if (searchView != null && searchManager != null) {
                LinearLayout searchBar = searchView.findViewById(R.id.search_bar);
                searchBar.setLayoutTransition(new LayoutTransition());
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        TaskListFragment currentFragment = getCurrentFragment();
                        if (currentFragment != null) {
                            currentFragment.filterTasks(newText);
                        }
                        return false;
                    }
                });

                optionsMenu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        analytics.logEvent("search", null);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        reloadData();
                        return true;
                    }
                });
            }
        }
    }

    private TaskList getCurrentTaskList() {
        return getTaskListRepo().getByTaskListId(getCurrentTaskListId());
    }

    /**
     * Shares the visible page as plain text. The sub list's share header comes first, then one
     * text block per row the page's adapter currently holds, joined by newlines with none at the
     * end. Two rows give "header\nT1\nT2". The sub list title becomes the subject. Nothing is sent
     * when there is no page or the sub list is missing.
     */
    private void shareTaskList(long subTaskListId) {
        analytics.logEvent("share_task_list", null);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        TaskListFragment currentFragment = getCurrentFragment();
        SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(subTaskListId);
        if (currentFragment != null && subTaskList != null) {

            StringBuilder shareText = new StringBuilder();
            List<Task> tasks = currentFragment.getTaskAdapter().getRows();
            shareText.append(subTaskList.getShareContent());

            if (tasks.size() > 0) {
                shareText.append("\n");
            }

            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                Task task = tasks.get(i);
                shareText.append(TaskHelper.buildTaskShareText(context, task, getSubTaskRepo()));

                if (i < size - 1) {
                    shareText.append("\n");
                }
            }

            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subTaskList.getTitle());
            sendIntent.setType("text/plain");

            startActivity(Intent
                                  .createChooser(sendIntent, getResources().getText(
                                                         R.string.title_share_task_list)));
        }
    }

    /**
     * The visible page is checked first. Otherwise the adapter looks the fragment up by sub list
     * id and may return null.
     */
    private TaskListFragment getFragment(long subTaskListId) {
        TaskListFragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment.getSubTaskListId() == subTaskListId) {
            return currentFragment;
        }

        SubTaskPagerAdapter adapter = getPagerAdapter();
        TaskListFragment fragment = adapter.findFragmentById(
                subTaskListId);
        return fragment;
    }

    /**
     * The add-sub-list button is hidden when no list is selected (-1) and for the deleted-items
     * list.
     */
    private void updateAddButtonVisibility(long taskListId) {
        if (taskListId != -1 &&
            !TaskHelper.isDeletedItemsListId(taskListId)) {
            addSubTaskListButton.setVisibility(View.VISIBLE);
        } else {
            addSubTaskListButton.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search of the drawer map for a task list id. It returns -1 when absent. With
     * duplicate values, iteration order decides which key is returned.
     */
    private int findMenuIdForTaskList(long taskListId) {
        int menuId = -1;
        for (int key : getTaskListIdMap().keySet()) {
            if (getTaskListIdForMenuId(key) == taskListId) {
                menuId = key;
                break;
            }
        }

        return menuId;
    }

    /**
     * The add-task FAB is shown only when some sub list outside the filtered ones exists anywhere
     * and the current list is not deleted items. The open and close animations run only when the
     * visibility actually changes, so repeated calls do not replay them.
     */
    private void updateFabVisibility() {
        TaskList taskList = getCurrentTaskList();
        boolean isAllBut = true;

        if (taskList != null) {
            isAllBut = !taskList.isDeletedItemsList();
        }

        int countSubTaskLists = 0;
        if (isAllBut) {
            countSubTaskLists = getSubTaskListRepo().getAllButFiltered().size();
        }

        if (countSubTaskLists > 0){
            if(addTaskButton.getVisibility() != View.VISIBLE) {
                final Animation fabOpenAnim = AnimationUtils
                        .loadAnimation(this, R.anim.fab_open);

                addTaskButton.show();
                addTaskButton.startAnimation(fabOpenAnim);
                addTaskButton.bringToFront();
                addTaskButton.setClickable(true);
            }
        } else {
            if(addTaskButton.getVisibility() != View.GONE) {
                final Animation fabCloseAnim = AnimationUtils
                        .loadAnimation(this, R.anim.fab_close);

                addTaskButton.startAnimation(fabCloseAnim);
                addTaskButton.hide();
                addTaskButton.setClickable(false);
            }
        }
    }

    /**
     * Creates an adapter for the current task list only when none exists, and binds it to the
     * pager and tabs. switchToTaskList uses the overload below to force a new one.
     */
    private SubTaskPagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new SubTaskPagerAdapter(
                    getSupportFragmentManager(), this, getCurrentTaskListId());
            getPager().setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(getPager());
        }
        return pagerAdapter;
    }

    /**
     * Offers undo for completeAll. Undo marks the same Task and SubTask objects incomplete again,
     * saves them, reloads the page, and refreshes the count of each distinct parent task list
     * along with the tab title.
     */
    private void showCompleteAllSnackbar(List<Task> tasks, List<SubTask> subTasks) {
        final Snackbar snackbar = Snackbar
                .make(findViewById(R.id.main_layout),
                                             getString(R.string.alert_complete_all),
                                             Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.alert_undo), v -> {
            analytics.logEvent("undo_complete_all", null);
            List<Long> subTaskListIds = new ArrayList<>();
            List<Long> filteredTaskListIds = new ArrayList<>();
            for (Task task : tasks) {
                task.setCompleted(false);
                if (!subTaskListIds.contains(task.getSubTaskListId())) {
                    subTaskListIds.add(task.getSubTaskListId());
                }
            }

            getTaskRepo().updateBulk(tasks, true);

            for (SubTask subTask : subTasks) {
                subTask.setCompleted(false);
            }

            getSubTaskRepo().updateBulk(subTasks, true);

            refreshCurrentFragment();

            for (long uniqueSubTaskListId : subTaskListIds) {
                SubTaskList openSubTaskList = getSubTaskListRepo().getBySubTaskListId(
                        uniqueSubTaskListId);

                if (!filteredTaskListIds.contains(
                        openSubTaskList.getParentTaskListId())) {
                    filteredTaskListIds.add(openSubTaskList.getParentTaskListId());
                }
            }

            refreshMenuCounts(filteredTaskListIds, false);
            refreshTabTitle();
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        final View snackbarView = snackbar.getView();
        final TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    /**
     * With reload set, a new adapter for the given task list replaces any current one and is bound
     * to the pager and tabs again. Without it, an existing adapter is reused whatever list it
     * shows.
     */
    private SubTaskPagerAdapter getPagerAdapter(long selectedTaskListId,
                                                boolean reload) {
        if (pagerAdapter == null || reload) {
            pagerAdapter = new SubTaskPagerAdapter(
                    getSupportFragmentManager(), this, selectedTaskListId);
            getPager().setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(getPager());
        }

        return pagerAdapter;
    }

    /**
     * Offers undo for one deleted task. The list shown at deletion time is captured. If that was
     * the deleted-items list, the sub tasks are restored too, since deleteTask removed them
     * permanently there. The tab title refreshed afterwards is the current one, or the tab of the
     * sub list the task belongs to when that differs.
     */
    private void showTaskDeletedSnackbar(Task task, int position, List<SubTask> subTasks) {
        final SubTaskList currentList = getCurrentSubTaskList();
        final Snackbar snackbar = Snackbar
                .make(findViewById(R.id.main_layout), getString(
                                             R.string.alert_task_deleted),
                                             Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.alert_undo), v -> {
            analytics.logEvent("undo_delete_task", null);

            if (currentList.isDeletedItemsList()) {
                getSubTaskRepo().restore(subTasks);
            }

            restoreTask(currentList, task, position);
            if (currentList.getSubTaskListId() == task.getSubTaskListId()) {
                refreshTabTitle();
            } else {
                SubTaskList movedSubTaskList
                        = getSubTaskListRepo()
                        .getBySubTaskListId(task.getSubTaskListId());
                refreshTabForList(movedSubTaskList);
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        final View snackbarView = snackbar.getView();
        final TextView textView
                = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    /**
     * Looks the pager up once and wires page swipes to the tab indicator. That wiring runs a
     * single time, on first access.
     */
    private ViewPager getPager() {
        if (pager == null) {
            pager = findViewById(R.id.pager);
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        }
        return pager;
    }

    /**
     * positions must line up index by index with tasks, which is how the clear and delete-all
     * paths build them. Undo restores each task at its recorded position.
     */
    private void showTasksDeletedSnackbar(List<Task> tasks, List<Integer> positions,
                                          List<SubTask> subTasks) {
        final SubTaskList currentList = getCurrentSubTaskList();
        final Snackbar snackbar = Snackbar
                .make(findViewById(R.id.main_layout),
                                             getString(R.string.alert_tasks_deleted),
                                             Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.alert_undo), v -> {
            analytics.logEvent("undo_clear_completed", null);
            if (currentList.isDeletedItemsList()) {
                getSubTaskRepo().restore(subTasks);
            }

            for (int i = 0; i < tasks.size(); i++) {
                restoreTask(currentList, tasks.get(i), positions.get(i));
            }
            refreshTabTitle();
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        final View snackbarView = snackbar.getView();
        final TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    /**
     * A null task list means only the sub list was deleted, so undo restores just that. Otherwise
     * both records come back.
     */
    private void showTaskListDeletedSnackbar(TaskList taskList, SubTaskList subTaskList, List<Task> tasks) {
        final Snackbar snackbar = Snackbar
                .make(findViewById(R.id.main_layout), getString(
                                             R.string.alert_task_list_deleted),
                                             Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.alert_undo), v -> {
            analytics.logEvent("undo_delete_task_list", null);

            if (taskList == null){
                restoreSubTaskList(subTaskList, tasks);
            }
            else {
                restoreTaskListAndSubTask(taskList, subTaskList, tasks);
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        final View snackbarView = snackbar.getView();
        final TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    /**
     * Looks the drawer up once and makes this activity its item listener. Removing the icon tint
     * list keeps each list's own colour instead of the theme tint.
     */
    private NavigationView getNavigationView() {
        if (navigationView == null) {
            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setItemIconTintList(null);
        }
        return navigationView;
    }

    /**
     * Makes sure the deleted-items list exists, switches to it, and unchecks the drawer item that
     * was checked, because this list has no task list entry in the drawer. It reads the
     * navigationView field directly, which onCreate fills through getNavigationView.
     */
    private void showDeletedItems() {
        TaskHelper.getOrCreateDeletedItemsList(this, getTaskListRepo(), getSubTaskListRepo());

        switchToTaskList(TaskHelper.DELETED_ITEMS_LIST_ID);
        MenuItem menuItem = navigationView.getCheckedItem();

        if (menuItem != null) {
            menuItem.setChecked(false);
        }
    }

    /**
     * Returns -1 when no page exists. Task creation and several lookups pass this value on
     * unchanged.
     */
    private long getCurrentSubTaskListId() {
        TaskListFragment taskListFragment = getCurrentFragment();
        if (taskListFragment != null) {
            return taskListFragment.getSubTaskListId();
        } else {
            return -1;
        }
    }

    /**
     * Shows the first-run hint once, and only when no sub list is showing and there are no task
     * lists at all. The seen flag is stored right after the prompt is shown.
     */
    private void showNoTaskListsHelp() {
        SubTaskList subTaskList =
                getSubTaskListRepo().getBySubTaskListId(getCurrentSubTaskListId());
        if (subTaskList == null) {
            if (!AppPreferences.isSeenNewListHelp(this)) {
                List<TaskList> taskLists = getTaskListRepo().getAll();
                if (taskLists.size() == 0) {
                    Toolbar toolbar = findViewById(R.id.toolbar);

                    // Points the help prompt at the navigation drawer button
                    new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                            .setPrimaryText(R.string.help_no_task_lists_title)
                            .setSecondaryText(R.string.help_no_task_lists_message)
                            .setBackgroundColour(ColorUtils.listColor(this, null))
                            .setTarget(toolbar.getChildAt(1))
                            .setIcon(R.drawable.ic_menu_black_24dp)
                            .setAnimationInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                            .show();

                    AppPreferences.setSeenNewListHelp(this, true);
                }
            }
        }
    }

    private SubTaskListRepo getSubTaskListRepo() {
        if (subTaskListRepo == null) {
            subTaskListRepo = new SubTaskListRepo(context);
        }

        return subTaskListRepo;
    }

    /**
     * Toolbar list actions are visible whenever the drawer map has at least one task list.
     * Duplicate is hidden for filtered lists. The deleted-items list swaps delete-list for
     * delete-all and hides move and reorder. In the drawer, list order needs two or more lists,
     * and the premium and donate entries follow availability and sync preferences.
     */
    private void updateMenuVisibility(long taskListId) {
        if (optionsMenu != null) {
            boolean isListSelected = getTaskListIdMap().size() > 0;
            optionsMenu.findItem(R.id.action_edit_task_list).setVisible(isListSelected);
            optionsMenu.findItem(R.id.action_sort_task_list).setVisible(isListSelected);
            optionsMenu.findItem(R.id.action_share_task_list).setVisible(isListSelected);
            optionsMenu.findItem(R.id.action_uncheck_completed).setVisible(isListSelected);
            optionsMenu.findItem(R.id.action_clear_completed).setVisible(isListSelected);
            optionsMenu.findItem(R.id.action_complete_all).setVisible(isListSelected);
            optionsMenu.findItem(R.id.action_hide_completed).setVisible(isListSelected);
            optionsMenu.findItem(R.id.action_search).setVisible(isListSelected);
            if (isListSelected) {
                setupSearch();
            }

            TaskList taskList = getTaskListRepo().getByTaskListId(taskListId);

            if (taskList != null) {
                boolean canDuplicate = isListSelected;

                if (!taskList.isNotFilteredList()) {
                    canDuplicate = false;
                }
                optionsMenu.findItem(R.id.action_duplicate_task_list).setVisible(canDuplicate);
            } else {
                optionsMenu
                        .findItem(R.id.action_duplicate_task_list)
                        .setVisible(isListSelected);
            }

            if (taskList != null && taskList.isDeletedItemsList()) {
                optionsMenu.findItem(R.id.action_delete_task_list).setVisible(false);
                optionsMenu.findItem(R.id.action_delete_all).setVisible(true);
                optionsMenu.findItem(R.id.action_move_sub_task_list).setVisible(false);
                optionsMenu.findItem(R.id.action_reorder_sub_task_lists).setVisible(false);
            } else {
                optionsMenu.findItem(R.id.action_delete_task_list).setVisible(isListSelected);
                optionsMenu.findItem(R.id.action_delete_all).setVisible(false);
                optionsMenu.findItem(R.id.action_move_sub_task_list).setVisible(isListSelected);
                optionsMenu.findItem(R.id.action_reorder_sub_task_lists).setVisible(isListSelected);
            }
        }

        Menu m = getNavigationView().getMenu();
        m.findItem(R.id.nav_new_filtered_list).setVisible(getTaskListIdMap().size() > 0);
        m.findItem(R.id.nav_task_list_order).setVisible(getTaskListIdMap().size() > 1);
        m.findItem(R.id.nav_edit_task_list).setVisible(getTaskListIdMap().size() > 0);
        m.findItem(R.id.nav_deleted_items).setVisible(getTaskListIdMap().size() > 0);

        if (!TaskHelper.isPremiumAvailable()) {
            m.findItem(R.id.nav_premium_upgrade).setVisible(false);
        } else {
            m.findItem(R.id.nav_premium_upgrade).setVisible(AppPreferences.isPremiumUpgradeVisible(context));
        }
        m.findItem(R.id.nav_donate).setVisible(!AppPreferences.isUserSyncEnabled(context));
    }

    private SubTaskRepo getSubTaskRepo() {
        if (subTaskRepo == null) {
            subTaskRepo = new SubTaskRepo(context);
        }

        return subTaskRepo;
    }

    /**
     * The quick-add bar shows when a list is selected and the per-list preference allows it. It
     * fades in only when it was hidden before. The FAB is lifted by the bar's height so it sits
     * above the bar, and it goes back to zero when the bar is hidden.
     */
    private void updateQuickAddVisibility(long taskListId) {
        if (taskListId != -1 && AppPreferences
                .isQuickAddForList(this,
                    getTaskListRepo().getByTaskListId(taskListId))) {
            if (quickAddLayout.getVisibility() != View.VISIBLE) {
                quickAddLayout.setVisibility(View.VISIBLE);
                quickAddLayout.setAlpha(0.0f);
                quickAddLayout.animate().alpha(1.0f);
            }

            float newTranslation = -getResources().getDimension(R.dimen.quick_add_height);
            addTaskButton.setTranslationY(newTranslation);
        } else {
            if (quickAddLayout.getVisibility() != View.GONE) {
                quickAddLayout.setVisibility(View.GONE);
            }

            addTaskButton.setTranslationY(0);
        }
    }

    /**
     * Lazily reads the current task list id from preferences whenever the cache holds zero, for
     * example right after switchToTaskList.
     */
    private long getCurrentTaskListId() {
        if (currentTaskListId == 0) {
            currentTaskListId = AppPreferences.getCurrentListId(context);
        }
        return currentTaskListId;
    }

    /**
     * Shows the premium dialog first, then on later calls the rate dialog. Premium needs at least
     * 10 tasks, 10 launches and 7 days since first launch; rate needs 10 days. With 12 tasks, 15
     * launches and 8 days, premium can appear but rate must wait until day 10. If sync is on or
     * premium is unavailable, premium is marked seen at once so the rate path opens. A rate dialog
     * that cannot be shown is retried from onResumeFragments.
     */
    private void showPromptDialogs() {
        rateHelpPending = false;
        if (!AppPreferences.isSeenPremiumDialog(this)) {
            if (!AppPreferences.isUserSyncEnabled(this) && TaskHelper.isPremiumAvailable()) {
                int launchCount = AppPreferences.getAppLaunches(this);
                int totalTaskCount = getTaskRepo().getAllCount();
                long firstLaunch = AppPreferences.getDaysSinceFirstLaunch(this);

                if (totalTaskCount >= 10 && launchCount >= 10 && firstLaunch >= 7) {
                    try {
                        activeDialog = new UpgradePremiumDialog();
                        activeDialog.show(getSupportFragmentManager(), "PremiumUpgradeDialog");
                        AppPreferences.setSeenPremiumDialog(this, true);
                    } catch (IllegalStateException e) {
                        Log.e("appMainActivity", "IllegalStateException");
                    }
                }
            } else {
                AppPreferences.setSeenPremiumDialog(this, true);
            }
        } else if (!AppPreferences.isSeenRateDialog(this)) {
            int launchCount = AppPreferences.getAppLaunches(this);
            int totalTaskCount = getTaskRepo().getAllCount();
            long firstLaunch = AppPreferences.getDaysSinceFirstLaunch(this);

            if (totalTaskCount >= 10 && launchCount >= 10 && firstLaunch >= 10) {
                try {
                    activeDialog = new RateMainDialog();
                    activeDialog.show(getSupportFragmentManager(), "RateDialog");
                    AppPreferences.setSeenRateDialog(this, true);
                } catch (IllegalStateException e) {
                    // Retried once fragments are resumed
                    rateHelpPending = true;
                }
            }
        }
    }

    /**
     * Builds the drawer map from task lists in priority order. When two lists share a menu id, the
     * first one keeps the key. RepoPreloadTask calls this on a background thread, and the UI
     * thread reads the result later.
     */
    private Map<Integer, Long> getTaskListIdMap() {
        if (taskListMenuIds == null) {
            taskListMenuIds = new HashMap<>();
            List<TaskList> allTaskLists = getTaskListRepo().getAllByPriority();
            for (TaskList taskList : allTaskLists) {
                if (!taskListMenuIds.containsKey(taskList.getId())) {
                    taskListMenuIds.put(taskList.getId(), taskList.getTaskListId());
                }
            }
        }

        return taskListMenuIds;
    }

    /**
     * For a task with a valid reminder outside the deleted-items list, it shows the reminder text
     * followed by the formatted remaining time. The first time this happens it also opens the
     * one-off notification warning dialog.
     */
    private void showReminderSnackbar(Task task) {
        if (task != null) {
            if (task.isReminderValid() &&
                !TaskHelper.isDeletedItemsListId(task.getSubTaskListId())) {
                String timeScale = DateUtils2
                        .formatRemainingTime(context, task.getReminderAdvanceDate());

                String message = String.format("%s%s",
                                               getString(R.string.alert_reminder_added),
                                               timeScale);

                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.main_layout), message,
                                                     Snackbar.LENGTH_LONG);

                final View snackbarView = snackbar.getView();
                final TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));

                snackbar.show();

                if (!AppPreferences.isSeenNotificationWarning(this)) {
                    activeDialog = SimpleTextDialog.newInstance(null, null);
                    activeDialog.show(getSupportFragmentManager(), "SimpleTextDialogClickable");
                    AppPreferences.setSeenNotificationWarning(this, true);
                }
            }
        }
    }

    /**
     * Returns -1 for a menu id that is not in the map. The null check never fails, because the
     * getter always creates a map.
     */
    private long getTaskListIdForMenuId(int menuId) {
        Map<Integer, Long> taskListIds = getTaskListIdMap();
        if (taskListIds != null) {
            if (taskListIds.containsKey(menuId)) {
                return taskListIds.get(menuId);
            }
        }

        return -1;
    }

    /**
     * Shows the drag-handle hint once, when the visible sub list has at least two tasks. The hint
     * icon matches the list view mode: 0, 1 and 2 each have their own handle, and any other mode
     * keeps the first one.
     */
    private void showReorderHelp() {
        SubTaskList subTaskList =
                getSubTaskListRepo()
                        .getBySubTaskListId(getCurrentSubTaskListId());

        if (subTaskList != null) {
            if (!AppPreferences.isSeenOrderHelp(this)) {
                List<Task> tasks =
                        getTaskRepo().getAllBySubTaskList(subTaskList);
                if (tasks.size() >= 2) {
                    int resId = R.drawable.ic_handle_36dp_black;
                    switch (AppPreferences.getListViewMode(this)) {
                        case 0:
                            resId = R.drawable.ic_handle_36dp_black;
                            break;
                        case 1:
                            resId = R.drawable.ic_handle_cosy_36dp_black;
                            break;
                        case 2:
                            resId = R.drawable.ic_handle_compact_36dp_black;
                            break;
                    }

                    new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                            .setTarget(R.id.help_reorder)
                            .setPrimaryText(R.string.help_reorder_title)
                            .setSecondaryText(R.string.help_reorder_message)
                            .setBackgroundColour(ColorUtils.listColor(this, subTaskList))
                            .setIcon(resId)
                            .show();

                    AppPreferences.setSeenOrderHelp(this, true);
                }
            }
        }
    }

    private TaskListRepo getTaskListRepo() {
        if (taskListRepo == null) {
            taskListRepo = new TaskListRepo(context);
        }

        return taskListRepo;
    }

    /**
     * Adds a page for the sub list, then selects its tab so the new page comes into view.
     */
    private void addSubTaskListToPager(SubTaskList subTaskList) {
        getPagerAdapter().addItem(subTaskList);

        int position = getPagerAdapter().indexOfSubTaskList(subTaskList);
        TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(position);

        if (tabLayoutTab != null) {
            tabLayoutTab.select();
        }
    }

    private TaskRepo getTaskRepo() {
        if (taskRepo == null) {
            taskRepo = new TaskRepo(context);
        }

        return taskRepo;
    }

    /**
     * Shows the swipe-to-delete hint once, as soon as the visible sub list has a task.
     */
    private void showSwipeHelp() {
        SubTaskList subTaskList =
                getSubTaskListRepo()
                        .getBySubTaskListId(getCurrentSubTaskListId());

        if (subTaskList != null) {
            if (!AppPreferences.isSeenSwipeHelp(this)) {
                List<Task> tasks =
                        getTaskRepo().getAllBySubTaskList(subTaskList);
                if (tasks.size() >= 1) {
                    int resId = R.drawable.ic_horizontal_swipe_36dp;

                    new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                            .setTarget(R.id.help_swipe)
                            .setPrimaryText(R.string.help_swipe_delete_title)
                            .setSecondaryText(R.string.help_swipe_delete_message)
                            .setBackgroundColour(ColorUtils.listColor(this, subTaskList))
                            .setIcon(resId)
                            .setAnimationInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                            .show();

                    AppPreferences.setSeenSwipeHelp(this, true);
                }
            }
        }
    }

    /**
     * The new value is the opposite of the stored flag, not of the menu item's current check
     * state. It is saved, the item is checked to match, and the page reloads so completed rows
     * appear or disappear.
     */
    private void toggleHideCompleted(MenuItem item) {
        SubTaskList currentSubTaskList = getCurrentSubTaskList();
        if (currentSubTaskList != null) {
            boolean isChecked = !currentSubTaskList.getHideCompleted();
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", isChecked);
            analytics.logEvent("hide_completed", bundle);
            currentSubTaskList.setHideCompleted(isChecked);
            getSubTaskListRepo().update(currentSubTaskList);
            item.setChecked(isChecked);
            refreshCurrentFragment();
        }
    }

    /**
     * Offers undo for uncheckCompleted. Undo completes the same Task objects again, saves them,
     * reloads the page, and refreshes the count of each distinct parent task list and the tab
     * title.
     */
    private void showUncheckSnackbar(List<Task> tasks) {
        final Snackbar snackbar = Snackbar
                .make(findViewById(R.id.main_layout),
                                             getString(R.string.alert_uncheck_completed),
                                             Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.alert_undo), v -> {
            analytics.logEvent("undo_uncheck_completed", null);
            List<Long> subTaskListIds = new ArrayList<>();
            List<Long> filteredTaskListIds = new ArrayList<>();

            for (Task task : tasks) {
                task.setCompleted(true);
                if (!subTaskListIds.contains(task.getSubTaskListId())) {
                    subTaskListIds.add(task.getSubTaskListId());
                }
            }

            getTaskRepo().updateBulk(tasks, true);
            refreshCurrentFragment();

            for (long uniqueSubTaskListId : subTaskListIds) {
                SubTaskList openSubTaskList =
                        getSubTaskListRepo()
                                .getBySubTaskListId(uniqueSubTaskListId);

                if (!filteredTaskListIds.contains(
                        openSubTaskList.getParentTaskListId())) {
                    filteredTaskListIds.add(openSubTaskList.getParentTaskListId());
                }
            }

            refreshMenuCounts(filteredTaskListIds, false);
            refreshTabTitle();
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        final View snackbarView = snackbar.getView();
        final TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    /**
     * Marks every task fetched with the flag set to true, and their sub tasks, as incomplete. A
     * normal sub list refreshes its parent and the filtered lists. A filtered list refreshes each
     * distinct parent of the affected sub lists. Both branches show the undo snackbar. A missing
     * sub list or an empty result changes nothing.
     */
    private void uncheckCompleted(long subTaskListId) {
        analytics.logEvent("uncheck_completed", null);
        SubTaskList subTaskList =
                getSubTaskListRepo()
                        .getBySubTaskListId(subTaskListId);
        List<Task> tasks = getTaskRepo().getAllBySubTaskList(subTaskList, true);


        if (subTaskList != null && tasks.size() > 0) {
            boolean refresh = false;
            boolean needsTaskListRefresh = false;

            if (subTaskList.isNotFilteredList()) {
                List<SubTask> subTasks = new ArrayList<>();
                for (Task task : tasks) {
                    task.setCompleted(false);
                    List<SubTask> taskSubTasks = getSubTaskRepo().getAllByTask(task);
                    for (SubTask subTask : taskSubTasks) {
                        subTask.setCompleted(false);
                        subTasks.add(subTask);
                    }
                    refresh = true;
                }

                getTaskRepo().updateBulk(tasks, true);
                getSubTaskRepo().updateBulk(subTasks, true);
                refreshMenuForTaskList(subTaskList.getParentTaskListId());

                List<Long> filteredTaskLists = getTaskListRepo().getFilteredTaskListIds();
                refreshMenuCounts(filteredTaskLists, false);
                needsTaskListRefresh = true;
            } else {
                List<Long> subTaskListIds = new ArrayList<>();
                List<Long> filteredTaskListIds = new ArrayList<>();
                List<SubTask> subTasks = new ArrayList<>();
                for (Task task : tasks) {
                    task.setCompleted(false);
                    List<SubTask> taskSubTasks = getSubTaskRepo().getAllByTask(task);
                    for (SubTask subTask : taskSubTasks) {
                        subTask.setCompleted(false);
                        subTasks.add(subTask);
                    }
                    if (!subTaskListIds.contains(task.getSubTaskListId())) {
                        subTaskListIds.add(task.getSubTaskListId());
                    }
                    refresh = true;
                }

                getTaskRepo().updateBulk(tasks, true);
                getSubTaskRepo().updateBulk(subTasks, true);

                for (long uniqueSubTaskListId : subTaskListIds) {
                    SubTaskList openSubTaskList =
                            getSubTaskListRepo()
                                    .getBySubTaskListId(uniqueSubTaskListId);

                    if (openSubTaskList != null) {
                        if (!filteredTaskListIds.contains(
                                openSubTaskList.getParentTaskListId())) {
                            filteredTaskListIds.add(openSubTaskList.getParentTaskListId());
                        }
                    }
                }

                refreshMenuCounts(filteredTaskListIds, false);
                needsTaskListRefresh = true;
            }

            if (needsTaskListRefresh) {
                showUncheckSnackbar(tasks);
            }

            refreshTabTitle();

            if (refresh) {
                refreshCurrentFragment();
            }
        }
    }

    /**
     * Paints one colour on the action bar, the app bar, the quick-add bar, the tab strip and the
     * drawer header. animateThemeColors calls it on every animation frame.
     */
    private void setBarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        appBarLayout.setBackgroundColor(color);
        quickAddLayout.setBackgroundColor(color);
        tabContainer.setBackgroundColor(color);

        if (getNavigationView().getHeaderCount() > 0) {
            View navigationHeaderView = getNavigationView().getHeaderView(0);
            navigationHeaderView.setBackgroundColor(color);
        }
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Applies colours immediately without animation. onCreate uses it with the colours saved last
     * time, so the screen starts in its previous colours.
     */
    private void applyThemeColors(int color, int colorDark) {
        setBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(colorDark);
        }

        TaskListFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.setSelectedDayColor(color);
        }
    }

    /**
     * Blends the app bar from its current colour to the new one over 1000 ms with ArgbEvaluator,
     * and blends the status bar the same way. Going from white to blue, the middle frame shows an
     * even mix of the two. The start colour comes from the app bar's ColorDrawable, which
     * setBarColor maintains through setBackgroundColor. The target colours are saved to
     * preferences for the next launch.
     */
    private void animateThemeColors(int newColor, int newColorDark) {
        ColorDrawable drawable = (ColorDrawable) appBarLayout.getBackground();
        int oldColor = drawable.getColor();

        ValueAnimator colorAnimation = ValueAnimator
                .ofObject(new ArgbEvaluator(), oldColor, newColor);
        colorAnimation.setDuration(1000);
        colorAnimation.addUpdateListener(animator -> setBarColor((int) animator.getAnimatedValue()));
        colorAnimation.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int oldDarkColor = getWindow().getStatusBarColor();
            ValueAnimator colorAnimationDark = ValueAnimator.ofObject(
                    new ArgbEvaluator(), oldDarkColor, newColorDark);
            colorAnimationDark.setDuration(1000);
            colorAnimationDark.addUpdateListener(
                    animator -> setStatusBarColor((int) animator.getAnimatedValue()));
            colorAnimationDark.start();
        }

        TaskListFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.setSelectedDayColor(newColor);
        }

        AppPreferences.setAppColor(this, newColor);
        AppPreferences.setAppColorDark(this, newColorDark);
    }

    /**
     * Sync results are handled from most to least drastic. Changed task lists or sub lists reload
     * everything, changed tasks refresh the pages of the sub lists they are in, and changed sub
     * tasks refresh all pages. All sets empty
     * does nothing.
     */
    @Override
    public void onAllIds(Set<Long> taskListIds, Set<Long> subTaskListIds,
                         Set<Long> subTaskListIdsOfTasks, Set<Long> taskIdsOfSubTasks) {
        if (taskListIds.size() > 0 || subTaskListIds.size() > 0) {
            reloadData();
        } else if (subTaskListIdsOfTasks.size() > 0) {
            refreshFragments(subTaskListIdsOfTasks);
        } else if (taskIdsOfSubTasks.size() > 0) {
            refreshAllFragments();
        }
    }

    /**
     * Answer from SplitQuickAddDialog. It re-reads the quick-add text. "Yes" creates one task per
     * line from the last line to the first, so "A\nB\nC" creates C, then B, then A. "No" keeps the
     * whole text as a single task. The field is cleared either way as long as text was present.
     */
    @Override
    public void onQuickAddChoice(boolean saveTasks) {
        Editable editable = quickAddText.getText();
        if (editable != null) {
            String text = editable.toString();

            if (!text.isEmpty()) {
                if (saveTasks) {
                    String[] items = text.split(System.getProperty("line.separator"));
                    for (int i = items.length - 1; i >= 0; i--) {
                        String item = items[i];
                        createTask(item);
                    }

                    analytics.logEvent("quick_add_split_yes", null);
                } else {
                    createTask(text);
                    analytics.logEvent("quick_add_split_no", null);
                }

                clearQuickAdd();
            }
        }
    }

    /**
     * Routes the main rating answer on to the positive or the negative follow-up dialog.
     */
    @Override
    public void onMainRateChoice(boolean isPositiveRate) {
        if (isPositiveRate) {
            activeDialog = new RatePositiveDialog();
            activeDialog.show(getSupportFragmentManager(), "PositiveRateDialog");
        } else {
            activeDialog = new RateNegativeDialog();
            activeDialog.show(getSupportFragmentManager(), "NegativeRateDialog");
        }
    }

    /**
     * Starts a full reload on a background task: the drawer map, drawer items, selected list and
     * counts are all rebuilt.
     */
    public void reloadData() {
        new RepoPreloadTask().execute();
    }

    /**
     * Lets other classes mark that a child activity is about to return a result, so onStop skips
     * sync-on-close.
     */
    public void setPendingResult() {
        pendingResult = true;
    }

    /**
     * For a newly completed task, a nominated done sub list takes it. A filtered page refreshes
     * the row in place, while any other page removes it. If there is no done list, the row is
     * removed only when the sub list hides completed tasks. In every case the task's list count
     * and the tab title are refreshed.
     */
    public void onTaskCompleteChanged(Task task, int position) {
        if (task.isComplete()) {
            SubTaskList subTaskList
                    = getSubTaskListRepo().getBySubTaskListId(task.getSubTaskListId());

            if (subTaskList != null) {
                SubTaskList completedSubTaskList
                        = getSubTaskListRepo().getBySubTaskListId(
                        subTaskList.getNominatedSubTaskListId());
                TaskListFragment fragment = getCurrentFragment();

                if (completedSubTaskList != null) {
                    task.setSubTaskListId(subTaskList.getNominatedSubTaskListId());
                    getTaskRepo().update(task);

                    if (fragment != null) {
                        if (getSubTaskListRepo()
                                .getBySubTaskListId(fragment.getSubTaskListId())
                                .isFilteredList()) {
                            fragment.refreshTask(task.getId(), true);
                        } else {
                            fragment.removeTask(task.getId());
                        }

                        fragment.refreshTasks();
                    }

                    refreshList(subTaskList, false);
                    refreshTabForList(completedSubTaskList);
                    refreshFragment(completedSubTaskList.getSubTaskListId());
                } else if (subTaskList.getHideCompleted()) {
                    if (fragment != null) {
                        fragment.removeTask(task.getId());
                    }
                }
            }
        }

        refreshListForTask(task, false);
        refreshTabTitle();
    }

    /**
     * Reschedules the task's alarm, then reuses onTaskAdded to reposition the row and refresh
     * counts.
     */
    public void onTaskUpdated(Task task) {
        AlarmScheduler.scheduleTaskAlarm(context, task, true);
        onTaskAdded(task);
    }

    /**
     * Opens the sub list chooser with the task's current sub list and id. The choice comes back
     * through onSubTaskListChosen.
     */
    public void showSubTaskListChooser(Task task) {
        if (task != null) {
            activeDialog = SubTaskListChooserDialog
                    .newInstance(task.getSubTaskListId(), task.getId());
            activeDialog.show(getSupportFragmentManager(), "SubTaskListChooserDialog");
        }
    }

    /**
     * Inside the deleted-items list a task and its sub tasks are deleted permanently. Anywhere
     * else the task is only marked deleted. Counts are refreshed for the task's own list and, when
     * the visible page is a different list such as a filtered one, for that list too, before the
     * undo snackbar appears.
     */
    public void deleteTask(Task task, int position) {
        AlarmScheduler.cancelTaskAlarms(this, task);
        TaskNotifications.hideTaskNotification(this, task.getId(), getTaskRepo());
        List<SubTask> subTasks = getSubTaskRepo().getAllByTask(task);

        if (TaskHelper.isDeletedItemsListId(task.getSubTaskListId())) {
            getTaskRepo().delete(task, false);
            getSubTaskRepo().deleteBulk(subTasks, false);
        } else {
            getTaskRepo().setDeleted(task);
        }

        refreshListForTask(task, false);

        SubTaskList currentSubTaskList = getCurrentSubTaskList();
        if (currentSubTaskList != null) {
            if (task.getSubTaskListId() != currentSubTaskList.getSubTaskListId()) {
                refreshList(currentSubTaskList, false);
            }
        }

        refreshTabTitle();
        showTaskDeletedSnackbar(task, position, subTasks);

        analytics.logEvent("delete_task_from_list", null);
        showNoTaskListsHelp();
    }

    /**
     * A positive rating opens the app's store page. Either answer is logged.
     */
    @Override
    public void onPositiveRateChoice(boolean rate) {
        if (rate) {
            TaskHelper.openAppInStore(context);
            analytics.logEvent("positive_rate_dialog_ok", null);
        } else {
            analytics.logEvent("positive_rate_dialog_cancel", null);
        }
    }

    /**
     * Accepting opens SubscriptionActivity with request 14. onActivityResult reloads everything
     * for that request whatever the result.
     */
    @Override
    public void onUpgradeChoice(boolean upgradeNow) {
        if (upgradeNow) {
            analytics.logEvent("premium_upgrade_dialog_ok", null);
            Intent intent = new Intent(context, SubscriptionActivity.class);
            startActivityForResult(intent, 14);
        } else {
            analytics.logEvent("premium_upgrade_dialog_cancel", null);
        }
    }

    /**
     * Reloads every page fragment the adapter holds. Null entries are skipped.
     */
    public void refreshAllFragments() {
        List<TaskListFragment> fragments = getPagerAdapter().getFragments();
        for (TaskListFragment fragment : fragments) {
            if (fragment != null) {
                fragment.refreshTasks();
            }
        }
    }

    /**
     * Moves a task to the chosen sub list. It takes the next priority value before changing sub
     * list, then saves. Both pages, both lists' counts, the current tab title and the target tab
     * title are refreshed. An unknown task id or a null choice changes nothing.
     */
    @Override
    public void onSubTaskListChosen(SubTaskList subTaskList, int taskId) {
        Task task = getTaskRepo().getById(taskId);
        if (task != null && subTaskList != null) {
            analytics.logEvent("task_moved", null);
            SubTaskList currentList
                    = getSubTaskListRepo().getBySubTaskListId(task.getSubTaskListId());

            task.setPriority(getTaskRepo().getNextPriority());
            task.setSubTaskListId(subTaskList.getSubTaskListId());
            getTaskRepo().update(task);

            refreshCurrentFragment();
            refreshFragment(subTaskList.getSubTaskListId());
            refreshList(currentList, false);
            refreshList(subTaskList, false);
            refreshTabTitle();
            refreshTabForList(subTaskList);
        }
    }

    /**
     * Reloads only the pages whose sub list id is in the set. Sync uses this for the sub lists of
     * changed tasks.
     */
    public void refreshFragments(Set<Long> listIds) {
        List<TaskListFragment> fragments = getPagerAdapter()
                .getFragments();
        for (TaskListFragment fragment : fragments) {
            if (fragment != null
                && listIds.contains(fragment.getSubTaskListId())
                ) {
                fragment.refreshTasks();
            }
        }
    }

    /**
     * Rebuilds the drawer: removes the old items, rebuilds the map, adds items again, then loads
     * counts in the background. The selected list stays as it is.
     */
    public void reloadTaskLists() {
        clearTaskListMenuIds();
        getTaskListIdMap();
        buildTaskListMenu();
        TaskCountLoader loader = new TaskCountLoader();
        loader.execute();
    }

    /**
     * This is the point where the fragment manager accepts dialogs again, so a rate dialog that
     * failed earlier is retried.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (rateHelpPending) {
            showPromptDialogs();
        }
    }

    /**
     * Sync progress and timestamp callbacks are ignored here.
     */
    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onTimestamp(long timestamp) {
    }

    /**
     * A pager position outside the adapter's range ends in the IndexOutOfBoundsException catch and
     * returns null. When no task list exists, no page is created and the result is null.
     */
    public TaskListFragment getCurrentFragment() {
        try {
            int currentPos = getPager().getCurrentItem();
            TaskListFragment fragment = getPagerAdapter().getFragmentAt(currentPos);
            // Creates the page when the adapter has not cached its fragment yet
            if(fragment == null && getTaskListRepo().getAllCount() > 0){
                fragment = (TaskListFragment) getPagerAdapter().instantiateItem(getPager(), currentPos);
            }

            return fragment;
        } catch (IndexOutOfBoundsException e) {
        }

        return null;
    }

    /**
     * Null when no page is showing or its sub list no longer exists.
     */
    public SubTaskList getCurrentSubTaskList() {
        return getSubTaskListRepo().getBySubTaskListId(getCurrentSubTaskListId());
    }

    /**
     * The sort mode is only logged here, and then the page reloads to show the new order.
     */
    @Override
    public void onSortOrderChanged(int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", mode);
        analytics.logEvent("sort_changed", bundle);
        refreshCurrentFragment();
    }

    /**
     * Moves the visible sub list under another task list. Choosing its current parent does
     * nothing. The sub list goes after the target's highest priority, takes the target's colours,
     * and its page is removed from the current pager. The target's count, the current list's
     * count, the FAB and the quick-add bar are updated afterwards.
     */
    @Override
    public void onTaskListChosen(TaskList taskList) {
        SubTaskList currentSubTaskList = getCurrentSubTaskList();
        if (currentSubTaskList != null && taskList != null) {
            if (currentSubTaskList.getParentTaskListId() == taskList.getTaskListId()) {
                return;
            }

            currentSubTaskList.setParentTaskListId(taskList.getTaskListId());
            currentSubTaskList
                    .setPriority(
                            getSubTaskListRepo()
                                    .getMaxPriority(taskList.getTaskListId()) + 1);
            currentSubTaskList.setColor(taskList.getColor());
            currentSubTaskList.setColorDark(taskList.getColorDark());
            getSubTaskListRepo().update(currentSubTaskList);

            int position = getPagerAdapter()
                    .positionOfSubTaskListId(currentSubTaskList.getSubTaskListId());
            getPagerAdapter().removeItem(position);

            refreshMenuForTaskList(taskList.getTaskListId());
            refreshCurrentList(false);
            updateFabVisibility();
            updateQuickAddVisibility(taskList.getTaskListId());
        }
    }

    /**
     * Closes the drawer, then handles the fixed entries. Request codes used: 10 new filtered list,
     * 3 new task list, 14 premium, 6 settings, 5 list order. Any other item id is treated as a
     * task list and resolved through the drawer map. An id missing from the map switches to -1,
     * the empty state.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        drawerLayout.closeDrawer(Gravity.START, true);

        switch (id) {
            case R.id.nav_deleted_items: {
                analytics.logEvent("menu_delete_items", null);
                showDeletedItems();
                break;
            }
            case R.id.nav_donate: {
                analytics.logEvent("menu_donate", null);
                Intent intent = new Intent(context, DonateDialog.class);
                intent.putExtra("sub_task_list_id", getCurrentSubTaskListId());
                startActivity(intent);
                break;
            }
            case R.id.nav_edit_task_list: {
                editTaskList(getCurrentTaskListId());
                break;
            }
            case R.id.nav_help: {
                analytics.logEvent("menu_help", null);
                TaskHelper.openHelp(context);
                break;
            }
            case R.id.nav_new_filtered_list: {
                analytics.logEvent("menu_new_filtered_list", null);
                Intent intent = new Intent(context, FilterListActivity.class);
                startActivityForResult(intent, 10);
                pendingResult = true;
                break;
            }
            case R.id.nav_new_task_list: {
                analytics.logEvent("menu_new_task_list", null);
                Intent intent = new Intent(context, TaskListDialog.class);
                startActivityForResult(intent, 3);
                break;
            }
            case R.id.nav_premium_upgrade: {
                analytics.logEvent("menu_premium_upgrade", null);
                Intent intent = new Intent(context, SubscriptionActivity.class);
                startActivityForResult(intent, 14);
                pendingResult = true;
                break;
            }
            case R.id.nav_settings: {
                analytics.logEvent("menu_settings", null);
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 6);
                pendingResult = true;
                break;
            }
            case R.id.nav_task_list_order: {
                analytics.logEvent("menu_edit_task_list", null);
                Intent intent = new Intent(context, ReorderDialog.class);
                startActivityForResult(intent, 5);
                break;
            }
            default:
                analytics.logEvent("menu_change_task_list", null);
                switchToTaskList(getTaskListIdForMenuId(id));
                item.setChecked(true);
        }

        return true;
    }

    /**
     * Dispatches child-screen results by request code: 1 new task, 2 edited task, 3 task list
     * dialog, 4 developer screen, 5 list order, 6 settings, 7 new sub list, 8 edited sub list, 9
     * sub list order, 10 filtered list, 14 subscription. Codes 4, 5, 6 and 9 reload everything on
     * success, and 14 reloads regardless of the result.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // Set for every result, so the following onResume skips one sync-on-open.
        resultReceived = true;

        if (request == 1) {
            if (result == RESULT_OK) {
                int taskId = data.getIntExtra("task_id", -1);
                Task addedTask = getTaskRepo().getById(taskId);
                onTaskAdded(addedTask);
            }
        } else if (request == 2) {
            if (result == RESULT_OK) {
                analytics.logEvent("task_updated", null);
                int taskId = data.getIntExtra("task_id", -1);
                long preSubTaskListId = data.getLongExtra("sub_task_list_id", -1);
                boolean taskDeleted = data.getBooleanExtra("task_deleted", false);
                boolean taskMoved = data.getBooleanExtra("task_moved", false);

                Task updatedTask = getTaskRepo().getById(taskId);
                SubTaskList preEditSubTaskList =
                        getSubTaskListRepo().getBySubTaskListId(preSubTaskListId);

                // A deleted task's old row position is kept for undo. A row that is not found is
                // recorded as position 0.
                if (taskDeleted) {
                    int positionToRemove = getCurrentFragment().findPosition(taskId);
                    if (positionToRemove < 0) {
                        positionToRemove = 0;
                    }
                    getCurrentFragment().removeTask(taskId);

                    if (updatedTask != null) {
                        AlarmScheduler.cancelTaskAlarms(this, updatedTask);
                        TaskNotifications.hideTaskNotification(
                                this, updatedTask.getId(), getTaskRepo());
                        List<SubTask> subTasks = getSubTaskRepo()
                                .getAllByTask(updatedTask);

                        if (TaskHelper.isDeletedItemsListId(updatedTask.getSubTaskListId())) {
                            getTaskRepo().delete(updatedTask, false);
                            getSubTaskRepo().deleteBulk(subTasks, false);
                        } else {
                            getTaskRepo().setDeleted(updatedTask);
                        }

                        showTaskDeletedSnackbar(
                                updatedTask, positionToRemove, subTasks);
                    }
                } else if (taskMoved) {
                    TaskCountLoader loader = new TaskCountLoader();
                    loader.execute();
                    showReminderSnackbar(updatedTask);

                    if (updatedTask != null &&
                        !updatedTask.isReminderEnabled()) {
                        AlarmScheduler.cancelTaskAlarms(this, updatedTask);
                        TaskNotifications.hideTaskNotification(
                                this, updatedTask.getId(), getTaskRepo());
                    }
                } else {
                    TaskListFragment fragment = getCurrentFragment();

                    if (fragment != null) {
                        showReminderSnackbar(updatedTask);

                        if (updatedTask != null &&
                            !updatedTask.isReminderEnabled()) {
                            AlarmScheduler.cancelTaskAlarms(this, updatedTask);
                            TaskNotifications.hideTaskNotification(
                                    this, updatedTask.getId(), getTaskRepo());
                        }

                        // A task completed in the editor moves to its original sub list's
                        // nominated done list, as in onTaskCompleteChanged. Without such a list,
                        // the row is removed only when that sub list hides completed tasks.
                        if (updatedTask != null && updatedTask.isComplete() && preEditSubTaskList != null) {
                            SubTaskList listToShowIn =
                                    getSubTaskListRepo().getBySubTaskListId(
                                            preEditSubTaskList.getNominatedSubTaskListId());
                            if (listToShowIn != null) {
                                updatedTask.setSubTaskListId(listToShowIn.getSubTaskListId());
                                getTaskRepo().update(updatedTask);
                                if (getSubTaskListRepo()
                                        .getBySubTaskListId(fragment.getSubTaskListId())
                                        .isFilteredList()) {
                                    fragment.refreshTask(updatedTask.getId(), true);
                                } else {
                                    fragment.removeTask(updatedTask.getId());
                                }
                                fragment.refreshTasks();
                                refreshTabForList(listToShowIn);
                                refreshFragment(listToShowIn.getSubTaskListId());
                            } else if (preEditSubTaskList.getHideCompleted()) {
                                fragment.removeTask(taskId);
                            }
                        } else {
                            TaskList currentTaskList = getCurrentTaskList();
                            // In a filtered task list, an edit can change which pages show the
                            // task, so every page reloads.
                            if (currentTaskList != null && currentTaskList.isFilteredList()) {
                                refreshAllFragments();
                            } else {
                                fragment.refreshTasks();
                            }
                        }
                    }
                }

                // Counts are refreshed for the task's list and, after a move, also for the list it
                // left.
                if (updatedTask != null &&
                    preEditSubTaskList != null &&
                    preSubTaskListId >= 0) {
                    refreshListForTask(updatedTask, false);

                    if (updatedTask.getSubTaskListId() !=
                            preEditSubTaskList.getSubTaskListId()) {
                        refreshList(preEditSubTaskList, false);
                    }

                    refreshTabTitle();
                }

                if (preEditSubTaskList != null) {
                    TaskList selectedTaskList =
                            getTaskListRepo()
                                    .getByTaskListId(getCurrentTaskListId());
                    // When the edited task's original sub list belongs to a different task list
                    // and the current list is not filtered, the view switches to that task list
                    // and checks its drawer item. It then selects the original sub list's tab
                    // unless a filtered page is showing.
                    if (preEditSubTaskList.getParentTaskListId() !=
                        getCurrentTaskListId() &&
                        selectedTaskList.isNotFilteredList()) {
                        switchToTaskList(preEditSubTaskList.getParentTaskListId());
                        int menuIndex = getMenuIndex(preEditSubTaskList.getParentTaskListId());
                        MenuItem menuItem = getNavigationView().getMenu().getItem(menuIndex);

                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                    }
                    SubTaskList viewSubTaskList =
                            getSubTaskListRepo().getBySubTaskListId(getCurrentSubTaskListId());
                    if (preSubTaskListId != getCurrentSubTaskListId() &&
                        viewSubTaskList != null &&
                        viewSubTaskList.isNotFilteredList()) {
                        selectSubTaskList(preEditSubTaskList);
                    }
                }
            }
        } else if (request == 3) {
            // Result of TaskListDialog. A missing is_update extra counts as an update. An update
            // retitles and recolours the screen, re-tints the drawer icon by passing true, and
            // refreshes all pages. A new list gets its drawer item, a first sub list, and then the
            // switch that builds its pager.
            if (result == RESULT_OK) {
                long taskListId = data.getLongExtra("task_list_id", -1);
                boolean isUpdateTaskList = data.getBooleanExtra("is_update", true);

                if (taskListId >= 0) {
                    if (isUpdateTaskList) {
                        TaskList taskList =
                                getTaskListRepo()
                                        .getByTaskListId(taskListId);
                        setActivityTitle(taskList.getTitle());
                        animateThemeColors(taskList.getColor(), taskList.getColorDark());

                        List<Long> filteredTaskListIds = new ArrayList<>();
                        filteredTaskListIds.add(taskListId);
                        refreshMenuCounts(filteredTaskListIds, true);
                        getPagerAdapter().refreshFragments();

                        analytics.logEvent("task_list_updated", null);
                    } else {
                        selectTaskList(taskListId);
                        createSubTaskList(taskListId);
                        switchToTaskList(taskListId);
                        Bundle bundle = new Bundle();
                        bundle.putInt("value", getTaskListRepo().getAllCount());
                        analytics.logEvent("new_task_list", bundle);
                    }
                }

                updateToolbarColors();
            }
        } else if (request == 4) {
            if (result == RESULT_OK) {
                reloadData();
            }
        } else if (request == 5) {
            if (result == RESULT_OK) {
                reloadData();
            }
        } else if (request == 9) {
            if (result == RESULT_OK) {
                reloadData();
            }
        } else if (request == 6) {
            if (result == RESULT_OK) {
                reloadData();
            }
        } else if (request == 7) {
            // A new sub list gets its own page and tab. A filtered one also refreshes counts,
            // since it may gather tasks from other lists.
            if (result == RESULT_OK) {
                long subTaskListId = data.getLongExtra("sub_task_list_id", -1);
                SubTaskList newSubTaskList = getSubTaskListRepo().getBySubTaskListId(
                        subTaskListId);
                addSubTaskListToPager(newSubTaskList);
                if (newSubTaskList != null) {
                    if (newSubTaskList.isFilteredList()) {
                        refreshCurrentList(false);
                    }
                }
            }
        } else if (request == 8) {
            // The edited sub list replaces the current page's item, and the tab shows its new
            // title.
            if (result == RESULT_OK) {
                long subTaskListId = data.getLongExtra("sub_task_list_id", -1);
                SubTaskList subTaskList = getSubTaskListRepo().getBySubTaskListId(
                        subTaskListId);
                getPagerAdapter().replaceItem(getPager().getCurrentItem(), subTaskList);
                refreshTabTitle();
            }
        } else if (request == 10) {
            // Result of FilterListActivity. An update replaces the current page, refreshes every
            // page, recolours to the task list's colours and re-tints its drawer icon. A new
            // filtered list is registered in the drawer and selected.
            if (result == RESULT_OK) {
                long taskListId = data.getLongExtra("task_list_id", -1);
                long subTaskListId = data.getLongExtra("sub_task_list_id", -1);
                boolean isUpdateFilterList = data.getBooleanExtra("is_update", false);

                if (taskListId >= 0) {
                    if (isUpdateFilterList) {
                        SubTaskList changedSubTaskList =
                                getSubTaskListRepo().getBySubTaskListId(subTaskListId);

                        getPagerAdapter()
                                .replaceItem(getPager().getCurrentItem(),
                                                     changedSubTaskList);
                        refreshTabTitle();
                        getPagerAdapter().refreshFragments();

                        TaskList list = getTaskListRepo().getByTaskListId(taskListId);
                        animateThemeColors(list.getColor(), list.getColorDark());
                        refreshList(changedSubTaskList, true);
                        analytics.logEvent("filtered_list_updated", null);
                    } else {
                        selectTaskList(taskListId);
                        switchToTaskList(taskListId);
                        analytics.logEvent("filtered_list_created", null);
                    }
                }
            }
        } else if (request == 14) {
            reloadData();
        }
    }

    /**
     * The show-menu-on-back preference swaps the roles of the drawer. When it is on, the first
     * back opens the drawer and a back with the drawer open goes to default handling. When it is
     * off, back closes an open drawer and otherwise goes to default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout == null) {
            drawerLayout = findViewById(R.id.drawer_layout);
        }

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            if (AppPreferences.isShowMenuOnBack(this)) {
                super.onBackPressed();
            } else {
                drawerLayout.closeDrawer(Gravity.START, true);
            }
        } else {
            if (AppPreferences.isShowMenuOnBack(this)) {
                drawerLayout.openDrawer(Gravity.START, true);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Window transition features must be requested before content is set, and the theme must be
     * chosen before setContentView inflates the layout. Theme 1 is dark and 2 is black; any other
     * value keeps the manifest theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }

        super.onCreate(savedInstanceState);

        // Stored versions below 53 with the dark-theme flag set are moved to theme value 1.
        if (AppPreferences.getAppVersion(context) < 53) {
            if(AppPreferences.isDarkTheme(context)) {
                AppPreferences.setTheme(context, 1);
            }
        }

        int theme = AppPreferences.getTheme(this);
        switch (theme) {
            case 1:
                this.setTheme(R.style.AppTheme_NoActionBar_Dark);
                break;
            case 2:
                this.setTheme(R.style.AppTheme_NoActionBar_Black);
                break;
        }

        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Tapping the toolbar opens the editor for the current task list.
        toolbar.setOnClickListener(v -> editTaskList(getCurrentTaskListId()));

        analytics = FirebaseAnalytics.getInstance(this);

        getNavigationView();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int launchedFrom = extras.getInt("launched_from", -1);
            // A widget launch finds the widget's sub list from its per-widget preference and
            // stores it as the current sub list and current list. restoreSelectedList later reads
            // that back because launchedFromWidget is set. findMenuIdForTaskList builds the drawer
            // map early here.
            if (launchedFrom == 2) {
                int widgetIdToLaunch = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                long subTaskListIdToLaunch = AppPreferences.getWidgetSubListId(context, widgetIdToLaunch);
                SubTaskList subTaskList =
                        getSubTaskListRepo().getBySubTaskListId(subTaskListIdToLaunch);
                if (subTaskList != null) {
                    AppPreferences.setCurrentSubListId(this, subTaskListIdToLaunch);
                    long taskListId = subTaskList.getParentTaskListId();
                    int menuId = findMenuIdForTaskList(taskListId);
                    AppPreferences.setCurrentList(this, menuId, taskListId);
                }

                launchedFromWidget = true;
            }
            else if (launchedFrom == 1) {
                long subTaskListIdToLaunch = extras.getLong("sub_task_list_id", -1);
                SubTaskList subTaskList =
                        getSubTaskListRepo().getBySubTaskListId(subTaskListIdToLaunch);
                if (subTaskList != null) {
                    long taskListId = subTaskList.getParentTaskListId();
                    int menuId = findMenuIdForTaskList(taskListId);
                    AppPreferences.setCurrentList(this, menuId, taskListId);
                }

                launchedFromNotification = true;
            }
        }

        appBarLayout = findViewById(R.id.app_bar_layout);

        addTaskButton = findViewById(R.id.action_add_task);
        // Opens NewTaskActivity for the visible sub list, passing the page's selected date when a
        // page exists. The result comes back as request 1.
        addTaskButton.setOnClickListener(v -> {
            Intent intent = new Intent(context, NewTaskActivity.class);
            intent.putExtra("sub_task_list_id", getCurrentSubTaskListId());
            TaskListFragment taskListFragment = getCurrentFragment();
            if (taskListFragment != null) {
                intent.putExtra("selected_date", taskListFragment.getSelectedDate());
            }
            startActivityForResult(intent, 1);
            pendingResult = true;
        });

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        FrameLayout frameLayout = findViewById(R.id.bottom_sheet);
        // The bottom sheet starts expanded.
        BottomSheetBehavior
                .from(frameLayout).setState(BottomSheetBehavior.STATE_EXPANDED);

        quickAddLayout = findViewById(R.id.quick_add_layout);

        quickAddText = findViewById(R.id.quick_add_text);
        // The keyboard's send action runs quick add and consumes the event. Other editor actions
        // fall through.
        quickAddText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onQuickAdd();
                    return true;
                }

                return false;
            }
        });

        quickAddButton = findViewById(R.id.quick_add);
        quickAddButton.setOnClickListener(v -> onQuickAdd());

        tabLayout = findViewById(R.id.tab_layout);
        tabContainer = findViewById(R.id.tab);

        getPager();
        // Tapping the selected tab again opens its editor. Selecting a tab animates to that sub
        // list's colours, remembers it as the current sub list, and syncs the hide-completed
        // check.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                editSubTaskList(getCurrentTaskListId(), getCurrentSubTaskListId());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                SubTaskList subTaskList = getCurrentSubTaskList();

                if (subTaskList != null) {
                    animateThemeColors(subTaskList.getColor(), subTaskList.getColorDark());

                    AppPreferences.setCurrentSubListId(context, subTaskList.getSubTaskListId());
                    updateHideCompletedMenu(subTaskList);
                }
            }
        });


        addSubTaskListButton = findViewById(R.id.add_sub_task_list);
        // In a filtered task list the button creates a filtered sub list through
        // FilterListActivity. Anywhere else it opens SubTaskListDialog. Both use request 7.
        addSubTaskListButton.setOnClickListener(v -> {
            TaskList currentTaskList = getCurrentTaskList();

            if (currentTaskList != null && currentTaskList.isFilteredList()) {
                analytics.logEvent("new_filtered_list", null);
                Intent intent = new Intent(this, FilterListActivity.class);
                intent.putExtra("task_list_id", currentTaskList.getTaskListId());
                intent.putExtra("sub_task_list_id", -1);
                startActivityForResult(intent, 7);
                pendingResult = true;
            } else {
                analytics.logEvent("new_sub_task_list", null);
                Intent intent = new Intent(this, SubTaskListDialog.class);
                intent.putExtra("task_list_id", getCurrentTaskListId());
                startActivityForResult(intent, 7);
            }
        });

        int version = AppPreferences.getAppVersion(this);

        // Stored versions below 35 with compact mode on are moved to list view mode "1".
        if (version < 35) {
            if (AppPreferences.isCompactMode(this)) {
                AppPreferences.setListViewMode(this, "1");
            }
        }

        // For stored versions below 45, the task list and sub list with this fixed id, when
        // present, are set to list type 1.
        if (version < 45) {
            TaskList taskList = getTaskListRepo().getByTaskListId(491702400000L);
            if (taskList != null) {
                taskList.setListType(1);
                getTaskListRepo().update(taskList);
            }

            SubTaskList subTaskList = getSubTaskListRepo()
                    .getBySubTaskListId(491702400000L);
            if (subTaskList != null) {
                subTaskList.setListType(1);
                getSubTaskListRepo().update(subTaskList);
            }
        }

        // Versions from 1 to 93 see the what's-new dialog once. A version of 0 skips it. The last
        // line depends on whether sync is already enabled.
        if (version > 0 && version < 94) {
            String whatsNewMessage = "";
            if (AppPreferences.isUserSyncEnabled(this)) {
                whatsNewMessage = String
                        .format("%s - %s\n%s", getString(R.string.premium_one_web_app_title),
                                getString(R.string.premium_one_web_app_message),
                                getString(R.string.premium_webapp_login));
            } else {
                whatsNewMessage = String
                        .format("%s - %s\n%s", getString(R.string.premium_one_web_app_title),
                                getString(R.string.premium_one_web_app_message),
                                getString(R.string.premium_upgrade));
            }

            activeDialog = MessageDialog.newInstance(
                    getString(R.string.alert_whats_new_title), whatsNewMessage);
            activeDialog.show(getSupportFragmentManager(), "SimpleTextDialog");
        }

        // Launch count and first launch feed the thresholds in showPromptDialogs. The stored
        // version is then set to 98, so each migration above, all gated below that value, runs
        // only once.
        AppPreferences.incrementAppLaunches(this);
        AppPreferences.recordFirstLaunch(this);
        AppPreferences.setAppVersion(this, 98);
        createTaskListChannel();
        createAlarmChannel();
        createSyncChannel();

        // The drawer opens on start only when the preference asks for it and the app was not
        // launched from a widget or notification.
        if (AppPreferences.isShowMenuOnOpen(this) &&
                !launchedFromWidget &&
                !launchedFromNotification) {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START, true);
            }
        }

        // Saved colours are applied at once. reloadData runs asynchronously, so selecting a list
        // and loading counts happen after onCreate returns.
        applyThemeColors(AppPreferences.getAppColor(this), AppPreferences.getAppColorDark(this));
        reloadData();
        showNoTaskListsHelp();
    }

    /**
     * Stores the menu for the visibility and tint helpers and always hides the developer settings
     * item. It then updates item visibility, the hide-completed check and the toolbar tints for
     * the current list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        if (menu != null) {
            MenuItem developerSettingsItem = menu.findItem(R.id.developer_settings);
            developerSettingsItem.setVisible(false);
        }

        updateMenuVisibility(getCurrentTaskListId());
        updateHideCompletedMenu(null);

        applyToolbarFilter(null, null);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Purges items that have been marked deleted for longer than the retention preference. With a
     * setting of 30 days, the cutoff is now minus 30 days. Task lists, sub lists, tasks and sub
     * tasks are each fetched and bulk-deleted in that order before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -AppPreferences.getRemoveDeletedItemsDays(this));
        Date requiredDate = calendar.getTime();

        List<TaskList> taskLists = getTaskListRepo().getDeletedOlderThan(requiredDate);
        getTaskListRepo().deleteBulk(taskLists, false);

        List<SubTaskList> subTaskLists = getSubTaskListRepo().getDeletedOlderThan(requiredDate);
        getSubTaskListRepo().deleteBulk(subTaskLists, false);

        List<Task> tasks = getTaskRepo().getDeletedOlderThan(requiredDate);
        getTaskRepo().deleteBulk(tasks, false);

        List<SubTask> subTasks = getSubTaskRepo().getDeletedOlderThan(requiredDate);
        getSubTaskRepo().deleteBulk(subTasks, false);

        super.onDestroy();
    }

    /**
     * Only widget launches are handled when the activity is already running. They switch to the
     * widget's task list and check its drawer item if it has one. setIntent makes getIntent return
     * the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int launchedFrom = extras.getInt("launched_from", -1);
            if (launchedFrom == 2) {
                int widgetIdToLaunch = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                long subTaskListIdToLaunch = AppPreferences.getWidgetSubListId(this, widgetIdToLaunch);
                SubTaskList startupSubTaskList =
                        getSubTaskListRepo().getBySubTaskListId(subTaskListIdToLaunch);
                if (startupSubTaskList != null) {
                    long startupTaskListId = startupSubTaskList.getParentTaskListId();
                    switchToTaskList(startupTaskListId);
                    int menuIndex = getMenuIndex(startupTaskListId);
                    if (menuIndex >= 0) {
                        getNavigationView().getMenu().getItem(menuIndex).setChecked(true);
                    }
                }
            }
        }

        setIntent(intent);
    }

    /**
     * Most actions return true here. Delete-all breaks out instead and reaches the superclass call
     * after doing its work. Deleting a sub list asks for confirmation first when that preference
     * is on. Moving a sub list requires at least two sub lists in the current task list, and the
     * chooser gets type 2 for filtered lists and 1 otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.developer_settings: {
                Intent intent = new Intent(this, DeveloperActivity.class);
                intent.putExtra("sub_task_list_id", getCurrentSubTaskListId());
                startActivityForResult(intent, 4);
                pendingResult = true;
                return true;
            }
            case R.id.action_delete_all: {
                deleteAllTasks();
                break;
            }
            case R.id.action_complete_all: {
                completeAll(getCurrentSubTaskListId());
                return true;
            }
            case R.id.action_clear_completed: {
                clearCompleted(getCurrentSubTaskListId());
                return true;
            }
            case R.id.action_uncheck_completed: {
                uncheckCompleted(getCurrentSubTaskListId());
                return true;
            }
            case R.id.action_duplicate_task_list: {
                duplicateList(getCurrentSubTaskListId());
                return true;
            }
            case R.id.action_delete_task_list: {
                if (AppPreferences.isDeleteConfirmation(context)) {
                    activeDialog = DeleteSubTaskListDialog
                            .newInstance(getCurrentSubTaskListId());
                    activeDialog
                            .show(getSupportFragmentManager(), "RemoveTaskListDialog");
                } else {
                    deleteTaskList();
                }

                return true;
            }
            case R.id.action_edit_task_list: {
                editSubTaskList(getCurrentTaskListId(), getCurrentSubTaskListId());
                return true;
            }
            case R.id.action_sort_task_list: {
                activeDialog = SortOrderDialog
                        .newInstance(getCurrentSubTaskListId());
                activeDialog.show(getSupportFragmentManager(), "SortDialog");

                return true;
            }
            case R.id.action_share_task_list: {
                shareTaskList(getCurrentSubTaskListId());
                return true;
            }
            case R.id.action_reorder_sub_task_lists: {
                analytics.logEvent("reorder_sub_task_lists", null);
                Intent intent = new Intent(context, ReorderDialog.class);
                TaskList taskList = getCurrentTaskList();
                if (taskList != null) {
                    intent.putExtra("task_list_id", taskList.getTaskListId());
                    startActivityForResult(intent, 9);
                }

                return true;
            }
            case R.id.action_move_sub_task_list: {
                analytics.logEvent("move_sub_task_list", null);
                TaskList taskList = getCurrentTaskList();
                if (taskList != null) {
                    int listCount = getSubTaskListRepo().getByParentTaskList(taskList).size();
                    if (listCount >= 2) {
                        int listType = 1;
                        if (taskList.isFilteredList()) {
                            listType = 2;
                        }
                        activeDialog = TaskListChooserDialog.newInstance(listType);
                        activeDialog
                                .show(getSupportFragmentManager(), "TaskListChooserDialog");
                    } else {
                        activeDialog = MessageDialog.newInstance(
                                getString(R.string.alert_move_sub_task_list_warning_title),
                                getString(R.string.alert_move_sub_task_list_warning_message));
                        activeDialog
                                .show(getSupportFragmentManager(), "MoveSubTaskListWarningDialog");
                    }
                }

                return true;
            }
            case R.id.action_hide_completed: {
                toggleHideCompleted(item);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the refresh receiver registered in onResume and dismisses the last dialog this
     * activity showed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }

        if (activeDialog != null) {
            activeDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page reloads on every resume, for example after returning from a child screen.
        refreshCurrentFragment();

        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadData();
            }
        };

        // Registered in onResume and unregistered in onPause, so "com.calsato.android.REFRESH"
        // broadcasts reload data only while the activity is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calsato.android.REFRESH");
        registerReceiver(resultReceiver, filter);


        if (AppPreferences.isUserSyncEnabled(context) &&
            AppPreferences.isSyncOnOpen(context)) {
            // Sync on resume is skipped once, on the resume that follows an activity result.
            if (!resultReceived &&
                    TaskHelper.isNetworkAvailable(context, AppPreferences.isSyncWifiOnly(context))) {
                SyncManager sm = new SyncManager(context, this);
                sm.sync(false);
            }
            resultReceived = false;
        }

        // Any child activity has returned by the time the activity resumes, so sync-on-close is
        // allowed again.
        pendingResult = false;

        // The premium-expired notice appears once, when the preference says to show it and it has
        // not been seen.
        if (!AppPreferences.isSeenPremiumExpired(context) &&
            AppPreferences.isShowPremiumExpired(context)) {
            activeDialog = MessageDialog.newInstance(
                    getString(R.string.alert_premium_expired),
                    getString(R.string.alert_premium_expired_warning));
            activeDialog
                    .show(getSupportFragmentManager(), "PremiumExpiredDialog");
            AppPreferences.setSeenPremiumExpired(context, true);
        }
    }

    /**
     * Refreshes all widgets with -1. Sync-on-close then runs only when sync is enabled, no child
     * result is pending and the network condition holds. It uses the application context and no
     * listener.
     */
    @Override
    public void onStop() {
        super.onStop();
        TaskHelper.updateWidgets(this, -1);

        if (AppPreferences.isUserSyncEnabled(context) &&
            AppPreferences.isSyncOnClose(context) && !pendingResult) {
            if (TaskHelper.isNetworkAvailable(context, AppPreferences.isSyncWifiOnly(context))) {
                SyncManager sm = new SyncManager(getApplicationContext(), null);
                sm.sync(false);
            }
        }
    }

    /**
     * Confirmation from DeleteSubTaskListDialog. Only a confirmed answer deletes the current sub
     * list.
     */
    @Override
    public void onDeleteConfirmed(boolean isConfirmed) {
        if (isConfirmed) {
            deleteTaskList();
        }
    }

    /**
     * Choosing to send feedback opens a feedback email. Either answer is logged.
     */
    @Override
    public void onRateResponse(boolean sendFeedback) {
        if (sendFeedback) {
            TaskHelper.sendFeedbackEmail(context, analytics, "email_feedback", "Tasks feedback", null);
            analytics.logEvent("negative_rate_dialog_ok", null);
        } else {
            analytics.logEvent("negative_rate_dialog_cancel", null);
        }
    }

    /**
     * Full reload in three steps. onPreExecute, on the UI thread, removes the drawer items and
     * drops the map. doInBackground creates the repositories and rebuilds the map off the UI
     * thread. onPostExecute adds drawer items, selects a list and starts TaskCountLoader. The map
     * must exist before buildTaskListMenu and restoreSelectedList run.
     */
    private class RepoPreloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            getTaskRepo();
            getTaskListRepo();
            getSubTaskListRepo();
            getTaskListIdMap();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            buildTaskListMenu();
            restoreSelectedList();
            TaskCountLoader loader = new TaskCountLoader();
            loader.execute();
        }
        @Override
        protected void onPreExecute() {
            clearTaskListMenuIds();
        }
    }

    /**
     * Builds the count text for every task list menu id off the UI thread, from a copy of the map
     * taken on the UI thread, which may clear or rebuild the map meanwhile. onPostExecute writes
     * the texts into the menu, and setMenuCounts skips menu ids that have no item.
     */
    private class TaskCountLoader extends AsyncTask<Void, SparseArray<String>, SparseArray<String>> {
        private final Map<Integer, Long> taskListIds = new HashMap<>(getTaskListIdMap());

        @Override
        protected SparseArray<String> doInBackground(Void... voids) {
            SparseArray<String> menuCounts = new SparseArray<>();
            // Each menu id maps to a task list id. That list's sub lists give the progress text,
            // which is stored under the menu id so setMenuCounts can find the matching drawer
            // item.
            for (int key : taskListIds.keySet()) {
                List<SubTaskList> subTaskLists = getSubTaskListRepo()
                        .getByParentTaskListId(taskListIds.get(key));

                String taskCount = TaskHelper.getProgressText(context, getTaskRepo(), subTaskLists);
                menuCounts.put(key, taskCount);
            }

            return menuCounts;
        }

        @Override
        protected void onPostExecute(SparseArray<String> menuCounts) {
            setMenuCounts(menuCounts);
        }
    }
}
