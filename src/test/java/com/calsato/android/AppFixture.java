/*
 * Keeps Robolectric tests apart by closing OrmLite's process-wide helper and setting it to null
 * before and after each test, so one test's helper never serves the next. After each test it also
 * lets pending main-looper work and the serial AsyncTask queue finish before closing. The helpers
 * create lists and tasks through the real repos with creation-time ids. They also walk view trees
 * for matching views and their texts, and waitFor polls the main looper with a bounded wait.
 */
package com.calsato.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsato.android.database.DatabaseHelper;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.database.TaskRepo;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Base of the Robolectric tests: data made for a test, waiting for the app's background work,
 * and a fresh database for each test (OrmLite keeps one helper per process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    protected Context context = RuntimeEnvironment.getApplication();

    /** Also before: a previous test's background work may have opened the helper again. */
    @Before
    public void closeDatabase() {
        // getHelper may create a helper just to close it; setHelper(null) then makes the next
        // getHelper build a new one.
        OpenHelperManager.getHelper(context, DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    /**
     * A snackbar still shown first runs out its time: the library's SnackbarManager outlives the
     * test, and a later test's snackbar would wait behind it, held only weakly, and could be lost
     * to a garbage collection. The app's AsyncTasks run one after another: one more marks the
     * end of the test's own.
     */
    @After
    public void finishBackgroundWork() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The no-op FutureTask is queued behind every earlier AsyncTask on the serial executor.
        // waitFor also idles the main looper, so their main-thread callbacks run while it waits.
        FutureTask<Void> end = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(end);
        waitFor(end::isDone);
        // Closed last, once background work is over, so no task reopens a helper after it has been
        // cleared.
        closeDatabase();
    }

    /** A task list with one sub-list, as MainActivity creates them; returns the sub-list. */
    protected SubTaskList newList(String title) {
        TaskList taskList = new TaskList(title, nextMillisecond(), 0xFF1E88E5, 0);
        new TaskListRepo(context).create(taskList);
        // Advances the clock again so the sub-list, created next, gets a later millisecond than
        // its parent.
        nextMillisecond();
        SubTaskList subTaskList = new SubTaskList(taskList);
        new SubTaskListRepo(context).create(subTaskList);
        return subTaskList;
    }

    protected Task newTask(SubTaskList list, String title) {
        nextMillisecond();
        // Notes are the empty string rather than null, which TaskItem.matchesQuery needs.
        Task task = new Task(list.getSubTaskListId(), title, "");
        new TaskRepo(context).create(task, false);
        return task;
    }

    /** The app's ids are creation times: waits for a new millisecond so that two never clash. */
    protected static long nextMillisecond() {
        // Example: called at 1000, it spins until the clock reads 1001, then reads the clock once
        // more and returns 1001 or a later value.
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
        return System.currentTimeMillis();
    }

    /** The views inside the view (itself included) that the test accepts, in layout order. */
    protected static List<View> views(View view, Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        // Pre-order, depth-first: the view itself comes before its children, which is what gives
        // layout order.
        if (wanted.test(view)) {
            found.add(view);
        }
        // The instanceof test in the loop condition ends the walk at a plain View after checking
        // it alone.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), wanted));
        }
        return found;
    }

    /** The texts of the shown views with the given id inside the view, in layout order. */
    protected static List<String> texts(View view, int id) {
        // isShown drops views hidden themselves or by any ancestor. Each match must be a TextView,
        // or the cast throws.
        return views(view, v -> v.getId() == id && v.isShown()).stream()
                .map(v -> String.valueOf(((TextView) v).getText())).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds, while background threads finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // 200 rounds with a 25 ms sleep give about 5 seconds before failing, plus the time spent
        // idling.
        for (int i = 0; i < 200; i++) {
            // Idling before each check lets callbacks that background work posted to the main
            // thread run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }
}
