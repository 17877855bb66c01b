/*
 * Sells one in-app product through a BillingManager wrapper. onCreate builds the manager with a
 * PurchaseListener, and once the connection is up that listener calls onBillingSetupFinished,
 * which asks for SKU details of the "inapp" list. A completed purchase comes back through
 * onPurchasesUpdated, which consumes it, records the granted feature in a local TrackDatabase,
 * uploads the payment through CloudClient and disables the confirm button. The database is opened
 * in onCreate and closed in onDestroy, and the billing manager is torn down there as well.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.privilia.android.chinahiking.billing.BillingManager;
import com.privilia.android.chinahiking.billing.SkuLists;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class PayActivity3 extends AppCompatActivity {


    BillingManager billingManager;
    Button confirmButton;
    private Context context;
    private PayActivity3 selfActivity;

    /**
     * Local store where a successful purchase is recorded as feature usage; it is only written
     * while isDatabaseOpen() reports true.
     */
    private TrackDatabase saveQuotaManager;

    String tempText = "";
    /**
     * These are package-private, so other classes in the package can set them. accountId and
     * amount go into the payment upload in onPurchasesUpdated.
     */
    String purchasedSku = "";
    String accountId = "";
    float amount = 0.0f;

    private CloudClient recordClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay3);

        selfActivity = this;
        context = this;

        recordClient = new CloudClient(this);

        // The status-bar color call exists from Lollipop on. The translucent flag has to be
        // cleared and system-bar drawing enabled for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView hintText = (TextView) findViewById(R.id.tvHint1);
        // The argument 50 fills the placeholder in the hint. The same count appears in the error
        // shown when the permission cannot be saved.
        hintText.setText(getString(R.string.hint_google_feature_pay2, 50));

        findViewById(R.id.llPayment).setOnClickListener(new PayActivity3BillingListener(this));

        confirmButton = (Button) findViewById(R.id.btnConfirm);
        // Starts disabled, and the purchase handler disables it again after a successful buy.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new PurchaseClickListener(this));

        // The PurchaseListener receives connection, purchase and consume callbacks on this
        // activity's behalf.
        billingManager = new BillingManager(this, new PurchaseListener());


        saveQuotaManager = new TrackDatabase(this);
        saveQuotaManager.open();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is allowed but empty.
        return true;
    }

    @Override
    public void onDestroy() {

        // The null checks keep teardown from failing if either field was never set.
        if (billingManager != null) {
            billingManager.destroy();
        }

        if (saveQuotaManager != null) {
            saveQuotaManager.closeDatabase();
        }

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button finishes the screen, and the item is still passed on to super.
        if (id == android.R.id.home) {
            Log.d("ChinaHiking", "Pay3 :home pressed------");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ChinaHiking", "Pay3: onResume()---");
        logEvent("resume_pay_activity3");

        // Code 0 is the billing OK response. Purchases are re-queried on each resume only while
        // the connection reports it.
        if (billingManager != null && billingManager.getResponseCode() == 0) {
            billingManager.queryPurchases();
        }

    }

    /**
     * When the connection is OK, starts buying the fixed SKU as an "inapp" (one-time) product;
     * otherwise it reports the failing code.
     */
    final void launchPurchaseFlow() {
        Log.d("ChinaHiking", "Pay3: Launching purchase flow---");

        if (billingManager != null && billingManager.getResponseCode() == 0) {
            logEvent( "BillingClient_response_ok_INAPP");
            billingManager.launchPurchaseFlow("chinawhiking_geocoding_planning_2", "inapp");
        } else {
            // 999 is reported when there is no manager at all; otherwise the manager's own code is
            // sent.
            int responseCode = 999;
            if (billingManager != null) {
                responseCode = billingManager.getResponseCode();
            }
            reportResponseError(responseCode);
        }

    }


    /**
     * Sends the code as a string attribute of the analytics event, for example code 3 becomes
     * {"responseCode": "3"}.
     */
    public void reportResponseError(int responseCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("responseCode", String.valueOf(responseCode));
        MobclickAgent.onEvent(context, "Billing_response_NOT_ok_INAPP", map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result; nothing in this screen acts on it.
        Log.d("ChinaHiking", "Pay3: onActivityResult(" + requestCode + "," + resultCode + "," + data);

    }

    /**
     * Consumes only the known SKU, which allows the same one-time product to be bought again.
     * Purchases of any other SKU are left untouched.
     */
    private void handlePurchase(Purchase purchase) {

        purchasedSku = purchase.getSku();

        if (purchasedSku.equals("chinawhiking_geocoding_planning_2")) {
            Log.d("ChinaHiking", "SKU(chinahiking_geocoding_planning_2) will be consumed.");

            billingManager.consumePurchase(purchase.getPurchaseToken());

        }

    }


    /**
     * Reached from onBillingConnected. It fetches details for every SKU in the "inapp" list and
     * hands them to a SkuQueryListener bound to this activity.
     */
    public void onBillingSetupFinished() {

        Log.d("ChinaHiking", "Pay3: onBillingManagerSetupFinished---");

        List<String> skuList = SkuLists.getSkuList("inapp");

        billingManager.querySkuDetails("inapp", skuList, new SkuQueryListener(this));

    }

    /**
     * Bridges BillingManager callbacks back into the activity; as an inner class it reads the
     * activity's fields directly.
     */
    private class PurchaseListener implements BillingManager.BillingCallback {

        @Override
        public void onBillingConnected() {
            selfActivity.onBillingSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d("ChinaHiking", "Consumption finished. Purchase token: " + token + ", result: " + result);
        }


        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The batch size goes into the event name, so two purchases give
            // "PurchasesUpdated_return_INAPP_2".
            logEvent( "PurchasesUpdated_return_INAPP_" + purchases.size());

            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();

                // Only the one known SKU has a case, so purchases of other SKUs pass through the
                // switch and are ignored.
                switch (sku) {
                    case "chinawhiking_geocoding_planning_2":
                        handlePurchase(purchase);

                        // The grant is saved only while the database is open. Otherwise the user
                        // sees an error snackbar, but the upload and success message below still
                        // run.
                        if (saveQuotaManager != null && saveQuotaManager.isDatabaseOpen()) {
                            saveQuotaManager.insertGoogleFeatureUsage("purchase_geocoding_planning", "detail_purchase_geocoding_planning");
                        } else {
                            logEvent( "Error_save_50_permission");
                            showSnackbar("Error of save 50 times permission on your phone.");
                        }

                        // Uploads the account, English app name, app version, SKU and amount for
                        // every matching purchase in the batch.
                        recordClient.uploadPayment(accountId, getString(R.string.app_name_en), getString(R.string.app_version), "chinawhiking_geocoding_planning_2", amount);
                        confirmButton.setEnabled(false);
                        Log.d("ChinaHiking", "You have got geocoding_planning! Congratulations!");
                        logEvent( "PurchasesUpdated_geocoding_planning");
                        showSnackbar("You have got geocoding_planning, Congratulations!");
                        break;

                }
            }
        }

        @Override
        public void onPurchaseHistoryQueried(List<Purchase> purchaseHistoryRecordList) {
        }

        /**
         * Only logs. It stops at the first matching purchase whose time is above 10000 and changes
         * no state.
         */
        @Override
        public void onPurchasesRestored(List<Purchase> purchases) {
            if (purchases != null) {
                Log.d("ChinaHiking", "onQueryInAppPurchasesFinished, size:" + purchases.size());
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals("chinawhiking_geocoding_planning_2")) {
                        Log.d("ChinaHiking", "purchaseTime:" + purchase.getPurchaseTime());
                        if (purchase.getPurchaseTime() > 10000L) {
                            Log.d("ChinaHiking", "TIME_PAID_of _geocoding_planning:" + purchase.getPurchaseTime());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a named analytics event with no attributes.
     */
    void logEvent(String eventName) {
        MobclickAgent.onEvent(context, eventName);
    }

    void showSnackbar(String message) {
        // The snackbar anchors to the constraintLayout view, which must exist in activity_pay3.
        View contentView = findViewById(R.id.constraintLayout);
        Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT).show();
    }


}
