/*
 * Logs Admob interstitial load results and, when an ad opens, records
 * "InterstitialShow_admob_opened" through the InterstitialAdHelper host. Each override calls its
 * AdEventListener super method first.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.util.Log;

class InterstitialAdListener extends AdEventListener {

	final InterstitialAdHelper host;
	   
	InterstitialAdListener(InterstitialAdHelper activity, Context context) {
		super(context);
		this.host=activity;
	}
	
	@Override
	public void onAdFailedToLoad(int error) {
		super.onAdFailedToLoad(error);
		Log.d("ChinaHiking", "Admob Interstitial: onAdFailedToLoad:"+error);
	}
	
	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
		Log.d("ChinaHiking", "Admob Interstitial: onAdLoaded---");

	}
	
	@Override
	public void onAdOpened() {
		super.onAdOpened();
		host.logEvent("InterstitialShow_admob_opened");
	}
}
