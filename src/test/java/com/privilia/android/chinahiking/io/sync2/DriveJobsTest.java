/*
 * Drives the export, sync and restore screens under Robolectric and checks what reaches Drive
 * through DriveResourceClient and what comes back into TrackDatabase. Each test builds routes with
 * route() and goes through the real screens: the route list long press, the route detail menu, the
 * main menu and SyncAndRestoreActivity. It then reads the chinaHiking folder with driveFiles() and
 * open(). The run() helper waits until the confirm button is enabled again, which the tests take
 * as the end of a sync or restore job. Shared preferences carry state between steps:
 * APP_INSTALL_TIME decides whether the restore menu opens, and PREFS_BEGINTIME_LAST_ROUTE_SYNCED
 * marks how far sync has got.
 */
package com.privilia.android.chinahiking.io.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.entrance.MyRouteListFragment;
import com.privilia.android.chinahiking.entrance.RouteListActivity;
import com.privilia.android.chinahiking.record.MainActivity4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Export a route to Drive, sync routes to Drive and restore them, on the stand-in's local Drive store. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
	/**
	 * Application context, also used for preferences and to reach Drive for the signed-in account.
	 */
	private Context app;
	private TrackDatabase db;
	/**
	 * Wall-clock time taken once per test; route begin times and preference values are offsets
	 * from it, so comparisons stay exact.
	 */
	private long now;

	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		db = new TrackDatabase(app);
		db.open();
		now = System.currentTimeMillis();
		// Routes left by an earlier test would change the counts and file lists asserted here.
		deleteRoutes();
	}

	/** The database stays open across tests (a static helper), so each test starts and ends with no routes. */
	@After
	public void deleteRoutes() {
		for (MyRouteBean r : db.getMyRoutes(100)) db.deleteRoute(r.getLid());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Creates a route with four fixes 15 s apart, each 0.0002 degrees further north at longitude
	 * 116.4 and altitude 50. The summary's end is begin plus 45000 ms, the time of the last fix.
	 * Returns the new route id.
	 */
	private long route(String name, long begin) {
		long rid = db.insertRoute(name);
		for (int i = 0; i < 4; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(39.9 + i * 0.0002);
			fix.setLongitude(116.4);
			fix.setAltitude(50);
			fix.setSpeed(1.5f);
			fix.setAccuracy(5);
			fix.setTime(begin + i * 15000L);
			db.savePosition(fix);
		}
		db.updateRouteSummary(rid, name, "", 1001, begin, begin + 45000L, 0, 66f, 5.4f, 5.3f);
		return rid;
	}

	/**
	 * Names of up to 20 routes, in the order getMyRoutes returns them.
	 */
	private List<String> routeNames() {
		List<String> names = new ArrayList<>();
		for (MyRouteBean r : db.getMyRoutes(20)) names.add(r.getRouteName());
		return names;
	}

	private DriveResourceClient drive() {
		return Drive.getDriveResourceClient(app, GoogleSignIn.getLastSignedInAccount(app));
	}

	/** Titles of the files in the one chinaHiking folder, their mime types and whether a route holds their drive id. */
	private List<String> driveFiles() {
		DriveResourceClient client = drive();
		// Exactly one chinaHiking folder must exist under the root, which shows that repeated
		// exports and syncs reuse it.
		MetadataBuffer folders = client.queryChildren(client.getRootFolder().getResult(),
				new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "chinaHiking")).build()).getResult();
		assertEquals(1, folders.getCount());
		List<String> files = new ArrayList<>();
		for (Metadata m : client.queryChildren(folders.get(0).getDriveId().asDriveFolder(), new Query.Builder().build()).getResult()) {
			// A run of 14 digits after an underscore is removed from each title so names compare
			// stably; " on route" is added when some route stores that file's drive id. The list
			// is sorted so the assertions do not depend on query order.
			files.add(m.getTitle().replaceAll("_\\d{14}", "") + " " + m.getMimeType()
					+ (db.routeExistsByDriveId(m.getDriveId().encodeToString()) ? " on route" : ""));
		}
		Collections.sort(files);
		return files;
	}

	/**
	 * Opens for reading the file, in the first folder under the root, whose title without its
	 * 14-digit suffix starts with title. Several files can match a short prefix, and the last one
	 * listed wins, so tests pass "Lake.gpx" when more than one Lake file exists.
	 */
	private InputStream open(String title) {
		DriveResourceClient client = drive();
		Metadata file = client.queryChildren(client.getRootFolder().getResult(), new Query.Builder().build()).getResult().get(0);
		for (Metadata m : client.queryChildren(file.getDriveId().asDriveFolder(), new Query.Builder().build()).getResult()) {
			if (m.getTitle().replaceAll("_\\d{14}", "").startsWith(title)) file = m;
		}
		return client.openFile(file.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY).getResult().getInputStream();
	}

	private static String text(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns no more bytes, then decodes the whole buffer as UTF-8.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	private static SyncAndRestoreActivity openSyncScreen() {
		// Goes the way a user does: the main screen's restore menu must start
		// SyncAndRestoreActivity, which is then built from that very intent and moved past its
		// first page with continue.
		MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
		idle();
		assertTrue(shadowOf(main).clickMenuItem(R.id.miRestore));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SyncAndRestoreActivity.class.getName(), started.getComponent().getClassName());
		SyncAndRestoreActivity screen = Robolectric.buildActivity(SyncAndRestoreActivity.class, started).setup().get();
		screen.findViewById(R.id.btnContinue).performClick();
		return screen;
	}

	/** Picks sync or restore, confirms and waits until the final message shows. */
	private static String run(SyncAndRestoreActivity screen, int mode) throws Exception {
		screen.findViewById(mode).performClick();
		screen.findViewById(R.id.btnConfirm).performClick();
		// Up to 200 rounds of a looper idle plus a 10 ms sleep, about 2 s, since the job's replies
		// arrive on other threads; the assert then fails if the job did not end in time.
		for (int i = 0; i < 200 && !screen.confirmButton.isEnabled(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(screen.confirmButton.isEnabled());
		return ((TextView) screen.findViewById(R.id.tvProgress1)).getText().toString();
	}

	/** In the export row opened by the host, picks the type and Google Drive, confirms and hands the result back. */
	private static void exportToDrive(Activity host, int type) {
		// The host must already have started the long-press dialog for a result; its intent is
		// taken here to build the dialog.
		ShadowActivity.IntentForResult longPress = shadowOf(host).getNextStartedActivityForResult();
		LongPressRouteListActivity dialog = Robolectric.buildActivity(LongPressRouteListActivity.class, longPress.intent).setup().get();
		dialog.findViewById(R.id.llOutput).performClick();
		((RadioButton) dialog.findViewById(type)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.rbGoogleDrive)).setChecked(true);
		dialog.findViewById(R.id.btnConfirm).performClick();
		// The dialog's result code and data are handed back to the host by hand, and the idle lets
		// the host run the export they ask for.
		shadowOf(host).receiveResult(longPress.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle();
	}

	/** Opens the detail screen of the first listed route and exports it to Drive from its menu as type. */
	private RoutePhotoActivity2 exportFromRouteMenu(int type) {
		// Sets the install time to now before the detail screen is built.
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", now);
		// RoutePhotoActivity2 is built without an intent, so it takes its route from
		// MyApplication.currentRoute.
		MyApplication.currentRoute = db.getMyRoutes(1).get(0);
		RoutePhotoActivity2 detail = Robolectric.buildActivity(RoutePhotoActivity2.class).setup().get();
		idle();
		assertTrue(shadowOf(detail).clickMenuItem(R.id.miExport));
		exportToDrive(detail, type);
		return detail;
	}

	@Test
	public void exportFromRouteListLongPressWritesKmlToDriveAndRecordsItsId() throws Exception {
		route("Lake", now - 3600000L);
		// Without an install time set, the export choices shown here might differ from what the
		// main screen produces on its first start.
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", now); // as the main screen does on the first start

		RouteListActivity list = Robolectric.buildActivity(RouteListActivity.class).setup().get();
		idle();
		MyRouteListFragment routes = null;
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyRouteListFragment) routes = (MyRouteListFragment) f;
		}
		ListView listView = routes.getListView();
		// Long press on the first row, the only route, which starts the export dialog for a
		// result.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		exportToDrive(list, R.id.rbKml);

		assertEquals("[Lake.kml application/vnd.google-earth.kml+xml on route]", driveFiles().toString());
		// KML gx:coord writes longitude first; 39.9006 is the last fix, 39.9 plus three steps of
		// 0.0002, at altitude 50.0.
		assertTrue(text(open("Lake")).contains("<gx:coord>116.4 39.9006 50.0</gx:coord>"));
	}

	@Test
	public void exportFromRouteMenuFindsTheFolderAgainAndWritesGpxAndKmz() throws Exception {
		route("Lake", now - 3600000L);
		RoutePhotoActivity2 detail = exportFromRouteMenu(R.id.rbGpx);
		assertTrue(shadowOf(detail).clickMenuItem(R.id.miExport));
		exportToDrive(detail, R.id.rbKmz);
		// The second export may still be running after exportToDrive returns, so this polls until
		// two files are listed.
		for (int i = 0; i < 200 && driveFiles().size() < 2; i++) {
			idle();
			Thread.sleep(10);
		}

		// Only the KMZ, the later export, is marked on route, so the route's stored drive id
		// follows the latest export.
		assertEquals("[Lake.gpx text/xml, Lake.kmz application/vnd.google-earth.kmz on route]", driveFiles().toString());
		assertTrue(text(open("Lake.gpx")).contains("<trkpt"));
		ZipInputStream kmz = new ZipInputStream(open("Lake.kmz"));
		// The KMZ is a zip whose first entry is doc.kml; it holds the first fix at latitude 39.9.
		assertEquals("doc.kml", kmz.getNextEntry().getName());
		assertTrue(text(kmz).contains("<gx:coord>116.4 39.9 50.0</gx:coord>"));
	}

	@Test
	public void syncFromMainMenuUploadsRoutesAsKmzAndAdvancesTheSyncedTime() throws Exception {
		route("Hill", now - 7200000L);
		route("River", now - 3600000L);

		SyncAndRestoreActivity screen = openSyncScreen();
		screen.findViewById(R.id.rbSync).performClick();
		// With this box checked, sync uploads .kmz files; the next test leaves it unchecked and
		// gets .kml.
		screen.photoTogetherBox.setChecked(true);
		assertEquals("2 tracks synced.", run(screen, R.id.rbSync));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llProgress).getVisibility());
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());

		assertEquals("[Hill.kmz application/vnd.google-earth.kmz on route, River.kmz application/vnd.google-earth.kmz on route]", driveFiles().toString());
		// The mark becomes the begin time of the newest synced route, River.
		assertEquals(now - 3600000L, HikingUtils.getPrefLong(app, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0L));
	}

	@Test
	public void syncUploadsOnlyRoutesBeganAfterTheLastSyncedOne() throws Exception {
		// The mark equals Same's begin time, so Older and Same are left out and only routes that
		// began strictly later are sent.
		HikingUtils.setPrefLong(app, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", now - 3600000L);
		route("Older", now - 7200000L);
		route("Same", now - 3600000L);
		route("Newer", now - 1800000L);
		route("Newest", now - 600000L);
		// A route inserted without a summary, as during recording, is not uploaded either.
		db.insertRoute("Recording");

		SyncAndRestoreActivity screen = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup().get();
		screen.findViewById(R.id.btnContinue).performClick();
		assertEquals("2 tracks synced.", run(screen, R.id.rbSync));
		assertEquals("[Newer.kml application/vnd.google-earth.kml+xml on route, Newest.kml application/vnd.google-earth.kml+xml on route]", driveFiles().toString());

		// the newest synced route is the mark: nothing is sent twice
		assertEquals("No tracks to sync.", run(screen, R.id.rbSync));
		assertEquals(2, driveFiles().size());
	}

	@Test
	public void signInResultContinuesTheSyncOrEndsItWithAMessage() throws Exception {
		route("Hill", now - 7200000L);
		SyncAndRestoreActivity screen = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup().get();
		screen.findViewById(R.id.btnContinue).performClick();
		screen.findViewById(R.id.rbSync).performClick();
		// A sign-in intent for the Drive file scope stands in for the data a sign-in screen would
		// return.
		Intent signIn = GoogleSignIn.getClient(screen, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(Drive.SCOPE_FILE).build()).getSignInIntent();
		TextView progress = screen.findViewById(R.id.tvProgress1);

		// Request code 191 with RESULT_CANCELED, whose value is 0, ends the job with a message
		// showing that code.
		screen.onActivityResult(191, Activity.RESULT_CANCELED, signIn);
		assertEquals("Sign-in failed. resultCode:0", progress.getText().toString());
		// The same request with RESULT_OK lets the sync go on and upload Hill.
		screen.onActivityResult(191, Activity.RESULT_OK, signIn);
		idle();
		assertEquals("1 tracks synced.", progress.getText().toString());
	}

	@Test
	public void restoreImportsTheKmzOfTheRouteDeletedFromThePhone() throws Exception {
		long hill = route("Hill", now - 7200000L);
		route("River", now - 3600000L);
		SyncAndRestoreActivity screen = openSyncScreen();
		screen.findViewById(R.id.rbSync).performClick();
		screen.photoTogetherBox.setChecked(true);
		assertEquals("2 tracks synced.", run(screen, R.id.rbSync));
		db.deleteRoute(hill);
		assertEquals("[River]", routeNames().toString());

		// Only Hill is missing on the phone, so only its KMZ is imported; River's file is skipped.
		assertEquals("1 tracks restored.", run(screen, R.id.rbRestore));
		// The restored route keeps its original begin time from the file and is listed after
		// River.
		assertEquals("[River, Hill]", routeNames().toString());
		assertEquals(now - 7200000L, db.getMyRoutes(2).get(1).getBeginTime());
	}

	@Test
	public void restoreSkipsFilesPresentOrNotChangedSinceTheLastRestore() throws Exception {
		SyncAndRestoreActivity screen = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup().get();
		screen.findViewById(R.id.btnContinue).performClick();
		// Before any sync there is no chinaHiking folder, and restore says so.
		assertEquals(screen.getString(R.string.no_chinahiking_folder), run(screen, R.id.rbRestore));

		long hill = route("Hill", now - 7200000L);
		assertEquals("1 tracks synced.", run(screen, R.id.rbSync));
		// The synced route is still on the phone, so there is nothing to restore.
		assertEquals("No tracks to restore.", run(screen, R.id.rbRestore));

		db.deleteRoute(hill);
		assertEquals("1 tracks restored.", run(screen, R.id.rbRestore));
		db.deleteRoute(db.getMyRoutes(1).get(0).getLid());
		// The restored route is deleted again, but its file has not changed since the last
		// restore, so the file is skipped and the phone ends with no routes.
		assertEquals("No tracks were found on Google Drive.", run(screen, R.id.rbRestore));
		assertEquals("[]", routeNames().toString());
	}

	@Test
	public void secondSyncInTheSameScreenUploadsTheNewRoute() throws Exception {
		route("Hill", now - 7200000L);
		SyncAndRestoreActivity screen = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup().get();
		screen.findViewById(R.id.btnContinue).performClick();
		assertEquals("1 tracks synced.", run(screen, R.id.rbSync));
		route("River", now - 3600000L);
		// Only River began after the mark set by the first sync, so one track goes up and the
		// folder then holds two files.
		assertEquals("1 tracks synced.", run(screen, R.id.rbSync));
		assertEquals(2, driveFiles().size());
	}

	@Test
	public void restoreSkipsAnUnreadableTrackAndEnds() throws Exception {
		long hill = route("Hill", now - 7200000L);
		SyncAndRestoreActivity screen = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup().get();
		screen.findViewById(R.id.btnContinue).performClick();
		assertEquals("1 tracks synced.", run(screen, R.id.rbSync));
		DriveResourceClient client = drive();
		MetadataBuffer folders = client.queryChildren(client.getRootFolder().getResult(),
				new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "chinaHiking")).build()).getResult();
		DriveContents broken = client.createContents().getResult();
		// Only the opening tags are written, so this KML cannot be parsed.
		broken.getOutputStream().write("<kml><Document>".getBytes("UTF-8"));
		client.createFile(folders.get(0).getDriveId().asDriveFolder(), new MetadataChangeSet.Builder()
				.setTitle("Broken.kml").setMimeType("application/vnd.google-earth.kml+xml").build(), broken);
		db.deleteRoute(hill);

		// The broken file is skipped without stopping the job: Hill is still restored and counted.
		assertEquals("1 tracks restored.", run(screen, R.id.rbRestore));
		assertEquals("[Hill]", routeNames().toString());
	}

	@Test
	public void unreadableDriveEndsSyncAndExportWithAMessage() throws Exception {
		route("Lake", now - 3600000L);
		// Text that is not JSON is written to drive/index.json under the files dir; from then on
		// Drive queries fail, and the file is deleted at the end so later tests can reach Drive
		// again.
		File index = new File(app.getFilesDir(), "drive/index.json");
		index.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(index)) {
			out.write("not json".getBytes("UTF-8"));
		}
		SyncAndRestoreActivity screen = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup().get();
		screen.findViewById(R.id.btnContinue).performClick();
		assertEquals("Error querying tracks folder from Google Drive.", run(screen, R.id.rbSync));

		RoutePhotoActivity2 detail = exportFromRouteMenu(R.id.rbGpx);
		// Export from the detail menu fails with the same message as sync, shown in the detail
		// screen's progress text.
		assertEquals("Error querying tracks folder from Google Drive.", ((TextView) detail.findViewById(R.id.tvProgressMessage)).getText().toString());
		index.delete();
	}

	@Test
	public void restoreMenuIsClosedAfterTheTrial() {
		MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
		idle();
		// 61 days in milliseconds before now, which puts the install time past the trial.
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", now - 61L * 86400000L);
		shadowOf(main).clickMenuItem(R.id.miRestore);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
