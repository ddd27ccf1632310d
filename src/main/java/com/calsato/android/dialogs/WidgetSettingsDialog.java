/*
 * Activity that edits one home-screen widget's display settings: background alpha, list-item
 * alpha, font size, and two add-button toggles. onCreate reads the widget id from the intent and
 * loads each control's current value from AppPreferences for that id. Each change only logs an
 * analytics event; nothing is stored until Save. Save writes all five values for the widget id,
 * finishes, and asks TaskHelper to refresh the widget. Cancel finishes without writing anything.
 */
package com.calsato.android.dialogs;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.CompoundButtonCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.TaskHelper;

/**
 * Widget display settings dialog activity
 */
public class WidgetSettingsDialog extends AppCompatActivity {

    /**
     * Created in onCreate and used by every change listener below.
     */
    FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (AppPreferences.isDarkThemeActive(this)) {
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }

        setContentView(R.layout.widget_settings_dialog);

        // ...and create a Firebase Analytics instance
        analytics = FirebaseAnalytics.getInstance(this);

        // Every preference read and write below is keyed by this id; -1 is used when the extra is
        // absent.
        int widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        //===============================================
        // Background alpha
        //===============================================
        AppCompatSeekBar backgroundAlphaSlider = findViewById(R.id.background_alpha_slider);
        // Progress is set before the listener is attached, so loading the stored value does not
        // log an event.
        backgroundAlphaSlider.setProgress(AppPreferences.getWidgetBackgroundAlpha(this, widgetId));
        backgroundAlphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Analytics
                Bundle params = new Bundle();
                // Runs on every progress step while dragging, and fromUser is ignored, so a single
                // drag can log many events.
                params.putInt("value", progress);
                analytics.logEvent("widget_background_alpha_changed", params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //===============================================
        // List item alpha
        //===============================================
        AppCompatSeekBar listAlphaSlider = findViewById(R.id.list_item_alpha_slider);
        // Loaded before its listener is attached, like the background slider, so the initial value
        // is not logged.
        listAlphaSlider.setProgress(AppPreferences.getWidgetListAlpha(this, widgetId));
        listAlphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Analytics
                Bundle params = new Bundle();
                params.putInt("value", progress);
                analytics.logEvent("widget_list_alpha_changed", params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //===============================================
        // Show/hide add Fab button option
        //===============================================
        LinearLayout fabButtonLayout = findViewById(R.id.show_fab_button_layout);
        final AppCompatCheckBox fabButtonToggle = findViewById(R.id.show_fab_button);
        // The whole row acts as the control: a click flips the checkbox and logs its new state.
        fabButtonLayout.setOnClickListener(v -> {
            boolean selected = !fabButtonToggle.isChecked();
            fabButtonToggle.setChecked(selected);
            // Analytics
            Bundle params = new Bundle();
            params.putBoolean("value", selected);
            analytics.logEvent("widget_show_add_changed", params);
        });

        //===============================================
        // Move add option
        //===============================================
        LinearLayout moveAddLayout = findViewById(R.id.move_add_button_layout);
        final AppCompatCheckBox moveAddToggle = findViewById(R.id.move_add_button);
        // Same row-click toggle as the add-button option, logged under its own event name.
        moveAddLayout.setOnClickListener(v -> {
            boolean selected = !moveAddToggle.isChecked();
            moveAddToggle.setChecked(selected);
            // Analytics
            Bundle params = new Bundle();
            params.putBoolean("value", selected);
            analytics.logEvent("widget_move_add_changed", params);
        });

        //===============================================
        // Widget font size
        //===============================================
        final AppCompatSeekBar fontSizeSlider = findViewById(R.id.font_size);
        // The stored font size becomes the slider's progress; Save writes the slider's progress
        // back unchanged.
        fontSizeSlider.setProgress(AppPreferences.getWidgetFontSize(this, widgetId));
        fontSizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Analytics
                Bundle params = new Bundle();
                params.putInt("value", progress);
                analytics.logEvent("widget_font_size_changed", params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        //===============================================
        // Programmatically set checkbox tint
        //===============================================
        CompoundButtonCompat.setButtonTintList(fabButtonToggle, ColorUtils.taskListColorStates(this));
        // Both checkboxes get the same color-state tint so they match the app's list colors.
        CompoundButtonCompat.setButtonTintList(moveAddToggle, ColorUtils.taskListColorStates(this));

        //===============================================
        // Update the checkbox state
        //===============================================
        fabButtonToggle.setChecked(AppPreferences.isWidgetShowFab(this, widgetId));
        // The checkboxes have no change listeners of their own, so loading their stored state logs
        // nothing; only row clicks log.
        moveAddToggle.setChecked(AppPreferences.isWidgetMoveAdd(this, widgetId));

        //===============================================
        // Save action
        //===============================================
        TextView save = findViewById(R.id.save);
        // Every control is read at click time, so only the final values are stored. The activity
        // finishes first and the widget refresh follows.
        save.setOnClickListener((v -> {

            // Update background alpha
            AppPreferences.setWidgetBackgroundAlpha(this, widgetId, backgroundAlphaSlider.getProgress());
            // Update list alpha
            AppPreferences.setWidgetListAlpha(this, widgetId, listAlphaSlider.getProgress());
            // Update show fab button
            AppPreferences.setWidgetShowFab(this, widgetId, fabButtonToggle.isChecked());
            // Update move add option
            AppPreferences.setWidgetMoveAdd(this, widgetId, moveAddToggle.isChecked());
            // Update font size
            AppPreferences.setWidgetFontSize(this, widgetId, fontSizeSlider.getProgress());

            // Close the dialog, then update the widget
            finish();

            // Update widget
            TaskHelper.updateWidgets(this, widgetId);

        }));

        //===============================================
        // Cancel action
        //===============================================
        TextView cancel = findViewById(R.id.cancel);
        // Stored settings stay untouched; slider and checkbox changes made here were only logged.
        cancel.setOnClickListener(v -> {
            finish();
        });

        //===============================================
        // Disable state list animators for Lollipop+
        //===============================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStateListAnimator only exists from API 21, hence the version guard.
            save.setStateListAnimator(null);
            cancel.setStateListAnimator(null);
        }
    }
}
