/*
 * Drives the route-sharing screens end to end under Robolectric, against the local cloud server
 * that ShareTestData starts. It uploads a recorded route with a gallery photo and shares it
 * publicly, to a group and as a web link. It then opens another phone's shared route with its map,
 * star, follow and delete actions, sends reviews, and checks the snackbar and toast replies to
 * server errors and lost connections. Each test gets a fresh ShareTestData in setUp and closes it
 * in tearDown, which closes the screens opened through it, empties the tables and stops the
 * server. Static state in MyApplication (current route, shared route, star flag) chooses what each
 * screen shows, so tests set it before opening.
 */
package com.privilia.android.chinahiking;

import static com.privilia.android.chinahiking.ShareTestData.call;
import static com.privilia.android.chinahiking.ShareTestData.field;
import static com.privilia.android.chinahiking.ShareTestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.LatLngBean;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.bean.ReviewBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.record.RouteSource;
import com.privilia.android.chinahiking.util.GzipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Sharing a route, a shared route's detail, its reviews, and the replies they take: against the cloud server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	/**
	 * Path and time of the single gallery photo. They are static because Robolectric creates
	 * GalleryProvider itself, and the provider reads them from here.
	 */
	static String photoPath;
	static long photoTime;

	/** The phone's gallery: one photo taken during the route. */
	public static class GalleryProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, selection and order and returns one row, with columns _id, datetaken,
		 * _data and orientation 0, filled from the static fields.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "datetaken", "_data", "orientation"});
			cursor.addRow(new Object[] {1L, photoTime, photoPath, 0});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Writes are accepted and have no effect.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private ShareTestData net;
	private TrackDatabase database;

	@Before
	public void setUp() {
		// Each test gets a new server, an emptied database and an empty list of screens.
		net = new ShareTestData();
		database = net.database;
	}

	@After
	public void tearDown() {
		net.close();
	}

	@Test
	public void shareRouteWithPhotoToPublicAndAsWebLink() throws Exception {
		// a walk of five fixes and a marker, saved as the main screen saves them
		long rid = database.insertRoute("Lake walk");
		// Fixes start one second ahead of now, 15 s apart, each 0.0003 degree further north;
		// longitude is left at 0.
		long start = System.currentTimeMillis() + 1000;
		for (int i = 0; i < 5; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(30.25 + i * 0.0003);
			fix.setTime(start + i * 15000L);
			database.savePosition(fix);
		}
		// The marker's time, 20 s in, lies within the route, so the later route detail carries
		// "Spring".
		database.saveMarker(start + 20000L, 30.2506, 120.15, "Spring", 2);
		database.saveRoute(rid, "Lake walk", "By the lake", 1001, 61000L, 130f, 7.6f, 5.4f, "", start + 61000L, 0);
		MyRouteBean route = database.getMyRoutes(10).get(0);
		// The photo is taken 30 s after the route begins, inside its span. The same time later
		// forms the photo's key on the photo host and the start of its path in the detail.
		photoTime = route.getBeginTime() + 30000L;
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/lake.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A small real JPEG, so code that decodes the photo gets a valid image.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		photoPath = photo.getPath();
		// Registers the gallery under the "media" authority, so media queries made by the photo
		// screen reach GalleryProvider.
		Robolectric.setupContentProvider(GalleryProvider.class, "media");

		// the route list's share item, for a route not on the server yet
		MyApplication.currentRoute = route;
		// An srid of 0 marks a route that is not on the server yet.
		RouteShareActivity share = net.open(RouteShareActivity.class, new Intent().putExtra("com.privilia.android.chinahiking.routeSrid", 0L)).get();
		Address address = new Address(Locale.CHINA);
		address.setCountryName("中国");
		address.setAdminArea("浙江省");
		address.setLocality("杭州市");
		// Reaches the Geocoder inside the screen's geocodeSearch field by reflection and makes it
		// return one fixed address. The uploaded route then carries a locality that the
		// public-list check below can find.
		shadowOf((Geocoder) field(field(share, "geocodeSearch"), "geocoder")).setFromLocation(Collections.singletonList(address));

		// the photo screen offers it, chosen by default
		share.findViewById(R.id.btnSelectPhotos).performClick();
		Intent select = shadowOf(share).getNextStartedActivityForResult().intent;
		SelectPhotosActivity photos = net.open(SelectPhotosActivity.class, select).get();
		CheckBox choose = photos.findViewById(R.id.cbxSharePhoto);
		assertTrue(choose.isChecked());
		photos.finish();
		// Returns RESULT_OK (-1) to the share screen, which then counts one photo to upload.
		shadowOf(share).receiveResult(select, -1, null);
		assertEquals(1, MyApplication.uploadCount);

		// no upload without the author's name
		share.findViewById(R.id.btnUpload).performClick();
		// An empty progress text shows that no upload started.
		assertEquals("", ((TextView) share.findViewById(R.id.tvProgress)).getText().toString());
		((TextView) share.findViewById(R.id.tetMyName)).setText("Lin");
		share.findViewById(R.id.btnUpload).performClick();
		// The upload runs in the background. waitFor polls until the local route holds a server
		// srid above 1000.
		waitFor(() -> database.getMyRoutes(10).get(0).getSrid() > 1000);
		long srid = database.getMyRoutes(10).get(0).getSrid();
		assertEquals(share.getString(R.string.succeed_to_upload), ((TextView) share.findViewById(R.id.tvProgress)).getText().toString());
		// Fetches the photo by device id and photo time. call throws when the host answers with an
		// error status, so passing this line proves the photo was stored.
		call(System.getProperty("chinahiking.photoHost") + "/" + HikingUtils.getDeviceId(share) + "/" + photoTime, null);

		share.findViewById(R.id.rbGlobalShare).performClick();
		// The share button is disabled while the request runs, so its return to enabled marks
		// completion.
		share.findViewById(R.id.btnShare).performClick();
		waitFor(() -> share.findViewById(R.id.btnShare).isEnabled());
		assertTrue(call(net.base + "getSharedRoutes2.jsp?gi=0&st=0", null).contains("杭州市"));
		String detail = call(net.base + "getSharedRouteDetail.jsp?ri=" + srid, null);
		// The detail reply nests the route as an escaped JSON string, hence the backslash-escaped
		// quotes around a photo path that begins with the photo time.
		assertTrue(detail, detail.contains("Spring") && detail.contains("\\\"path\\\":\\\"" + photoTime));

		share.findViewById(R.id.rbWebShare).performClick();
		share.findViewById(R.id.btnShare).performClick();
		// Web share starts a chooser whose wrapped intent carries the share URL with the default
		// language appended as the l parameter.
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(HikingUtils.buildShareUrl(srid) + "&l=" + Locale.getDefault().getLanguage(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Another phone's route of three points, a marker and a photo, in the public list. */
	SharedRouteBean publishOthersRoute() throws Exception {
		// Puts a photo on the host under the other phone's id and the photo's time, the key the
		// detail screen builds its photo URL from.
		ShareTestData.putFile("OTHER/1700000030000", "JPEGDATA");
		SharedRouteBean route = new SharedRouteBean(0, 0, "OTHER", "Wu", "Tea hills", "Green", 1001, 1700000000000L, 1700000090000L,
				90000L, 450f, 18f, 20f, 1, 0, 0, 0, 0, "中国", "浙江省", "杭州市");
		// Points are a JSON array of LatLngBean compressed with GzipUtils, as the server stores
		// them.
		route.setPoints(GzipUtils.compress(JSON.toJSONString(Arrays.asList(new LatLngBean(30.25, 120.15),
				new LatLngBean(30.251, 120.151), new LatLngBean(30.252, 120.153)))));
		route.setMarkerList(Collections.singletonList(new MarkerBean(1, 30.251, 120.151, "Tea house", "", 3, 1700000040000L)));
		route.setPhotoList(Collections.singletonList(new PhotoBean(1, 0, 30.252, 120.153, "/storage/DCIM/tea.jpg", 1700000030000L)));
		// The srid the server returns is kept in the bean; group id 0 then places the route in the
		// public list.
		route.setSrid(net.upload(JSON.toJSONString(route)));
		call(net.base + "shareRouteWithGroup.jsp?ri=" + route.getSrid() + "&gi=0", null);
		return route;
	}

	@Test
	public void sharedRouteDetailDrawsStarsFollowsAndRemoves() throws Exception {
		long srid = publishOthersRoute().getSrid();
		// held as the all-routes list saves it, tapped, not starred
		String listed = JSON.parseObject(call(net.base + "getSharedRoutes2.jsp?gi=0&st=0", null)).getString("message");
		database.saveSharedRoute(JSON.parseArray(listed, SharedRouteBean.class).get(0));
		MyApplication.currentSharedRoute = database.getGlobalRoutes(10, 0, 0, "").get(0);
		MyApplication.currentRouteStarred = false;

		ActivityController<RoutePhotoActivity3> controller = net.open(RoutePhotoActivity3.class, null);
		RoutePhotoActivity3 detail = controller.get();
		// Photos load in the background; photoCount reaching 1 marks the detail as loaded.
		waitFor(() -> detail.photoCount == 1);
		Object map = field(detail, "myMap");
		// The map wrapper's polylines and markers fields are read by reflection. The line has all
		// three points, and the route's marker is the last one added.
		assertEquals(3, ((Polyline) ((List<?>) field(map, "polylines")).get(0)).getPoints().size());
		List<?> markers = (List<?>) field(map, "markers");
		assertEquals("Tea house", ((Marker) markers.get(markers.size() - 1)).getTitle());
		String photoUrl = detail.photos.get(0).getPath();
		// Photo URLs point at the photo host under the uploader's key, with an image-resize query
		// appended.
		assertTrue(photoUrl, photoUrl.startsWith(System.getProperty("chinahiking.photoHost") + "/OTHER/1700000030000?imageView2/2/w/"));

		// the star shows at once and is sent when the screen stops
		detail.findViewById(R.id.llStar).performClick();
		// The count changes on screen before any request; the star reaches the server when the
		// screen stops, which is checked at the end.
		assertEquals("1", ((TextView) detail.findViewById(R.id.tvStars)).getText().toString());

		shadowOf(detail).clickMenuItem(R.id.miFollow);
		// Follow opens MainActivity4 and sets the record state to a shared route.
		assertEquals(MainActivity4.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(RouteSource.SHARED, MyApplication.recordState);

		// removed from the public list when the long-press menu answers "delete"
		shadowOf(detail).clickMenuItem(R.id.miDelete);
		// Answers the long-press menu with result code 3, taken as "delete". The screen then
		// finishes with result 11 and removes the local copy.
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, 3, null);
		assertEquals(11, shadowOf(detail).getResultCode());
		assertEquals(0, database.getGlobalRoutes(10, 0, 0, "").size());
		// Stopping the screen sends the star, so the server's detail is polled until its sta field
		// reads 1.
		controller.pause().stop();
		waitFor(() -> call(net.base + "getSharedRouteDetail.jsp?ri=" + srid, null).contains("\\\"sta\\\":1"));
	}

	@Test
	public void sharedRouteWithoutMarkersOrPhotosStillDraws() throws Exception {
		// uploaded as the share screen sends a route when no photo was chosen: no lists at all
		SharedRouteBean route = new SharedRouteBean(0, 0, "OTHER", "Wu", "Bare hills", "", 1001, 1700000000000L, 1700000090000L,
				90000L, 450f, 18f, 20f, 0, 0, 0, 0, 0, "中国", "浙江省", "杭州市");
		route.setPoints(GzipUtils.compress(JSON.toJSONString(Arrays.asList(new LatLngBean(30.25, 120.15), new LatLngBean(30.252, 120.153)))));
		route.setSrid(net.upload(JSON.toJSONString(route)));
		database.saveSharedRoute(route);
		MyApplication.currentSharedRoute = route;
		MyApplication.currentRouteStarred = false;

		RoutePhotoActivity3 detail = net.open(RoutePhotoActivity3.class, null).get();
		// Drawing with null marker and photo lists must still add the route's polyline.
		waitFor(() -> !((List<?>) field(field(detail, "myMap"), "polylines")).isEmpty());
		// The decoded points are stored locally as one flat comma-separated string of
		// latitude,longitude pairs.
		assertEquals("30.25,120.15,30.252,120.153", database.getSharedRoutePoints(route.getSrid()));
	}

	@Test
	public void reviewsListNewerOnesAndSendAskingNicknameOnce() throws Exception {
		SharedRouteBean route = publishOthersRoute();
		// Posts a review on the server that is newer than the one held locally.
		call(net.base + "uploadGroupRouteReview.jsp", JSON.toJSONString(new ReviewBean(route.getSrid(), "OTHER2", "Li", "Nice tea", 1700000100000L)));
		// an older review is held already: only the newer one comes
		database.saveReview(route.getSrid(), "OTHER3", "Ma", "Seen before", 1700000050000L);
		// The route's count of two matches the held review plus the one on the server.
		route.setReviews(2);
		MyApplication.currentSharedRoute = route;

		RouteReviewActivity reviews = net.open(RouteReviewActivity.class, null).get();
		ListView list = reviews.findViewById(R.id.lvReview);
		// The list shows the held review plus the newer one fetched, with the fetched one second.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Nice tea", ((ReviewBean) list.getAdapter().getItem(1)).getReview());

		// the first review asks for the nickname
		((EditText) reviews.findViewById(R.id.etReview)).setText("Good path");
		reviews.findViewById(R.id.ivSend).performClick();
		// With no stored nickname, send opens a dialog whose view is an EditText. Confirming
		// stores the name, and the second tap then sends the review.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Lin");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		reviews.findViewById(R.id.ivSend).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		// After sending, the input clears, the count rises to 3 and the new row shows the
		// nickname, which is also kept in preferences for later reviews.
		assertEquals("", ((EditText) reviews.findViewById(R.id.etReview)).getText().toString());
		assertEquals("3", ((TextView) reviews.findViewById(R.id.tvReviews)).getText().toString());
		assertEquals("Lin", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvNickname)).getText().toString());
		assertEquals("Lin", HikingUtils.getDefaultPrefString(reviews, "pref_nickname_by_aid", ""));
		// The server now holds two reviews: the one posted by the test and the one just sent. The
		// locally held older review was never uploaded.
		assertTrue(call(net.base + "getSharedRouteReviews.jsp?ri=" + route.getSrid() + "&mt=0", null).contains("\"recordsNumber\":2"));
	}

	// the replies: error codes and network failures

	static String snackbarText(Activity activity) {
		// Idles the main looper first so a posted snackbar is attached, then reads the material
		// snackbar's text view; returns null when none is showing.
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	static String toastText() {
		// Reads the latest toast through the tvToast view of its custom layout; returns null when
		// no toast was shown.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast)).getText().toString();
	}

	@Test
	public void shareToGroupTakesSuccessRepeatUnknownGroupAndFailure() throws Exception {
		String aid = HikingUtils.getDeviceId(RuntimeEnvironment.getApplication());
		// The route and the group are created on the server directly under this device's id, so
		// the share screen sees a route that is already uploaded.
		long srid = net.upload("{\"aid\":\"" + aid + "\",\"bgt\":5,\"pts\":\"x\"}");
		long sgid = Long.parseLong(JSON.parseObject(call(net.base + "uploadGroupBuilding.jsp",
				"{\"groupName\":\"Walkers\",\"groupNo\":\"8001\",\"password\":\"1234\",\"aid\":\"" + aid + "\"}")).getString("message"));
		// A local group with server id 999, which the server does not know, next to the real one.
		// Spinner index 1 selects it, as the groupId check shows.
		database.saveGroup(new GroupBean("Gone", "8002", "1234", "Lin", aid, 0, 999, 0));
		database.saveGroup(new GroupBean("Walkers", "8001", "1234", "Lin", aid, 0, sgid, 0));

		// a route already on the server: the share choices only
		RouteShareActivity share = net.open(RouteShareActivity.class, new Intent().putExtra("com.privilia.android.chinahiking.routeSrid", srid)).get();
		share.findViewById(R.id.rbGroupShare).performClick();
		for (int i = 0; i < 2; i++) {    // shared before: still fine
			share.findViewById(R.id.btnShare).performClick();
			waitFor(() -> share.findViewById(R.id.btnShare).isEnabled());
			assertEquals(share.getString(R.string.ok), snackbarText(share));
		}

		share.<Spinner>findViewById(R.id.spGroup).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(999, share.groupId);
		share.findViewById(R.id.btnShare).performClick();
		waitFor(() -> share.findViewById(R.id.btnShare).isEnabled());
		assertEquals("Group not found", snackbarText(share));

		// With the server stopped the request fails, and the screen reports the connection error.
		net.cloud.stop();
		share.findViewById(R.id.btnShare).performClick();
		waitFor(() -> "Uploading failed. Please connect to Internet".equals(snackbarText(share)));
	}

	@Test
	public void sharedRouteGoneFromServerIsReportedAndMarked() throws Exception {
		// A shared route with id 4242 that was never uploaded, so the detail screen's request
		// finds nothing on the server.
		SharedRouteBean gone = new SharedRouteBean(0, 4242, "OTHER", "Wu", "Lost path", "", 1001, 1L, 2L, 1L, 10f, 1f, 1f, 0, 0, 0, 1, 3L, "中国", "", "");
		database.saveSharedRoute(gone);
		MyApplication.currentSharedRoute = gone;
		net.open(RoutePhotoActivity3.class, null);
		// The toast is the app's Chinese not-found message.
		waitFor(() -> "找不到这条路线，请删除。".equals(toastText()));
		// marked, so opened again it tells at once without asking the server
		assertEquals("none", database.getSharedRoutePoints(4242));
	}
}
