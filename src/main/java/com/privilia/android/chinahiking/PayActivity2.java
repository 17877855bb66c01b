/*
 * Buying goes through a BillingManager whose events arrive on NoAdsBillingCallback: once connected
 * it queries the in-app product details, new purchases of chinahiking_no_ads_1 are saved, reported
 * to the server and confirmed to the user, and restored purchases are saved silently. The confirm
 * button is disabled when HikingUtils reports the product paid and again whenever a purchase is
 * saved.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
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
import com.privilia.android.chinahiking.billing.SkuLists;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * Sells the no-ads service (chinahiking_no_ads_1) through Google Play billing.
 */
public class PayActivity2 extends AppCompatActivity {

    BillingManager billingManager;
    String userId = "";
    String name = "";
    float amount = 0.0f;

    private Context context;
    private CloudClient paymentReporter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay2);

        context = this;
        paymentReporter = new CloudClient(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.llPayment).setOnClickListener(new PayActivity2BillingListener(this));
        findViewById(R.id.btnConfirm).setOnClickListener(new NoAdsPurchaseListener(this));
        // Already paid: the confirm button is disabled so the product cannot be bought again from
        // here.
        if (HikingUtils.isPaidNoAds(this)) {
            findViewById(R.id.btnConfirm).setEnabled(false);
        }

        // Its callbacks arrive on NoAdsBillingCallback, which uses the views set up above.
        billingManager = new BillingManager(this, new NoAdsBillingCallback());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated; returning true just lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing on the up arrow still passes the item on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Log.d("ChinaHiking", "Pay2 :home pressed------");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        sendEvent("resume_pay_activity2");
        // Purchases are re-queried on every resume, but only once the billing client has reported
        // OK; earlier resumes skip it.
        if (billingManager != null && billingManager.getResponseCode() == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }

    @Override
    public void onDestroy() {
        if (billingManager != null) {
            // Released before super.onDestroy so the billing connection does not outlive the
            // activity.
            billingManager.destroy();
        }
        super.onDestroy();
    }

    final void launchPurchaseFlow() {
        if (billingManager != null && billingManager.getResponseCode() == BillingClient.BillingResponse.OK) {
            sendEvent("BillingClient_response_ok_INAPP");
            billingManager.launchPurchaseFlow(name, BillingClient.SkuType.INAPP);
        } else {
            // 999 is reported when there is no BillingManager at all; otherwise the manager's own
            // code is sent, and BILLING_UNAVAILABLE picks the specific message.
            int responseCode = 999;
            if (billingManager != null) {
                responseCode = billingManager.getResponseCode();
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("responseCode", String.valueOf(responseCode));
            MobclickAgent.onEvent(context, "Billing_response_NOT_ok_INAPP", map);
            showMessage(getString(responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE
                    ? R.string.error_billing_unavailable : R.string.error_billing_default));
        }
    }

    void sendEvent(String eventName) {
        MobclickAgent.onEvent(context, eventName);
    }

    void showMessage(String message) {
        Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT).show();
    }

    private void savePurchase(Purchase purchase) {
        // The purchase time in milliseconds is stored under this key, and the button is disabled
        // in the same step.
        HikingUtils.setPrefLong(context, "PREF_TIME_PAID_NOADS_SERVICE", purchase.getPurchaseTime());
        findViewById(R.id.btnConfirm).setEnabled(false);
    }

    private class NoAdsBillingCallback implements BillingManager.BillingCallback {

        @Override
        public void onBillingConnected() {
            // Product details are fetched only after the connection is up; ProductQueryListener
            // receives them.
            billingManager.querySkuDetails(BillingClient.SkuType.INAPP,
                    SkuLists.getSkuList(BillingClient.SkuType.INAPP), new ProductQueryListener(PayActivity2.this));
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d("ChinaHiking", "Consumption finished. result: " + result);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The event name carries the number of purchases, e.g. two purchases give
            // PurchasesUpdated_return_INAPP_2.
            sendEvent("PurchasesUpdated_return_INAPP_" + purchases.size());
            for (Purchase purchase : purchases) {
                // Purchases of any other product are ignored.
                if ("chinahiking_no_ads_1".equals(purchase.getSku())) {
                    savePurchase(purchase);
                    // Each matching purchase is reported with the device id, English app name, app
                    // version, product id and amount.
                    paymentReporter.uploadPayment(HikingUtils.getDeviceId(context),
                            getString(R.string.app_name_en), getString(R.string.app_version),
                            purchase.getSku(), amount);
                    sendEvent("PurchasesUpdated_no_ads_service");
                    showMessage(getString(R.string.no_ads_purchased));
                }
            }
        }

        @Override
        public void onPurchasesRestored(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                // Restored purchases are saved with no upload or message, and only when their
                // purchase time exceeds 3600000 ms.
                if ("chinahiking_no_ads_1".equals(purchase.getSku()) && purchase.getPurchaseTime() > 3600000L) {
                    savePurchase(purchase);
                }
            }
        }

        @Override
        public void onPurchaseHistoryQueried(List<Purchase> purchases) {
        }
    }
}
