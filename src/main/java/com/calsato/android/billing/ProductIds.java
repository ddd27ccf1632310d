/*
 * Maps a billing item type to the fixed product ids to query: INAPP gets the three donation ids,
 * and any other value gets the two subscription ids. A null type throws on equals.
 */
package com.calsato.android.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

public class ProductIds {
    private static final String[] inAppSkus = {"tasks_donate_98", "tasks_donate_249", "tasks_donate_499"};
    private static final String[] subscriptionSkus = {"tasks_sub_one_month", "tasks_sub_twelve_months"};

    static List<String> getSkus(String itemType) {
        if (itemType.equals(BillingClient.SkuType.INAPP)) {
            return Arrays.asList(inAppSkus);
        } else {
            return Arrays.asList(subscriptionSkus);
        }
    }
}
