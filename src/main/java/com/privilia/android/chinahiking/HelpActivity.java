/*
 * Shows a help screen: an expandable list of headings, each opening into text entries, with a
 * banner ad below it. onCreate sets up the toolbar, the list and the ad. The ad is hidden and
 * never loaded when HikingUtils.isPaidNoAds returns true. onResume rebuilds all help text from
 * string resources on every visit and binds a new adapter. groups and children are parallel lists:
 * the heading at index i owns the child list at index i. The ad's pause, resume and destroy calls,
 * and the MobclickAgent analytics calls, follow the activity's lifecycle.
 */
package com.privilia.android.chinahiking;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.obvarex.android.libcommonsv7.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener
{
	private ExpandableListView helpList;
	/**
	 * One single-entry map per heading, keyed "helphead" to match the adapter's group mapping.
	 */
	private List<Map<String, String>> groups;
	/**
	 * One list of "helptext" maps per heading. Its order must match groups exactly, or text
	 * appears under the wrong heading.
	 */
	private List<List<Map<String, String>>> children;
	private AdView adView;
	/**
	 * Set once in onCreate. It gates the ad load and the pause and resume calls.
	 */
	private boolean adEnabled;

	/**
	 * Cached in onCreate. buildHelpData reads it, so it can only run after onCreate, which
	 * onResume guarantees.
	 */
	private Resources resources;

	/**
	 * Builds the one-key row map that SimpleExpandableListAdapter reads. The key must equal the
	 * matching string in bindAdapter's from-arrays, or that row shows empty. A raw HashMap is
	 * used, so the generic return type is not checked.
	 */
	private HashMap<String, String> createMapEntry(String key, String value)
	{
		HashMap entry = new HashMap();
		entry.put(key, value);
		return entry;
	}

	private void bindAdapter()
	{
		// Group rows use the helpgroup layout and copy "helphead" into R.id.helphead. Child rows
		// use helpchild and copy "helptext" into R.id.helptext.
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this, this.groups, R.layout.helpgroup,
				new String[] { "helphead" }, new int[] { R.id.helphead }, this.children, R.layout.helpchild,
				new String[] { "helptext" }, new int[] { R.id.helptext });

		this.helpList.setAdapter(adapter);
		// A new HelpChildClickListener is set on every bind, replacing the previous one.
		this.helpList.setOnChildClickListener(new HelpChildClickListener(this));
	}

	private void buildHelpData()
	{
		// Fresh lists on each call stop repeated onResume calls from appending duplicate headings
		// and entries.
		this.groups = new ArrayList();
		this.children = new ArrayList();
		// Headings are added in the order hh1, hh3, hh2, hh5, hh6, hh7, hh8. The child lists below
		// follow that same order, so moving one heading means moving its child block too.
		this.groups.add(createMapEntry("helphead", this.resources.getString(R.string.hh1)));
		this.groups.add(createMapEntry("helphead", this.resources.getString(R.string.hh3)));
		this.groups.add(createMapEntry("helphead", this.resources.getString(R.string.hh2)));
		this.groups.add(createMapEntry("helphead", this.resources.getString(R.string.hh5)));
		this.groups.add(createMapEntry("helphead", this.resources.getString(R.string.hh6)));
		this.groups.add(createMapEntry("helphead", this.resources.getString(R.string.hh7)));
		this.groups.add(createMapEntry("helphead", this.resources.getString(R.string.hh8)));

		List hh1Items = new ArrayList();
		hh1Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht11)));
		hh1Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht12)));
		hh1Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht13)));
		hh1Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht14)));
		hh1Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht15)));
		this.children.add(hh1Items);
		List hh3Items = new ArrayList();
		hh3Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht31)));
		hh3Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht32)));
		// Several resources are joined with a blank line ("\n\n") into a single child row. For
		// example, ht331 and ht332 form the third entry under the hh3 heading.
		hh3Items.add(createMapEntry("helptext", getString(R.string.ht331) + "\n\n" + getString(R.string.ht332)));
		hh3Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht34)));
		hh3Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht35)));
		hh3Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht36)));
		hh3Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht37)));
		hh3Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht38)));
		this.children.add(hh3Items);
		List hh2Items = new ArrayList();
		hh2Items
				.add(createMapEntry("helptext", getString(R.string.ht211) + "\n\n" + getString(R.string.ht212) + "\n\n"
						+ getString(R.string.ht213)));
		hh2Items
				.add(createMapEntry("helptext", getString(R.string.ht221) + "\n\n" + getString(R.string.ht222) + "\n\n"
						+ getString(R.string.ht223)));
		hh2Items
				.add(createMapEntry("helptext", getString(R.string.ht231) + "\n\n" + getString(R.string.ht232) + "\n\n"
						+ getString(R.string.ht233)));
		hh2Items.add(createMapEntry("helptext", getString(R.string.ht241) + "\n\n" + getString(R.string.ht242)
				+ "\n\n" + getString(R.string.ht243) + "\n\n" + getString(R.string.ht244)));
		hh2Items.add(createMapEntry("helptext", getString(R.string.ht251) + "\n\n" + getString(R.string.ht252)
				+ "\n\n" + getString(R.string.ht253) + "\n\n" + getString(R.string.ht254)));
		hh2Items.add(createMapEntry("helptext", getString(R.string.ht261) + "\n\n" + getString(R.string.ht262)
				+ "\n\n" + getString(R.string.ht263) + "\n\n" + getString(R.string.ht264) + "\n\n"
				+ getString(R.string.ht265) + "\n\n" + getString(R.string.ht266)));
		hh2Items
				.add(createMapEntry("helptext", getString(R.string.ht271) + "\n\n" + getString(R.string.ht272) + "\n\n"
						+ getString(R.string.ht273)));
		hh2Items.add(createMapEntry("helptext", getString(R.string.ht281) + "\n\n" + getString(R.string.ht282)
				+ "\n\n" + getString(R.string.ht283) + "\n\n" + getString(R.string.ht284) + "\n\n"
				+ getString(R.string.ht285)));
		hh2Items.add(createMapEntry("helptext", getString(R.string.ht291) + "\n\n" + getString(R.string.ht292)
				+ "\n\n" + getString(R.string.ht293) + "\n\n" + getString(R.string.ht294)));
		hh2Items.add(createMapEntry("helptext", getString(R.string.ht2101) + "\n\n" + getString(R.string.ht2102)));
		hh2Items
				.add(createMapEntry("helptext", getString(R.string.ht2111) + "\n\n" + getString(R.string.ht2112)));
		hh2Items
				.add(createMapEntry("helptext", getString(R.string.ht2121) + "\n\n" + getString(R.string.ht2122)));
		hh2Items
				.add(createMapEntry("helptext", getString(R.string.ht2131) + "\n\n" + getString(R.string.ht2132)));
		this.children.add(hh2Items);
		List hh5Items = new ArrayList();
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht511) + "\n\n" + getString(R.string.ht512)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht521) + "\n\n" + getString(R.string.ht522)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht531) + "\n\n" + getString(R.string.ht532)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht541) + "\n\n" + getString(R.string.ht542)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht551) + "\n\n" + getString(R.string.ht552)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht561) + "\n\n" + getString(R.string.ht562)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht581) + "\n\n" + getString(R.string.ht582)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht591) + "\n\n" + getString(R.string.ht592)
				+ "\n\n" + getString(R.string.ht593)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht5101) + "\n\n" + getString(R.string.ht5102)));
		hh5Items
				.add(createMapEntry("helptext", getString(R.string.ht5121) + "\n\n" + getString(R.string.ht5122)
						+ "\n\n" + getString(R.string.ht5123)));
		hh5Items
				.add(createMapEntry("helptext", getString(R.string.ht5131) + "\n\n" + getString(R.string.ht5132)));
		hh5Items.add(createMapEntry("helptext", getString(R.string.ht5141) + "\n\n" + getString(R.string.ht5142)
				+ "\n\n" + getString(R.string.ht5143)));
		hh5Items
				.add(createMapEntry("helptext", getString(R.string.ht5151) + "\n\n" + getString(R.string.ht5152)));
		this.children.add(hh5Items);
		List hh6Items = new ArrayList();
		hh6Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht61)));
		hh6Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht62)));
		hh6Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht63)));
		this.children.add(hh6Items);
		List hh7Items = new ArrayList();
		hh7Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht71)));
		hh7Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht72)));
		hh7Items.add(createMapEntry("helptext", this.resources.getString(R.string.ht73)));
		this.children.add(hh7Items);
		List hh8Items = new ArrayList();
		// The final group has one row: the app name and its version, separated by three spaces.
		hh8Items.add(createMapEntry("helptext", getString(R.string.app_name) + "   " + getString(R.string.app_version)));
		this.children.add(hh8Items);

		// Runs only after both lists are complete, because the adapter reads them as they stand.
		bindAdapter();
	}

	/**
	 * No view id is handled; every click falls to the empty default.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
		default:
		}
	}

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		Log.d("ChinaHiking", "help:onCreate---");
		
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		resources = getResources();

		helpList = ((ExpandableListView) findViewById(R.id.elvHelp));
		ViewUtils.adjustExpandableListView(this, helpList, 35, 10);
		adView = ((AdView) findViewById(R.id.ad));

		// Ads run only when the user has not paid to remove them.
		adEnabled = (!HikingUtils.isPaidNoAds(this));

		if (this.adEnabled) {
			adView.setVisibility(View.VISIBLE);
			// AdEventListener receives the banner's ad events before the first request is sent.
			adView.setAdListener(new AdEventListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else

		{
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true without inflating any menu, so the toolbar gets no menu items from this screen.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	protected void onDestroy()
	{
		// The ad is destroyed before super.onDestroy, whether or not ads were enabled. adView is
		// always set in onCreate.
		adView.destroy();
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    // The toolbar's home/up button closes the screen. Every item is still passed to super.
	    if (id == android.R.id.home) {
	      Log.d("ChinaHiking", "Help :home pressed------");
	      finish();
	    }
		return super.onOptionsItemSelected(item);
	}

	public void onPause()
	{
		// Pausing happens only if an ad was requested, matching the guard in onResume.
		if (adEnabled)
			adView.pause();
		super.onPause();
		MobclickAgent.onPause(this);
		Log.d("ChinaHiking", "help: onPause()---");
	}

	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);

		if (adEnabled) {
			adView.resume();
		}
		Log.d("ChinaHiking", "help: onResume---");
		// Rebuilding here, not in onCreate, rebinds the list with freshly read strings each time
		// the screen returns to the foreground.
		buildHelpData();
	}

	public void onStart()
	{
		super.onStart();
		Log.d("ChinaHiking", "help:onStart---");
	}

	public void onStop()
	{
		super.onStop();
	}
}
