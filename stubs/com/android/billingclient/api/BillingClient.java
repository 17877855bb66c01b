// Stand-in for Google Play billing 1.x BillingClient: connects, answers unpaid; only a test's setTestPurchase sets a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    private static Purchase testPurchase;
    private static String testPurchaseType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the purchase of type skuType (SkuType) that queryPurchases returns and launchBillingFlow delivers (null clears it). */
    public static void setTestPurchase(String skuType, Purchase purchase) {
        testPurchaseType = skuType;
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Unlike the Play library, which binds to the billing service and reports setup later,
        // ready turns true at once, setup always reports OK on the main thread, and
        // onBillingServiceDisconnected is never called.
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Any feature counts as supported while ready, where the Play library asks the service.
     */
    public int isFeatureSupported(String feature) {
        return ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // SKU details always come back as an empty list when ready, whatever SKUs the
                // params name.
                responseListener.onSkuDetailsResponse(code, code == BillingResponse.OK ? new ArrayList<SkuDetails>() : null);
            }
        });
    }

    /**
     * No purchase screen is shown and the activity goes unused, unlike the Play library.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code;
        final List<Purchase> purchases;
        Purchase purchase = testPurchase;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
            purchases = null;
        } else if (purchase != null && purchase.getSku().equals(params.getSku())
                && (params.getSkuType() == null || params.getSkuType().equals(testPurchaseType))) {
            code = BillingResponse.OK;
            purchases = new ArrayList<>();
            purchases.add(purchase);
        } else {
            code = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(code, purchases);
            }
        });
        return code;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, currentPurchases(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        // The history here is just the current test purchase of that type, not the past purchases
        // the Play service would return.
        final List<Purchase> purchases = ready ? currentPurchases(skuType) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(code, purchases);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        final int code;
        Purchase purchase = testPurchase;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
        } else if (purchase != null && purchase.getPurchaseToken().equals(purchaseToken)) {
            testPurchase = null;
            code = BillingResponse.OK;
        } else {
            code = BillingResponse.ITEM_NOT_OWNED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static List<Purchase> currentPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (testPurchase != null && skuType.equals(testPurchaseType)) {
            purchases.add(testPurchase);
        }
        return purchases;
    }
}
