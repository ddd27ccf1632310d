/*
 * Loads the user's history of one-time (INAPP) purchases and hands it to a ProductsCallback. The
 * constructor connects a billing client, and when setup reports back it queries the purchase
 * history. The callback always gets a list, which is empty when the query returns null. Purchase
 * updates are accepted but ignored.
 */
package com.calsato.android.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class InAppProductLoader implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private ProductsCallback listener;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    public interface ProductsCallback {
        void onProductsLoaded(List<PurchaseHistoryRecord> market_order_form_items);
    }

    public InAppProductLoader(Activity activity, final ProductsCallback callback) {
        listener = callback;
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The history query runs whatever response code setup reported, not only OK.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                        (result, list) -> {
                            if (list != null) {
                                for (PurchaseHistoryRecord purchase : list) {
                                }
                                listener.onProductsLoaded(list);
                            } else {
                                listener.onProductsLoaded(new ArrayList<>());
                            }
                        }
                );
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. If the connection drops before setup finishes, the
                // callback is never called.
                Log.d("appPurchaseManager", "onBillingServiceDisconnected");
            }
        });
    }
}
