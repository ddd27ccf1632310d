/*
 * Checks what MainActivity shows at launch from seeded lists and tasks: drawer entries with their
 * counts, the selected tab and the task rows on the pager, and that launch extras choose the list
 * to open over the default list.
 */
package com.calsato.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.calsato.android.AppFixture;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.util.AppPreferences;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jj.wancheng.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppFixture {

    @Test
    public void opensWithTheListsTheirTabsAndTasks() {
        SubTaskList home = newList("Home");
        newTask(home, "Water plants");
        newTask(home, "Fix door");
        newList("Work");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> texts(activity.findViewById(R.id.pager), R.id.task_name).size() == 2);

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            View count = drawer.getItem(i).getActionView();
            // A space and the count view's text are appended to each title, so a count view
            // showing nothing gives "Work " with a trailing space, while items without a count
            // view keep the bare title.
            titles.add(drawer.getItem(i).getTitle() + (count == null ? "" : " " + ((TextView) count).getText()));
        }
        assertTrue(titles.toString(), titles.contains("Home 0/2") && titles.contains("Work "));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The tab shows the completed and total counts in brackets: none of Home's two tasks is
        // done.
        assertEquals("Home (0/2)", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertTrue(texts(activity.findViewById(R.id.pager), R.id.task_name).contains("Fix door"));
    }

    @Test
    public void aNotificationOpensItsOwnListOverTheDefaultList() {
        SubTaskList home = newList("Home");
        SubTaskList work = newList("Work");
        AppPreferences.setDefaultList(context, home.getParentTaskListId());

        // The extras ask for Work while the default list preference is Home, so the selected tab
        // must be Work.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("launched_from", 1).putExtra("sub_task_list_id", work.getSubTaskListId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() > 0);
        assertEquals("Work", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
    }
}
