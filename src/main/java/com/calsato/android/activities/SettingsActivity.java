/*
 * Sets up the settings screen: applies the dark theme when enabled, shows an up arrow that closes
 * the screen, puts SettingsFragment in the content area, and refreshes two stored preference
 * flags. The calendar flag is stored before the fragment is attached. The tasks flag is set at
 * most once and then left alone.
 */
package com.calsato.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jj.wancheng.R;
import com.calsato.android.billing.InAppProductLoader;
import com.calsato.android.fragment.SettingsFragment;
import com.calsato.android.util.AppPreferences;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppPreferences.isDarkThemeActive(this)) {
            setTheme(R.style.AppTheme_Dark);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        AppPreferences.setShowCalendar(this, AppPreferences.hasCalendarList(this));

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        // Sets the flag straight away when sync is on. Otherwise it is set only if the product
        // loader's callback gets a non-empty list. If the list is empty, the flag stays false and
        // the check runs again next time.
        if (!AppPreferences.isUserSupportedTasks(this)) {
            if (AppPreferences.isUserSyncEnabled(this)) {
                AppPreferences.setUserSupportedTasks(this, true);
            } else {
                new InAppProductLoader(this, productDetailsList -> {
                    if (productDetailsList.size() > 0) {
                        AppPreferences.setUserSupportedTasks(this, true);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled above; it finishes this activity rather than
        // navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
