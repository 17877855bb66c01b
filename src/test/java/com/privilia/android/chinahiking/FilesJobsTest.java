/*
 * Robolectric tests that run export, import, marker export, backup and restore through the screens
 * that offer them, against a real TrackDatabase. Before each test the database is reopened and
 * filled with one route named "Hike", with five fixes and one marker. AsyncTasks run inline and
 * idle() advances the main looper, so the work has finished before the asserts. Written files are
 * found through the path each screen shows, and round trips compare routeContents before the
 * tables are emptied and after the import.
 */
package com.privilia.android.chinahiking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.privilia.android.chinahiking.bean.LocationBean;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.entrance.RouteListActivity;
import com.privilia.android.chinahiking.io.ImportActivity;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Export, import, markers export, backup and restore, run from the screens that offer them. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
	private Application app;
	private TrackDatabase db;
	/**
	 * Time of the first fix; the marker and photo times are offsets from it.
	 */
	private long first;

	/** TrackDatabase keeps its connection in statics across tests: close it, so the next open uses the test's own file. */
	public static void closeSharedDatabase() throws Exception {
		// Runs only when a helper is open; openCount is set to 1 first, so closeDatabase starts
		// from a single open.
		if (ReflectionHelpers.getStaticField(TrackDatabase.class, "dbHelper") != null) {
			ReflectionHelpers.setStaticField(TrackDatabase.class, "openCount", 1);
			new TrackDatabase(RuntimeEnvironment.getApplication()).closeDatabase();
		}
		// Clears the helper singleton, so the next open builds a new one on the test's file.
		ReflectionHelpers.setStaticField(Class.forName(TrackDatabase.class.getName() + "$DatabaseOpenHelper"), "instance", null);
	}

	@After
	public void closeDatabase() throws Exception {
		closeSharedDatabase();
	}

	@Before
	public void freshDatabaseAndRoute() throws Exception {
		// Also run before each test, in case an earlier test class left a connection open.
		closeSharedDatabase();
		// AsyncTask work runs on the calling thread as soon as it is executed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", System.currentTimeMillis());
		db = new TrackDatabase(app);
		db.open();
		// recorded as MainActivity4 records: five fixes 15 s apart, a marker on the way
		long rid = db.insertRoute("Begin from");
		// The fixes fall at first + 0 to first + 60000 in 15 s steps, and saveRoute is given first
		// + 60000 as the end.
		first = System.currentTimeMillis() + 60000L;
		for (int i = 0; i < 5; i++) {
			Location fix = new Location("gps");
			// Each fix lies 0.0002 degrees further north and 2.5 m higher than the one before.
			fix.setLatitude(39.9 + i * 0.0002);
			fix.setLongitude(116.4);
			fix.setAltitude(50 + i * 2.5);
			fix.setSpeed(1.5f);
			fix.setTime(first + i * 15000L);
			db.savePosition(fix);
		}
		// The marker falls between the second and third fixes.
		db.saveMarker(first + 20000L, 39.9003, 116.4, "Spring", 2);
		db.saveRoute(rid, "Hike", "", 1001, 120000L, 88f, 2.6f, 5.4f, "", first + 60000L, 0);
	}

	private static void idle() {
		// Also runs anything posted with a delay of up to 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Collects all TextViews, hidden ones included.
	 */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	private static File shownFile(Activity activity, String extension) {
		// Finds the first absolute path without spaces that ends in the extension; for example,
		// "saved /a/Hike_1.gpx" yields "/a/Hike_1.gpx".
		Matcher m = Pattern.compile("(/\\S+\\." + extension + ")").matcher(texts(activity.getWindow().getDecorView()));
		assertTrue(extension + " path shown", m.find());
		File file = new File(m.group(1));
		// A file that does not exist has length 0, so this checks both that the file exists and
		// that it has content.
		assertTrue(file + " written", file.length() > 0);
		return file;
	}

	/** Long press on the route, export row, the format, Export: the list screen runs the writer. */
	private RouteListActivity exportFromRouteList(int formatId) {
		RouteListActivity list = Robolectric.buildActivity(RouteListActivity.class).setup().get();
		idle();
		ListView routes = list.findViewById(android.R.id.list);
		// Calls the long-click listener on the first row directly, which must start the menu
		// screen for a result.
		routes.getOnItemLongClickListener().onItemLongClick(routes, routes.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult menu = shadowOf(list).getNextStartedActivityForResult();
		LongPressRouteListActivity longPress = Robolectric.buildActivity(LongPressRouteListActivity.class, menu.intent).setup().get();
		longPress.findViewById(R.id.llOutput).performClick();
		((RadioButton) longPress.findViewById(formatId)).setChecked(true);
		longPress.findViewById(R.id.btnConfirm).performClick();
		// Hands the menu screen's result back by hand, as the system would.
		shadowOf(list).receiveResult(menu.intent, shadowOf(longPress).getResultCode(), shadowOf(longPress).getResultIntent());
		idle();
		return list;
	}

	private String importFile(Uri uri) {
		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		idle();
		return ((TextView) importer.findViewById(R.id.tvHint)).getText().toString();
	}

	private List<String> routeContents() {
		List<String> rows = new ArrayList<>();
		for (MyRouteBean route : db.getMyRoutes(10)) {
			rows.add(route.getRouteName());
			// Each route gives its name, then one row per fix with position, altitude and time;
			// every marker then adds its title and time.
			for (LocationBean p : db.getTrackLocationBeans(route.getBeginTime(), route.getEndTime(), 0)) {
				rows.add(p.getLatitude() + "," + p.getLongitude() + " " + p.getAltitude() + " " + p.getLocationTime());
			}
		}
		for (MarkerBean marker : db.getMarkersByTime(0, Long.MAX_VALUE)) rows.add(marker.getTitle() + " " + marker.getMakeTime());
		return rows;
	}

	/** Imports the file into an emptied database and checks that the same route comes back. */
	private void importsBackAsSameRoute(File file) {
		List<String> recorded = routeContents();
		// The tables are emptied, so the import alone must bring back every row.
		db.execSql("delete from tRoute");
		db.execSql("delete from tPosition");
		db.execSql("delete from tMarker");
		// The hint names the route "Hike" and counts its 5 points.
		assertEquals(app.getString(R.string.gpx_import_hint, "Hike", 5), importFile(Uri.fromFile(file)));
		assertEquals(recorded, routeContents());
	}

	@Test
	public void routeListExportsGpxThatImportsBackAndIsListed() {
		RouteListActivity list = exportFromRouteList(R.id.rbGpx);
		// The chosen format is remembered in the preferences.
		assertEquals("GPX", HikingUtils.getPrefString(app, "pref_export_type", ""));
		File gpx = shownFile(list, "gpx");
		assertTrue(gpx.getName().startsWith("Hike_"));
		importsBackAsSameRoute(gpx);

		// A new list screen must show exactly one route, which means the import replaced the
		// deleted route and the export added none.
		RouteListActivity again = Robolectric.buildActivity(RouteListActivity.class).setup().get();
		idle();
		ListView routes = again.findViewById(android.R.id.list);
		assertEquals(1, routes.getCount());
		assertTrue(texts(routes.getChildAt(0)).contains("Hike"));
	}

	@Test
	public void routePhotoMenuExportsKmlThatImportsBack() {
		// The detail screen's route is set before the screen is built.
		MyApplication.currentRoute = db.getMyRoutes(1).get(0);
		RoutePhotoActivity2 detail = Robolectric.buildActivity(RoutePhotoActivity2.class).setup().get();
		idle();
		shadowOf(detail).clickMenuItem(R.id.miExport);
		ShadowActivity.IntentForResult menu = shadowOf(detail).getNextStartedActivityForResult();
		LongPressRouteListActivity longPress = Robolectric.buildActivity(LongPressRouteListActivity.class, menu.intent).setup().get();
		((RadioButton) longPress.findViewById(R.id.rbKml)).setChecked(true);
		longPress.findViewById(R.id.btnConfirm).performClick();
		shadowOf(detail).receiveResult(menu.intent, shadowOf(longPress).getResultCode(), shadowOf(longPress).getResultIntent());
		idle();

		assertEquals(View.VISIBLE, detail.findViewById(R.id.flProgress).getVisibility());
		String progress = ((TextView) detail.findViewById(R.id.tvProgressMessage)).getText().toString();
		// The progress panel stays up, and its message ends with the finished line.
		assertTrue(progress, progress.endsWith("\nFinished---"));
		importsBackAsSameRoute(shownFile(detail, "kml"));
	}

	@Test
	public void kmzHoldsTheRoutePhotosAndImportsThem() throws Exception {
		// Registered under the MediaStore authority, so the export's photo query reads the test
		// photo, taken at first + 30000, inside the route.
		Robolectric.setupContentProvider(RoutesTestData.MediaProvider.class, MediaStore.AUTHORITY);
		RoutesTestData.addPhoto(app, first + 30000L);
		RouteListActivity list = exportFromRouteList(R.id.rbKmz);
		File kmz = shownFile(list, "kmz");

		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(kmz))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
		}
		// The archive holds the KML document and one image named after the photo time.
		assertEquals("[doc.kml, images/IMG_" + (first + 30000L) + ".jpg]", entries.toString());

		// Only tRoute is emptied; the hint counts 5 points and 1 photo.
		db.execSql("delete from tRoute");
		assertEquals(app.getString(R.string.kmz_import_hint, "Hike", 5, 1), importFile(Uri.fromFile(kmz)));
		// The image must be extracted into the image directory.
		assertTrue(new File(FileUtils.getImageDir(), "IMG_" + (first + 30000L) + ".jpg").length() > 0);
	}

	@Test
	public void selectedMarkersExportAsKmlFromTheMainList() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		long now = System.currentTimeMillis();
		db.saveMarker(now - 120000L, 39.91, 116.41, "Bridge", 1);
		db.saveMarker(now - 60000L, 39.92, 116.42, "Temple", 3);
		MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
		idle();
		main.findViewById(R.id.tvMarkerList).performClick();
		ListView markers = main.findViewById(R.id.lvMarkerList);
		// The list holds just the two markers added here.
		assertEquals(2, markers.getCount());
		// Row 0 is Temple, the newer of the two, as the checks on the written file show.
		markers.performItemClick(markers.getAdapter().getView(0, null, markers), 0, 0);
		main.findViewById(R.id.btnExportMarkers).performClick();
		idle();

		File kml = shownFile(main, "kml");
		assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.hint_export_markers, 1, kml.getPath())));
		String written = new String(java.nio.file.Files.readAllBytes(kml.toPath()), "UTF-8");
		// KML writes coordinates as longitude then latitude.
		assertTrue(written, written.contains("<name><![CDATA[Temple]]></name>") && written.contains("<coordinates>116.42,39.92</coordinates>"));
		assertFalse(written.contains("Bridge"));
	}

	@Test
	public void importFromMainMenuShowsAFailureThenListsTheRoute() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity4> mainScreen = Robolectric.buildActivity(MainActivity4.class).setup();
		idle();
		shadowOf(mainScreen.get()).clickMenuItem(R.id.miImport);
		// The main screen is paused and stopped, so restart().resume() can later replay the return
		// to it.
		mainScreen.pause().stop();
		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, shadowOf(mainScreen.get()).getNextStartedActivity()).setup().get();
		TextView hint = importer.findViewById(R.id.tvHint);

		Uri broken = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fbroken.gpx");
		// The GPX is cut short with no closing tags, so parsing fails.
		shadowOf(app.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream(
				"<gpx><trk><trkseg><trkpt lat=\"39.9\" lon=\"116.4\"><time>2024-05-01T08:00:00Z</time></trkpt>".getBytes()));
		// Started with no data, ImportActivity opens the document picker itself.
		ShadowActivity.IntentForResult pick = shadowOf(importer).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		shadowOf(importer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(broken));
		idle();
		// The hint gives the import error text followed by the parser exception, and the mail
		// button appears.
		assertTrue(hint.getText().toString(), hint.getText().toString().startsWith(app.getString(R.string.gpx_import_error) + ": org.xml.sax.SAXParseException"));
		assertEquals(View.VISIBLE, importer.findViewById(R.id.btnSendMail).getVisibility());

		File walk = new File(app.getCacheDir(), "walk.gpx");
		try (FileWriter writer = new FileWriter(walk)) {
			// A complete two-point track named Walk, read this time through a file URI.
			writer.write("<gpx><trk><name>Walk</name><trkseg><trkpt lat=\"39.95\" lon=\"116.4\"><time>2024-05-01T08:00:00Z</time></trkpt>"
					+ "<trkpt lat=\"39.951\" lon=\"116.4\"><time>2024-05-01T08:01:00Z</time></trkpt></trkseg></trk></gpx>");
		}
		importer.findViewById(R.id.btnSelectFile).performClick();
		pick = shadowOf(importer).getNextStartedActivityForResult();
		shadowOf(importer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(walk)));
		idle();
		assertEquals(app.getString(R.string.gpx_import_hint, "Walk", 2), hint.getText().toString());
		importer.finish();
		mainScreen.restart().resume();
		idle();
		// The main list now shows Hike and Walk.
		assertEquals(2, ((ListView) mainScreen.get().findViewById(R.id.lvRouteList)).getCount());
	}

	@Test
	public void backupThenRestoreBringsTheRoutesBack() {
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2FchinaHiking.crd");
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Everything the backup writes to this document is captured in saved.
		shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
		BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
		backup.findViewById(R.id.btnBackup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult create = shadowOf(backup).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
		shadowOf(backup).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
		idle();
		TextView hint = backup.findViewById(R.id.tvHint);
		// The success hint shows the decoded document id of the chosen file.
		assertEquals(app.getString(R.string.message_backup_success, "primary:Download/chinaHiking.crd"), hint.getText().toString());
		// The first 15 bytes are not the SQLite file header, so the backup is not a raw copy of
		// the database file.
		assertFalse(new String(saved.toByteArray(), 0, 15).equals("SQLite format 3"));

		db.deleteRoute(db.getMyRoutes(1).get(0).getLid());
		assertEquals(0, db.getMyRoutes(10).size());
		restore(backup, document, saved.toByteArray());
		assertEquals(app.getString(R.string.message_restore_success), hint.getText().toString());

		// Opened again to read what the restore left.
		db = new TrackDatabase(app);
		db.open();
		assertEquals("[Hike]", routeContents().subList(0, 1).toString());
		// 7 rows: the route name, 5 fixes and 1 marker.
		assertEquals(7, routeContents().size());
	}

	@Test
	public void restoreOfAWrongFileKeepsTheRoutes() {
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fwrong.crd");
		int before = db.getMyRoutes(10).size();
		BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// Bytes that are not a backup must be refused without touching the routes.
		restore(backup, document, "not a backup".getBytes());
		assertEquals(app.getString(R.string.message_restore_fail), ((TextView) backup.findViewById(R.id.tvHint)).getText().toString());
		db = new TrackDatabase(app);
		db.open();
		assertEquals(before, db.getMyRoutes(10).size());
	}

	/** Confirms the restore on the backup screen and picks document, which holds data. */
	private void restore(BackupActivity backup, Uri document, byte[] data) {
		backup.findViewById(R.id.btnRestore).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult open = shadowOf(backup).getNextStartedActivityForResult();
		// The stream is registered only after the picker was started, and it holds this call's
		// data.
		shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(data));
		shadowOf(backup).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(document));
		idle();
	}
}
