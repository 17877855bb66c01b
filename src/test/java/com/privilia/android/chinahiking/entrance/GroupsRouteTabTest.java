/*
 * Drives the route list's group tab in Robolectric against a local CloudServer. setUp starts the
 * server, seeds group "888" with password "4321" on it and records it as joined in the local
 * database. Each test then uploads routes through the server's JSP endpoints as another device and
 * opens RouteListActivity on pager page 1. It polls the group fragment's adapter until the
 * expected route names appear. Long-press tests build LongPressRouteListActivity from the intent
 * the list started, click a menu row, and hand the menu's result back to the list by hand. The
 * three group tables are cleared before and after each test so rows from one test do not show up
 * in the next.
 */
package com.privilia.android.chinahiking.entrance;

import static com.privilia.android.chinahiking.GroupsTestData.await;
import static com.privilia.android.chinahiking.GroupsTestData.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.GroupsTestData;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RouteShareActivity;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.record.RouteSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import cloudserver.CloudServer;

/** The route list's group tab: its spinner, the group's routes and stars from the server, refresh, and the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class GroupsRouteTabTest {
	/**
	 * Per-test state: the server, its base URL, the local database, the seeded group's server id
	 * and the opened list, which teardown closes.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private CloudServer cloud;
	private String base;
	private TrackDatabase db;
	private long sgid;
	private ActivityController<RouteListActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port; base is read only after useForApp, so every URL
		// built from it reaches this server.
		cloud = CloudServer.start(0);
		cloud.useForApp();
		base = HikingUtils.getBaseUrl(app);
		sgid = GroupsTestData.seedGroup(app, "888", "4321");
		db = new TrackDatabase(app);
		db.open();
		// Clearing before joined() keeps leftover group rows from adding a second group to the
		// spinner.
		empty();
		GroupsTestData.joined(db, app, sgid);
		// The group tab depends on pref_group_tracks_allowed; an install time of now keeps the
		// trial open, as TrialCheckTest shows for a fresh install.
		HikingUtils.setDefaultPrefBoolean(app, "pref_group_tracks_allowed", true);
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		// The controller is still null when a test fails before openGroupTab, so only an opened
		// list is torn down.
		if (controller != null) controller.pause().stop().destroy();
		empty();
		db.closeDatabase();
		cloud.stop();
	}

	private void empty() {
		// Rows go from all three group tables, the group, its route relations and the downloaded
		// shared routes, so no stale relation points at a deleted group.
		for (String table : new String[] {"tGroup", "tGroupRouteRelation", "tInAppShareRoute"}) db.execSql("delete from " + table);
	}

	/**
	 * Uploads a route as device "OTHER" (member "Eve") lasting one hour from begin, then shares it
	 * with the seeded group. The server's id comes from the reply's "message" field: a reply
	 * holding "message":"42" yields 42. A reply without that field is left whole by replaceAll,
	 * and parseLong then throws.
	 */
	private long shareWithGroup(String name, long begin) throws Exception {
		String reply = call(base + "uploadRouteToShare.jsp", "{\"aid\":\"OTHER\",\"mnm\":\"Eve\",\"rnm\":\"" + name
				+ "\",\"rtp\":1001,\"bgt\":" + begin + ",\"edt\":" + (begin + 3600000) + ",\"dis\":5200.5,\"pts\":\"x\"}");
		long srid = Long.parseLong(reply.replaceAll(".*\"message\":\"(\\d+)\".*", "$1"));
		call(base + "shareRouteWithGroup.jsp?ri=" + srid + "&gi=" + sgid, null);
		return srid;
	}

	/**
	 * setup() runs create, start and resume; page 1 is the group tab. await blocks until the shown
	 * names equal the given string exactly, for example "Lake loop;".
	 */
	private RouteGroupFragment openGroupTab(String names) throws Exception {
		controller = Robolectric.buildActivity(RouteListActivity.class).setup();
		((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1);
		RouteGroupFragment fragment = controller.get().groupFragment;
		await(() -> names.equals(names(fragment)));
		return fragment;
	}

	/**
	 * Appends each route name followed by ';'. An unset adapter or an empty one gives "", which
	 * the hide test relies on.
	 */
	private static String names(RouteGroupFragment fragment) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
			names.append(((SharedRouteBean) fragment.adapter.getItem(i)).getRouteName()).append(';');
		}
		return names.toString();
	}

	@Test
	public void groupTabLoadsRoutesWithStarsAndRefreshes() throws Exception {
		// The star comes from a third account, OTHER2. Stars are checked in a second await because
		// the names can show before the counts do.
		long lake = shareWithGroup("Lake loop", 1700000000000L);
		call(base + "uploadGroupRouteStar.jsp?ri=" + lake + "&st=1&ai=OTHER2", null);
		RouteGroupFragment fragment = openGroupTab("Lake loop;");
		// The spinner selects the only joined group, which the server names "Hills".
		assertEquals("Hills", ((Spinner) fragment.getView().findViewById(R.id.spGroup)).getSelectedItem());
		await(() -> ((SharedRouteBean) fragment.adapter.getItem(0)).getStars() == 1);

		shareWithGroup("Ridge", 1700100000000L);
		// SwipeRefreshLayout has no public getter for its listener. Reflection reads the private
		// mListener so the test can call onRefresh just as a pull gesture would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.refreshLayout)).onRefresh();
		// Ridge begins later than Lake loop and comes first, so the refreshed list is newest
		// first.
		await(() -> "Ridge;Lake loop;".equals(names(fragment)));
	}

	@Test
	public void longPressOffersShareFollowAndHide() throws Exception {
		long lake = shareWithGroup("Lake loop", 1700000000000L);
		RouteGroupFragment fragment = openGroupTab("Lake loop;");
		ShadowActivity list = shadowOf(controller.get());
		// While the route's points are still the uploaded "x", the Follow row is hidden. After the
		// update below stores two lat,lon pairs, Follow is offered.
		assertEquals(View.GONE, longPress(fragment).findViewById(R.id.llFollow).getVisibility());
		// longPress only peeks at the request, so this pops the first menu's request before the
		// next long press.
		list.getNextStartedActivityForResult();
		db.execSql("update tInAppShareRoute set points='31.2,121.4;31.3,121.5' where srid=" + lake);

		LongPressRouteListActivity menu = longPress(fragment);
		for (int id : new int[] {R.id.llShare, R.id.llFollow, R.id.llDelete}) assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		// answer pops the menu's request, delivers the menu's result code and data to the list,
		// and idles the main looper so the list's result handling runs.
		menu.findViewById(R.id.llShare).performClick();
		answer(menu, list);
		Intent share = list.getNextStartedActivity();
		assertEquals(RouteShareActivity.class.getName(), share.getComponent().getClassName());
		// The share screen gets the server id of the route under the routeSrid extra.
		assertEquals(lake, share.getLongExtra("com.privilia.android.chinahiking.routeSrid", 0));

		menu = longPress(fragment);
		menu.findViewById(R.id.llFollow).performClick();
		answer(menu, list);
		assertEquals(MainActivity4.class.getName(), list.getNextStartedActivity().getComponent().getClassName());
		// Following a group route marks the recording as following a SHARED source.
		assertEquals(RouteSource.SHARED, MyApplication.recordState);

		menu = longPress(fragment);
		menu.findViewById(R.id.llDelete).performClick();
		// Hiding needs the confirm button; after the result is delivered the group tab is empty.
		menu.findViewById(R.id.btnConfirm).performClick();
		answer(menu, list);
		assertEquals("", names(fragment));
	}

	/**
	 * Calls the long-click listener directly with a fresh row view for position 0. The request is
	 * peeked rather than popped, so answer can pop it later.
	 */
	private LongPressRouteListActivity longPress(RouteGroupFragment fragment) {
		ListView routes = fragment.getView().findViewById(R.id.lvGroupRoutes);
		routes.getOnItemLongClickListener().onItemLongClick(routes, routes.getAdapter().getView(0, null, routes), 0, 0);
		Intent open = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LongPressRouteListActivity.class, open).setup().get();
	}

	private static void answer(LongPressRouteListActivity menu, ShadowActivity list) {
		// The menu must have finished itself, meaning it set its result and closed, before that
		// result is passed on.
		assertTrue(menu.isFinishing());
		list.receiveResult(list.getNextStartedActivityForResult().intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
