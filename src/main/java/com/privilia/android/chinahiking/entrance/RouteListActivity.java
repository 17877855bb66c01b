package com.privilia.android.chinahiking.entrance;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.CloudClient;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Lists the user's own routes, the routes shared in the user's groups and the global shared
 * routes, one tab each. The fragments share this activity's database, cloud client and message
 * methods; the export writers report their progress here.
 */
public class RouteListActivity extends AppCompatActivity {

	Context appContext;
	ConnectivityManager connectivityManager;
	/**
	 * Opened in onCreate; the fragments poll until it is open before reading from it.
	 */
	TrackDatabase trackDatabase;
	CloudClient cloudClient;
	public GoogleApiClient apiClient;

	/**
	 * List position of the ad row in every list; -1 means no ad row.
	 */
	int adPosition = -1;
	/**
	 * True when the group page sits before the global page, which is then page 2 instead of 1.
	 */
	boolean hasLeadingPage;
	boolean refreshAlwaysEnabled = false;
	boolean toolbarTitlePending = true;
	boolean listUpdatePending = false;
	boolean imageCacheStale = false;

	View progressLayout;
	boolean progressShowing = false;
	private ProgressBar progressBar;
	private TextView progressText;

	private ViewPager pager;
	private RouteListPagerAdapter pagerAdapter;
	private boolean groupTracksAllowed;
	private boolean globalTracksAllowed;

	/**
	 * Set when the pager instantiates each page, so the search can reach the list shown.
	 */
	MyRouteListFragment myRouteFragment;
	RouteGroupFragment groupFragment;
	AllRoutesFragment allRoutesFragment;

	private String distanceUnitValue;
	private boolean yardsAndMiles;
	private DecimalFormat integerFormat = new DecimalFormat("##0");
	private DecimalFormat oneDecimalFormat = new DecimalFormat("##0.0");
	private DecimalFormat twoDecimalFormat = new DecimalFormat("##0.00");

	/**
	 * The export writers post message 97 here when they have finished.
	 */
	public final Handler mainHandler = new ActivityHandler(this);

	void logEvent(String event) {
		MobclickAgent.onEvent(appContext, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaHiking", "RLA: onCreate---");
		setContentView(R.layout.activity_route_list);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		appContext = this;
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		cloudClient = new CloudClient(this);
		trackDatabase = new TrackDatabase(this);
		trackDatabase.open();

		distanceUnitValue = HikingUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
		yardsAndMiles = HikingUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles", false);
		groupTracksAllowed = HikingUtils.getDefaultPrefBoolean(this, "pref_group_tracks_allowed", false);
		globalTracksAllowed = HikingUtils.getDefaultPrefBoolean(this, "pref_global_tracks_allowed", true);
		hasLeadingPage = groupTracksAllowed;
		// Ads only for installs past their trial period that have not paid to remove them.
		adPosition = HikingUtils.isOldUnpaidInstall(this) ? 2 : -1;

		progressLayout = findViewById(R.id.flProgress);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.tvProgressMessage);

		pagerAdapter = new RouteListPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new RouteListPageChangeListener(this));

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
		tabLayout.setupWithViewPager(pager);
		// A single tab needs no tab bar.
		if (pagerAdapter.getCount() < 2) tabLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_route_list, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.miSearch).getActionView();
		if (searchView != null) {
			searchView.setOnQueryTextListener(new RouteSearchListener(this));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Filters the list of the page shown; an empty text shows the whole list again.
	 */
	void filterRoutes(String text) {
		int page = pager.getCurrentItem();
		Fragment fragment = pagerAdapter.getPage(page);
		if (fragment == myRouteFragment && myRouteFragment.adapter != null) {
			myRouteFragment.adapter.getFilter().filter(text);
		} else if (fragment == groupFragment && groupFragment.adapter != null) {
			groupFragment.adapter.getFilter().filter(text);
		} else if (fragment == allRoutesFragment && allRoutesFragment.adapter != null) {
			allRoutesFragment.adapter.getFilter().filter(text);
		}
	}

	void onRoutePageSelected() {
		logEvent("ViewAllTracksList");
	}

	void updateToolbarTitle() {
		toolbarTitlePending = false;
		int count = MyApplication.myRoutes == null ? 0 : MyApplication.myRoutes.size();
		// The ad placeholder is not a route.
		if (adPosition >= 0 && count > 0) count--;
		getSupportActionBar().setTitle(getString(R.string.tracks) + " (" + count + ")");
	}

	void onListUpdated() {
		listUpdatePending = false;
	}

	void clearImageCache() {
		imageCacheStale = false;
	}

	String formatDistance(float distance) {
		String distanceText = "";
		if ("1".equals(distanceUnitValue)) {
			if (distance < 1000f) {
				distanceText = integerFormat.format(distance) + "m";
			} else {
				distanceText = ((distance < 10000f) ?
						twoDecimalFormat.format(distance / 1000f) :
						oneDecimalFormat.format(distance / 1000f)) + "km";
			}
		} else if ("2".equals(distanceUnitValue)) {
			if (yardsAndMiles && distance < 1609.34f) {
				distanceText = integerFormat.format(distance * 1.0936133f) + "yds";
			} else {
				distanceText = ((distance < 16093.4f) ?
						twoDecimalFormat.format(distance / 1000f * 0.621371f) :
						oneDecimalFormat.format(distance / 1000f * 0.621371f)) + "mi";
			}
		} else if ("3".equals(distanceUnitValue)) {
			distanceText = ((distance < 18520f) ?
					twoDecimalFormat.format(distance / 1000f * 0.5399568f) :
					oneDecimalFormat.format(distance / 1000f * 0.5399568f)) + "nm";
		}
		return distanceText;
	}

	public void showMessage(String msg) {
		Snackbar.make(findViewById(R.id.clRouteList), msg, Snackbar.LENGTH_SHORT).show();
	}

	public void showMessageResource(int msgRes) {
		Snackbar.make(findViewById(R.id.clRouteList), msgRes, Snackbar.LENGTH_SHORT).show();
	}

	public void showToast(String msg) {
		Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToastResource(int msgRes) {
		Toast.makeText(appContext, msgRes, Toast.LENGTH_SHORT).show();
	}

	public void showStatus(String msg) {
		showProgress(msg);
	}

	public void showProgressMessage(String msg) {
		showProgress(msg);
	}

	/**
	 * Shows the progress layout with a spinning bar; clicks on it do nothing until the work ends.
	 */
	public void showProgress(String msg) {
		if (!progressShowing) {
			progressLayout.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			progressShowing = true;
			progressLayout.setOnClickListener(new ViewNoOpListener(this));
		}
		progressText.setText(msg);
	}

	/**
	 * Stops the bar at full; the last message stays until the layout is clicked away.
	 */
	public void hideProgress() {
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(100);
		progressLayout.setOnClickListener(new ProgressHideListener(this));
	}

	public void onGpxExported() {
		hideProgress();
	}

	/**
	 * After the trial, a tap on a route's overflow icon offers the unlock screen instead.
	 */
	void showTrialExpired() {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.clRouteList), R.string.hint_expired,
				Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.button_unlock, new AlipayLaunchListener(this));
		snackbar.show();
	}

	void showTrialExpiredDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.hint_expired)
				.setPositiveButton(R.string.confirm, new DialogNoOpListener(this))
				.show();
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
			case 97:
				hideProgress();
				break;
			default:
				Log.v("ChinaHiking", "Unhandled message: " + msg.what);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 121: back from the unlock screen; a payment may have removed the ad rows.
		if (requestCode == 121) {
			adPosition = HikingUtils.isOldUnpaidInstall(this) ? 2 : -1;
			if (myRouteFragment != null) myRouteFragment.refreshRouteList();
			if (groupFragment != null && groupFragment.routeDb != null) groupFragment.refreshRoutes();
			if (allRoutesFragment != null && allRoutesFragment.routeDatabase != null) allRoutesFragment.loadRoutes();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(appContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(appContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackDatabase != null) {
			trackDatabase.closeDatabase();
		}
	}

	/**
	 * My routes always come first; the group and global pages follow when their preferences
	 * allow them.
	 */
	public class RouteListPagerAdapter extends FragmentPagerAdapter {

		public RouteListPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return 1 + (groupTracksAllowed ? 1 : 0) + (globalTracksAllowed ? 1 : 0);
		}

		Fragment getPage(int position) {
			if (position == 0) return myRouteFragment;
			if (position == 1 && groupTracksAllowed) return groupFragment;
			return allRoutesFragment;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) return MyRouteListFragment.newInstance("", "");
			if (position == 1 && groupTracksAllowed) return RouteGroupFragment.newInstance("", "");
			return AllRoutesFragment.newInstance("", "");
		}

		/**
		 * Also called for fragments restored by the fragment manager, which getItem never sees.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (fragment instanceof MyRouteListFragment) {
				myRouteFragment = (MyRouteListFragment) fragment;
			} else if (fragment instanceof RouteGroupFragment) {
				groupFragment = (RouteGroupFragment) fragment;
			} else if (fragment instanceof AllRoutesFragment) {
				allRoutesFragment = (AllRoutesFragment) fragment;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) return getString(R.string.route_list_tab_mine);
			if (position == 1 && groupTracksAllowed) return getString(R.string.route_list_tab_group);
			return getString(R.string.route_list_tab_all);
		}
	}

	/**
	 * Holds the activity weakly so that delayed messages do not keep it alive.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<RouteListActivity> activityRef;

		ActivityHandler(RouteListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RouteListActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleMessage(msg);
			} else {
				Log.e("ChinaHiking", "RLA: WeakReference is GCed====");
			}
		}
	}
}
