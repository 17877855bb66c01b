/*
 * Shows a privacy policy and a user agreement as two swipeable tabs, with both addresses taken
 * from the extras of the launching intent. onCreate sets up the toolbar, gives the ViewPager an
 * inner adapter and links the tab strip to it, then shows a short snackbar if there is no network.
 * The adapter reads the activity's two URL fields when it builds each page, so they are filled in
 * first. The toolbar's home action closes the activity.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

public class PrivacyAndAgreementActivity extends AppCompatActivity {

    /**
     * Stays null when the launching intent has no matching extra, and that null is passed straight
     * on to the page fragment.
     */
    String privacyUrl;
    String agreementUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.privacyAndAgreement);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // These keys must match exactly the extra names used by whatever starts this activity.
        privacyUrl = intent.getStringExtra("com.obvarex.android.libcommonsv7.intentExtraName_url_privacy");
        agreementUrl = intent.getStringExtra("com.obvarex.android.libcommonsv7.intentExtraName_url_agreement");
        // Created only after both URL fields are set, because getItem reads them when the pager
        // first asks for pages.
        PrivacyPagerAdapter adapter =
                new PrivacyPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(ViewIds.viewPager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(ViewIds.tabs);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // indicator height of 3dp, converted with the screen density
        tabLayout.setSelectedTabIndicatorHeight(
                (int) Utils.dpToPx(
                        getResources().getDisplayMetrics().density, 3));
        // Tab labels come from the adapter's getPageTitle, so the tabs follow the adapter's order.
        tabLayout.setupWithViewPager(viewPager);
        showNetworkWarning();
    }

    private void showNetworkWarning() {
        // These checks only log and do not stop the snackbar code below.
        if (findViewById(ViewIds.viewPager) == null) Log.e("libZC7", "null view_pager---");
        if (findViewById(ViewIds.container) == null) Log.e("libZC7", "null container---");
        if (!Utils.isNetworkAvailable(this)) {
            // A duration of -1 is Snackbar.LENGTH_SHORT.
            Snackbar snackbar = Snackbar.make(findViewById(ViewIds.container), Strings.noNetwork, -1);
            snackbar.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu is allowed to show but stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d("libZC7", "PAA: home pressed---");
            finish();
        }
        // The superclass handler still runs after finish(), and its result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    // Two pages: privacy policy (0) and user agreement (1)
    public class PrivacyPagerAdapter extends FragmentPagerAdapter {
        private final Context context;

        public PrivacyPagerAdapter(Context context, FragmentManager fm) {
            // The value 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page
            // reaches the resumed state.
            super(fm, 1);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Two pages; raising this needs matching cases in getPageTitle and getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Resources resources;
            switch (position) {
                case 0:
                    resources = context.getResources();
                    return resources.getString(Strings.privacy);
                case 1:
                    resources = context.getResources();
                    return resources.getString(Strings.agreement);
            }
            // Any position other than 0 or 1 gets a null title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets the privacy URL and every other position gets the agreement URL;
            // this must stay in step with the titles in getPageTitle and the count in getCount.
            return PageFragment.newInstance(position,
                    position == 0 ? privacyUrl : agreementUrl);
        }
    }
}
