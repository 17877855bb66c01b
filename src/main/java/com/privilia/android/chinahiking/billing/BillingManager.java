/*
 * Wraps one BillingClient, which the constructor builds with this object as purchase listener and
 * connects at once; the screen hears onBillingConnected only when setup answers OK. responseCode
 * is the state shared with callers: -1 until setup answers, then the setup code, then
 * SERVICE_DISCONNECTED after a drop. Purchase outcomes arrive in onPurchasesUpdated and consume
 * results through onConsumeFinished, while queryPurchases reports owned items on the calling
 * thread. Calls must not follow destroy, which drops the client.
 */
package com.privilia.android.chinahiking.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.privilia.android.chinahiking.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection to Google Play billing for one screen and hands its results to the
 * screen's BillingCallback.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /** The response code before the billing client has answered. */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Implemented by the screen. onBillingConnected fires only after an OK setup.
     * onPurchasesRestored is called directly from queryPurchases on the caller's thread.
     */
    public interface BillingCallback {
        void onBillingConnected();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchasesRestored(List<Purchase> purchases);

        void onPurchaseHistoryQueried(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingCallback callback;
    private BillingClient billingClient;
    private int responseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // The connection starts inside the constructor. On a disconnect this class makes no
        // reconnect attempt; only responseCode changes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int code) {
                Log.d("ChinaHiking", "Billing: setup finished, response code:" + code);
                responseCode = code;
                // Any setup code other than OK is only stored in responseCode; the screen is not
                // notified.
                if (code == BillingClient.BillingResponse.OK) {
                    BillingManager.this.callback.onBillingConnected();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("ChinaHiking", "Billing: service disconnected---");
                responseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns at once. The result of the purchase comes back later through onPurchasesUpdated, not
     * from this method.
     */
    public void launchPurchaseFlow(String sku, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(sku).setType(skuType).build();
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * The result goes straight to the given listener; this class keeps nothing from it.
     */
    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Consuming a purchase lets the same product be bought again. The callback receives the token
     * first and the code second, the reverse of the library's order.
     */
    public void consumePurchase(String purchaseToken) {
        billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int code, String token) {
                callback.onConsumeFinished(token, code);
            }
        });
    }

    /**
     * Reads the purchases that Google Play keeps for this account: in-app products, and
     * subscriptions where the device supports them.
     */
    public void queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // When the in-app query fails, the callback gets nothing at all, not even an empty list,
        // and subscriptions are not queried.
        if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
            Log.w("ChinaHiking", "Billing: queryPurchases() got an error response code:" + result.getResponseCode());
            return;
        }
        if (result.getPurchasesList() != null) {
            purchases.addAll(result.getPurchasesList());
        }
        // If subscriptions are unsupported or their query fails, they are skipped, and the
        // callback still receives the in-app purchases.
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK) {
            Purchase.PurchasesResult subscriptions = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (subscriptions.getResponseCode() == BillingClient.BillingResponse.OK
                    && subscriptions.getPurchasesList() != null) {
                purchases.addAll(subscriptions.getPurchasesList());
            }
        }
        // With one in-app item and one subscription, the callback gets a list of two. With none
        // owned, it gets an empty list.
        callback.onPurchasesRestored(purchases);
    }

    @Override
    public void onPurchasesUpdated(int code, List<Purchase> purchases) {
        // An OK code with a null list does not reach the callback; it falls to the last branch and
        // shows the error toast.
        if (code == BillingClient.BillingResponse.OK && purchases != null) {
            callback.onPurchasesUpdated(purchases);
        } else if (code == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i("ChinaHiking", "Billing: the user cancelled the purchase flow.");
        } else {
            Log.w("ChinaHiking", "Billing: onPurchasesUpdated() got response code:" + code);
            Toast.makeText(activity, R.string.error_billing_default, Toast.LENGTH_SHORT).show();
        }
    }

    public void destroy() {
        // When the client is not ready, it is kept and its connection is not ended.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
