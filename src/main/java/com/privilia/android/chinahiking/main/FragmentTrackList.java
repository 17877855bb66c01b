/*
 * Hosts the track list as a pager of up to three pages: the user's own tracks first, then group
 * tracks and all tracks when their preferences allow them. onViewCreated reuses any page fragments
 * the child fragment manager already holds, reads the two preferences, computes pageCount and
 * links the pager to the activity's tab bar. The pager adapter maps positions to pages from the
 * same two flags. Search text from the activity's search view is trimmed and pushed to each page's
 * adapter filter. The search listener is attached with up to 20 delayed retries through a Handler
 * that holds the fragment weakly.
 */
package com.privilia.android.chinahiking.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.m;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.AppUtils;
import com.privilia.android.chinahiking.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Holds the track list tabs.
 * 
 */
public class FragmentTrackList extends Fragment implements SearchView.OnQueryTextListener {

	protected MainActivity5 activity;
	protected TrackDatabase myTracksList; // Tab 1
	private GroupTrackListFragment groupTracksList;
	private AllTrackListFragment allTracksList; // last tab

	/** How many tabs we can show in track list */
	private int pageCount;
	/**
	 * Both flags are read from the default shared preferences in onViewCreated; together they
	 * decide the page count, the titles and which fragment each position returns.
	 */
	private boolean groupTracksAllowed;
	private boolean globalTracksAllowed;
	private String searchQuery;

	protected final Handler handler = new TrackListHandler(this);

	/**
	 * Set by chooseRandomVariants; -1 means no variant was chosen.
	 */
	protected int randomPrimary;
	protected int randomSecondary;

	/**
	 * Counts failed attempts to find the search view, which caps the delayed retries at 20 as in
	 * the marker list.
	 */
	private int searchRetryCount = 0;


	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 12: // set the search view listener
			setupSearchView();
			break;
		default:
			Log.v("ChinaHiking", "Unhandled message: " + msg.what);
			break;
		}
	}

	/**
	 * Draws one random number and uses it for both variants, so the two are correlated. Primary is
	 * 1 below 0.4, 3 below 0.8 and 4 otherwise. Example: rand 0.5 gives primary 3 and, when global
	 * tracks are allowed, secondary 1. Both stay -1 when random testing is off.
	 */
	private void chooseRandomVariants() {
		randomPrimary = -1;
		randomSecondary = -1;
		if (!AppUtils.isRandomTestEnabled(activity))
			return;
		double rand = Math.random();
		randomPrimary = (rand < 0.4) ? 1 : (rand < 0.8 ? 3 : 4);
		if (globalTracksAllowed)
			randomSecondary = (rand < 0.4) ? 2 : (rand < 0.8 ? 1 : 0);
	}

	/**
	 * Uses the same retry scheme as the marker list, but on success it calls showMarkerMenuItems.
	 */
	private void setupSearchView() {
		if (activity.searchView != null) {
			activity.searchView.setOnQueryTextListener(this);
			activity.showMarkerMenuItems();
			activity.logEvent("MiTrackList_" + searchRetryCount);
			Log.d("ChinaHiking", "FTL:setSearchViewListenerAndMenuItemVisibility: " + searchRetryCount);
		} else if (searchRetryCount++ < 20) {
			// The search view is not ready yet, retry later.
			handler.sendEmptyMessageDelayed(12, 250);
		} else {
			activity.logEvent("MiTrackList_21");
			Log.e("ChinaHiking", "FTL:setSearchViewListenerAndMenuItemVisibility: 21");
		}
	}

	private static class TrackListHandler extends Handler {

		private final WeakReference<FragmentTrackList> fragmentRef;

		public TrackListHandler(FragmentTrackList fragment) {
			fragmentRef = new WeakReference<FragmentTrackList>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentTrackList nativeActivity = fragmentRef.get();
			if (nativeActivity != null) {
				nativeActivity.dispatchMessage(msg);
			} else {
				Log.e("ChinaHiking", "FTL: WeakReference is GCed====" + msg.what);
			}
		}
	}

	/**
	 * Shows the privacy dialog on at most three calls in total: the stored counter starts at 0, is
	 * incremented before each showing, and blocks the dialog once it reaches 3. The dialog cannot
	 * be cancelled, only closed with OK.
	 */
	private void showPrivacyInfo() {
		int iShowPrivacy = AppUtils.getIntPref(activity, "pref_show_privacy_info", 0);
		Log.d("ChinaHiking", "iShowPrivacy=" + iShowPrivacy);
		if (iShowPrivacy < 3) {
			AppUtils.putIntPref(activity, "pref_show_privacy_info", ++iShowPrivacy);
			new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme)).setTitle(R.string.privacy_title).setMessage(getString(R.string.privacy_info)).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			}).create().show();
		}
	}

	/**
	 * Filters each page that exists and has an adapter, but the group and all-tracks pages only
	 * when they are allowed; each filtered page also has its selectedPosition reset to -1.
	 */
	protected void applySearchFilter() {
		if (searchQuery == null)
			return;
		Log.d("ChinaHiking", "Search string:" + searchQuery);
		if (myTracksList != null) {
			TrackListAdapter trackAdapter = myTracksList.adapter;
			if (trackAdapter != null) {
				trackAdapter.getFilter().filter(searchQuery); // filtering will be done in another thread.
				myTracksList.selectedPosition = -1;
			}
		}
		if (groupTracksAllowed && groupTracksList != null) {
			FilterableListAdapter adapter = groupTracksList.adapter;
			if (adapter != null) {
				adapter.getFilter().filter(searchQuery);
				groupTracksList.selectedPosition = -1;
			}
		}
		if (globalTracksAllowed && allTracksList != null) {
			FilterableListAdapter adapter = allTracksList.adapter;
			if (adapter != null) {
				adapter.getFilter().filter(searchQuery);
				allTracksList.selectedPosition = -1;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment.
		Log.d("ChinaHiking", "FragmentTrack onCreateView---");
		View view = inflater.inflate(R.layout.fragment_track_list, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending retry message so the handler does not call back after destruction.
		handler.removeMessages(12);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Log.d("ChinaHiking", "onQueryTextChange:   " + newText);
		searchQuery = newText.trim();
		applySearchFilter();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.d("ChinaHiking", "onQueryTextSubmit:   " + query);
		searchQuery = query.trim();
		applySearchFilter();
		// Submitting also hides the keyboard, while typing filters without hiding it.
		activity.hideKeyboard();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ChinaHiking", "FragmentTrack onStart---");
		setupSearchView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("ChinaHiking", "FragmentTrack viewCreated---");
		activity = (MainActivity5) getActivity();
		activity.trackListFragment = this;

		TrackPagerAdapter adapter = new TrackPagerAdapter(getChildFragmentManager());

		// Fresh instances are created first, then replaced by any fragment of the same type the
		// child fragment manager already holds, so the pager and the search filter use the
		// fragments actually attached.
		myTracksList = TrackDatabase.newInstance();
		groupTracksList = GroupTrackListFragment.newInstance("", "");
		allTracksList = AllTrackListFragment.newInstance("", "");
		for (Fragment f : getChildFragmentManager().getFragments()) {
			if (f instanceof TrackDatabase)
				myTracksList = (TrackDatabase) f;
			else if (f instanceof GroupTrackListFragment)
				groupTracksList = (GroupTrackListFragment) f;
			else if (f instanceof AllTrackListFragment)
				allTracksList = (AllTrackListFragment) f;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		globalTracksAllowed = prefs.getBoolean("pref_global_tracks_allowed", true);
		groupTracksAllowed = prefs.getBoolean("pref_group_tracks_allowed", false);
		// Called after the flags are read, because the secondary variant depends on
		// globalTracksAllowed.
		chooseRandomVariants();
		
		// Starts at 3 and drops one for each disabled option. With the defaults, global true and
		// group false, it becomes 2.
		pageCount = 3; // Page = 1(myList)+ 1(group)+ 1(All)
		if (!globalTracksAllowed)
			--pageCount;
		if (!groupTracksAllowed)
			--pageCount;

		ViewPager pager = view.findViewById(R.id.viewPager);
		pager.setAdapter(adapter);
		pager.c(new ViewPager.i() {

			@Override
			public void a(int arg0, float arg1, int arg2) {
			}

			@Override
			public void b(int arg0) {
			}

			@Override
			public void c(int arg0) {
				// Compares the received position with the index of the all-tracks page, which is 2
				// with group tracks enabled and 1 otherwise; on a match it calls showPrivacyInfo.
				if (groupTracksAllowed ? (2 == arg0) : (1 == arg0))
					showPrivacyInfo();
			}

		});

		TabLayout tabLayout = activity.findViewById(R.id.tabs);
		tabLayout.setVisibility(View.VISIBLE);
		tabLayout.setupWithViewPager(pager);
		tabLayout.setSelectedTabIndicatorColor(0xFFFFFFFF); // Pure White
		float density = getResources().getDisplayMetrics().density;
		int tab3dp = (int) AppUtils.dpToPx(density, 3);
		tabLayout.setSelectedTabIndicatorHeight(tab3dp);
		// Hides the tab bar when only the user's own page exists, overriding the VISIBLE set
		// above.
		tabLayout.setVisibility(globalTracksAllowed || groupTracksAllowed ? View.VISIBLE : View.GONE);

	}

	public class TrackPagerAdapter extends m {

		TrackPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager, 1);
		}

		// page count
		@Override
		public int d() {
			// Returns the count fixed in onViewCreated; a later change to the preferences does not
			// update it.
			return pageCount;
		}

		// page title
		@Override
		public CharSequence f(int position) {
			Locale locale = Locale.getDefault();
			String pageText;
			// Titles follow the same layout as the fragment mapping: position 1 is group tracks
			// when allowed, otherwise all tracks, and position 2 is all tracks only when both
			// options are on. Positions with no page give null; other titles are upper-cased in
			// the default locale.
			switch (position) {
			case 0:
				pageText = getString(R.string.myRoute);
				break;
			case 1:
				if (groupTracksAllowed)
					pageText = getString(R.string.groupRoutes);
				else if (globalTracksAllowed)
					pageText = getString(R.string.allRoutes);
				else
					pageText = null;
				break;
			case 2:
				if (!groupTracksAllowed || !globalTracksAllowed)
					pageText = null;
				else
					pageText = getString(R.string.allRoutes);
				break;
			default:
				pageText = null;
			}
			return pageText == null ? null : pageText.toUpperCase(locale);
		}

		// page fragment
		@Override
		public Fragment s(int position) {

			// Position 0 is always the user's own tracks. Example with group off and global on:
			// pageCount is 2, and position 1 returns allTracksList.
			switch (position) {
			case 0: // MyTrack
			{
				return myTracksList;
			}
			case 1:
				if (groupTracksAllowed)
					return groupTracksList;
				else if (globalTracksAllowed)
					return allTracksList;
			case 2: {
				if (!groupTracksAllowed || !globalTracksAllowed)
					return myTracksList;
				else
					return allTracksList;
			}
			default:
				return myTracksList; // should not reach here.
			}

		}

	}

}
