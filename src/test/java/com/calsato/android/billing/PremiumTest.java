/*
 * Drives the premium and donation screens end to end in Robolectric. It reaches the subscription
 * screen from each entry point, feeds store answers straight into the billing listeners the
 * screens own, and checks the preference flags that follow. The purchase helper grants a token on
 * the fixture server and then calls a listener's onPurchasesUpdated, so a screen sees a purchase
 * without a real store. Listeners are reached by reflection, either from a named field of a screen
 * or by scanning registered broadcast receivers. Screens are started with the intent the main
 * screen queued for a drawer item, which also takes that intent off main's queue.
 */
package com.calsato.android.billing;

import static com.calsato.android.auth.SyncTest.account;
import static com.calsato.android.auth.SyncTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.calsato.android.auth.ServerFixture;
import com.calsato.android.activities.MainActivity;
import com.calsato.android.activities.SettingsActivity;
import com.calsato.android.activities.SubscriptionActivity;
import com.calsato.android.database.TaskListRepo;
import com.calsato.android.dialogs.DonateDialog;
import com.calsato.android.dialogs.UpgradePremiumDialog;
import com.calsato.android.fragment.SubscriptionOneFragment;
import com.calsato.android.fragment.SubscriptionTwoFragment;
import com.calsato.android.util.AppPreferences;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.material.navigation.NavigationView;
import com.jj.wancheng.R;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collections;

public class PremiumTest extends ServerFixture {

    @Test
    public void opensTheUpgradeScreenFromTheDrawerTheDialogAndSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The screen is built from the drawer's own intent. Because drawer() takes that intent off
        // main's queue, the check after the dialog sees the dialog's start and not this one.
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, drawer(main, R.id.nav_premium_upgrade)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        fragment(activity, SubscriptionOneFragment.class).getView().findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());

        new UpgradePremiumDialog().show(main.getSupportFragmentManager(), "PremiumUpgradeDialog");
        // DialogFragment.show commits a fragment transaction that runs later on the main looper,
        // so the looper is idled before the latest dialog is read. The second idle lets the
        // button's handler start the activity.
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The preference's click listener is called directly with a null preference, which works
        // only while the listener ignores its argument.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, drawer(main, R.id.nav_settings)).setup().get();
        ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_key_upgrade_to_premium").getOnPreferenceClickListener().onPreferenceClick(null);
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBoughtSubscriptionTurnsSyncOn() throws JSONException {
        // The list made here gives the sync at the end a list whose uuid it must set.
        account(context, true);
        newList("Home");
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        SubscriptionTwoFragment two = fragment(activity, SubscriptionTwoFragment.class);
        waitFor(() -> two.getView().findViewById(R.id.monthly).isEnabled());
        // getField infers its return type from purchase's parameter, so the field must hold a
        // PurchasesUpdatedListener or the call throws ClassCastException.
        purchase(ReflectionHelpers.getField(two, "subscriptionManager"), "tasks_sub_one_month");
        waitFor(() -> two.getView().findViewById(R.id.next).isEnabled());
        assertTrue(AppPreferences.isUserSyncEnabled(context));

        two.getView().findViewById(R.id.next).performClick();
        activity.findViewById(R.id.sync_now).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // 27 * 86400000L is 2,332,800,000 ms, which is 27 days. The one-month plan must push the
        // expiry at least that far past now, which leaves room for shorter months and for the
        // test's own run time.
        assertTrue(AppPreferences.getPremiumExpiry(context) > System.currentTimeMillis() + 27 * 86400000L);
        assertNotNull(new TaskListRepo(context).getAll().get(0).getUuid());
    }

    @Test
    public void aPlanTappedBeforeTheStoreSentItsProductLaunchesNothing() {
        account(context, true);
        SubscriptionTwoFragment two = fragment(Robolectric.buildActivity(SubscriptionActivity.class).setup().get(), SubscriptionTwoFragment.class);
        waitFor(() -> two.getView().findViewById(R.id.monthly).isEnabled());
        // Both plan buttons are tapped and no onPurchasesUpdated follows. The yearly button
        // staying enabled and sync staying off show that the taps changed nothing.
        two.getView().findViewById(R.id.monthly).performClick();
        two.getView().findViewById(R.id.yearly).performClick();
        assertTrue(two.getView().findViewById(R.id.yearly).isEnabled());
        assertFalse(AppPreferences.isUserSyncEnabled(context));
    }

    @Test
    public void aFailedSubscriptionCallOffersARetry() throws JSONException {
        account(context, true);
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        SubscriptionTwoFragment two = fragment(activity, SubscriptionTwoFragment.class);
        waitFor(() -> two.getView().findViewById(R.id.yearly).isEnabled());
        zbn.zbc(context).zbd();
        // This purchase ends in a Connection failed dialog instead of turning sync on.
        purchase(ReflectionHelpers.getField(two, "subscriptionManager"), "tasks_sub_twelve_months");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Connection failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(AppPreferences.isUserSyncEnabled(context));

        // Back on the screen later, the unfinished purchase is offered again before the plans.
        account(context, true);
        // Without the reset, the wait below would find the first screen's dialog at once and pass
        // before the new screen shows its own.
        ShadowAlertDialog.reset();
        SubscriptionTwoFragment again = fragment(Robolectric.buildActivity(SubscriptionActivity.class).setup().get(), SubscriptionTwoFragment.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // While the unfinished purchase is on offer, the plans stay disabled. Confirming it
        // completes the purchase, turns sync on and clears the stored token.
        assertFalse(again.getView().findViewById(R.id.yearly).isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> again.getView().findViewById(R.id.next).isEnabled());
        assertTrue(AppPreferences.isUserSyncEnabled(context));
        assertNull(AppPreferences.getPurchaseToken(context));
    }

    @Test
    public void donateShowsNoProductsHereAndAPurchaseMakesASupporter() throws JSONException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DonateDialog donate = Robolectric.buildActivity(DonateDialog.class, drawer(main, R.id.nav_donate)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no products from the store, the price reads Not available and a tap leaves the
        // activity open.
        assertEquals("Not available", ((TextView) donate.findViewById(R.id.donate_small_price)).getText().toString());
        donate.findViewById(R.id.donate_small).performClick();
        assertFalse(donate.isFinishing());

        purchase(ReflectionHelpers.getField(donate, "billing"), "tasks_donate_98");
        assertTrue(AppPreferences.isUserSupportedTasks(context));
    }

    @Test
    public void settingsRestoresTheSupporterFlagFromPurchaseHistory() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Robolectric.buildActivity(SettingsActivity.class, drawer(main, R.id.nav_settings)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.isUserSupportedTasks(context));

        // The settings screen's loader is found among the registered receivers. Its listener field
        // holds the callback that receives purchase history.
        InAppProductLoader loader = billingListener(InAppProductLoader.class);
        InAppProductLoader.ProductsCallback callback = ReflectionHelpers.getField(loader, "listener");
        callback.onProductsLoaded(Collections.singletonList(new PurchaseHistoryRecord(
                "{\"productId\":\"tasks_donate_249\",\"purchaseTime\":1600000000000,\"purchaseToken\":\"token-2\"}", "sig")));
        assertTrue(AppPreferences.isUserSupportedTasks(context));
    }

    /**
     * Performs the drawer item's action on main and returns the intent it started, taking it off
     * main's queue. It returns null if nothing was started.
     */
    private static Intent drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The store's answer to a purchase flow, handed in as the billing library hands it. */
    private void purchase(PurchasesUpdatedListener billing, String sku) throws JSONException {
        // The server knows the token before the listener acts on it. For example, sku
        // tasks_sub_one_month gives token-tasks_sub_one_month.
        server.grantPurchase("token-" + sku);
        // purchaseState 0 with acknowledged false describes a fresh, unacknowledged purchase made
        // now.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":false}";
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(json, "sig")));
    }

    /** The purchases listener a billing client registered, found through its broadcast receiver. */
    private <T> T billingListener(Class<T> type) throws IllegalAccessException {
        // Only fields declared by the receiver's own class, with a declared type of exactly
        // PurchasesUpdatedListener, are read. Superclass fields and subtype-typed fields are
        // missed. The first listener of the requested class wins.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            for (Field field : wrapper.broadcastReceiver.getClass().getDeclaredFields()) {
                if (field.getType() == PurchasesUpdatedListener.class) {
                    field.setAccessible(true);
                    Object listener = field.get(wrapper.broadcastReceiver);
                    if (type.isInstance(listener)) {
                        return type.cast(listener);
                    }
                }
            }
        }
        // A missing listener fails the test and names the class it looked for.
        throw new AssertionError("no " + type.getSimpleName());
    }
}
