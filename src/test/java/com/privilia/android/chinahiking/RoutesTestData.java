/*
 * Shared setup for the routes tests. Before each test it opens the track database, empties it,
 * stores two photos through a test media provider and records one ten-position route with a
 * marker. After each test it empties and closes the database again. Subclasses read context, db,
 * start and hills, and use the helpers to pick dates and times in dialogs and to read polylines
 * off the map. The media provider keeps image rows in an in-memory SQLite table, so photo queries
 * by time see only what addPhoto inserted.
 */
package com.privilia.android.chinahiking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Polyline;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/** Base of the routes tests: a route recorded as MainActivity4 records it, with a marker and two photos. */
public abstract class RoutesTestData {

	public static final long MINUTE = 60000L;
	protected Context context;
	protected TrackDatabase db;
	/**
	 * Taken before the photos and the route; the photos sit at start + 90000 and start + 150000
	 * ms.
	 */
	protected long start;
	/** {route id, first fix, last fix} */
	protected long[] hills;

	@Before
	public void recordHills() throws IOException {
		context = RuntimeEnvironment.getApplication();
		HikingUtils.setPrefLong(context, "APP_INSTALL_TIME", System.currentTimeMillis());
		// providers a device runs: media (none in Robolectric), Picasso's (created lazily here)
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(PicassoProvider.class);
		db = new TrackDatabase(context);
		db.open();
		// Clears rows left by an earlier test before anything is added.
		empty();
		start = System.currentTimeMillis();
		addPhoto(context, start + 90000L);
		addPhoto(context, start + 150000L);
		hills = recordRoute("Fragrant Hills", "autumn walk", 1002, 10);
		// The marker lies two minutes after the first position, inside the route's time range.
		db.saveMarker(hills[1] + 2 * MINUTE, 39.902, 116.3, "Temple", 1);
	}

	@After
	public void emptyAndClose() {
		empty();
		db.closeDatabase();
	}

	/** The database stays open across tests (static helper). */
	private void empty() {
		// Rows are deleted but the tables stay; this runs both before and after each test.
		for (String table : new String[] {"tRoute", "tPosition", "tMarker", "tRoutePause", "tAppInstall", "tLocalPhotoShared"}) {
			db.execSql("delete from " + table);
		}
	}

	/** Installed days ago (MainActivity4 reads the database), past the paid deadline. */
	protected void installedDaysAgo(long days) {
		long now = System.currentTimeMillis();
		// 86400000 ms is one day; the install time goes to both the database and the prefs, and
		// the deadline is set a day ago so it has already passed.
		db.saveAppInstallTime(now - days * 86400000L);
		HikingUtils.setPrefLong(context, "APP_INSTALL_TIME", now - days * 86400000L);
		HikingUtils.setPrefLong(context, "PREFS_DEADLINE", now - 86400000L);
	}

	/** insertRoute, a fix a minute 111 m north and 10 m up, then saveRoute with what was measured. */
	protected long[] recordRoute(String name, String desc, int type, int fixes) {
		long begin = System.currentTimeMillis();
		long rid = db.insertRoute("Begin from");
		// Position i lies i + 1 minutes after begin, 0.001° (about 111 m) north of the one before,
		// 10 m higher, at 1.85 m/s; ten positions span latitudes 39.900 to 39.909 and altitudes
		// 100 to 190 m.
		for (int i = 0; i < fixes; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(39.9 + i * 0.001);
			fix.setLongitude(116.3);
			fix.setAltitude(100 + 10 * i);
			fix.setSpeed(1.85f);
			fix.setTime(begin + (i + 1) * MINUTE);
			db.savePosition(fix);
		}
		// end equals the last position's time, so the range from begin to end covers every
		// position.
		long end = begin + fixes * MINUTE;
		float[] distanceAndMax = db.getDistanceAndMaxSpeed(begin, end, 0);
		// Average speed is distance in m × 3600 / duration in ms, which gives km/h: about 1000 m
		// over 600000 ms is about 6 km/h.
		db.saveRoute(rid, name, desc, type, end - begin, distanceAndMax[0], distanceAndMax[0] * 3600f / (end - begin),
				distanceAndMax[1], "", end, HikingUtils.getPhotoNumbers(context.getContentResolver(), begin, end));
		return new long[] {rid, begin + MINUTE, end};
	}

	/** The first whole minute after the fifth fix: four legs stay, no photo. */
	protected Calendar afterFifthFix() {
		Calendar begin = Calendar.getInstance();
		// The fifth position is the first + 4 min; dividing and multiplying by MINUTE floors it to
		// its minute, then one minute is added, so 10:05:30.250 gives 10:06:00.000. The pickers
		// carry only hour and minute, so the time must be a whole minute.
		begin.setTimeInMillis((hills[1] + 4 * MINUTE) / MINUTE * MINUTE + MINUTE);
		return begin;
	}

	public static void addPhoto(Context context, long takenAt) throws IOException {
		// Writes a real 64×48 JPEG into the app's external DCIM folder, named by its time, then
		// adds a media row with that path, the time taken and orientation 0.
		File file = new File(context.getExternalFilesDir("DCIM"), "IMG_" + takenAt + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenAt);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	protected static List<Polyline> lines(Activity screen) {
		// Reads the map's private polylines list by reflection.
		return ReflectionHelpers.getField(((MapView) screen.findViewById(R.id.map)).getMap(), "polylines");
	}

	/** Date, then time, in the pickers the field opens. */
	protected static void pick(Activity screen, int field, Calendar when) {
		// The field opens a date dialog, and confirming the date opens the time dialog, so each
		// step idles before the latest dialog is fetched.
		screen.findViewById(field).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase images;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) gives an in-memory database that lives as long as the
			// provider; its columns match the MediaStore image columns that addPhoto writes.
			images = SQLiteDatabase.create(null);
			images.execSQL("create table images (_id integer primary key, datetaken integer, _data text, orientation integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Every URI maps to the one table; the selection and order pass through unchanged.
			return images.query("images", columns, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the request URI with the new row id appended.
			return ContentUris.withAppendedId(uri, images.insert("images", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return images.delete("images", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
