/*
 * Sync page of the subscription flow. Its button starts a SyncManager sync with this fragment as
 * listener, and the listener callbacks drive the UI. Progress moves a dashed bar whose maximum is
 * 4. onAllIds ends the sync with a completion dialog, while onTimestamp ends it with a toast
 * giving the premium expiry time. The syncing flag is cleared only by these two callbacks and
 * blocks repeat taps while a sync runs.
 */
package com.calsato.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.dashedprogressbar.DashedProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.auth.SyncManager;
import com.calsato.android.util.DateUtils2;

import java.util.Set;

public class SubscriptionSyncFragment extends Fragment implements SyncManager.SyncListener {
    private Context context;
    private DashedProgressBar progressBar;
    private boolean syncing = false;
    private FirebaseAnalytics analytics;

    /**
     * The positive button only exists once the dialog is shown, so its colour is set in the show
     * listener rather than right after create.
     */
    private void showSyncCompleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_sync);
        builder.setMessage(R.string.alert_sync_complete);
        builder.setPositiveButton(R.string.alert_ok, null);
        final AlertDialog syncCompleteDialog = builder.create();
        syncCompleteDialog.setOnShowListener(dialog ->
                syncCompleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent)));
        syncCompleteDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onProgress(int percent) {
        // Values are measured against the bar's max of 4, so a call with 2 fills half the bar.
        progressBar.setProgress(percent);
    }

    @Override
    public void onAllIds(Set<Long> taskListIds, Set<Long> subTaskListIds, Set<Long> subTaskListIdsOfTasks, Set<Long> taskIdsOfSubTasks) {
        syncing = false;
        showSyncCompleteDialog();
    }

    @Override
    public void onTimestamp(long timestamp) {
        syncing = false;
        Toast.makeText(context, String.format("%s: %s", getString(R.string.alert_premium_expired),
                DateUtils2.formatTimestamp(timestamp)), Toast.LENGTH_LONG).show();
    }

    public SubscriptionSyncFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_subscription_three, container, false);

        final TextView info = view.findViewById(R.id.info);
        // LinkMovementMethod makes links inside the text clickable.
        info.setMovementMethod(LinkMovementMethod.getInstance());

        final Button next = view.findViewById(R.id.sync_now);
        next.setOnClickListener(v -> {
            // Taps are ignored until onAllIds or onTimestamp resets the flag. A sync that ends
            // through neither callback leaves the button doing nothing.
            if (!syncing) {
                analytics.logEvent("subscription_three_sync", null);
                SyncManager sm = new SyncManager(getContext(), this);
                sm.sync(true);
                syncing = true;
            }
        });

        TextView help = view.findViewById(R.id.help);
        help.setMovementMethod(LinkMovementMethod.getInstance());

        progressBar = view.findViewById(R.id.sync_progress);
        // Each time the view is created, the bar starts empty with 4 as its maximum.
        progressBar.setMax(4);
        progressBar.setProgress(0);

        return view;
    }
}
