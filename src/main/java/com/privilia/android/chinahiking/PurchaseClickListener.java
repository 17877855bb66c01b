/*
 * Sets the purchase amount and the product id, logs the event, and only then starts the purchase
 * flow. The id is the same SKU that SkuQueryListener looks up.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class PurchaseClickListener implements View.OnClickListener {
    final PayActivity3 activity;

    PurchaseClickListener(PayActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.amount = 0.99f;
        activity.tempText = "chinawhiking_geocoding_planning_2";
        activity.logEvent("Purchase_geocoding_planning");
        activity.launchPurchaseFlow();
    }
}
