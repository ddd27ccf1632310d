/*
 * Drives one subscription step in which a Google account is signed in and a monthly or yearly plan
 * is chosen. A silent or interactive sign-in passes the account's id token to FetchUserTask, and
 * onUserReceived then either enables Next, offers a retry, or unlocks the two plan rows.
 * BillingManager feeds prices and products into onSkuDetails, and a tapped row starts a purchase.
 * onPurchase hands the purchase to SignInTask, whose result arrives in onSignInResult. Every
 * handler reads context and analytics, which onAttach sets before the framework calls
 * onCreateView.
 */
package com.calsato.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.activities.SubscriptionActivity;
import com.calsato.android.auth.FetchUserTask;
import com.calsato.android.auth.ReportErrorTask;
import com.calsato.android.auth.SignInTask;
import com.calsato.android.auth.dto.UserInfo;
import com.calsato.android.billing.BillingManager;
import com.calsato.android.util.AppPreferences;
import com.calsato.android.util.TaskHelper;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class SubscriptionTwoFragment extends Fragment implements BillingManager.PurchaseListener,
        FetchUserTask.FetchUserListener, SignInTask.SignInListener {
    /**
     * Set in onAttach and shared by dialogs, preferences, analytics and the background tasks.
     */
    private Context context;
    private BillingManager subscriptionManager;
    private TextView monthlyPriceView, yearlyPriceView, emailView, titleTwoView, monthlyTitleView, yearlyTitleView;
    private Button nextButton;
    private LinearLayout monthlyLayout, yearlyLayout;
    private SignInButton signInButton;
    /**
     * Null until onSkuDetails receives an entry with the matching SKU id, and replaced if a later
     * entry has the same id.
     */
    private SkuDetails monthlyProduct, yearlyProduct;
    private FirebaseAnalytics analytics;

    /**
     * Binds the views and sets the start state: sign-in is enabled, while both plans and Next are
     * disabled until onUserReceived or onSignInResult enables them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_two, container, false);
        monthlyPriceView = view.findViewById(R.id.monthly_price);
        yearlyPriceView = view.findViewById(R.id.yearly_price);
        emailView = view.findViewById(R.id.email_address);
        titleTwoView = view.findViewById(R.id.title_two);
        monthlyTitleView = view.findViewById(R.id.monthly_title);
        yearlyTitleView = view.findViewById(R.id.yearly_title);

        monthlyLayout = view.findViewById(R.id.monthly);
        monthlyLayout.setOnClickListener(view1 -> {
            analytics.logEvent("subscription_two_monthly", null);
            // The product is read at click time, so it is whatever onSkuDetails last stored for
            // this plan. A tap before the product is known is logged and launches no purchase.
            if (monthlyProduct != null) {
                subscriptionManager.launchPurchaseFlow(monthlyProduct);
            }
        });
        yearlyLayout = view.findViewById(R.id.yearly);
        yearlyLayout.setOnClickListener(view1 -> {
            analytics.logEvent("subscription_two_yearly", null);
            if (yearlyProduct != null) {
                subscriptionManager.launchPurchaseFlow(yearlyProduct);
            }
        });
        // In the light theme both rows keep the background set by the layout.
        if (AppPreferences.isDarkThemeActive(context)) {
            monthlyLayout.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
            yearlyLayout.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
        }

        nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(view1 -> {
            analytics.logEvent("subscription_two_next", null);
            // The host activity must be a SubscriptionActivity for this cast, and a detached
            // fragment gets null and does not change the page.
            SubscriptionActivity activity = (SubscriptionActivity) getActivity();
            if (activity != null) {
                activity.setCurrentPage(2);
            }
        });

        // Registers this fragment as the listener, so prices arrive in onSkuDetails and completed
        // purchases in onPurchase.
        subscriptionManager = new BillingManager(getActivity(), this, "subs");

        signInButton = view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(view12 -> {
            analytics.logEvent("subscription_two_sign_in", null);
            // Request code 13 is the value that onActivityResult checks.
            startActivityForResult(GoogleSignIn.getClient(context, TaskHelper.getSignInOptions()).getSignInIntent(), 13);
        });

        signInButton.setEnabled(true);
        monthlyLayout.setEnabled(false);
        yearlyLayout.setEnabled(false);
        nextButton.setEnabled(false);

        // Only a task that has already succeeded is handled here. A pending or failed task is not
        // awaited, so the user then has to tap the sign-in button.
        Task<GoogleSignInAccount> task = GoogleSignIn.getClient(context, TaskHelper.getSignInOptions()).silentSignIn();
        if (task.isSuccessful()) {
            // The user has already signed in previously
            GoogleSignInAccount signInAccount = task.getResult();
            if (signInAccount != null) {
                emailView.setText(signInAccount.getEmail());
                AppPreferences.setUserEmail(context, signInAccount.getEmail());
                new FetchUserTask(context, this, signInAccount.getIdToken()).start();
            } else {
                // Shown when the succeeded task holds no account.
                emailView.setText("Null");
            }
        }

        TextView agreementTextView = view.findViewById(R.id.agreement);
        // Makes the links in the agreement text respond to taps.
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    /**
     * getResult(ApiException.class) throws on failure. On success it follows the same steps as the
     * silent path in onCreateView, and on failure it logs the status code, shows it in place of
     * the email and reports it.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
            if (signInAccount != null) {
                emailView.setText(signInAccount.getEmail());
                AppPreferences.setUserEmail(context, signInAccount.getEmail());
                new FetchUserTask(context, this, signInAccount.getIdToken()).start();
            }
        } catch (ApiException e) {
            Log.e("appSubscriptionTwo", String.format("signInResult: failed code=%s, checkout %s for details", e.getStatusCode(), "https://developers.google.com/android/reference/com/google/android/gms/common/api/CommonStatusCodes"));
            emailView.setText(String.format("Error (statusCode: %s)", e.getStatusCode()));
            new ReportErrorTask(context, String.format("signInResult: failed code=%s", e.getStatusCode()), e).execute();
        }
    }

    /**
     * message is a string resource id. The positive button has no listener, so it only dismisses
     * the dialog.
     */
    private void showErrorDialog(int message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.alert_error_title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.alert_help_ok, null);
        AlertDialog dialog = alertDialog.create();
        // The buttons only exist once the dialog is shown, so the accent colour is applied in the
        // show listener.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });
        dialog.show();
    }

    /**
     * The retry runs SignInTask again with the saved token and SKU, which are the same two values
     * onPurchase passes. A failed retry lands in onSignInResult again and can reopen this dialog.
     */
    private void showRetryDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.alert_retry_title);
        alertDialog.setMessage(R.string.alert_retry_message);
        alertDialog.setPositiveButton(R.string.alert_retry_ok, (dialog, which) -> {
            analytics.logEvent("subscription_two_retry_ok", null);
            String token = AppPreferences.getPurchaseToken(context);
            // Despite the variable name, this holds the stored purchase SKU.
            String savedPassword = AppPreferences.getPurchaseSku(context);
            SignInTask signInTask = new SignInTask(context, token, savedPassword, SubscriptionTwoFragment.this);
            signInTask.start();
        });
        alertDialog.setNegativeButton(R.string.alert_cancel, (dialog, which) -> analytics.logEvent("subscription_two_retry_cancel", null));
        AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            button.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        });
        dialog.show();
    }

    /**
     * Only the first SKU of the purchase is sent, and any others are ignored. The outcome arrives
     * in onSignInResult.
     */
    @Override
    public void onPurchase(Purchase purchase) {
        // User has purchased a subscription
        SignInTask signInTask = new SignInTask(
                context,
                purchase.getPurchaseToken(),
                purchase.getSkus().get(0),
                SubscriptionTwoFragment.this);
        signInTask.start();
    }

    /**
     * A null userInfo means the fetch failed and leads to the error dialog. Otherwise the sign-in
     * button is disabled, and the subscription flag picks the branch.
     */
    @Override
    public void onUserReceived(final UserInfo userInfo) {
        if (userInfo != null) {
            analytics.logEvent("subscription_two_create_user", null);

            signInButton.setEnabled(false);

            if (userInfo.subscriptionValid) {
                nextButton.setEnabled(true);
                monthlyLayout.setEnabled(false);
                yearlyLayout.setEnabled(false);

                //Enable cloud sync
                AppPreferences.setUserSyncEnabled(context, true);

                // Store the subscription expiry date
                AppPreferences.setPremiumExpiry(context, userInfo.subscriptionExpiry);
            } else {
                // A stored token and SKU with no completed flag point to a purchase the server has
                // not taken yet. The retry re-sends it instead of unlocking the plans for a second
                // purchase.
                if (!AppPreferences.isPurchaseComplete(context) &&
                        AppPreferences.getPurchaseToken(context) != null && AppPreferences.getPurchaseSku(context) != null) {

                    showRetryDialog();
                } else {
                    // The user has no subscription, so we need to unlock the subscription screen
                    titleTwoView.setBackgroundResource(R.color.colorPrimary);
                    // The title colours change together with enabling the rows, which marks the
                    // plans as selectable.
                    monthlyTitleView.setBackgroundResource(R.color.colorPrimary);
                    yearlyTitleView.setBackgroundResource(R.color.colorPrimary);
                    monthlyLayout.setEnabled(true);
                    yearlyLayout.setEnabled(true);
                }
            }

        } else {
            analytics.logEvent("subscription_two_create_user_error", null);
            showErrorDialog(R.string.alert_error_creating_user);
        }
    }

    /**
     * Only the two known SKU ids are used, and other entries are skipped. An empty list changes
     * nothing. Prices are shown even while the rows are still disabled.
     */
    @Override
    public void onSkuDetails(List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            switch (details.getSku()) {
                case "tasks_sub_one_month":
                    monthlyPriceView.setText(details.getPrice());
                    monthlyProduct = details;
                    break;
                case "tasks_sub_twelve_months":
                    yearlyPriceView.setText(details.getPrice());
                    yearlyProduct = details;
                    break;
            }
        }
    }

    /**
     * Only request code 13 is handled. If the user cancels, for example, RESULT_CANCELED (0) shows
     * "Error (resultCode: 0)".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInResult(task);
                } else {
                    emailView.setText(String.format("Error (resultCode: %s)", resultCode));
                }
                break;
        }
    }

    /**
     * Success mirrors the valid-subscription branch of onUserReceived, except that no expiry is
     * stored. Failure uses the same pending-purchase test to choose between a retry and the error
     * dialog.
     */
    @Override
    public void onSignInResult(boolean signInSuccess) {
        // Enable the 'Next' button
        if (signInSuccess) {
            analytics.logEvent("subscription_two_subscription_success", null);
            nextButton.setEnabled(true);
            monthlyLayout.setEnabled(false);
            yearlyLayout.setEnabled(false);

            // Enable cloud sync
            AppPreferences.setUserSyncEnabled(context, true);

            // Both premium-expired flags are cleared once a subscription succeeds.
            AppPreferences.setShowPremiumExpired(context, false);
            AppPreferences.setSeenPremiumExpired(context, false);
        } else {
            if (!AppPreferences.isPurchaseComplete(context) &&
                    AppPreferences.getPurchaseToken(context) != null &&
                    AppPreferences.getPurchaseSku(context) != null) {
                analytics.logEvent("subscription_two_subscription_retry", null);
                showRetryDialog();
            } else {
                analytics.logEvent("subscription_two_subscription_error", null);
                showErrorDialog(R.string.alert_error_creating_user);
            }
        }
    }

    /**
     * Assigning analytics and context here makes them available to the views and callbacks created
     * afterwards.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
        this.context = context;
    }
}
