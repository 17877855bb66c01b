/*
 * Hosts the group screens as two swipeable tabs, building at position 0 and joining at 1. It owns
 * the state both fragments reach through public fields: one CloudClient for requests, the
 * ConnectivityManager and the TrackDatabase. The database is opened anew in each onResume and
 * closed in onPause, which is why fragments check isDatabaseOpen before using it. The pager
 * adapter keeps the fragments it creates so each tab can refresh the other's list, and the
 * snackbar helpers give both tabs one way to report results.
 */
package com.privilia.android.chinahiking.group;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.CloudClient;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

public class GroupActivity extends AppCompatActivity {
    /**
     * Single client shared by both tabs; each fragment sets its own handler on it before sending,
     * so replies go to whichever tab sent last.
     */
    public CloudClient groupRequestSender;
    public ConnectivityManager connectivityManager;
    /**
     * Replaced by a new instance in every onResume; null until the first resume.
     */
    public TrackDatabase groupStore;
    private ViewPager pager;
    private GroupPagerAdapter pagerAdapter;
    /**
     * Set to the activity itself, not the application context.
     */
    private Context appContext;

    protected void trackEvent(String eventValue){
        MobclickAgent.onEvent(appContext,eventValue);
    }

    public void showSnackbarResource(int strId){
        // Both snackbar helpers need a view with id container in activity_group.
        Snackbar.make(this.findViewById(R.id.container),strId, Snackbar.LENGTH_SHORT)
                .show();
    }

    public void showSnackbarMessage(String text){
        Snackbar.make(this.findViewById(R.id.container), text, Snackbar.LENGTH_SHORT)
                .show();
    }

    protected BuildGroupFragment buildFragment;
    protected JoinGroupFragment joinFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        appContext = GroupActivity.this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        //把status bar也填上颜色 As LOLLIPOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the status bar gets its own color, which needs
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and the translucent flag cleared.
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pagerContainer);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        //Give indicator line color in white
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // Give indicator a height according to screen DPI
        int height = (int) HikingUtils.scale(getResources().getDisplayMetrics().density, 3);
        tabLayout.setSelectedTabIndicatorHeight(height);

        // The two listeners link both ways: swiping selects the matching tab, and tapping a tab
        // moves the pager.
        pager.addOnPageChangeListener((new TabLayout.TabLayoutOnPageChangeListener(tabLayout)));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        // Created last; the fragments reach it through their groupActivity field only when the
        // user confirms or leaves.
        groupRequestSender = new CloudClient(appContext);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id) {
            case R.id.action_settings:
                // The settings item is consumed without any action; Home closes this screen.
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The store stays assigned but closed after this, so a null check alone would not tell
        // whether it can be used.
        MobclickAgent.onPause(appContext);
        if(groupStore != null) {
            groupStore.closeDatabase();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(appContext);
        // A new database object is opened on every resume, matching the close in onPause.
        groupStore = new TrackDatabase(appContext);
        groupStore.open();
    }

    /**
     * FragmentPagerAdapter calls getItem only when it has no fragment for that position yet, so
     * buildFragment and joinFragment are set only then. After the activity is recreated, restored
     * fragments are reused and these fields can stay null.
     */
    public class GroupPagerAdapter extends FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    //建群
                    buildFragment = BuildGroupFragment.newInstance();
                    return buildFragment;
                case 1:
                    //加入群
                    joinFragment = JoinGroupFragment.newInstance();
                    return joinFragment;
                default:
                    // Not reached while getCount returns 2.
                    return null;
            }
        }
    }
}
