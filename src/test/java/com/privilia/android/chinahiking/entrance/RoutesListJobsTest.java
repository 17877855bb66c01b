/*
 * Walks the user's own routes through RouteListActivity, reached from MainActivity4's list menu
 * item, using the routes and helpers inherited from RoutesTestData. openList builds the main
 * screen, clicks miList and builds the list from the intent that click started. It keeps the
 * my-routes ListView in rows. Long-press tests build LongPressRouteListActivity from the list's
 * request, click a menu row and confirm, then deliver passes the menu's result code and data back
 * to the list. Assertions then read the stored routes and the rows. Other tests move the install
 * time back to close the trial or to bring in an ad row.
 */
package com.privilia.android.chinahiking.entrance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.RouteShareActivity;
import com.privilia.android.chinahiking.RoutesTestData;
import com.privilia.android.chinahiking.SpeedAltitudeChartActivity;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.record.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** My routes as a user meets them: menu, tabs, search, rows, tap, long press and its results. */
@RunWith(RobolectricTestRunner.class)
public class RoutesListJobsTest extends RoutesTestData {

	private RouteListActivity list;
	private ListView rows;

	/**
	 * Each idle lets work posted to the main thread finish: first before the menu click, then
	 * before rows is read from the list's fragment.
	 */
	private void openList() {
		MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(R.id.miList);
		list = Robolectric.buildActivity(RouteListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		rows = list.myRouteFragment.getListView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The listener is called directly on the first visible child. The routeName extra confirms
	 * that this row is Fragrant Hills, the route RoutesTestData records.
	 */
	private LongPressRouteListActivity longPressFirstRow() {
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("Fragrant Hills", started.getStringExtra("com.privilia.android.chinahiking.intentExtraName_routeName"));
		return Robolectric.buildActivity(LongPressRouteListActivity.class, started).setup().get();
	}

	/**
	 * Hands the menu's result code and data to the list as its activity result. The idle then lets
	 * the list reload its rows before the test reads them.
	 */
	private void deliver(LongPressRouteListActivity menu) {
		shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivity(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuListShowsTabsAndSearchFiltersShownList() throws Exception {
		// Great Wall has an empty description and type 1001; together with Fragrant Hills the list
		// holds 2 rows.
		recordRoute("Great Wall", "", 1001, 0);
		HikingUtils.setDefaultPrefBoolean(context, "pref_group_tracks_allowed", true);
		openList();
		PagerAdapter tabs = ((ViewPager) list.findViewById(R.id.viewPager)).getAdapter();
		// With group tracks allowed there are three tabs, and the group tab sits at index 1.
		assertEquals(3, tabs.getCount());
		assertEquals(list.getString(R.string.route_list_tab_group), tabs.getPageTitle(1));
		assertEquals(2, rows.getAdapter().getCount());

		MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miSearch);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("WALL", false);
		// The filter result arrives later on the main thread. The loop waits up to 200 × 10 ms = 2
		// s, idling the looper each time, and stops as soon as one row remains. "WALL" matching
		// "Great Wall" shows the match ignores case.
		for (int i = 0; i < 200 && rows.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Great Wall", ((MyRouteBean) rows.getAdapter().getItem(0)).getRouteName());
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void myRoutesRowsRecordButtonAndTap() {
		openList();
		View row = rows.getChildAt(0);
		assertEquals("Fragrant Hills", text(row, R.id.tvRouteName));
		assertEquals("autumn walk", text(row, R.id.tvRouteDesc));
		// The expected begin text is hills[1] - MINUTE formatted with argument 10. The route shows
		// a ten-minute duration, 999m and 2 photos.
		assertEquals(HikingUtils.formatTimestamp(hills[1] - MINUTE, 10), text(row, R.id.tvBeginDate));
		assertEquals(HikingUtils.formatElapsed(10 * MINUTE), text(row, R.id.tvDurationInfo));
		assertEquals("999m", text(row, R.id.tvDistanceInfo));
		assertEquals("2", text(row, R.id.tvPhotoInfo));
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivRouteType).getVisibility());

		// fab1 starts MainActivity4 for a new recording. Tapping a row opens RoutePhotoActivity2
		// for result and makes the tapped route current, whose lid is hills[0].
		list.findViewById(R.id.fab1).performClick();
		assertEquals(MainActivity4.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		rows.performItemClick(row, 0, 0);
		assertEquals(RoutePhotoActivity2.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(hills[0], MyApplication.currentRoute.getLid());
	}

	@Test
	public void longPressEditBeginTimeRecomputesDistance() {
		openList();
		LongPressRouteListActivity menu = longPressFirstRow();
		menu.findViewById(R.id.llEdit).performClick();
		((TextView) menu.findViewById(R.id.etRouteName)).setText("Fragrant Hills, north");
		// Moving the begin past the fifth fix cuts the totals: the photo count drops from 2 to 0
		// and the distance from 999m to 444m. Fixes and photos before the new begin are no longer
		// counted.
		pick(menu, R.id.etRouteStart, afterFifthFix());
		menu.findViewById(R.id.btnConfirm).performClick();
		deliver(menu);

		MyRouteBean saved = db.getMyRoutes(300).get(0);
		assertEquals("Fragrant Hills, north", saved.getRouteName());
		assertEquals(afterFifthFix().getTimeInMillis(), saved.getBeginTime());
		assertEquals(0, saved.getPhotos());
		assertEquals("444m", text(rows.getChildAt(0), R.id.tvDistanceInfo));
	}

	@Test
	public void editRefusesEndBeforeBegin() {
		openList();
		LongPressRouteListActivity menu = longPressFirstRow();
		menu.findViewById(R.id.llEdit).performClick();
		// The end is set to hills[1] - 2 × MINUTE, one minute before the row's begin of hills[1] -
		// MINUTE. Confirm must refuse it.
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(hills[1] - 2 * MINUTE);
		pick(menu, R.id.etRouteEnd, end);
		menu.findViewById(R.id.btnConfirm).performClick();
		// The error toast uses a custom view, so its text is read from tvToast. The menu stays
		// open so the user can fix the times.
		assertEquals(list.getString(R.string.error_date_time), text(ShadowToast.getLatestToast().getView(), R.id.tvToast));
		assertFalse(menu.isFinishing());
	}

	@Test
	public void adRowOfOldUnpaidInstallShiftsTheRowsBelow() throws Exception {
		// An install 3651 days back counts as an old unpaid install, as TrialCheckTest shows. The
		// 5 ms sleeps give the two new routes later, distinct times than the fixture route, so
		// they sort above it.
		installedDaysAgo(3651);
		Thread.sleep(5);
		recordRoute("Great Wall", "", 1001, 0);
		Thread.sleep(5);
		recordRoute("Summer Palace", "", 1001, 0);
		openList();
		// Three routes give 4 rows: the ad takes position 2 and pushes Fragrant Hills, the oldest
		// route, down to position 3. Tapping the ad starts nothing.
		assertEquals(4, rows.getAdapter().getCount());
		View ad = rows.getChildAt(2);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.bannerAdView).getVisibility());
		assertEquals(View.GONE, ad.findViewById(R.id.llRoute).getVisibility());
		rows.performItemClick(ad, 2, 2);
		assertNull(shadowOf(list).getNextStartedActivity());

		rows.performItemClick(rows.getChildAt(3), 3, 3);
		assertEquals(hills[0], MyApplication.currentRoute.getLid());
		// The title counts routes only, so the ad row is left out: 3, not 4.
		assertEquals(list.getString(R.string.tracks) + " (3)", list.getSupportActionBar().getTitle());
	}

	@Test
	public void longPressActionsReachTheListAndDeleteTakesMarkers() {
		openList();
		// Parallel arrays pair each menu row with the activity its result makes the list start.
		int[] menuRows = {R.id.llFollow, R.id.llSpeedChart, R.id.llShare};
		Class<?>[] opened = {MainActivity4.class, SpeedAltitudeChartActivity.class, RouteShareActivity.class};
		for (int i = 0; i < menuRows.length; i++) {
			LongPressRouteListActivity menu = longPressFirstRow();
			menu.findViewById(menuRows[i]).performClick();
			deliver(menu);
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(opened[i].getName(), next.getComponent().getClassName());
			// Following loads the route onto MainActivity4's map. Ten seconds of main-looper time
			// let the loading finish before the line's 10 points are counted.
			if (i == 0) { // the followed route on the main map
				MainActivity4 main = Robolectric.buildActivity(MainActivity4.class, next).setup().get();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				assertEquals(10, lines(main).get(0).getPoints().size());
			}
		}

		LongPressRouteListActivity menu = longPressFirstRow();
		menu.findViewById(R.id.llAdjust).performClick();
		((TextView) menu.findViewById(R.id.etSpeedThreshold)).setText("5");
		menu.findViewById(R.id.btnConfirm).performClick();
		deliver(menu);
		assertEquals(5, db.getMyRoutes(300).get(0).getSpeedThreshold());
		// legs of 6.7 km/h are over the threshold now
		assertEquals(0f, db.getMyRoutes(300).get(0).getDistance(), 0.1f);

		menu = longPressFirstRow();
		// Export is not delivered here. The check reads the menu's own result extras, KML to
		// PHONE, and the saved pref_export_type.
		menu.findViewById(R.id.llOutput).performClick();
		menu.findViewById(R.id.rbKml).performClick();
		menu.findViewById(R.id.btnConfirm).performClick();
		assertEquals("KML", shadowOf(menu).getResultIntent().getStringExtra("com.privilia.android.chinahiking.exportType"));
		assertEquals("PHONE", shadowOf(menu).getResultIntent().getStringExtra("com.privilia.android.chinahiking.exportTo"));
		assertEquals("KML", HikingUtils.getPrefString(context, "pref_export_type", null));

		menu = longPressFirstRow();
		// Deleting removes the route, its markers between hills[1] and hills[2] and its row, and
		// names the route in a snackbar.
		menu.findViewById(R.id.llDelete).performClick();
		menu.findViewById(R.id.btnConfirm).performClick();
		deliver(menu);
		assertEquals("Route deleted: Fragrant Hills", ((TextView) list.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
		assertEquals(0, db.getMyRoutes(300).size());
		assertEquals(0, db.getMarkersByTime(hills[1], hills[2]).size());
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void trialOverClosesLongPressOverflowAndDetailActions() {
		// With the install 61 days back the trial is over. A long press opens a dialog instead of
		// the menu, and the overflow starts nothing but shows a snackbar. In the detail screen
		// Follow, Export and Speed chart start nothing either.
		installedDaysAgo(61);
		openList();
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		rows.getChildAt(0).findViewById(R.id.ivOverflow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertNotNull(list.findViewById(com.google.android.material.R.id.snackbar_text));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		RoutePhotoActivity2 detail = Robolectric.buildActivity(RoutePhotoActivity2.class, shadowOf(list).getNextStartedActivity()).setup().get();
		for (int item : new int[] {R.id.miFollow, R.id.miExport, R.id.miSpeedChart}) {
			shadowOf(detail).clickMenuItem(item);
			assertNull(shadowOf(detail).getNextStartedActivity());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(detail.findViewById(com.google.android.material.R.id.snackbar_text));
	}
	@Test
	public void searchSkipsRouteWithoutName() throws Exception {
		// The sleep makes the new route newer than the fixture. Its name is then set to SQL null
		// to check that the filter copes with a route without a name.
		Thread.sleep(5);
		long[] nameless = recordRoute("Great Wall", "", 1001, 0);
		db.execSql("update tRoute set routeName = null where _id = " + nameless[0]);
		openList();
		MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miSearch);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("AUTUMN", false);
		for (int i = 0; i < 200 && rows.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Fragrant Hills", ((MyRouteBean) rows.getAdapter().getItem(0)).getRouteName());
	}
}
