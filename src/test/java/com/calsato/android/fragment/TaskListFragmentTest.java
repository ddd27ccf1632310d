/*
 * Drives MainActivity under Robolectric against tasks seeded through the fixture, reading the task
 * names shown in the current fragment's recycler view. One test types into the toolbar search and
 * checks that the rows narrow and then come back. The other turns on a list's calendar strip and
 * gives two tasks due dates. It then checks that picking a day shows only that day's task, and
 * that exactly the two due days are marked.
 */
package com.calsato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.calsato.android.AppFixture;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.example.collapsiblecalendar.CollapsibleCalendarView;
import com.jj.wancheng.R;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class TaskListFragmentTest extends AppFixture {

    @Test
    public void searchFiltersTheRowsAndClearingRestoresThem() {
        SubTaskList home = newList("Home");
        newTask(home, "Fix door");
        newTask(home, "Water plants");
        newTask(home, "Fix roof");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Rows may not be present right after setup, so the test waits for all three before
        // capturing their order; later checks compare against this captured order, not the order
        // the tasks were created in.
        waitFor(() -> names(activity).size() == 3);
        List<String> all = names(activity);

        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("fix", false);
        // The expected rows come from the captured list, so the check holds whatever order the
        // fragment sorts in. The lowercase query "fix" must still match the capitalised names.
        List<String> fixes = all.stream().filter(name -> name.startsWith("Fix")).collect(Collectors.toList());
        waitFor(() -> names(activity).equals(fixes) && fixes.size() == 2);

        // An empty query must bring back exactly the original rows, in the original order.
        searchView.setQuery("", false);
        waitFor(() -> names(activity).equals(all));
    }

    @Test
    public void calendarStripShowsThePickedDaysTasksAndDotsTheDueDays() throws Exception {
        SubTaskList home = newList("Home");
        home.setShowCalendar(true);
        new SubTaskListRepo(context).update(home);
        // The same LocalDate.now() value sets the due dates and picks the calendar days, so both
        // refer to one date.
        LocalDate today = LocalDate.now();
        due(newTask(home, "Today"), today);
        due(newTask(home, "Tomorrow"), today.plusDays(1));
        newTask(home, "Someday");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> !names(activity).isEmpty());
        CollapsibleCalendarView calendar = activity.getCurrentFragment().getView().findViewById(R.id.calendar);

        // "Someday" has no due date and is shown under neither picked day.
        calendar.selectDate(today.plusDays(1));
        waitFor(() -> names(activity).equals(Arrays.asList("Tomorrow")));
        calendar.selectDate(today);
        waitFor(() -> names(activity).equals(Arrays.asList("Today")));

        // The marked days are read from the view's private eventDays field by reflection. The set
        // must hold exactly the two due dates and nothing for the undated task.
        java.lang.reflect.Field dots = CollapsibleCalendarView.class.getDeclaredField("eventDays");
        dots.setAccessible(true);
        assertEquals(new HashSet<>(Arrays.asList(today, today.plusDays(1))), dots.get(calendar));
    }

    private void due(Task task, LocalDate day) {
        task.setDueDateEnabled(true);
        // The due day is carried by the reminder time, at noon of the given day, for example today
        // at 12:00.
        task.setReminder(day.toDateTimeAtStartOfDay().plusHours(12).toDate());
        new TaskRepo(context).update(task);
    }

    private static List<String> names(MainActivity activity) {
        // Reads the texts of the task_name views in the recycler view of whichever fragment is
        // current when called.
        return texts(activity.getCurrentFragment().getView().findViewById(R.id.recycler_view), R.id.task_name);
    }
}
