/*
 * Handles the in-app product query for the activity. It shows the price of the one SKU it looks
 * for and enables the confirm button. The query can end three ways: success, a missing product, or
 * a failed query. Only the last two reach the snackbar message.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuQueryListener implements SkuDetailsResponseListener {
    final PayActivity3 activity;
    SkuQueryListener(PayActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        String msg;
        // A response code of 0 is the billing library's success code. Any other code goes to the
        // error branch below.
        if (responseCode == 0) {
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                boolean found = false;
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals("chinawhiking_geocoding_planning_2")) {
                        found = true;
                        String price = skuDetails.getPrice();
                        String skuPriceCurrency = skuDetails.getPriceCurrencyCode();
                        // The price is shown as the currency code followed by the formatted price,
                        // for example "USD" and "$0.99" give "USD$0.99".
                        activity.accountId = skuPriceCurrency + price;
                        ((TextView) activity.findViewById(R.id.tvPayment)).setText(activity.accountId);
                        activity.confirmButton.setEnabled(true);
                        Log.d("ChinaHiking", "price for chinawhiking_geocoding_planning_2 : " + activity.accountId);
                        // The loop stops at the first matching SKU, so any later duplicates are
                        // ignored.
                        break;
                    }
                }
                if (!found) {
                    activity.logEvent("Error_no_product");
                    msg = "Error of no sku.";
                } else {
                    return;
                }
            } else {
                // A null or empty list returns with no snackbar. In that case the confirm button
                // is not enabled here.
                return;
            }
        } else {
            Log.e("ChinaHiking", "Unsuccessful query for type: inapp. Error code: " + responseCode);
            activity.logEvent("Error_query_sku");
            msg = "Error when query sku, exit to retry.";
        }
        activity.showSnackbar(msg);
    }
}
