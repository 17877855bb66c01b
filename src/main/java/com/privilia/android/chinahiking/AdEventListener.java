package com.privilia.android.chinahiking;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.umeng.analytics.MobclickAgent;

/**
 * Ad listener shared by the screens that show a banner: it logs what happens to the ad and
 * reports failures and openings to analytics.
 */
public class AdEventListener extends AdListener {

    final Context context;

    public AdEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdLoaded() {
        Log.d("ChinaHiking", "Admob: onAdLoaded---");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d("ChinaHiking", "Admob: onAdFailedToLoad:" + errorCode);
        MobclickAgent.onEvent(context, "Admob_failed_to_load_" + errorCode);
    }

    @Override
    public void onAdOpened() {
        Log.d("ChinaHiking", "Admob: onAdOpened---");
        MobclickAgent.onEvent(context, "Admob_opened");
    }
}
