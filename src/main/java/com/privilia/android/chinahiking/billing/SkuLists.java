/*
 * Maps a billing type to its fixed product ids. INAPP gets the two in-app ids; any other value,
 * null included, gets the subscription list.
 */
package com.privilia.android.chinahiking.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

/**
 * The products sold in the app, by billing type.
 */
public final class SkuLists {
    private static final String[] IN_APP_SKUS = {"chinahiking_no_ads_1", "chinawhiking_geocoding_planning_2"};
    private static final String[] SUBSCRIPTIONS_SKUS = {"chinahiking_annual_subscription_1"};

    private SkuLists() {
    }

    /**
     * Arrays.asList returns a fixed-size view over the static array, so callers cannot add or
     * remove ids.
     */
    public static List<String> getSkuList(String billingType) {
        return BillingClient.SkuType.INAPP.equals(billingType) ? Arrays.asList(IN_APP_SKUS)
                : Arrays.asList(SUBSCRIPTIONS_SKUS);
    }
}
