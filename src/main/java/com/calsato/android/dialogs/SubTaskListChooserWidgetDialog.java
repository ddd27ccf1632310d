/*
 * Lets the user pick which sub task list a home-screen widget shows. It reads the current list id
 * and the widget id from the launching extras and lists the sub task lists, handing the current id
 * to the adapter. Picking one stores the choice for that widget, refreshes it, logs the change and
 * closes; Cancel closes without storing anything.
 */
package com.calsato.android.dialogs;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.adapter.SubTaskListSelectAdapter;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

public class SubTaskListChooserWidgetDialog extends AppCompatActivity {
    private Context context = this;
    FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppPreferences.isDarkThemeActive(this)) {
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }
        setContentView(R.layout.widget_sub_task_list_chooser_dialog);

        analytics = FirebaseAnalytics.getInstance(this);

        final Bundle extras = getIntent().getExtras();
        // Both values come from the launching extras, with -1 when a key is missing.
        final long currentSubTaskListId = extras.getLong("sub_task_list_id", -1);
        final int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        final RecyclerView recyclerView = findViewById(R.id.task_lists);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final SubTaskListSelectAdapter subTaskListAdapter = new SubTaskListSelectAdapter(this, currentSubTaskListId, false, true);
        // The listener receives the chosen list; the widget id comes from the extras read above.
        subTaskListAdapter.setListener(subTaskList -> {
            // Store the chosen sub task list for this widget and refresh it
            AppPreferences.setWidgetSubListId(context, mAppWidgetId, subTaskList.getSubTaskListId());
            // Only the widget with this id is refreshed.
            TaskHelper.updateWidgets(context, mAppWidgetId);

            final Bundle params = new Bundle();
            params.putString("widget", "Change sub task list");
            analytics.logEvent("widget", params);

            finish();
        });
        recyclerView.setAdapter(subTaskListAdapter);

        final TextView cancel = findViewById(R.id.delete_cancel);
        // Cancel leaves the widget's stored list unchanged.
        cancel.setOnClickListener(v -> finish());
    }
}
