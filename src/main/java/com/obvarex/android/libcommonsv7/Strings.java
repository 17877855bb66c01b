package com.obvarex.android.libcommonsv7;

import com.privilia.android.chinahiking.R;

/**
 * String ids of the app that the library screens show.
 */
public class Strings {
    public static final int privacy = R.string.lib_privacy;
    public static final int agreement = R.string.lib_agreement;
    public static final int noNetwork = R.string.lib_no_network;
}
