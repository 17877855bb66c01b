package com.obvarex.android.libcommonsv7;

import com.privilia.android.chinahiking.R;

/**
 * View ids of the app that the library screens look up.
 */
public class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int viewPager = R.id.viewPager;
    public static final int tabs = R.id.tabs;
    public static final int container = R.id.container;
}
