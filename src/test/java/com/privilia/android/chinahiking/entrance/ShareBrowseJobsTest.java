/*
 * Checks the all-routes tab of RouteListActivity, and renaming an own shared route, against the
 * server and local database held by one ShareTestData per test. sharePublic uploads a route as
 * another device and shares it with group id 0, which puts it on the public list. Each upload
 * begins an hour after the previous one, so later uploads are newer and listed first. The list
 * loads in the background, so each check waits with waitFor before reading the adapter.
 */
package com.privilia.android.chinahiking.entrance;

import static com.privilia.android.chinahiking.ShareTestData.call;
import static com.privilia.android.chinahiking.ShareTestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity3;
import com.privilia.android.chinahiking.ShareTestData;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The all-routes tab, and renaming an own shared route, against the cloud server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ShareBrowseJobsTest {
	private ShareTestData net;
	/**
	 * sharePublic adds an hour before each use: the first route begins at 1700003600000, the
	 * second an hour later.
	 */
	private long begin = 1700000000000L;

	@Before
	public void setUp() {
		// A fresh ShareTestData per test; tearDown closes it even when a test fails.
		net = new ShareTestData();
	}

	@After
	public void tearDown() {
		net.close();
	}

	/** Another phone's route, uploaded and shared to the public list. */
	long sharePublic(String name, int type, int photos, String country, String province) throws Exception {
		long srid = net.upload("{\"aid\":\"OTHER\",\"mnm\":\"Wu\",\"rnm\":\"" + name + "\",\"rtp\":" + type + ",\"bgt\":" + (begin += 3600000) + ",\"dur\":3600000,\"dis\":5200.5,\"pto\":"
				+ photos + ",\"ctr\":\"" + country + "\",\"prv\":\"" + province + "\",\"pts\":\"x\"}");
		call(net.base + "shareRouteWithGroup.jsp?ri=" + srid + "&gi=0", null);
		return srid;
	}

	/**
	 * Joins route names with ';' after each. There is no null check, so this may only run once the
	 * adapter is set.
	 */
	static String names(AllRoutesFragment fragment) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < fragment.adapter.getCount(); i++) names.append(((SharedRouteBean) fragment.adapter.getItem(i)).getRouteName()).append(';');
		return names.toString();
	}

	@Test
	public void allRoutesTabLoadsFiltersRefreshesAndCounts() throws Exception {
		sharePublic("West Lake", 1001, 2, "中国", "浙江省");
		// Alps is uploaded second, so it begins later and heads the list.
		long alps = sharePublic("Alps", 1003, 0, "France", "Savoie");

		ActivityController<RouteListActivity> first = Robolectric.buildActivity(RouteListActivity.class).setup();
		AllRoutesFragment fragment = first.get().allRoutesFragment;
		waitFor(() -> fragment.adapter != null && fragment.adapter.getCount() == 2);
		assertEquals("Alps;West Lake;", names(fragment));

		// sub-tabs: with photos, in China (first tap), of the stored type 1001 (first tap), all
		for (int tab : new int[] {R.id.tvPhotoRoutes, R.id.tvCountryRoutes, R.id.tvTypeRoutes}) {
			fragment.getView().findViewById(tab).performClick();
			assertEquals("West Lake;", names(fragment));
		}
		// The all tab lifts every filter and both routes return.
		fragment.getView().findViewById(R.id.tvAllRoutes).performClick();
		assertEquals(2, fragment.adapter.getCount());

		// pull to refresh brings the newer route
		sharePublic("Huangshan", 1001, 0, "中国", "安徽省");
		// Reflection reads SwipeRefreshLayout's private mListener so onRefresh can be called just
		// as a pull gesture would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.swipeRefreshLayout)).onRefresh();
		waitFor(() -> fragment.adapter.getCount() == 3);
		assertEquals("Huangshan;Alps;West Lake;", names(fragment));
		// The refresh indicator must be cleared once the new list has arrived.
		assertTrue(!fragment.swipeRefreshLayout.isRefreshing());

		// the search on this tab looks through the downloaded routes
		ViewPager pager = first.get().findViewById(R.id.viewPager);
		// The all-routes tab is the pager's last page, and the search filters the tab being shown.
		// "huang" matches "Huangshan" regardless of case.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		MenuItem search = ((Toolbar) first.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.miSearch);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("huang", false);
		waitFor(() -> fragment.adapter.getCount() == 1);
		assertEquals("Huangshan;", names(fragment));
		// Closing the first list means the counts below come from a fresh download by a new
		// activity.
		first.close();

		// others star and review Alps: the list opened again shows the new counts
		call(net.base + "uploadGroupRouteStar.jsp?ri=" + alps + "&st=1&ai=OTHER2", null);
		call(net.base + "uploadGroupRouteReview.jsp", "{\"srid\":" + alps + ",\"aid\":\"OTHER2\",\"myName\":\"Li\",\"review\":\"Steep\",\"makeTime\":1700300000000}");
		AllRoutesFragment again = net.open(RouteListActivity.class, null).get().allRoutesFragment;
		// Huangshan is newer, so Alps sits at index 1. The wait ends once its review count reads
		// 1.
		waitFor(() -> again.adapter != null && ((SharedRouteBean) again.adapter.getItem(1)).getReviews() == 1);
		SharedRouteBean shown = (SharedRouteBean) again.adapter.getItem(1);
		assertEquals("Alps", shown.getRouteName());
		assertEquals(1, shown.getStars());

		// a tap opens the shared route's detail
		again.getView().<ListView>findViewById(R.id.lvAllRoutes).performItemClick(null, 1, 1);
		Intent detail = shadowOf(again.getActivity()).getNextStartedActivity();
		assertEquals(RoutePhotoActivity3.class.getName(), detail.getComponent().getClassName());
		assertEquals(alps, MyApplication.currentSharedRoute.getSrid());
	}

	@Test
	public void allRoutesTakeUnreadableReply() throws Exception {
		// the list asks a host that answers with a file put on it
		ShareTestData.putFile("cr/jspp/getSharedRoutes2.jsp", "<html>busy</html>");
		System.setProperty("chinahiking.cloudHost", "127.0.0.1:" + net.cloud.port() + "/photos");
		AllRoutesFragment fragment = net.open(RouteListActivity.class, null).get().allRoutesFragment;
		waitFor(() -> fragment.getString(R.string.error_parsing_response).equals(ShadowToast.getTextOfLatestToast()));
		// The refresh indicator must also stop when the reply cannot be parsed.
		assertTrue(!fragment.swipeRefreshLayout.isRefreshing());
		net.cloud.useForApp();
	}

	@Test
	public void renamingOwnSharedRouteRenamesItOnServer() throws Exception {
		// The local route is saved with an end an hour from now, and the upload carries this
		// phone's own device id, so the server counts the route as this user's. updateRouteSrid
		// links the local route to that server id.
		long rid = net.database.insertRoute("Old name");
		net.database.saveRoute(rid, "Old name", "", 1001, 3600000L, 2500f, 2.5f, 5f, "", System.currentTimeMillis() + 3600000L, 0);
		MyRouteBean route = net.database.getMyRoutes(10).get(0);
		long srid = net.upload("{\"aid\":\"" + HikingUtils.getDeviceId(RuntimeEnvironment.getApplication()) + "\",\"rnm\":\"Old name\",\"bgt\":" + route.getBeginTime() + "}");
		net.database.updateRouteSrid(rid, srid);

		RouteListActivity list = net.open(RouteListActivity.class, null).get();
		ListView routes = list.myRouteFragment.getView().findViewById(android.R.id.list);
		waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getCount() > 0);
		// The menu activity is not built. The list's request is answered with result code 4 and
		// the extras an edit returns: new name, description, type and the unchanged times.
		routes.getOnItemLongClickListener().onItemLongClick(routes, null, 0, 0);
		Intent menu = shadowOf(list).getNextStartedActivityForResult().intent;
		// the long-press menu's edit answers with the new name, description and type
		shadowOf(list).receiveResult(menu, 4, new Intent()
				.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", "Tea hills")
				.putExtra("com.privilia.android.chinahiking.intentExtraName_routeDesc", "Green")
				.putExtra("com.privilia.android.chinahiking.intentExtraName_routeType1", 1003)
				.putExtra("com.privilia.android.chinahiking.intentExtraName_routeBegin", route.getBeginTime())
				.putExtra("com.privilia.android.chinahiking.intentExtraName_routeEnd", route.getEndTime()));
		// The rename reaches the server in the background, so the detail is polled until the new
		// name appears.
		waitFor(() -> call(net.base + "getSharedRouteDetail.jsp?ri=" + srid, null).contains("Tea hills"));
		String detail = call(net.base + "getSharedRouteDetail.jsp?ri=" + srid, null);
		// The detail holds the route as JSON inside a string, so quotes appear escaped in the
		// reply. The whole reply is the failure message.
		assertTrue(detail, detail.contains("\\\"dsc\\\":\\\"Green\\\"") && detail.contains("\\\"rtp\\\":1003"));
	}
}
