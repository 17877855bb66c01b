package com.privilia.android.chinahiking;

import android.util.Log;
import android.widget.TextView;

import java.util.List;

class SkuQueryListener implements com.android.billingclient.api.G {
    final PayActivity3 activity;
    SkuQueryListener(PayActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void a(int responseCode, List<com.android.billingclient.api.D> skuDetailsList) {
        String msg;
        if (responseCode == 0) {
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                boolean found = false;
                for (com.android.billingclient.api.D skuDetails : skuDetailsList) {
                    if (skuDetails.c().equals("chinawhiking_geocoding_planning_2")) {
                        found = true;
                        String price = skuDetails.a();
                        String skuPriceCurrency = skuDetails.b();
                        activity.accountId = skuPriceCurrency + price;
                        ((TextView) activity.findViewById(R.id.tvPayment)).setText(activity.accountId);
                        activity.confirmButton.setEnabled(true);
                        Log.d("ChinaHiking", "price for chinawhiking_geocoding_planning_2 : " + activity.accountId);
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
