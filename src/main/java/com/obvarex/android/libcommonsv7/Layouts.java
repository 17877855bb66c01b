package com.obvarex.android.libcommonsv7;

import com.privilia.android.chinahiking.R;

/**
 * Layout ids of the app that the library screens show.
 */
public class Layouts {
    public static final int privacyAndAgreement = R.layout.activity_privacy_and_agreement;
}
