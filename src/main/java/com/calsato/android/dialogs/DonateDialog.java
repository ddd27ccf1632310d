/*
 * Shows three donation options, fills in each option's localized price once the billing manager
 * reports product details, and starts a purchase when the user taps an option. onCreate builds the
 * views and wires the listeners, then creates the BillingManager last. Product details arrive
 * later through onSkuDetails, which stores them in the three product fields that the click
 * handlers read. Until those fields are set, taps on an option do nothing. Analytics events record
 * the opening, each choice and cancelling.
 */
package com.calsato.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.billing.BillingManager;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.SubTaskListRepo;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.ColorUtils;

import java.util.List;

public class DonateDialog extends AppCompatActivity implements BillingManager.PurchaseListener {

    /**
     * Created at the end of onCreate with this activity as its listener, so onSkuDetails and
     * onPurchase are called back here.
     */
    private BillingManager billing;
    private Context context = this;
    /**
     * Null until onSkuDetails sees the matching product id; the click handler checks it before
     * launching a purchase.
     */
    private SkuDetails smallProduct;
    private SkuDetails mediumProduct;
    private SkuDetails largeProduct;

    private FirebaseAnalytics analytics;

    @Override
    public void onSkuDetails(List<SkuDetails> skuDetailsList) {
        for (final SkuDetails skuDetails : skuDetailsList) {
            final String sku = skuDetails.getSku();
            String s;
            switch (sku) {
                case "tasks_donate_98":
                    s = skuDetails.getPrice();
                    ((TextView) findViewById(R.id.donate_small_price)).setText(s);
                    smallProduct = skuDetails;
                    break;
                case "tasks_donate_249":
                    s = skuDetails.getPrice();
                    ((TextView) findViewById(R.id.donate_medium_price)).setText(s);
                    mediumProduct = skuDetails;
                    break;
                case "tasks_donate_499":
                    s = skuDetails.getPrice();
                    ((TextView) findViewById(R.id.donate_large_price)).setText(s);
                    largeProduct = skuDetails;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPurchase(final Purchase purchase) {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppPreferences.isDarkThemeActive(context)) {
            setTheme(R.style.AppTheme_UserDialog_Dark);
        }
        setContentView(R.layout.dialog_donate);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("donate_dialog_open", null);

        final Bundle extras = getIntent().getExtras();
        // -1 is used when no id is passed; the toolbar is only recolored when the lookup below
        // finds a list.
        long subTaskListId = -1;
        if (extras != null) {
            subTaskListId = extras.getLong("sub_task_list_id", -1);
        }

        final SubTaskListRepo subTaskListRepo = new SubTaskListRepo(context);
        final SubTaskList subTaskList = subTaskListRepo.getBySubTaskListId(subTaskListId);

        final TextView toolbar = findViewById(R.id.toolbar);
        if (subTaskList != null) {
            toolbar.setBackgroundColor(subTaskList.getColor());
            final int textColorId;
            final boolean isDarkColor = ColorUtils.isDarkColor(subTaskList.getColor());
            // Dark list colors get the inverse text color so the title stays readable on the
            // colored bar.
            if (isDarkColor) {
                textColorId = R.color.textColorPrimaryInverse;
            } else {
                textColorId = R.color.textColorPrimary;
            }
            toolbar.setTextColor(ContextCompat.getColor(this, textColorId));
        }

        final LinearLayout smallDonate = findViewById(R.id.donate_small);
        // Hands this tier to the billing flow, logs the choice and closes the dialog at once; a
        // tap before the price arrives does nothing.
        smallDonate.setOnClickListener(view -> {
            if (smallProduct != null) {
                billing.launchPurchaseFlow(smallProduct);
                analytics.logEvent("donate_small", null);
                finish();
            }
        });

        final LinearLayout mediumDonate = findViewById(R.id.donate_medium);
        mediumDonate.setOnClickListener(view -> {
            if (mediumProduct != null) {
                billing.launchPurchaseFlow(mediumProduct);
                analytics.logEvent("donate_medium", null);
                finish();
            }
        });

        final LinearLayout largeDonate = findViewById(R.id.donate_large);
        largeDonate.setOnClickListener(view -> {
            if (largeProduct != null) {
                billing.launchPurchaseFlow(largeProduct);
                analytics.logEvent("donate_large", null);
                finish();
            }
        });

        // In dark theme each option gets the framework's dark dialog frame as its background.
        if (AppPreferences.isDarkThemeActive(context)) {
            smallDonate.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
            mediumDonate.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
            largeDonate.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
        }

        final TextView cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> {
            analytics.logEvent("donate_cancel", null);
            finish();
        });

        // Created after all views exist, so the price labels are there when onSkuDetails writes
        // into them.
        billing = new BillingManager(this, this, "inapp");
    }
}
