/*
 * First page of the subscription flow. When the next button is tapped, it logs an analytics event
 * and asks the host SubscriptionActivity to show page 1. The analytics instance is fetched in
 * onAttach, so it exists before any click can happen.
 */
package com.calsato.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.activities.SubscriptionActivity;

public class SubscriptionOneFragment extends Fragment {
    private FirebaseAnalytics analytics;

    public SubscriptionOneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_subscription_one, container, false);

        final Button next = view.findViewById(R.id.next);
        next.setOnClickListener(v -> {
            analytics.logEvent("subscription_one_next", null);
            // The cast assumes the host is SubscriptionActivity; any other host throws
            // ClassCastException here. A null activity, once detached, just skips the page change.
            final SubscriptionActivity activity = (SubscriptionActivity) getActivity();
            if (activity != null) {
                activity.setCurrentPage(1);
            }
        });

        return view;
    }
}
