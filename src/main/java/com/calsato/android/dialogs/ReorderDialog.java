/*
 * Lets the user drag either the top-level task lists or the lists inside one task list into a new
 * order, choosing which by the "task_list_id" extra. An ItemTouchHelper attached to the recycler
 * view handles the dragging, and the adapter starts drags by calling startDrag back through the
 * DragStartListener interface. Save logs an event, asks the adapter to store its order and returns
 * RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package com.calsato.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.DragStartListener;
import com.calsato.android.ItemTouchCallback;
import com.calsato.android.adapter.ReorderableAdapter;
import com.calsato.android.adapter.ReorderableSubTaskListAdapter;
import com.calsato.android.adapter.ReorderableTaskListAdapter;
import com.calsato.android.util.AppPreferences;

public class ReorderDialog extends AppCompatActivity implements DragStartListener {
    private ItemTouchHelper itemTouchHelper;
    /**
     * Kept so both buttons return the launching intent, with its extras, as the result data.
     */
    Intent intent;
    FirebaseAnalytics analytics;

    @Override
    public void startDrag(final RecyclerView.ViewHolder viewHolder) {
        // Relies on itemTouchHelper having been set in onCreate before the adapter asks for a
        // drag.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect when the window is
        // created.
        if (AppPreferences.isDarkThemeActive(this)) {
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reorder_dialog);

        analytics = FirebaseAnalytics.getInstance(this);

        intent = getIntent();
        final Bundle extras = intent.getExtras();
        long subTaskListId = -1;
        if (extras != null) {
            subTaskListId = extras.getLong("task_list_id", -1);
        }

        final TextView titleView = findViewById(R.id.title);
        final RecyclerView recyclerView = findViewById(R.id.reorder_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final ReorderableAdapter reorderableAdapter;
        final String analyticsTitle;
        // A missing or negative id selects the top-level list adapter; any id of 0 or more
        // reorders that list's sub lists. The title and the analytics event name are chosen with
        // it.
        if (subTaskListId < 0) {
            reorderableAdapter = new ReorderableTaskListAdapter(this, this);
            titleView.setText(R.string.alert_task_list_reorder_title);
            analyticsTitle = "task_list_order_changed";
        } else {
            reorderableAdapter = new ReorderableSubTaskListAdapter(this, this, subTaskListId);
            titleView.setText(R.string.alert_sub_task_list_reorder_title);
            analyticsTitle = "sub_task_list_order_changed";
        }
        recyclerView.setAdapter(reorderableAdapter);

        // The callback is built on the same adapter that the recycler view shows, so drags act on
        // those rows.
        final ItemTouchHelper.Callback callback = new ItemTouchCallback(reorderableAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        final TextView cancel = findViewById(R.id.task_list_order_cancel);
        cancel.setOnClickListener(view -> {
            setResult(RESULT_CANCELED, intent);
            finish();
        });

        final TextView save = findViewById(R.id.task_list_order_save);
        // Logs the event chosen above, then has the adapter save its current order before
        // reporting success.
        save.setOnClickListener(view -> {
            analytics.logEvent(analyticsTitle, null);
            reorderableAdapter.saveOrder();
            setResult(RESULT_OK, intent);
            finish();
        });
    }
}
