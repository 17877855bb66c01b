/*
 * Lets the user unlock features either by buying an annual subscription through BillingManager or
 * by watching rewarded video ads. onCreate wires both buttons, initializes mobile ads, starts
 * loading a rewarded video and creates the billing manager with the inner BillingListener.
 * onResume asks for purchases again whenever billing reports OK. Earned rewards raise an in-memory
 * counter that is written to a preference, while purchase callbacks store purchase times in
 * preferences, show a snackbar and upload annual payments through CloudClient. Each user step is
 * also logged as a MobclickAgent analytics event.
 */
package com.privilia.android.chinahiking;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.privilia.android.chinahiking.billing.BillingManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class RewardActivity extends AppCompatActivity
        implements View.OnClickListener, RewardedVideoAdListener {
    /**
     * Tag shared by every Log call in this activity.
     */
    private static final String mTAG = "ChinaHiking";

    /**
     * Set in onCreate before the billing manager exists, so BillingListener callbacks and
     * analytics calls can use it.
     */
    private RewardActivity activity; //save the context of the class itself
    private BillingManager billingManager;
    /**
     * Used only to upload annual subscription payments from onPurchasesUpdated.
     */
    private CloudClient analyticsReporter;

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Rewards earned by this activity instance; it starts at 0 for each new instance, and
     * recordReward stores this session count rather than adding to a value read back from
     * preferences.
     */
    private int rewardCount;

    public RewardActivity() {
        rewardCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        // Color the status bar on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        activity = this;
        analyticsReporter = new CloudClient(this);

        findViewById(R.id.btnSubscribe).setOnClickListener(this);
        findViewById(R.id.btnWatchVideo).setOnClickListener(this);

        // Use an activity context to get the rewarded video instance.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // The listener is attached before the first loadRewardedAd call so load callbacks already
        // reach this activity.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // Loading starts at creation so the watch button is likely to find an ad ready.
        loadRewardedAd();

        // BillingListener turns connection and purchase events into preference updates; a
        // connection triggers refreshPurchases.
        billingManager = new BillingManager(activity, new BillingListener());
    }

    @Override
    protected void onDestroy() {
        // The instance is nulled after destroy so loadRewardedAd's null check blocks any later
        // load.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(this);
            mRewardedVideoAd = null;
        }

        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
        Log.d(mTAG, "Reward:onDestroy---");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        mRewardedVideoAd.pause(this);  // for Reward video
        Log.d(mTAG, "Reward: onPause()---");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause for analytics session tracking.
        MobclickAgent.onResume(activity);
        mRewardedVideoAd.resume(this); // for Reward video
        logEvent("resume_reward");
        Log.d(mTAG, "Reward: onResume---");

        // Refresh the purchases when billing is available
        if (billingManager != null &&
                billingManager.getResponseCode() == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(mTAG, "Reward:onStart---");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(mTAG, "Reward:onStop---");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true only keeps the menu enabled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home (up) item just closes this screen.
        if (id == android.R.id.home){
            Log.d(mTAG, "Reward :home pressed------");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Query the current purchases from the billing manager.
    public void refreshPurchases() {
        // Called from BillingListener.onBillingConnected once the billing client is ready.
        billingManager.queryPurchases();
    }

    @Override
    public void onClick(View v) {
        String toastMsg;

        switch (v.getId()) {
            case R.id.btnSubscribe:
                // Logged before the billing check, so every tap is counted even when no purchase
                // can start.
                logEvent("Subscribe_annualy_features");
                int billingResponseCode = billingManager.getResponseCode();
                if (billingManager != null && billingResponseCode == BillingClient.BillingResponse.OK) {
                    logEvent("BillingClient_response_ok_SUBS");
                    billingManager.launchPurchaseFlow("chinahiking_annual_subscription_1", BillingClient.SkuType.SUBS);
                } else {
                    // On the error path the response code is reported first; BILLING_UNAVAILABLE
                    // gets its own message and any other non-OK code gets the default one.
                    reportBillingError(billingResponseCode);
                    if (billingResponseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                        toastMsg = getString(R.string.error_billing_unavailable);
                    } else {
                        toastMsg = getString(R.string.error_billing_default);
                    }
                    showSnackbar(toastMsg);
                }
                break;

            case R.id.btnWatchVideo:
                logEvent("Watch_rewarded_video");
                // If no ad is ready, a new load is requested and the user is told to wait, so a
                // second tap is needed once loading finishes.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                } else {
                    loadRewardedAd();
                    toastMsg = getString(R.string.wait_for_video_download);
                    showSnackbar(toastMsg);
                }
                break;

            default:
                break;
        }
    }

    private void showSnackbar(String str) {
        // The snackbar is anchored to the root constraintLayout view.
        Snackbar.make(findViewById(R.id.constraintLayout), str, Snackbar.LENGTH_SHORT).show();
    }

    private void reportBillingError(int responseCode) {
        // The response code is sent as a string parameter, e.g. code 3 becomes "3".
        HashMap<String, String> params =  new HashMap<>();
        params.put("responseCode", String.valueOf(responseCode));
        MobclickAgent.onEvent(activity, "Billing_response_NOT_ok_SUBS", params);
    }

    private void logEvent(String type) {
        MobclickAgent.onEvent(activity, type);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(mTAG, "Admob RewardedVideo: onRewardedVideoAdClosed---");
        loadRewardedAd(); // load another one!
        if (rewardCount > 0) {
            showSnackbar(getString(R.string.total_permissions, rewardCount));
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Failure is only logged; the next load comes from a watch tap or after an ad closes.
        Log.d(mTAG, "Admob RewardedVideo: onRewardedVideoAdFailedToLoad---");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(mTAG, "Admob RewardedVideo: onRewardedVideoAdOpened---");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(mTAG, "Admob RewardedVideo: onRewardedVideoAdLoaded---");
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Log.d(mTAG, "Admob RewardedVideo: onRewarded! currency: " + reward.getType() +
                "  amount: " + reward.getAmount());
        logEvent("Rewarded_admob");
        recordReward();
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(mTAG, "Admob RewardedVideo: onRewardedVideoStarted---");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d(mTAG, "Admob RewardedVideo: onRewardedVideoCompleted---");
        logEvent("Rewarded_admob_videoCompleted");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(mTAG, "Admob RewardedVideo: onRewardedVideoAdLeftApplication---");
    }

    private void recordReward() {
        // E.g. a third reward in this session sets rewardCount to 3 and stores 3 under
        // pref_feature_permissions.
        rewardCount++;
        HikingUtils.setPrefInt(this, "pref_feature_permissions", rewardCount);
    }

    private void loadRewardedAd() {
        // The instance is null after onDestroy, which stops any late load.
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.loadAd(getString(R.string.rewardedVideo_unit_id),
                    new AdRequest.Builder().build());
    }

    /**
     * Bridges billing events into preferences, analytics and the snackbar, using the outer
     * activity reference.
     */
    private class BillingListener implements BillingManager.BillingCallback {
        @Override
        public void onBillingConnected() {
            // Billing client is ready: load the current purchases.
            activity.refreshPurchases();
        }

        @Override
        public void onPurchasesRestored(List<Purchase> purchases) {
            // Keeps the latest purchase time among annual subscription purchases, e.g. times 1000
            // and 2000 give 2000; with no such purchase it stays 0 and 0 is written.
            long featureTime = 0L;
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals("chinahiking_annual_subscription_1")) {
                    if (purchase.getPurchaseTime() > featureTime)
                        featureTime = purchase.getPurchaseTime();
                }
            }
            HikingUtils.setPrefLong(activity, "pref_annual_feature_permission_purchase_time", featureTime);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The event name carries the list size, e.g. two purchases give
            // "PurchasesUpdated_return_SUBS_2".
            logEvent("PurchasesUpdated_return_SUBS_" + purchases.size());
            long purchaseTime;

            for (Purchase purchase : purchases) {
                purchaseTime = purchase.getPurchaseTime();

                // Only the no-ads and annual subscription SKUs are handled; any other SKU is
                // ignored.
                switch (purchase.getSku()) {
                    case "chinahiking_no_ads_1":
                        Log.d(mTAG, "You have got no ads service! Congratulations!");
                        // The no-ads SKU only records its purchase time under its own key, with no
                        // snackbar or upload.
                        HikingUtils.setPrefLong(activity, "PREF_TIME_PAID_NOADS_SERVICE", purchaseTime);
                        break;

                    case "chinahiking_annual_subscription_1":
                        Log.d(mTAG, "You have got annual feature permission! Congratulations!");
                        // Update local
                        HikingUtils.setPrefLong(activity, "pref_annual_feature_permission_purchase_time", purchaseTime);
                        logEvent("PurchasesUpdated_feature_permission");
                        // show Message to user
                        showSnackbar(getString(R.string.feature_permission_period, HikingUtils.formatTimestamp(purchaseTime, 19)));

                        // Update Cloud with annual fee
                        String did = HikingUtils.getDeviceId(activity);
                        // Each annual purchase uploads device id, app name, version, SKU and a
                        // fixed amount.
                        analyticsReporter.uploadPayment(did,
                                getString(R.string.app_name_en), getString(R.string.app_version),
                                purchase.getSku(), 1.99f);
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // The consumption result is only logged.
            Log.d(mTAG, "Consumption finished. result: " + result);
        }

        @Override
        public void onPurchaseHistoryQueried(List<Purchase> purchases) {
            // do nothing
        }
    }
}
