/*
 * Robolectric tests that drive the app's home-screen list widget from end to end. Each test builds
 * lists and tasks with the fixture's helpers, places a LargeWidget through ShadowAppWidgetManager,
 * then reads or taps the views the shadow keeps for that widget id. The widget's rows come from
 * WidgetService's factory and are laid into the widget's ListView by rows(). A tap on a widget
 * view gives back the intent of the activity it starts, and the test then builds that activity
 * with Robolectric to carry on the flow. The main looper is idled before every read, so widget
 * updates posted by the app's code have reached the hosted views.
 */
package com.calsato.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsato.android.AppFixture;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.activities.NewTaskActivity;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskRepo;
import com.calsato.android.dialogs.SubTaskListChooserWidgetDialog;
import com.calsato.android.dialogs.WidgetSettingsDialog;
import com.calsato.android.util.TaskHelper;
import com.google.android.material.tabs.TabLayout;
import com.calsato.android.util.TaskNotifications;
import com.jj.wancheng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Calendar;
import java.util.List;

/**
 * context, newList, newTask, views and waitFor are inherited from AppFixture. Each test runs on a
 * fresh instance, so the widgets shadow below belongs to that test alone.
 */
public class WidgetTest extends AppFixture {

    /**
     * Created while the test instance is built, from the fixture's context. Every widget placed
     * and read in a test goes through this one shadow.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * Idles the main looper before reading, because the providers push header changes by posted
     * updates. The result is the heading text, such as "Home (1/2)" or plain "Home".
     */
    private String title(int widgetId) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_list_title)).getText().toString();
    }

    /** The home screen's part: the widget's list shows WidgetService's rows as collection items. */
    private ListView rows(int widgetId) {
        ListView list = widgets.getViewFor(widgetId).findViewById(R.id.widget_list);
        // The intent carries the widget id the way a host would pass it, so the service builds
        // rows for that widget's chosen list.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(
                new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Follows the host's call order for a RemoteViewsFactory: onCreate runs before getCount
        // and getViewAt.
        factory.onCreate();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Marks the row as a collection child, so click fill-in intents set on its views act
            // as they do inside a hosted list. The tap tests on the checkbox and container rely on
            // this.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(context, list));
        }
        // The adapter hands back the views already applied above and ignores convertView, so each
        // position always keeps its own row.
        list.setAdapter(new ArrayAdapter<View>(context, 0, rows) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        // The ListView creates child views only when it is measured and laid out; without this
        // getChildCount stays 0 and names() comes back empty. The 1000 by 2000 px box is big
        // enough for every row these tests make.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Reads only the children the ListView has laid out, so the list must already have been
     * through rows().
     */
    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.widget_task_name)).getText().toString());
        }
        return names;
    }

    /**
     * Despite its name, this adds exactly one calendar day in the local zone and keeps the time of
     * day. For example, a reminder at 09:00 comes back as 09:00 on the next date.
     */
    private static long days(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Idles first so that work posted by a click has started its activity. getNextStartedActivity
     * takes the intent off the shadow's queue, so a second call gives the next one, or null when
     * there is none.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /**
     * performClick on the hosted view fires the pending intent set on it. The returned intent is
     * what the tests feed to Robolectric.buildActivity.
     */
    private Intent click(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        return nextStarted();
    }

    @Test
    public void placedWidgetShowsItsListWithTheCountHeadingAndTheRows() {
        // One task of two is completed, so the heading reads completed/total as 1/2. The rows are
        // compared as a set because their order is not under test.
        SubTaskList home = newList("Home");
        newTask(home, "Water plants");
        Task done = newTask(home, "Fix door");
        done.setCompleted(true);
        new TaskRepo(context).update(done);

        int widgetId = widgets.createWidget(LargeWidget.class, R.layout.large_widget);
        assertEquals("Home (1/2)", title(widgetId));
        assertEquals(Set.of("Water plants", "Fix door"), new HashSet<>(names(rows(widgetId))));
    }

    @Test
    public void tickingARowCompletesTheTaskMovesItHidesItsNotificationAndAdvancesItsRepeat() {
        SubTaskList home = newList("Home");
        SubTaskList doneList = newList("Done");
        // The nominated list is the one a completed task should move to, as the assertion on
        // subTaskListId below checks.
        home.setNominatedSubTaskListId(doneList.getSubTaskListId());
        new SubTaskListRepo(context).update(home);
        Task task = newTask(home, "Water plants");
        task.setReminderEnabled(true);
        task.setReminderRepeatType(1);
        task.setInterval(1);
        task.setReminder(Calendar.getInstance());
        new TaskRepo(context).update(task);
        // Read after the update so that due is the stored reminder time. The repeat should push
        // this value forward by one day.
        long due = task.getReminderLong();
        // The notification is shown first, so that the later null check proves the tick removed
        // it.
        TaskNotifications.showTaskNotification(context, task, new TaskRepo(context));
        int widgetId = widgets.createWidget(LargeWidget.class, R.layout.large_widget);

        // The first row is the only task. Its checkbox fires through the fill-in intent made
        // possible by the collection-child flag.
        rows(widgetId).getChildAt(0).findViewById(R.id.widget_checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Task stored = new TaskRepo(context).getById(task.getId());
        assertTrue(stored.getComplete());
        assertEquals(doneList.getSubTaskListId(), stored.getSubTaskListId());
        // The notification is looked up by the task id, so the test expects the app to post it
        // under that id.
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(task.getId()));
        // Both the stored reminder and the first scheduled alarm must land on due plus one day, so
        // the alarm is rescheduled and not left at the old time.
        assertEquals(days(due), stored.getReminderLong());
        assertEquals(days(due), shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().get(0).triggerAtTime);
        // The task has left Home for the Done list, and the expected heading then shows no count
        // at all.
        assertEquals("Home", title(widgetId));
    }

    @Test
    public void tappingARowOpensTheTaskAndTheAddButtonANewTaskInTheWidgetsList() {
        SubTaskList home = newList("Home");
        newTask(home, "Water plants");
        int widgetId = widgets.createWidget(LargeWidget.class, R.layout.large_widget);

        // Tapping the row's container opens the editor. Its intent must identify the task, which
        // the filled-in title proves.
        rows(widgetId).getChildAt(0).findViewById(R.id.widget_container).performClick();
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, nextStarted()).setup().get();
        assertEquals("Water plants", ((TextView) editor.findViewById(R.id.task_title)).getText().toString());

        // The widget's add button opens an empty editor tied to the widget's list; saving through
        // the editor's fab should add the task to Home.
        NewTaskActivity adding = Robolectric.buildActivity(NewTaskActivity.class, click(widgetId, R.id.widget_fab)).setup().get();
        ((TextView) adding.findViewById(R.id.task_title)).setText("Fix door");
        adding.findViewById(R.id.fab).performClick();
        assertEquals(2, new TaskRepo(context).getAllBySubTaskList(home).size());
        // The count changes to 0/2 only if saving in the app refreshes the widget.
        assertEquals("Home (0/2)", title(widgetId));
    }

    @Test
    public void choosingTheWidgetsListShowsItThereAndItsTitleOpensTheAppOnIt() {
        newTask(newList("Home"), "Water plants");
        newTask(newList("Work"), "Send report");
        int widgetId = widgets.createWidget(LargeWidget.class, R.layout.large_widget);

        SubTaskListChooserWidgetDialog chooser = Robolectric.buildActivity(SubTaskListChooserWidgetDialog.class,
                click(widgetId, R.id.widget_list_chooser)).setup().get();
        RecyclerView lists = chooser.findViewById(R.id.task_lists);
        // Specs of 0 mean UNSPECIFIED, so the RecyclerView measures all of its rows before layout,
        // and the loop below can find the "Work" row.
        lists.measure(0, 0);
        lists.layout(0, 0, 1000, 2000);
        for (int i = 0; i < lists.getChildCount(); i++) {
            View row = lists.getChildAt(i);
            // A row is clicked only if some TextView inside it reads exactly "Work", so the "Home"
            // row is never tapped.
            if (!views(row, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Work")).isEmpty()) {
                row.performClick();
            }
        }
        // Picking a list must close the chooser, then retarget the widget: its heading, its rows,
        // and the list its title opens.
        assertTrue(chooser.isFinishing());
        assertEquals("Work (0/1)", title(widgetId));
        assertEquals(List.of("Send report"), names(rows(widgetId)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, click(widgetId, R.id.widget_list_title)).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The tabs fill in asynchronously after setup, so the test waits before reading the
        // selected tab.
        waitFor(() -> tabs.getTabCount() > 0);
        assertEquals("Work (0/1)", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    @Test
    public void changedSettingsShowInTheWidget() {
        newTask(newList("Home"), "Water plants");
        int widgetId = widgets.createWidget(LargeWidget.class, R.layout.large_widget);

        WidgetSettingsDialog settings = Robolectric.buildActivity(WidgetSettingsDialog.class,
                click(widgetId, R.id.widget_settings)).setup().get();
        ((SeekBar) settings.findViewById(R.id.background_alpha_slider)).setProgress(255);
        ((SeekBar) settings.findViewById(R.id.list_item_alpha_slider)).setProgress(40);
        ((SeekBar) settings.findViewById(R.id.font_size)).setProgress(4);
        // The test expects one tap on this layout to hide both widget_fab and widget_add, as the
        // assertions below check.
        settings.findViewById(R.id.show_fab_button_layout).performClick();
        settings.findViewById(R.id.save).performClick();

        // The saved settings reach the widget through a posted update, so the looper must idle
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(widgetId);
        assertEquals(255, Color.alpha(((ColorDrawable) widget.findViewById(R.id.widget_background).getBackground()).getColor()));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_fab).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_add).getVisibility());
        TextView title = widget.findViewById(R.id.widget_list_title);
        // Text size is compared in pixels: the helper's size for setting 4 times scaledDensity,
        // within 0.01 for float rounding.
        assertEquals(TaskHelper.getLargeTextSize(4) * context.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
        View row = rows(widgetId).getChildAt(0).findViewById(R.id.widget_item_background);
        // The row alpha of 40 is checked apart from the background alpha of 255, so each slider
        // must reach its own view.
        assertEquals(40, Color.alpha(((ColorDrawable) row.getBackground()).getColor()));
    }

    @Test
    public void widgetFollowsATaskCompletedInTheApp() {
        SubTaskList home = newList("Home");
        newTask(home, "Water plants");
        int widgetId = widgets.createWidget(LargeWidget.class, R.layout.large_widget);
        assertEquals("Home (0/1)", title(widgetId));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The pager's pages load asynchronously, so the test waits until a complete button is
        // actually shown before tapping the first one.
        waitFor(() -> !views(main.get().findViewById(R.id.pager), v -> v.getId() == R.id.complete && v.isShown()).isEmpty());
        views(main.get().findViewById(R.id.pager), v -> v.getId() == R.id.complete && v.isShown()).get(0).performClick();
        // The heading is read only after the activity is paused and stopped, the way a user leaves
        // the app.
        main.pause().stop();
        assertEquals("Home (1/1)", title(widgetId));
    }

    @Test
    public void aWideWidgetShowsDueDatesAsTextANarrowOneAsIcons() {
        Task task = newTask(newList("Home"), "Water plants");
        task.setDueDateEnabled(true);
        new TaskRepo(context).update(task);
        int widgetId = widgets.createWidget(LargeWidget.class, R.layout.large_widget);
        // Each width is the widget's minimum width in dp as the options give it. At 300 only the
        // due text is shown, and at 200 only the icon. No width between the two is checked.
        for (int width : new int[] {300, 200}) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
            // updateAppWidgetOptions hands the new options to the provider, which then redraws the
            // rows for that width.
            AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, options);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rows(widgetId).getChildAt(0);
            assertEquals(width == 300, row.findViewById(R.id.widget_due).getVisibility() == View.VISIBLE);
            assertEquals(width == 200, row.findViewById(R.id.widget_due_icon).getVisibility() == View.VISIBLE);
        }
    }
}
