/*
 * Decides once, at construction, whether this screen may show an interstitial ad, and if so loads
 * it at once so that a later show() call can display it. show() displays the ad only when loading
 * has finished. It records whether the ad was shown or not loaded as an analytics event through
 * MobclickAgent.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class InterstitialAdHelper {

    private Activity activity;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private boolean shouldShowAd;

    public InterstitialAdHelper(Activity act, double probability) {
        activity = act;

        // Math.random() returns a value in [0,1), so probability 0.25 loads an ad about one time
        // in four, 0 never does, and 1 or more always does.
        shouldShowAd = (Math.random() < probability);
        if (shouldShowAd) {
            this.loadAd(activity);
        }
    }

    private void loadAd(final Activity activity) {
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_unit_id));
        interstitialAd.setAdListener(new InterstitialAdListener(this, activity));
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    void logEvent(String event) {
        MobclickAgent.onEvent(activity, event);
    }

    public void show() {
        String event = "";
        if (shouldShowAd) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                event = "InterstitialShow_admob";
            } else {
                Log.d("ChinaHiking", "Both InterstialAd not Loaded-----");
                event = "InterstitialShow_notLoaded";
            }
            this.logEvent(event);
        } else {
            Log.d("ChinaHiking", "No InterstialAd---");
        }
    }

}
