/*
 * Test fixture for the sharing tests. Constructing it starts the cloud server replacement on a
 * free loopback port, points the app at it, records an install time, registers Picasso's provider,
 * and opens and empties the app's TrackDatabase. Screens started through open are kept in order,
 * so close can shut them newest first before emptying the tables, closing the database and
 * stopping the server. Static helpers poll for asynchronous results, send raw HTTP calls, upload
 * routes and files, and read private fields by reflection.
 */
package com.privilia.android.chinahiking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cloudserver.CloudServer;

/** For the sharing tests: the cloud server replacement on a loopback port, an empty database, the screens opened. */
public final class ShareTestData {
	/**
	 * Port 0 lets the system choose a free port.
	 */
	public final CloudServer cloud = CloudServer.start(0);
	public final String base;
	public final TrackDatabase database = new TrackDatabase(RuntimeEnvironment.getApplication());
	private final List<ActivityController<?>> screens = new ArrayList<>();

	public ShareTestData() {
		cloud.useForApp();
		// base is read after useForApp, so it addresses this server.
		base = HikingUtils.getBaseUrl(RuntimeEnvironment.getApplication());
		// installed today, as the main screen's first start stores it
		HikingUtils.setPrefLong(RuntimeEnvironment.getApplication(), "APP_INSTALL_TIME", System.currentTimeMillis());
		// Picasso obtains its context through this provider, so it must be registered before
		// screens load images.
		Robolectric.setupContentProvider(PicassoProvider.class);
		database.open();
		empty();
	}

	/** The database outlives a test in the same run. */
	private void empty() {
		// Deletes every row from each listed table; a table left out of the list would keep its
		// rows into the next test.
		for (String table : "tPosition tRoute tMarker tUploadedPhoto tInAppShareRoute tShareRoutePhoto tLocalPhotoShared tShareRouteMarker tShareRouteReview tShareRouteMyStar tGroup tGroupRouteRelation tProvince".split(" ")) {
			database.execSql("delete from " + table);
		}
	}

	public void close() {
		// Screens close newest first and before the tables are emptied, so no screen is still
		// running when its data goes.
		for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
		empty();
		database.closeDatabase();
		cloud.stop();
	}

	/** Starts a screen as the user's tap would; it is closed with the others. */
	public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen;
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms for up to 60 s, idling the main looper each time so callbacks posted
		// by background work run. The final check fails the test with "waited too long".
		for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited too long", done.call());
	}

	/** GET, or POST when a body is given. */
	public static String call(String url, String body) throws Exception {
		// A body switches the request to POST through setDoOutput. Replies are read as UTF-8, and
		// an error status makes getInputStream throw.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Uploads a route; returns its srid. */
	public long upload(String routeJson) throws Exception {
		// Pulls the digits of the reply's "message" field out with a regex and parses them as the
		// srid.
		return Long.parseLong(call(base + "uploadRouteToShare.jsp", routeJson).replaceAll(".*\"message\":\"(\\d+)\".*", "$1"));
	}

	/** Puts a file on the photo host with a Qiniu token. */
	public static void putFile(String key, String content) throws Exception {
		// Fetches an upload token from the token host and extracts its tk field. It then posts a
		// hand-built multipart form with key, token and file parts to the upload URL; both hosts
		// come from system properties.
		String token = call(System.getProperty("chinahiking.tokenHost") + "/cr/jspp/qiniu/GetQiniuToken.jsp", null).replaceAll(".*\"tk\":\"([^\"]+)\".*", "$1");
		HttpURLConnection upload = (HttpURLConnection) new URL(System.getProperty("qiniu.upload.url")).openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		try (OutputStream out = upload.getOutputStream()) {
			out.write(("--b0\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n--b0\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n"
					+ token + "\r\n--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n" + content + "\r\n--b0--\r\n").getBytes("UTF-8"));
		}
		assertEquals(200, upload.getResponseCode());
	}

	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
