/*
 * Small helpers for converting density-independent pixels and for checking connectivity.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    /**
     * Scales by display density, e.g. 16 dp at density 2.0 gives 32.0 px.
     */
    public static float dpToPx(float density, int dp) {
        return dp * density;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when either the service or the active network is missing.
        NetworkInfo info = connMgr == null ? null : connMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
