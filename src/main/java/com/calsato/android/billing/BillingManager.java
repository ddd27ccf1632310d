/*
 * Wraps a Play Billing client for a single item type. The constructor connects, and once setup
 * succeeds it asks for details of that type's product ids and passes them to the PurchaseListener,
 * so the caller can offer a choice. The caller then passes the chosen SkuDetails to
 * launchPurchaseFlow. The billing client reports the outcome to onPurchasesUpdated, which sends
 * each purchase to handlePurchase to be consumed, acknowledged when needed, reported to the
 * listener and recorded in the supported-tasks preference. The activity is kept both to launch the
 * flow and to reach the application context for preferences.
 */
package com.calsato.android.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calsato.android.util.AppPreferences;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, SkuDetailsResponseListener {
    private BillingClient billingClient;
    private PurchaseListener listener;
    private Activity activity;

    /**
     * itemType is a BillingClient.SkuType value; ProductIds maps INAPP to the donation ids and any
     * other value to the subscription ids. Pending purchases are enabled before build, and
     * setListener(this) routes purchase results to onPurchasesUpdated.
     */
    public BillingManager(Activity activity, PurchaseListener listener, final String itemType) {
        this.activity = activity;
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The product query starts only when setup succeeds. On a failed setup or a
                // disconnect the listener never receives onSkuDetails, and nothing here
                // reconnects.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails(itemType);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        this.listener = listener;
    }

    /**
     * Asks for details of every id ProductIds lists for the type; the answer arrives later in
     * onSkuDetailsResponse.
     */
    private void querySkuDetails(String itemType) {
        final SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(ProductIds.getSkus(itemType));
        paramsBuilder.setType(itemType);

        SkuDetailsParams params = paramsBuilder.build();
        billingClient.querySkuDetailsAsync(params, BillingManager.this);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        // Only OK results are handled, so cancelled or failed flows end silently. Purchases can be
        // null even when the result is OK.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List<SkuDetails> skuDetailsList) {
        // Process the result.
        int responseCode = billingResult.getResponseCode();
        // On any non-OK code the listener hears nothing, so callers waiting for details get no
        // answer.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (listener != null) {
                listener.onSkuDetails(skuDetailsList);
            }
            for (SkuDetails skuDetails : skuDetailsList) {
            }
        }
    }

    /**
     * For every non-null purchase, a consume call is issued before its state is checked. A consume
     * that succeeds also sets the supported-tasks flag. Only PURCHASED purchases reach the
     * listener and get acknowledged; a pending one is consumed but never reported.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase != null) {
            ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    AppPreferences.setUserSupportedTasks(activity.getApplicationContext(), true);
                }
            };

            ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
            consumeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams params = consumeParamsBuilder.build();
            billingClient.consumeAsync(params, consumeResponseListener);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                listener.onPurchase(purchase);

                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgeParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    AcknowledgePurchaseResponseListener acknowledgeListener =
                            billingResult -> billingResult.getResponseCode();
                    billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
                }
                // Set at once, without waiting for the consume or acknowledge results.
                AppPreferences.setUserSupportedTasks(activity.getApplicationContext(), true);
            }
        }

    }

    /**
     * skuDetails should be one of the objects passed to onSkuDetails. The purchase result does not
     * come back from this call; it arrives in onPurchasesUpdated.
     */
    public void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams.Builder b = BillingFlowParams.newBuilder();
        b.setSkuDetails(skuDetails);
        BillingFlowParams params = b.build();
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * onSkuDetails runs once per successful detail query, and onPurchase runs for each purchase in
     * PURCHASED state.
     */
    public interface PurchaseListener {
        void onPurchase(Purchase purchase);
        void onSkuDetails(List<SkuDetails> skuDetailsList);
    }
}
