/*
 * Handles the result of a product-details query for PayActivity2. On success it looks for the
 * no-ads product, stores its currency code joined to its price in the activity's userId, and shows
 * that in the payment text view. If the product is absent, or the query failed, it sends an error
 * event instead.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class ProductQueryListener implements SkuDetailsResponseListener {
	final PayActivity2 activity;

	ProductQueryListener(PayActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onSkuDetailsResponse(int responseCode, List<SkuDetails> detailsList) {
		String msg = null;
		// 0: OK
		if (responseCode == 0) {
			// A successful query with a null or empty list returns silently, without sending the
			// error event.
			if (detailsList == null || detailsList.size() <= 0) {
				return;
			}
			for (SkuDetails productDetails : detailsList) {
				if (!productDetails.getSku().equals("chinahiking_no_ads_1")) continue;
				String price = productDetails.getPrice();
				String currencyCode = productDetails.getPriceCurrencyCode();
				this.activity.userId = currencyCode + price;
				TextView tvPayment = (TextView) this.activity.findViewById(R.id.tvPayment);
				tvPayment.setText(this.activity.userId);
				Log.d("ChinaHiking", "price for chinahiking_no_ads_1 is: " + price);
				return;
			}
			msg = "Error_no_product";
		} else {
			Log.e("ChinaHiking", "Unsuccessful query for type: inapp. Error code: " + responseCode);
			msg = "Error_query_sku";
		}
		this.activity.sendEvent(msg);
	}
}
