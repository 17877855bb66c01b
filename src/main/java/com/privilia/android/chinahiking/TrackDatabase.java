/*
 * Stores and queries a hiking app's data in one SQLite file: raw GPS fixes, recorded routes and
 * their pauses, map markers, shared routes with their photos, markers, reviews and stars, groups,
 * provinces and small bookkeeping tables. The constructor sets where the file lives, `open` opens
 * it through a singleton helper that creates or upgrades the schema, and every other method then
 * uses a static database handle shared by all instances. Route-level results (points, distance,
 * arrows, photo positions) are derived from the `tPosition` rows between a route's begin and end
 * times, thinned by a km/h speed threshold. Calls must be bracketed by `open` and `closeDatabase`,
 * which keep a shared open count.
 */
package com.privilia.android.chinahiking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.LatLngBean;
import com.privilia.android.chinahiking.bean.LocationBean;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.bean.ReviewBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.util.GzipUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a static `SQLiteDatabase` handle, so every instance reads and writes the same connection
 * once any instance has called `open`.
 */
public class TrackDatabase {

	/**
	 * Application context handed to the singleton helper on each `open`; only the first `open`
	 * call's context is used to build the helper.
	 */
	private Context context;

	/**
	 * Shared handle set by the first `open`; every query method dereferences it directly, so
	 * calling them before `open` fails with a NullPointerException.
	 */
	private static SQLiteDatabase database = null;
	/**
	 * Singleton helper kept so `closeDatabase` can close it when the last user releases the
	 * database.
	 */
	private static DatabaseOpenHelper dbHelper=null;
	/**
	 * File location chosen by the constructor; it must be set before the first `open`, because the
	 * helper reads it once when it is first built.
	 */
	private static String dbPath= "";
	/**
	 * Number of outstanding `open` calls across all instances; the handle is created when this
	 * goes from 0 to 1 and the helper is closed when it returns to 0.
	 */
	private static int openCount=0;
	/**
	 * Seed row giving the trial feature a count of 4; the `makeTime` value is fixed when the class
	 * is loaded, not when the row is inserted.
	 */
	private final static String trialPermissionSql="insert into tGoogleChargePermission(feature, detail, number, "
			+ "makeTime) values('trial_geocoding_planning','detail_trial_geocoding_planning',4,"+
			String.valueOf(System.currentTimeMillis()) + ")";
	/**
	 * Package-level accessor so the nested helper, which is static, can read the path chosen by
	 * the constructor.
	 */
	static String getDbPath(){
		return dbPath;
	}

	/**
	 * Chooses the database file path and stores it in the static `dbPath`; it does not open
	 * anything, so `open` must follow.
	 */
	public TrackDatabase(Context context){
		this.context = context;

		// Polls every 200 ms until external storage leaves the "checking" state, so the mounted
		// test below sees a settled state; interruptions are swallowed and the loop keeps waiting.
		while (Environment.getExternalStorageState().equals("checking")){
			try
			{
				Thread.sleep(200L);
				Log.i("ChinaHiking", "external storage checking...!");
			}catch (Exception e){

			}
		}

		// With external storage mounted, the file goes in a `chinaRoutes` folder there and
		// survives app removal; `mkdirs` makes the folder if it does not exist.
		if (Environment.getExternalStorageState().equals("mounted"))
		{
			String path = Environment.getExternalStorageDirectory().toString() ;
			String folder = path + "/chinaRoutes";

			File tmpFolder = new File(folder);
			tmpFolder.mkdirs();

			dbPath = folder + "/chinaRoutes2.sql";
		}
		else
		{
			// With no mounted storage a bare file name is used, which `SQLiteOpenHelper` resolves
			// inside the app's own databases directory.
			dbPath = "chinaRoutes2.sql";
		}
	}

	/**
	 * Returns all provinces sorted by their stored names, each passed through
	 * `HikingUtils.shortenProvince`; the array is sized from the cursor count, so every slot is
	 * filled.
	 */
	public String[] getProvinces(){
		String[] findSelectionArgs = null;
		String findSelection = null;
		String[] findColumns = { "province" };

		Cursor cursor = database.query("tProvince", findColumns, findSelection, findSelectionArgs, null, null, " province ASC ");
		String[] provinces = new String[cursor.getCount()];

		int i = 0;
		while (cursor.moveToNext())
		{
			provinces[i]= HikingUtils.shortenProvince(cursor.getString(0));
			i++;
		}
		cursor.close();

		return(provinces);
	}

	/**
	 * Lists the route types used by routes that start at or after `beginTime` and end before
	 * `endTime`, most frequent first, because rows are grouped by type and sorted on the per-type
	 * count.
	 */
	public ArrayList<Integer> getRouteTypes(final long beginTime, final long endTime){
		ArrayList<Integer> routeTypes = new ArrayList<Integer>();
		Cursor cursor = database.query("tRoute",
				new String[] { "routeType", "count(*) as countNumber"}, 
				" beginTime>=" + beginTime + " and endTime<" + endTime,
				null, "routeType", null, "countNumber DESC");

		while (cursor.moveToNext())
			routeTypes.add(cursor.getInt(0));

		cursor.close();

		return(routeTypes);
	}

	/**
	 * Returns every recorded fix in the time window, oldest first, with no speed filtering; a
	 * `startTime` of 1000 or less is taken as unset and gives an empty list.
	 */
	public ArrayList<LatLng> getLatLngs(final long startTime, final long endTime){
		ArrayList<LatLng> Points=new ArrayList<LatLng>();
		if (startTime>1000){
			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime"+">="+startTime);
			// An `endTime` of 1000 or less leaves the window open-ended, so a route still being
			// recorded includes all fixes up to now.
			if (endTime>1000)
				sb.append(" and positionTime"+"<="+endTime);

			Cursor cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"positionTime" }, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			while(cursor.moveToNext())
			{
				LatLng point=new LatLng(cursor.getFloat(1),  cursor.getFloat(2));
				Points.add(point);
			}
			cursor.close();
		}

		return(Points);
	}

	/**
	 * Builds the drawable track of a time window and, as a side effect, publishes altitude
	 * statistics to static fields of `MyApplication`. Rows are first filtered in SQL on recorded
	 * speed, then a point is kept only if the straight-line speed from the last kept point is
	 * under `speedThreshold` km/h; a threshold of 0 keeps every row.
	 */
	private ArrayList<LatLng> loadTrackLatLngs(final long startTime, final long endTime, final int speedThreshold){
		// -9999 marks "no altitude seen yet" for first and max, and 9999 starts the minimum, so a
		// window without altitudes leaves these sentinels in `MyApplication`.
		float firstAltitude=-9999;
		float maxAltitude=-9999;
		float minAltitude=9999;

		float sumAdjWayElev=0;//上坡高程总和
		float sumDecWayElev=0;//下坡高程总和

		ArrayList<LatLng> Points=new ArrayList<LatLng>();

		if (startTime>1000 ){
			float LastLatitude=0, LastLongitude=0;
			long lastTime=0;
			float speed=0;
			float avgSpeed=0;

			float lastAltitude=0;

			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime>="+startTime);

			if (endTime>1000)
				sb.append(" and positionTime<="+endTime);
			if (speedThreshold>0)
				sb.append(" and speed<="+speedThreshold/3.6f);

			Cursor cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"positionTime", 
					"speed",
					"alt"}, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			int i=0;
			while(cursor.moveToNext())
			{
				float latitude =  cursor.getFloat(1);
				float longitude =  cursor.getFloat(2);
				long positionTime =  cursor.getLong(3);
				// Recorded m/s converted to km/h; `speed` keeps the window's maximum of these.
				float mySpeed=cursor.getFloat(4)*3.6f;

				if (mySpeed>speed) speed=mySpeed;

				float altitude =  cursor.getFloat(5);

				// -9999 marks a point without altitude
				if (altitude>-9999){
					// The first valid altitude only seeds the baseline; each later valid altitude
					// adds its rise to climb or its drop to descent relative to the previous valid
					// altitude. Example: 100, 120, 110 gives climb 20, descent 10, max 120, min
					// 100.
					if (firstAltitude==-9999) firstAltitude=altitude;
					else{
						if (altitude>=lastAltitude) sumAdjWayElev=sumAdjWayElev+(altitude-lastAltitude);
						else sumDecWayElev=sumDecWayElev+(lastAltitude-altitude);
					}
					if (altitude>maxAltitude) maxAltitude=altitude;
					if (altitude<minAltitude){
						minAltitude=altitude;
						lastAltitude=altitude;
					}else
						lastAltitude=altitude;
				}
				i++;
				// The first row is always kept and becomes the anchor for the speed test on the
				// next row.
				if (i==1){
					Points.add(new LatLng(latitude, longitude));
					LastLongitude=longitude;
					lastTime=positionTime;
					LastLatitude=latitude;
				}
				else{
					// Distance in metres times 3600 over elapsed milliseconds yields km/h, the
					// same unit as `speedThreshold`. The unique index on `positionTime` means
					// consecutive rows never share a time, so the divisor is positive. Example:
					// 100 m in 10000 ms gives 36 km/h.
					float segSpeed=HikingUtils.distanceMeters(LastLatitude, LastLongitude, latitude, longitude)*3600/(positionTime-lastTime);
					// A rejected point does not move the anchor, so the next point is measured
					// against the last kept one; a single GPS jump is skipped instead of being
					// used as a new reference.
					if (segSpeed<speedThreshold || speedThreshold==0){
						Points.add(new LatLng(latitude, longitude));
						if (segSpeed>avgSpeed) avgSpeed=segSpeed;
						LastLongitude=longitude;
						lastTime=positionTime;
						LastLatitude=latitude;
					}
				}
			}
			if (cursor!=null){
				Log.d("ChinaHiking", "All locations' number-1:" + cursor.getCount());
				cursor.close();
			}
		}

		// Altitude figures are written even when `startTime` is unset, which resets them to their
		// sentinels and zero climb and descent.
		MyApplication.firstAltitude=firstAltitude;
		MyApplication.maxAltitude=maxAltitude;
		MyApplication.minAltitude=minAltitude;
		MyApplication.totalClimb=sumAdjWayElev;
		MyApplication.totalDescent=sumDecWayElev;

		return(Points);
	}

	/**
	 * Reads the route's time window and stored speed threshold, then delegates to
	 * `loadTrackLatLngs`; an unknown id leaves `beginTime` at 0, so the result is empty and the
	 * altitude statistics are reset.
	 */
	public ArrayList<LatLng> getRouteLatLngs(final long rid){
		Cursor cursor = database.query("tRoute",
				new String[] { "beginTime",
				"endTime",
				"speedThreshold"},
				" _id="+rid, 
				null, null, null, null);

		long beginTime=0, endTime=0;
		int speedThreshold=0;

		if (cursor.moveToNext()){
			beginTime=cursor.getLong(0);
			endTime=cursor.getLong(1);
			speedThreshold=cursor.getInt(2);
		}
		cursor.close();

		return(loadTrackLatLngs(beginTime, endTime, speedThreshold));
	}

	/**
	 * Computes the travelled distance in metres and the highest recorded speed in km/h for a
	 * window, as a two-element array in that order. It applies the same SQL speed filter and
	 * segment-speed rule as `loadTrackLatLngs`, so the distance matches the drawn track.
	 */
	public float[] getDistanceAndMaxSpeed(final long startTime, final long endTime, final int speedThreshold){
		float[] distanceSpeed=new float[2];

		float LastLatitude=0, LastLongitude=0;
		long lastTime=0;
		float totalDistance=0;
		float maxSpeed=0;

		if (startTime>1000){
			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime>="+startTime);

			if (endTime>1000)
				sb.append(" and positionTime<="+endTime);
			if (speedThreshold>0)
				sb.append(" and speed<="+speedThreshold/3.6f);

			Cursor cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"positionTime", 
					"speed"}, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			int i=0;
			while(cursor.moveToNext())
			{
				float latitude =  cursor.getFloat(1);
				float longitude =  cursor.getFloat(2);
				long positionTime =  cursor.getLong(3);
				float mySpeed=cursor.getFloat(4)*3.6f;

				i++;
				// The maximum is taken over every row that passed the SQL filter, including points
				// later rejected by the segment-speed test.
				if (mySpeed>maxSpeed) maxSpeed=mySpeed;

				if (i==1){
					LastLongitude=longitude;
					LastLatitude=latitude;
					lastTime=positionTime;
				}else{
					float segSpeed=HikingUtils.distanceMeters(LastLatitude, LastLongitude, latitude, longitude)*3600/(positionTime-lastTime);
					if (segSpeed<speedThreshold || speedThreshold==0){
						// Only segments ending at a kept point are summed; a rejected point adds
						// nothing, and the next kept point's segment is measured from the previous
						// anchor, so the gap is still covered.
						totalDistance=totalDistance+HikingUtils.distanceMeters(LastLatitude, LastLongitude, latitude, longitude);
						LastLongitude=longitude;
						lastTime=positionTime;
						LastLatitude=latitude;
					}
				}
			}
			Log.d("ChinaHiking", "All locations' number-2:" + cursor.getCount());
			cursor.close();
		}
		distanceSpeed[0]=totalDistance;
		distanceSpeed[1]=maxSpeed;
		return(distanceSpeed);
	}

	/**
	 * Converts the window's fixes into `AMapLocation` objects with full attributes and no speed
	 * filtering, oldest first.
	 */
	public ArrayList<Location> getTrackLocations(final long startTime, final long endTime){
		ArrayList<Location> locations=new ArrayList<Location>();
		if (startTime>1000){
			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime"+">="+startTime);

			if (endTime>1000)
				sb.append(" and positionTime"+"<="+endTime);

			Cursor cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"alt", 
					"speed",
					"bearing",
					"accuracy",
					"positionTime" }, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			while(cursor.moveToNext())
			{
				AMapLocation location = new AMapLocation("");
				location.setLatitude(cursor.getDouble(1));
				location.setLongitude(cursor.getDouble(2));
				double altitude=cursor.getDouble(3);
				// Altitude and speed saved as -9999 for "unknown" become 0 here; bearing and
				// accuracy are copied unchanged and can still hold their -9999 or -1 markers.
				if (altitude < -9998) altitude=0;
				float speed=cursor.getFloat(4);
				if (speed < -9998) speed=0;

				location.setAltitude(altitude);
				location.setSpeed(speed);
				location.setBearing(cursor.getFloat(5));
				location.setAccuracy(cursor.getFloat(6));
				location.setTime(cursor.getLong(7));
				locations.add(location);
			}
			cursor.close();
		}
		return(locations);
	}

	/**
	 * Returns the window's fixes as `LocationBean`s, skipping points whose segment speed from the
	 * last kept point reaches `speedThreshold` km/h. Unlike the other track readers it first
	 * checks that the database is open, and it applies no SQL filter on recorded speed.
	 */
	public List<LocationBean> getTrackLocationBeans(final long startTime, final long endTime, final int speedThreshold){
		List<LocationBean> locations=new ArrayList<LocationBean>();
		if (database!=null && database.isOpen() && startTime>1000){
			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime"+">="+startTime);

			if (endTime>1000)
				sb.append(" and positionTime"+"<="+endTime);

			Cursor cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"alt", 
					"speed",
					"bearing",
					"accuracy",
					"positionTime" }, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			double lastLatitude=0, lastLongitude=0;
			long lastTime=0;
			int i=0;
			while(cursor.moveToNext())
			{
				double latitude=cursor.getDouble(1);
				double longitude=cursor.getDouble(2);
				long positionTime=cursor.getLong(7);
				LocationBean location=new LocationBean(latitude, longitude, cursor.getDouble(3), cursor.getFloat(4),
						cursor.getFloat(5), cursor.getFloat(6), cursor.getLong(7));

				i++;
				// The `i==1` test short-circuits the speed calculation on the first row, where
				// `lastTime` is still 0 and the anchor is unset.
				if (i==1 || HikingUtils.distanceMeters(lastLatitude, lastLongitude, latitude, longitude)*3600/(positionTime-lastTime)<speedThreshold
						|| speedThreshold==0){
					locations.add(location);
					lastLatitude=latitude;
					lastLongitude=longitude;
					lastTime=positionTime;
				}
			}
			cursor.close();
		}
		return(locations);
	}

	/**
	 * Returns one map per route of the given type that starts at or after `beginTime` and ends
	 * before `endTime`, ordered by start time; map keys match the column names.
	 */
	public ArrayList<Map<String,Object>> getRouteListByType(final int routeType, final long beginTime, final long endTime){
		ArrayList<Map<String,Object>> routes=new ArrayList<Map<String,Object>>();
		Cursor cursor = database.query("tRoute",
				new String[] {"_id", 
				"routeName",
				"beginTime",
				"endTime",
				"duration",
				"distance",
				"averageSpeed",
				"maxSpeed"}, 
				" routeType='" + routeType + "' and beginTime>=" + beginTime + " and endTime<" + endTime, 
				null, null, null, " beginTime ASC ");
		while(cursor.moveToNext())
		{
			HashMap<String,Object> hm=new HashMap<String,Object>();
			hm.put("routeName", cursor.getString(1));
			hm.put("beginTime", cursor.getLong(2));
			hm.put("endTime", cursor.getLong(3));
			hm.put("duration", cursor.getLong(4));
			hm.put("distance", cursor.getFloat(5));
			hm.put("averageSpeed", cursor.getFloat(6));
			hm.put("maxSpeed", cursor.getFloat(7));
			routes.add(hm);
		}
		cursor.close();

		return(routes);
	}

	/**
	 * Returns the earliest stored install time, or -1 when `tAppInstall` is empty.
	 */
	public long getFirstInstallTime(){
		Cursor cursor = database.query("tAppInstall",
				new String[] {"installTime"}, 
				null, 
				null, null, null, " installTime ASC ");
		
		long installTime=-1;

		if(cursor.moveToNext())
		{
			installTime=cursor.getLong(0);
		}
		Log.d("ChinaHiking", "Install times:" + cursor.getCount());
		cursor.close();
		return(installTime);
	}

	/**
	 * Loads the photos attached to a shared route in shooting order; the second `PhotoBean`
	 * argument is always 0 here.
	 */
	public ArrayList<PhotoBean> getSharedPhotos(final long srid){
		ArrayList<PhotoBean> photos=new ArrayList<PhotoBean>();

		Cursor cursor = database.query("tShareRoutePhoto",
				new String[] { "_id",  
				"lat", 
				"lng",
				"path", 
				"takeTime"}, 
				"srid=" + srid,
				null, null, null, " takeTime ASC");

		while(cursor.moveToNext())
		{
			photos.add(new PhotoBean(cursor.getLong(0), 0, cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3), cursor.getLong(4)));
		}
		cursor.close();
		return(photos);
	}

	/**
	 * Returns the stored points text of a shared route, or an empty string when no row has that
	 * `srid`.
	 */
	public String getSharedRoutePoints(final long srid){
		Cursor cursor = database.query("tInAppShareRoute",
				new String[] { "points" },
				" srid=" + srid,
				null, null, null, null);
		String points="";
		if (cursor.moveToNext())
		{
			points=cursor.getString(0);
		}
		cursor.close();
		return(points);
	}

	/**
	 * Picks the points where direction arrows are drawn along a route. It loads the route's
	 * window, arrow interval and speed threshold, walks the fixes with the same segment-speed rule
	 * as the track, and emits the first point plus each kept point at least one interval after the
	 * previous arrow, carrying the cumulative distance to that point.
	 */
	public ArrayList<TrackPoint> getArrows(final long rid){
		Cursor cursor = database.query("tRoute",
				new String[] { "beginTime",
				"endTime",
				"arrowFrequency",
				"speedThreshold"},
				" _id="+rid, 
				null, null, null, null);

		long beginTime=0, endTime=0;
		int arrowFrequency=0, speedThreshold=0;

		if (cursor.moveToNext()){
			beginTime=cursor.getLong(0);
			endTime=cursor.getLong(1);
			arrowFrequency=cursor.getInt(2);
			speedThreshold=cursor.getInt(3);
		}
		cursor.close();

		// default interval between arrows: 3 minutes
		long adivingTime=180000;
		// `arrowFrequency` is stored in seconds; 600 gives 600000 ms, so with fixes every 5
		// minutes arrows fall at 0, 10 and 20 minutes.
		if (arrowFrequency>0) adivingTime=arrowFrequency * 1000;

		ArrayList<TrackPoint> Points=new ArrayList<TrackPoint>();
		
		// An unknown route id leaves `beginTime` at 0, so no positions are read and the list is
		// empty.
		if (beginTime>1000){
			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime>="+beginTime);

			if (endTime>1000)
				sb.append(" and positionTime<="+endTime);

			cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"bearing",
					"speed",
					"accuracy",
					"positionTime"}, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			
			float latitude, longitude, bearing, speed, preLatitude=0, preLongitude=0;
			float accuracy;
			long positionTime, lastTime=0, lastArrowTime=0;
			float totalDistance=0;
			int i=0;
			while(cursor.moveToNext())
			{
				latitude =  cursor.getFloat(1);
				longitude =  cursor.getFloat(2);
				bearing =  cursor.getFloat(3);
				speed =  cursor.getFloat(4)*3.6f;
				accuracy=cursor.getFloat(5);
				positionTime =  cursor.getLong(6);

				i++;
				if (i==1)
				{
					Points.add(new TrackPoint(latitude, longitude, bearing, speed, accuracy, positionTime, totalDistance));
					preLatitude=latitude;
					preLongitude=longitude;
					lastTime=positionTime;
					lastArrowTime=positionTime;
				}
				else{
					// Same km/h segment test as `loadTrackLatLngs`; the cumulative distance only
					// grows for kept points, so each arrow's distance matches the filtered track
					// up to it.
					float segSpeed=HikingUtils.distanceMeters(preLatitude, preLongitude, latitude, longitude)*3600/(positionTime-lastTime);
					if (segSpeed<speedThreshold || speedThreshold==0){
						totalDistance=totalDistance+HikingUtils.distanceMeters(preLatitude, preLongitude, latitude, longitude);
						if (positionTime-lastArrowTime>=adivingTime){
							lastArrowTime=positionTime;
							Points.add(new TrackPoint(latitude, longitude, bearing, speed, accuracy, positionTime, totalDistance));
						}
						preLongitude=longitude;
						lastTime=positionTime;
						preLatitude=latitude;
					}
				}
			}
			cursor.close();
		}
		Log.d("ChinaHiking", "===Arrows length:" + Points.size());
		return(Points);
	}

	/**
	 * Singleton `SQLiteOpenHelper` at schema version 12; it opens the file named by `getDbPath()`
	 * and builds or migrates the schema on first access.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {

		private static DatabaseOpenHelper instance;

		private Context context;

		private static final int DATABASE_VERSION = 12;

		/**
		 * Synchronized so concurrent first calls create one helper; it keeps the application
		 * context, not the caller's, so an activity passed in is not retained.
		 */
		public static synchronized DatabaseOpenHelper getInstance(Context context) {
			if (instance == null) {
				instance = new DatabaseOpenHelper(context.getApplicationContext());
			}
			return instance;
		}

		private DatabaseOpenHelper(Context context) {
			// The path is read here, once, so a later `TrackDatabase` constructor that picks a
			// different path has no effect on an existing helper.
			super(context, getDbPath(), null, DATABASE_VERSION);
			this.context = context;
		}

		/**
		 * Builds the full version-12 schema for a new file, including the `tProvince` and
		 * `tAppInstall` tables that `onUpgrade` adds to older files, and seeds the trial row in
		 * `tGoogleChargePermission`.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			final String CREATE_POINT_TABLE = "CREATE TABLE tPosition (" + 
					"_id INTEGER PRIMARY KEY,"+
					"lat REAL," + 
					"lng REAL," +
					"alt REAL default -9999," + 
					"speed REAL default -1," +
					"bearing REAL default -1," +
					"accuracy REAL default -1," +
					"positionTime INTEGER default 0," + 
					"sentTime INTEGER default 0)";
			
			db.execSQL(CREATE_POINT_TABLE);

			final String CREATE_ROUTE_TABLE = "CREATE TABLE tRoute (" + 
					"_id INTEGER PRIMARY KEY," + 
					"srid INTEGER default 0," +
					"routeName TEXT default''," + 
					"routeType INTEGER default -1," + 
					"routeDesc TEXT default''," + 
					"arrowFrequency INTEGER default 0," + 
					"speedThreshold INTEGER default 0," +
					"driveId TEXT default''," + 
					"beginTime INTEGER default 0," + 
					"endTime INTEGER default 0," + 
					"duration INTEGER default 0," + 
					"photos INTEGER default 0," + 
					"distance REAL default 0," +
					"averageSpeed REAL default 0," +
					"maxSpeed REAL default 0," +
					"points TEXT default''," +
					"link TEXT default'')";

			db.execSQL(CREATE_ROUTE_TABLE);
			
			final String CREATE_ROUTE_PAUSE_TABLE="CREATE TABLE tRoutePause ("+
							"_id INTEGER PRIMARY KEY,"+
							"routeId INTEGER,"+
							"fromTime INTEGER default 0,"+
							"toTime INTEGER default 0)";

			db.execSQL(CREATE_ROUTE_PAUSE_TABLE);

			final String CREATE_MARKER_TABLE = "CREATE TABLE tMarker (" + 
					"_id INTEGER PRIMARY KEY,"+
					"lat REAL," + 
					"lng REAL," +
					"color INTEGER default 0," + 
					"markerDesc TEXT default''," +
					"makeTime INTEGER default 0)";

			db.execSQL(CREATE_MARKER_TABLE);

			final String CREATE_ADDRESS_TABLE = "CREATE TABLE tAddress (" + 
					"_id INTEGER PRIMARY KEY,"+
					"address TEXT default'',"+
					"makeTime INTEGER default 0)";

			db.execSQL(CREATE_ADDRESS_TABLE);

			// Unique address index, so inserting an existing address conflicts.
			final String CREATE_INDEX = "CREATE UNIQUE INDEX addressIndex ON tAddress(address)";

			db.execSQL(CREATE_INDEX);

			final String CREATE_UPLOADED_PHOTO_TABLE = "CREATE TABLE tUploadedPhoto (" + 
					"_id INTEGER PRIMARY KEY,"+
					"path TEXT default'',"+
					"lat REAL default 0," +
					"lng REAL default 0," +
					"takeTime INTEGER default 0," +
					"makeTime INTEGER default 0)";

			db.execSQL(CREATE_UPLOADED_PHOTO_TABLE);

			final String CREATE_UPLOADED_PHOTO_TABLE_INDEX = "CREATE INDEX IF NOT EXISTS idx_uploadedphoto_path ON tUploadedPhoto(path)";

			db.execSQL(CREATE_UPLOADED_PHOTO_TABLE_INDEX);

			final String CREATE_APP_SHARE_ROUTE_TABLE = "CREATE TABLE tInAppShareRoute (" + 
					"_id INTEGER PRIMARY KEY," + 
					"srid INTEGER default -1," +
					"imei TEXT default''," +
					"nickname TEXT default''," +
					"routeName TEXT default''," + 
					"routeType INTEGER default -1," + 
					"routeDesc TEXT default''," +
					"beginTime INTEGER default 0," + 
					"endTime INTEGER default 0," + 
					"duration INTEGER default 0," + 
					"distance REAL default 0," +
					"averageSpeed REAL default 0," +
					"maxSpeed REAL default 0," +
					"photos INTEGER default 0," +
					"points TEXT default''," +
					"country TEXT default''," +
					"province TEXT default''," +
					"city TEXT default''," +
					"stars INTEGER default 0," +
					"reviews INTEGER default 0," +
					"shares INTEGER default 0)";

			db.execSQL(CREATE_APP_SHARE_ROUTE_TABLE);

			// Unique on `srid`, so a shared route is stored once however many groups it is shared
			// to; group membership lives in `tGroupRouteRelation`.
			final String CREATE_APP_SHARE_ROUTE_INDEX = "CREATE UNIQUE INDEX sridIndex ON tInAppShareRoute(srid)";

			db.execSQL(CREATE_APP_SHARE_ROUTE_INDEX);

			final String CREATE_SHARE_ROUTE_PHOTO_TABLE = "CREATE TABLE tShareRoutePhoto (" + 
					"_id INTEGER PRIMARY KEY,"+
					"srid INTEGER default 0,"+//share route id
					"path TEXT default'',"+
					"lat REAL default 0,"+
					"lng REAL default 0,"+
					"orientation INTEGER default 0," + 
					"takeTime INTEGER default 0," +
					"makeTime INTEGER default 0)";
			db.execSQL(CREATE_SHARE_ROUTE_PHOTO_TABLE);

			// One row per photo path within a shared route.
			final String CREATE_SHARE_ROUTE_PHOTO_INDEX = "CREATE UNIQUE INDEX spIndex ON tShareRoutePhoto(srid, path)";

			db.execSQL(CREATE_SHARE_ROUTE_PHOTO_INDEX);

			final String CREATE_LOCAL_PHOTO_SHARED_TABLE = "CREATE TABLE tLocalPhotoShared (" + 
					"_id INTEGER PRIMARY KEY,"+
					"path TEXT default'',"+
					"shared INTEGER default 0," + 
					"makeTime INTEGER default 0)";
			db.execSQL(CREATE_LOCAL_PHOTO_SHARED_TABLE);
			
			//create pathIndex
			final String CREATE_LOCAL_PHOTO_SHARED_INDEX = "CREATE UNIQUE INDEX pathIndex ON tLocalPhotoShared(path)";

			db.execSQL(CREATE_LOCAL_PHOTO_SHARED_INDEX);

			/*Create share route marker table*/
			final String CREATE_SHARE_ROUTE_MARKER_TABLE = "CREATE TABLE tShareRouteMarker (" + 
					"_id INTEGER PRIMARY KEY,"+
					"srid INTEGER default 0,"+//share route id
					"lat REAL," +
					"lng REAL," +
					"markerDesc TEXT default''," + 
					"color INTEGER default 0," +
					"makeTime INTEGER default 0)";

			db.execSQL(CREATE_SHARE_ROUTE_MARKER_TABLE);

			// Makes `(srid, makeTime)` unique, so a marker re-received for the same route with the
			// same time is rejected.
			final String CREATE_SHARE_ROUTE_MARKER_INDEX = "CREATE UNIQUE INDEX smIndex ON tShareRouteMarker(srid, makeTime)";

			db.execSQL(CREATE_SHARE_ROUTE_MARKER_INDEX);

			/*Create share route review table*/
			final String CREATE_SHARE_ROUTE_REVIEW_TABLE = "CREATE TABLE tShareRouteReview (" + 
					"_id \t\t\tINTEGER PRIMARY KEY,"+
					"imei \t\tTEXT default''," +
					"nickname \tTEXT default''," +
					"srid \t\t\tINTEGER default 0,"+
					"review \t\tTEXT default''," +//review
					"makeTime \tINTEGER default 0)";

			db.execSQL(CREATE_SHARE_ROUTE_REVIEW_TABLE);

			final String CREATE_SHARE_ROUTE_REVIEW_INDEX = "CREATE INDEX stIndex ON tShareRouteReview(srid, makeTime ASC)";

			db.execSQL(CREATE_SHARE_ROUTE_REVIEW_INDEX);

			/**Create star table***/
			final String CREATE_SHARE_ROUTE_MY_STAR_TABLE = "CREATE TABLE tShareRouteMyStar (" +
					"_id \t\t\tINTEGER PRIMARY KEY,"+
					"srid \t\t\tINTEGER default 0,"+
					"makeTime \tINTEGER default 0)";
			db.execSQL(CREATE_SHARE_ROUTE_MY_STAR_TABLE);

			// At most one star row per shared route, which is what lets `setStar` detect a
			// repeated star by the ignored insert.
			final String CREATE_SHARE_ROUTE_MY_STAR_INDEX = "CREATE UNIQUE INDEX idx_srms_srid ON tShareRouteMyStar(srid)";
			db.execSQL(CREATE_SHARE_ROUTE_MY_STAR_INDEX);

			// Unique fix times: `savePosition` drops a second fix with the same time, and the
			// speed divisions over consecutive rows never see a zero interval.
			final String CREATE_POSITION_TIME_INDEX = "CREATE UNIQUE INDEX idx_position_pt ON tPosition(positionTime)";
			db.execSQL(CREATE_POSITION_TIME_INDEX);

			// Unique start times, so two routes inserted in the same millisecond cannot both be
			// stored.
			final String CREATE_ROUTE_BEGIN_TIME_INDEX = "CREATE UNIQUE INDEX idx_route_bt ON tRoute(beginTime)";
			db.execSQL(CREATE_ROUTE_BEGIN_TIME_INDEX);

			/*Create group table*/
			final String CREATE_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS tGroup (" + 
					"_id \t\t\t\tINTEGER PRIMARY KEY,"+
					"sgid \t\t\tINTEGER default 0,"+//server group id
					"groupName \t\tTEXT default''," +
					"groupNo \t\t\tTEXT default''," +
					"pwd\t\t \t\tTEXT default''," +
					"myAid\t \t\tTEXT default''," +
					"byAid\t \t\tTEXT default''," +
					"myName\t \t\tTEXT default''," +
					"makeTime \t\tINTEGER default 0)";

			db.execSQL(CREATE_GROUP_TABLE);

			final String CREATE_GROUP_SGID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_group_sgid ON tGroup(sgid)";
			db.execSQL(CREATE_GROUP_SGID_INDEX);

			/**Create group relation table*/
			final String CREATE_GROUP_ROUTE_RELATION_TABLE = "CREATE TABLE IF NOT EXISTS tGroupRouteRelation (" + 
					"_id \t\t\t\tINTEGER PRIMARY KEY,"+
					"sgid \t\t\tINTEGER default 0,"+//server group id
					"srid \t\t\t\tINTEGER default 0," +
					"deleted \t\t\tINTEGER default 0," +
					"shareTime \t\tINTEGER default 0)";

			db.execSQL(CREATE_GROUP_ROUTE_RELATION_TABLE);
			// One relation per group and shared route, so re-sharing the same route to the same
			// group is ignored.
			final String CREATE_GROUPROUTERELATION_SGIDSRID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidsrid  ON " + 
					"tGroupRouteRelation(sgid,srid)";
			db.execSQL(CREATE_GROUPROUTERELATION_SGIDSRID_INDEX);
			final String CREATE_GROUPROUTERELATION_SGIDMAKETIME_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidtime ON " + 
					"tGroupRouteRelation(sgid,shareTime)";
			db.execSQL(CREATE_GROUPROUTERELATION_SGIDMAKETIME_INDEX);

			/*Create country table*/
			final String CREATE_COUNTRY_TABLE = "CREATE TABLE IF NOT EXISTS tCountry (" + 
					"_id \t\t\t\tINTEGER PRIMARY KEY,"+
					"country \t\t\tTEXT default'')";

			db.execSQL(CREATE_COUNTRY_TABLE);

			final String CREATE_COUNTRY_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_country  ON tCountry(country)";
			db.execSQL(CREATE_COUNTRY_INDEX);

			final String CREATE_GOOGLE_PERMISSION_TABLE="CREATE TABLE IF NOT EXISTS tGoogleChargePermission ("+
					"_id \t\t\tINTEGER PRIMARY KEY,"+
					"feature \t\tTEXT default''," + 
					"detail \t\tTEXT default''," + 
					"number \t\tINTEGER default 0," +
					"makeTime \tINTEGER default 0)";
			// The trial row is inserted right after the permission table exists, so new installs
			// start with a count of 4.
			db.execSQL(CREATE_GOOGLE_PERMISSION_TABLE);
			
			db.execSQL(trialPermissionSql);
			
			final String CREATE_PROVINCE_TABLE = "CREATE TABLE IF NOT EXISTS tProvince (" + 
					"_id \t\t\t\tINTEGER PRIMARY KEY,"+
					"province \t\tTEXT default'')";

			db.execSQL(CREATE_PROVINCE_TABLE);
			
			final String CREATE_PROVINCE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_province  ON tProvince(province)";
			db.execSQL(CREATE_PROVINCE_INDEX);
			
			final String CREATE_APP_INSTALL_TABLE="CREATE TABLE tAppInstall ("+
							"_id INTEGER PRIMARY KEY,"+
							"installTime INTEGER default 0)";
			db.execSQL(CREATE_APP_INSTALL_TABLE);
			
			final String CREATE_APP_INSTALL_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_appinstall_time ON tAppInstall(installTime)";
			db.execSQL(CREATE_APP_INSTALL_INDEX);
		}

		/**
		 * Migrates older files step by step: the switch starts at the first missing version and
		 * deliberately falls through. From version 10 both steps run; from 11 only the version-12
		 * step runs; other starting versions run nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("ChinaHiking", "Upgrading database from version " + oldVersion + " to " + newVersion);

			switch (oldVersion + 1)
			{
			case 11:
				db.execSQL("ALTER TABLE tInAppShareRoute ADD province  TEXT default ''");
				db.execSQL("ALTER TABLE tInAppShareRoute ADD city      TEXT default ''");
				final String CREATE_PROVINCE_TABLE = "CREATE TABLE IF NOT EXISTS tProvince (" + 
						"_id \t\t\t\tINTEGER PRIMARY KEY,"+
						"province \t\tTEXT default'')";

				db.execSQL(CREATE_PROVINCE_TABLE);
				
				final String CREATE_PROVINCE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_province  ON tProvince(province)";
				db.execSQL(CREATE_PROVINCE_INDEX);
			// Reached by fall-through from case 11 as well as directly, so files at version 10
			// also gain `tAppInstall`.
			case 12:
				final String CREATE_APP_INSTALL_TABLE="CREATE TABLE tAppInstall ("+
								"_id INTEGER PRIMARY KEY,"+
								"installTime INTEGER default 0)";
				db.execSQL(CREATE_APP_INSTALL_TABLE);
				
				final String CREATE_APP_INSTALL_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_appinstall_time ON tAppInstall(installTime)";
				db.execSQL(CREATE_APP_INSTALL_INDEX);
				break;
			default:
			}
		}
	}

	/**
	 * Runs arbitrary SQL on the shared handle; it returns nothing and any `SQLException` reaches
	 * the caller.
	 */
	public void execSql(final String sql) {
		database.execSQL(sql);
	}

	/**
	 * Returns the newest share time recorded for a group, or 0 when the group has no relations.
	 */
	public long getLastShareTime(final long sgid) {
		Cursor cursor = database.query("tGroupRouteRelation", 
				new String[] {"shareTime"},
				" sgid=" + sgid,
				null, null, null, " shareTime DESC ");

		long lastShareTime=0;
		if(cursor.moveToNext())
		{
			lastShareTime=cursor.getLong(0);
		}

		cursor.close();

		return(lastShareTime);
	}

	/**
	 * Inserts an install time; the unique index on `installTime` makes a repeat return -1, and any
	 * `SQLException` returns -9.
	 */
	public long saveAppInstallTime(final long installTime){
		long installTimeLine = -9;
		ContentValues cv = new ContentValues();
		cv.put("installTime", installTime);
		try
		{
			installTimeLine = database.insertWithOnConflict("tAppInstall", "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
			if (installTimeLine>=0){
				Log.d("ChinaHiking", "install time saved:" + HikingUtils.formatTimestamp(installTime, 19));
			}
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of saveAppInstallTime", e);
			installTimeLine = -9;
		}
		return(installTimeLine);
	}

	/**
	 * Returns -1 for a null province without touching the database, the new row id when stored, -1
	 * when the unique index already holds that name, and -9 on `SQLException`.
	 */
	public long saveProvince(String province) {
		if (province==null) return(-1L);
		
		long provinceId = -9;
		ContentValues cv = new ContentValues();
		cv.put("province", province);
		try
		{
			provinceId = database.insertWithOnConflict("tProvince", "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of saveProvince", e);
		}
		return(provinceId);
	}
	
	/**
	 * Stores one fix; attributes the `Location` lacks are saved as -9999 so readers can tell
	 * "unknown" from a real 0. Returns the row id, -1 when a fix with the same `positionTime`
	 * already exists, or -9 on `SQLException`.
	 */
	public long savePosition(Location location) {
		long time = -9;
		ContentValues cv = new ContentValues();
		cv.put("lat", location.getLatitude());
		cv.put("lng", location.getLongitude());
		cv.put("alt", location.hasAltitude() ? location.getAltitude() : -9999.0);
		cv.put("speed", location.hasSpeed() ? location.getSpeed() : -9999.0f);
		cv.put("bearing", location.hasBearing() ? location.getBearing() : -9999.0f);
		cv.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -9999.0f);
		cv.put("positionTime", location.getTime());
		try
		{
			time = database.insertWithOnConflict("tPosition", "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of savePosition:" + e.toString());
		}
		return(time);
	}

	/**
	 * Records `createTime` as the install time only when `tAppInstall` has no rows, so repeated
	 * calls keep the first value.
	 */
	public void ensureAppInstallTime(final long createTime) {
		int count=-1;
		Cursor cursor = database.query("tAppInstall", 
				new String[] {"count(*)"}, 
				null, 
				null, null, null, null);
		
		if (cursor.moveToNext()) count = cursor.getInt(0);
		
		cursor.close();

		if (count<1) saveAppInstallTime(createTime);
	}
	
	/**
	 * Saves a group this user owns: `byAid` and `myAid` both take the group's aid, so the group
	 * appears in both `getGroups` modes. The unique `sgid` index makes a duplicate return -1; the
	 * returned number is the row id, not the server group id.
	 */
	public long saveGroup(GroupBean group) {
		long sgid = -9;
		ContentValues cv = new ContentValues();
		cv.put("groupName", group.getGroupName());
		cv.put("groupNo", group.getGroupNo());
		cv.put("pwd", group.getPassword());

		cv.put("byAid", group.getAid());
		cv.put("myAid", group.getAid());

		cv.put("myName", group.getMyName());
		cv.put("sgid", group.getSgid());
		cv.put("makeTime", System.currentTimeMillis());
		try
		{
			sgid = database.insertWithOnConflict("tGroup", "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of savePosition:" + e.toString());
		}
		return(sgid);
	}

	/**
	 * Records a route shared to a group in two independent inserts: first the group relation,
	 * whose failure is only logged, then the route details. Because `srid` is unique in
	 * `tInAppShareRoute`, sharing an already known route to another group adds only the relation
	 * and returns -1.
	 */
	public long saveSharedRoute(final SharedRouteBean sharedRouteBean) {
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("sgid", sharedRouteBean.getSgid());
			cv.put("srid", sharedRouteBean.getSrid());
			cv.put("deleted", 0);
			cv.put("shareTime", sharedRouteBean.getShareTime());
			database.insertWithOnConflict(
					"tGroupRouteRelation", "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of saveGroupRouteRelation", e);
		}

		long srid=-9;
		ContentValues cv = new ContentValues();
		cv.put("srid", sharedRouteBean.getSrid());
		cv.put("imei", sharedRouteBean.getAid());
		cv.put("nickname", sharedRouteBean.getMyName());

		cv.put("routeName", sharedRouteBean.getRouteName());
		cv.put("routeDesc", sharedRouteBean.getRouteDesc());
		cv.put("routeType", sharedRouteBean.getRouteType());

		cv.put("beginTime", sharedRouteBean.getBeginTime());
		cv.put("endTime", sharedRouteBean.getEndTime());				
		cv.put("duration", sharedRouteBean.getDuration());
		cv.put("distance", sharedRouteBean.getDistance());	
		cv.put("averageSpeed", sharedRouteBean.getAverageSpeed());
		cv.put("maxSpeed", sharedRouteBean.getMaxSpeed());

		cv.put("country", sharedRouteBean.getCountry());
		cv.put("province", sharedRouteBean.getProvince());
		cv.put("city", sharedRouteBean.getCity());

		cv.put("photos", sharedRouteBean.getPhotos());
		cv.put("stars", sharedRouteBean.getStars());
		cv.put("reviews", sharedRouteBean.getReviews());
		cv.put("shares", sharedRouteBean.getShares());
		try
		{
			srid = database.insertWithOnConflict("tInAppShareRoute", "_id",
					cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of saveGroupRouteInfo", e);
		}
		return(srid);
	}

	/**
	 * Overwrites the photo count of a local route; an unknown id updates nothing.
	 */
	public void setRoutePhotos(final long rid, final int photos) {
		ContentValues cv = new ContentValues();
		cv.put("photos", photos);	

		try
		{
			database.update("tRoute", cv, "_id=" + rid, null);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "SQLException when set photos in ROUTE_TABLE", e);
		}
	}

	/**
	 * Records whether a local photo was shared; the unique path index plus REPLACE means a later
	 * call for the same path replaces the earlier row.
	 */
	public long saveLocalPhotoShared(final String photoFile, final boolean shared){
		ContentValues cv = new ContentValues();
		cv.put("path", photoFile);	
		int i=0;
		if (shared) i=1;
		cv.put("shared", i);
		cv.put("makeTime", System.currentTimeMillis());

		return(database.insertWithOnConflict("tLocalPhotoShared", null, cv, SQLiteDatabase.CONFLICT_REPLACE));
	}

	/**
	 * Returns the stored flag for a photo path; a path with no row counts as shared, because `i`
	 * starts at 1.
	 */
	public boolean isPhotoShared(final String photoFileName){
		boolean shared=true;

		Cursor cursor = database.query("tLocalPhotoShared", 
				new String[] { "path", 
				"shared"}, 
				"path=?", new String[] { String.valueOf(photoFileName) }, null, null, null);
		int i=1;
		if (cursor.moveToNext())
		{  
			i=cursor.getInt(1);
		}

		cursor.close();
		if (i==1) shared=true;
		else shared=false;
		return(shared);
	}

	/**
	 * Returns up to `routeCount` routes of one group, newest share first, joining each route's
	 * details with its group relation and skipping relations marked deleted. Null nickname, name
	 * and description become empty strings; country, province and city are passed through as read.
	 */
	public ArrayList<SharedRouteBean> getGroupRoutes(final int routeCount, final long sgid){
		ArrayList<SharedRouteBean> routes=new ArrayList<SharedRouteBean>();
		Cursor cursor = database.rawQuery("select gpr.sgid, gpr.srid, imei, nickname, "
				+ "routeName, routeDesc, routeType, " +
				" beginTime, endTime, duration, distance, averageSpeed, maxSpeed, " +
				" photos, stars, reviews, shares, gpr.shareTime, country, province, city from " + 
				"tInAppShareRoute as route inner join " + 
				"tGroupRouteRelation as gpr on route.srid = gpr.srid" +
				" where gpr.sgid="+ sgid + " and gpr.deleted = 0 " +
				" order by gpr.shareTime DESC limit " + routeCount, null);

		while(cursor.moveToNext())
		{
			String nicknameStr=cursor.getString(3);
			String routeNameStr=cursor.getString(4);
			String routeDescStr=cursor.getString(5);

			if (nicknameStr==null) nicknameStr="";
			if (routeNameStr==null) routeNameStr="";
			if (routeDescStr==null) routeDescStr="";

			SharedRouteBean sharedRouteBean = new SharedRouteBean(
					cursor.getLong(0), cursor.getLong(1), cursor.getString(2), nicknameStr, routeNameStr, routeDescStr, 
							cursor.getInt(6), cursor.getLong(7), cursor.getLong(8), cursor.getLong(9), cursor.getFloat(10),
							cursor.getFloat(11), cursor.getFloat(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getInt(16),
							cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20));
			routes.add(sharedRouteBean);
		}
		cursor.close();

		return(routes);
	}

	/**
	 * Sets the review count of a shared route and returns the number of rows changed, 0 when the
	 * route is unknown.
	 */
	public int updateReviews(final long srid, final int reviews) {
		ContentValues cv = new ContentValues();
		cv.put("reviews", reviews);
		return(database.update("tInAppShareRoute", cv, " srid=" + srid, null));
	}

	/**
	 * Saves a group the user joined: unlike `saveGroup` it leaves `byAid` at its empty default, so
	 * the group is listed only by `getGroups` with `byOwner` false. A duplicate `sgid` returns -1
	 * and an `SQLException` -9.
	 */
	public long saveGroupJoining(GroupBean group) {
		long sgid = -9;
		ContentValues cv = new ContentValues();
		cv.put("groupNo", group.getGroupNo());
		cv.put("pwd", group.getPassword());
		cv.put("myAid", group.getAid());
		cv.put("myName", group.getMyName());
		cv.put("sgid", group.getSgid());
		cv.put("makeTime", System.currentTimeMillis());
		cv.put("groupName", group.getGroupName());
		try
		{
			sgid = database.insertWithOnConflict("tGroup", "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of saveGroupJoining:" + e.toString());
		}
		return(sgid);
	}

	/**
	 * Removes the group row only; its route relations in `tGroupRouteRelation` are left in place.
	 */
	public int deleteGroup(final long sgid){
		int count=database.delete("tGroup", "sgid=" + sgid, null);
		return(count);
	}

	/**
	 * Adds or removes this user's star and copies the server's star count into the shared route.
	 * The count is written only when the star row actually changes, so a repeated star or unstar
	 * leaves both tables untouched.
	 */
	public void setStar(final long srid, final boolean starred, final int stars){
		ContentValues cv ;
		if (starred){
			cv = new ContentValues();
			cv.put("srid", srid);
			cv.put("makeTime", System.currentTimeMillis());
			// An insert ignored by the unique `srid` index means the route was already starred, so
			// the method returns before updating the count.
			if (database.insertWithOnConflict("tShareRouteMyStar", null, cv, SQLiteDatabase.CONFLICT_IGNORE)<=0) return;
			Log.d("ChinaHiking", "add star success:" + srid);
			// The same values object is reused for the route update: after adding `stars` and
			// dropping `makeTime` it holds `srid` (unchanged) and `stars`.
			cv.put("stars", stars);
			cv.remove("makeTime");
		}else{
			if (database.delete("tShareRouteMyStar", "srid=" + srid, null)<=0) return;
			Log.d("ChinaHiking", "delete star success:" + srid);
			cv = new ContentValues();
			cv.put("stars", stars);
			cv.remove("makeTime");
		}
		database.update("tInAppShareRoute", cv, " srid=" + srid, null);
	}

	/**
	 * Links a local route to its shared id and returns the number of rows updated.
	 */
	public long updateRouteSrid(final long rid, final long srid){
		ContentValues cv = new ContentValues();
		cv.put("srid", srid);	
		int count=database.update("tRoute", cv, "_id=" + rid, null);
		return(count);
	}

	/**
	 * Removes every locally stored trace of a shared route from the six `srid`-keyed tables, then
	 * resets the local route's `srid` to 0. The steps are not grouped in a transaction here;
	 * callers needing all-or-nothing must wrap the call with `beginTransaction`.
	 */
	public void setRouteUnshared(final long rid, final long srid){
		database.delete("tInAppShareRoute", "srid=" + srid, null);
		database.delete("tShareRoutePhoto", "srid=" + srid, null);
		database.delete("tShareRouteMarker", "srid=" + srid, null);
		database.delete("tShareRouteReview", "srid=" + srid, null);
		database.delete("tShareRouteMyStar", "srid=" + srid, null);
		database.delete("tGroupRouteRelation", "srid=" + srid, null);

		ContentValues cv = new ContentValues();
		cv.put("srid", 0L);
		try
		{
			database.update("tRoute", cv, "_id=" + rid, null);
		}
		catch (SQLException e)
		{
			Log.e("ChinaHiking", "Exception of setRouteUnshared", e);
		}
	}

	/**
	 * Returns up to `routeCount` public routes, those whose relation has `sgid` 0, newest share
	 * first. `category` 1 keeps routes with photos, 2 matches a province prefix or exact country
	 * via bound arguments, 3 filters by `routeType`; any other value applies no extra filter.
	 */
	public ArrayList<SharedRouteBean> getGlobalRoutes(final int routeCount, final int category, 
			final int routeType, final String location) {

		ArrayList<SharedRouteBean> routes=new ArrayList<SharedRouteBean>();
		String condition=" where gpr.sgid = 0 and gpr.deleted = 0";
		String[] args=null;

		switch (category){
		case 1:
			condition=condition + " and route.photos > 0";
			break;
		case 2:
			condition=condition + " and (route.province like ? or route.country=?) ";
			// The trailing `%` makes `like` a prefix match, so a stored province that extends the
			// given text still matches; the country must equal it exactly.
			args=new String[] { String.valueOf(location) + "%", String.valueOf(location) };
			break;
		case 3:
			condition=condition + " and route.routeType=" + routeType;
			break;
		}
		long startTime=System.currentTimeMillis();
		String sql="select gpr.sgid, route.srid, imei, nickname, "
				+ "routeName, routeDesc, routeType, " +
				" beginTime, endTime, duration, distance, averageSpeed, maxSpeed, " +
				" photos, stars, reviews, shares, gpr.shareTime, country, province, city from " + 
				"tInAppShareRoute as route inner join " + 
				"tGroupRouteRelation as gpr on route.srid = gpr.srid" +
				condition + " order by gpr.shareTime DESC limit " + routeCount;
		Cursor cursor = database.rawQuery(sql, args);
		long queryEnd=System.currentTimeMillis();
		Log.d("ChinaHiking", "getGlobalRoutes-1:" + (queryEnd - startTime) + "ms");
		while(cursor.moveToNext())
		{
			String nicknameStr=cursor.getString(3);
			String routeNameStr=cursor.getString(4);
			String routeDescStr=cursor.getString(5);

			if (nicknameStr==null) nicknameStr="";
			if (routeNameStr==null) routeNameStr="";
			if (routeDescStr==null) routeDescStr="";

			SharedRouteBean sharedRouteBean = new SharedRouteBean(
					cursor.getLong(0), cursor.getLong(1), cursor.getString(2), nicknameStr, routeNameStr, routeDescStr, 
							cursor.getInt(6), cursor.getLong(7), cursor.getLong(8), cursor.getLong(9), cursor.getFloat(10),
							cursor.getFloat(11), cursor.getFloat(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getInt(16),
							cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20));
			routes.add(sharedRouteBean);
		}
		cursor.close();

		Log.d("ChinaHiking", "getGlobalRoutes-2:" + (System.currentTimeMillis() - queryEnd) + "ms");

		return(routes);
	}

	/**
	 * Groups one route type's statistics into year, month, week or day buckets by local start
	 * time, newest bucket first. Unknown period names and an empty or inverted time range return
	 * an empty list without querying.
	 */
	public ArrayList<HashMap<String, Object>> getStatsByPeriod(final String period, final int routeType,
			final long beginTime, final long endTime){
		ArrayList<HashMap<String, Object>> stats =new ArrayList<HashMap<String, Object>>();
		String selectGroup="";

		if (!period.equals("yearly") && !period.equals("monthly") && !period.equals("weekly") && !period.equals("daily")) 
			return(stats);

		if (beginTime>=endTime) return(stats);

		if (period.equals("yearly")){
			// `beginTime` is in milliseconds, so it is divided by 1000 for SQLite's `unixepoch`
			// modifier, and `localtime` buckets by the device's time zone.
			selectGroup=" strftime('%Y', beginTime/1000,'unixepoch','localtime') as ftime ";
		}else if (period.equals("monthly")){
			selectGroup=" strftime('%Y-%m', beginTime/1000,'unixepoch','localtime') as ftime ";
		}else if (period.equals("weekly")){
			// SQLite's `%W` counts weeks from 00 with Monday as the first day, which
			// `getWeekPlus1` adjusts before display.
			selectGroup=" strftime('%Y-%W', beginTime/1000,'unixepoch','localtime') as ftime ";
		}else if (period.equals("daily")){
			selectGroup=" strftime('%Y-%m-%d', beginTime/1000,'unixepoch','localtime') as ftime ";
		}
		Cursor cursor = database.query("tRoute",
				new String[] { selectGroup, "count(*)", "sum(duration)", "sum(distance)", "max(maxSpeed)"}, 
				" routeType='" + routeType + "' and beginTime>=" + beginTime + " and endTime<" + endTime, 
				null, "ftime", null, " ftime DESC ");
		while (cursor.moveToNext())
		{
			HashMap<String,Object> hm=new HashMap<String,Object>();
			String yearMonth=cursor.getString(0);
			if (period.equals("weekly")) yearMonth=HikingUtils.getWeekPlus1(yearMonth);
			hm.put("yearMonth", yearMonth);
			hm.put("tracks", cursor.getInt(1));
			hm.put("duration", cursor.getLong(2));
			hm.put("distance", cursor.getFloat(3));
			hm.put("maxSpeed", cursor.getFloat(4));
			stats.add(hm);
		}
		cursor.close();
		return(stats);
	}

	/**
	 * Returns the shared route ids this user has starred, in no specified order.
	 */
	public ArrayList<Long> getStarredRouteIds() {
		ArrayList<Long> routeIds=new ArrayList<Long>();
		Cursor cursor = database.query("tShareRouteMyStar",
				new String[] { "srid" }, 
				null, null, null, null, null);
		while (cursor.moveToNext()){
			routeIds.add(cursor.getLong(0));
		}
		cursor.close();

		return(routeIds);
	}

	/**
	 * Returns markers whose `makeTime` lies in `[beginTime, endTime)`, newest first; the empty
	 * string is passed for the bean's fifth argument.
	 */
	public ArrayList<MarkerBean> getMarkersByTime(final long beginTime, final long endTime) {
		ArrayList<MarkerBean> markers=new ArrayList<MarkerBean>();
		Cursor cursor = database.query("tMarker",
				new String[] { "_id", "lat", "lng",
						"markerDesc", "color", "makeTime" }, 
						" makeTime>=" + beginTime + " and makeTime<" + endTime+ " ", 
						null, null, null, " makeTime DESC ");
		while(cursor.moveToNext())
		{
			MarkerBean marker=new MarkerBean(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3), "", cursor.getInt(4),
					cursor.getLong(5));
			markers.add(marker);
		}

		cursor.close();

		return(markers);
	}
	
	/**
	 * Returns finished routes starting strictly after `statsTime`, oldest first; the photo count
	 * argument is always passed as 0.
	 */
	public List<MyRouteBean> getRoutesAfter(final long statsTime) {
        List<MyRouteBean> routes=new ArrayList<MyRouteBean>();
		Cursor cursor = database.query("tRoute", new String[] { "_id", "srid",
                        "routeName", "routeDesc", 
                        "routeType",
                        "beginTime", "endTime", 
                        "duration", "distance",
                        "averageSpeed", "maxSpeed",
                        "arrowFrequency", 
                        "speedThreshold"}, 
                        " beginTime>" + statsTime + " and endTime>1000", 
                        null, null, null, " beginTime ASC ");
        while(cursor.moveToNext())
        {
                MyRouteBean route=new MyRouteBean(cursor.getLong(0), cursor.getLong(1),
                                cursor.getString(2),cursor.getString(3),
                                cursor.getInt(4), cursor.getLong(5), cursor.getLong(6),
                                cursor.getLong(7), cursor.getFloat(8), cursor.getFloat(9), 
                                cursor.getFloat(10), 0, cursor.getInt(11), cursor.getInt(12));
                routes.add(route);
        }
        cursor.close();

        return(routes);
	}

	/**
	 * `uniqueId` is stored as `makeTime`, and the marker queries select by `makeTime` ranges, so
	 * this id must be a time for the marker to be found by them.
	 */
	public long saveMarker(final long uniqueId, final double latitude, final double longitude, 
			final String markerDescription, final int markerColor) {
		ContentValues cv = new ContentValues();
		cv.put("lat", latitude);
		cv.put("lng", longitude);
		cv.put("color", markerColor);
		cv.put("makeTime", uniqueId);
		cv.put("markerDesc", markerDescription);

		return(database.insert("tMarker", "_id", cv));
	}
	
	/**
	 * `reviewUniqueId` becomes `makeTime`; the review index is not unique, so the same review
	 * saved twice produces two rows.
	 */
	public long saveReview(final long srid, final String AID, final String nickname, final String reviewSentence, long reviewUniqueId) {
		ContentValues cv = new ContentValues();
		cv.put("srid", srid);
		cv.put("imei", AID);
		cv.put("nickname", nickname);
		cv.put("review", reviewSentence);
		cv.put("makeTime", reviewUniqueId);	

		return(database.insertWithOnConflict("tShareRouteReview", null, cv, SQLiteDatabase.CONFLICT_IGNORE));
	}

	/**
	 * Returns a shared route's reviews oldest first.
	 */
	public ArrayList<ReviewBean> getReviews(final long srid) {
		ArrayList<ReviewBean> reviews=new ArrayList<ReviewBean>();
		Cursor cursor = database.query("tShareRouteReview",
				new String[] { "srid", "imei", "nickname", "review", "makeTime" },
				"srid=" + srid,
				null, null, null, " makeTime ASC");
		while(cursor.moveToNext())
		{
			reviews.add(new ReviewBean(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getLong(4)));
		}
		cursor.close();

		return(reviews);
	}

	/**
	 * Assigns each photo the position of the fix nearest its take time, in one pass over the
	 * route's fixes. It assumes `photoBeans` is sorted by take time ascending and matches at most
	 * one photo per fix row; photos left over after the last fix get the last fix's position,
	 * which is (0,0) when the route has no fixes.
	 */
	public void matchPhotoLocations(final long routeBeginTime, final long routeEndTime, final ArrayList<PhotoBean> photoBeans) {
		if (photoBeans==null) return;
		if (photoBeans.size() < 1 ) return;

		if (routeBeginTime>1000){
			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime>="+routeBeginTime);
			if (routeEndTime>1000)
				sb.append(" and positionTime<="+routeEndTime);

			Cursor cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"positionTime"}, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");

			long posTime=0;
			long lastTime=0;
			double lastLatitude=0, lastLongitude=0;
			int index=0;
			// `photoBeans` is known to be non-empty here, so index 0 exists.
			PhotoBean p=photoBeans.get(index);
			long photoTakeTime = p.getTakeTime();
			while(cursor.moveToNext())
			{
				posTime = cursor.getLong(3);
				// The first fix is never used for a match (`lastTime` is still 0); at the first
				// later fix at or after the photo time, the photo is between the previous fix and
				// this one.
				if (lastTime!=0 && posTime>=photoTakeTime){
					// take the nearer of the two points around the photo time
					if (Math.abs(photoTakeTime-lastTime)>Math.abs(photoTakeTime-posTime)){
						p.setLatitude(cursor.getDouble(1));
						p.setLongitude(cursor.getDouble(2));
					}else{
						p.setLatitude(lastLatitude);
						p.setLongitude(lastLongitude);
					}
					index++;
					// Stops reading once every photo has a position, leaving the remaining fixes
					// unread.
					if (index==photoBeans.size()) break;
					p=photoBeans.get(index);
					photoTakeTime = p.getTakeTime();
				}
				lastLatitude = cursor.getDouble(1);
				lastLongitude = cursor.getDouble(2);
				lastTime=posTime;
			}
			cursor.close();

			//如果还有多余照片没匹配，放在最后一点上
			for( ; index<photoBeans.size() ; index++){
				p=photoBeans.get(index);
				p.setLatitude(lastLatitude);
				p.setLongitude(lastLongitude);
			}
		}
	}

	/**
	 * Records an uploaded photo; the `path` index is not unique, so saving the same path twice
	 * adds a second row, and the returned value is the new row id.
	 */
	public long saveUploadedPhotos(final String photoFileName, final double lat, final double lng, final long photoTime) {
		long pid = -9;
		ContentValues cv = new ContentValues();
		cv.put("path", photoFileName);
		cv.put("lat", lat);
		cv.put("lng", lng);
		cv.put("takeTime", photoTime);	
		cv.put("makeTime", System.currentTimeMillis());

		pid = database.insertWithOnConflict("tUploadedPhoto", "_id", cv, 
				SQLiteDatabase.CONFLICT_IGNORE);

		return(pid);
	}

	/**
	 * Reports whether any upload row exists for the path, using a bound argument.
	 */
	public boolean isPhotoUploaded(String path){
		boolean inSQL=false;

		Cursor cursor = database.query("tUploadedPhoto", 
				new String[] { "path"}, 
				" path=?" , 
				new String[] { String.valueOf(path) }, 
				null, null, null);
		if (cursor.moveToNext())
		{
			inSQL=true;
		}
		cursor.close();

		return(inSQL);
	}

	/**
	 * Overwrites the arrow interval, speed threshold, distance and average speed of one route
	 * without touching its other columns.
	 */
	public void updateRouteStats(final long rid, final int arrowFrequency, final int speedThreshold, 
			final float totalDistance, final float averageSpeed) {
		ContentValues cv = new ContentValues();
		cv.put("arrowFrequency", arrowFrequency);	
		cv.put("speedThreshold", speedThreshold);	
		cv.put("distance", totalDistance);	
		cv.put("averageSpeed", averageSpeed);	
		database.update(
				"tRoute", cv, "_id=" + rid, null);
	}

	/**
	 * Must be called between `beginTransaction` and `endTransaction`; without it `endTransaction`
	 * rolls the transaction back.
	 */
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	/**
	 * Rewrites a route's summary and times; `duration` is derived as `endTime - beginTime` in
	 * milliseconds, so pauses are not subtracted.
	 */
	public void updateRouteSummary(final long rid, final String title, final String desc, 
			final int routeType, final long beginTime, final long endTime, 
			final int photos, final float distance, final float maxSpeed, final float averageSpeed) {
		ContentValues cv = new ContentValues();

		cv.put("routeName", title);	
		cv.put("routeDesc", desc);	
		cv.put("routeType", routeType);	
		cv.put("photos", photos);

		cv.put("beginTime", beginTime);	
		cv.put("endTime", endTime);	
		cv.put("duration", endTime - beginTime);	

		cv.put("distance", distance);	
		cv.put("maxSpeed", maxSpeed);	
		cv.put("averageSpeed", averageSpeed);	
		database.update(
				"tRoute", cv, "_id=" + rid, null);
	}

	/**
	 * Soft-deletes a route from one group by setting `deleted` to 1; both route list queries skip
	 * such relations, and the row keeps blocking a re-share via the unique `(sgid, srid)` index.
	 */
	public int markRouteDeletedInGroup(final long sgid, final long srid){
		int count = 0;
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);

		count=database.update("tGroupRouteRelation", cv, 
				"sgid=" + sgid + " and srid=" + srid, null);

		return(count);
	} 

	/**
	 * Starts a route row with the current time as `beginTime` and all other columns at their
	 * defaults, so `endTime` is 0 until `saveRoute`. If another route already has the same
	 * millisecond start time, the unique index makes the insert fail and -1 is returned.
	 */
	public long insertRoute(final String title){
		long rid=-9;

		ContentValues cv = new ContentValues();

		cv.put("routeName", title);	
		cv.put("beginTime", System.currentTimeMillis());
		Log.d("ChinaHiking", "The route begin:"+new Timestamp(System.currentTimeMillis()).toString());

		rid = database.insert("tRoute", "_id", cv);

		return(rid);
	}

	/**
	 * Changes only name, description and type of an existing route.
	 */
	public void updateRouteInfo(final long rid, final String name, final String desc, final int type) {
		ContentValues cv = new ContentValues();
		cv.put("routeName", name);
		cv.put("routeDesc", desc);	
		cv.put("routeType", type);	

		database.update("tRoute", 
				cv, 
				"_id=" + rid,
				null);
	}
	
	/**
	 * Stores an external drive id on a route so `routeExistsByDriveId` can find it later.
	 */
	public void updateDriveId(final long routeId, final String driveId) {
		ContentValues cv = new ContentValues();
		cv.put("driveId", driveId);

		database.update("tRoute", 
				cv, 
				"_id=" + routeId,
				null);
	}

	/**
	 * Finalises a route started by `insertRoute`: it writes end time, totals and points, derives
	 * the speed threshold from the maximum speed through `HikingUtils.enlarge`, and picks the
	 * arrow interval from the total time. `beginTime` is left as set at insert.
	 */
	public void saveRoute(long rid, final String name, final String desc, 
			final int type, final long TotalTime, final float TotalDistance,
			final float AverageSpeed, final float MaxSpeed, final String points,
			final long EndTime, final int sumPhotos) {
		ContentValues cv = new ContentValues();
		cv.put("routeName", name);		
		cv.put("routeDesc", desc);	
		cv.put("routeType", type);	
		cv.put("endTime", EndTime);	
		cv.put("duration", TotalTime);	
		cv.put("distance", TotalDistance);	
		cv.put("averageSpeed", AverageSpeed);	
		cv.put("maxSpeed", MaxSpeed);	
		cv.put("points", points);
		cv.put("photos", sumPhotos);
		cv.put("speedThreshold", HikingUtils.enlarge(MaxSpeed));
		//计算arrows时建议间隔时间（秒）：
		//不超过30分钟的，3分钟；30分钟到2小时的，10分钟；2到6小时的，30分钟；
		//超过6小时的，60分钟
		int arrowFrequency=180;
		// Thresholds are in milliseconds; for example a 3-hour route (10,800,000 ms) is over
		// 7,200,000 but not 21,600,000, so it gets 1800 seconds.
		if (TotalTime>21600000L){
			arrowFrequency=3600;
		}else if (TotalTime>7200000L){
			arrowFrequency=1800;
		}else if (TotalTime>1800000L){
			arrowFrequency=600;
		}
		cv.put("arrowFrequency", arrowFrequency);	

		database.update("tRoute", 
				cv, 
				"_id=" + rid,
				null);
		Log.d("ChinaHiking", "The route(" + name + ") has been saved!");
	}

	/**
	 * True when at least one route carries the given drive id; the id is bound as an argument.
	 */
	public boolean routeExistsByDriveId(String driveId) {
		Cursor cursor = database.query("tRoute",
				new String[] { "_id", 
				"routeName"},
				" driveId=?", 
				new String[] { String.valueOf(driveId) }, null, null, null);
		int counted=cursor.getCount();
		cursor.close();

		return(counted>0);
	}

	/**
	 * Counts fixes at or after `positionTime`; returns -1 when the time is 1000 or less, so
	 * callers can tell "not asked" from zero fixes.
	 */
	public int countPositionsSince(long positionTime) {
		int count = -1;
		if (positionTime > 1000){
			Cursor cursor = database.query("tPosition",
					new String[] { "count(*)" }, 
					" positionTime>=" + positionTime,  
					null, null, null, null);

			if (cursor.moveToNext())
			{
				count=cursor.getInt(0);
			}
			cursor.close();
		}
		return(count);
	}

	/**
	 * Returns a live cursor of speed, time and altitude for the window, oldest first; the caller
	 * owns it and must close it. Returns null when `beginTime` is 1000 or less.
	 */
	public Cursor querySpeedAndAltitude(final long beginTime, final long endTime) {
		if (beginTime>1000){
			String selection=" positionTime>=" + beginTime;
			if (endTime>1000)
				selection=selection + " and positionTime<=" + endTime;
			return(database.query("tPosition",
					new String[] { "speed", "positionTime", "alt" },
					selection,
					null, null, null, " positionTime ASC "));
		}
		return(null);
	}

	/**
	 * Produces the filtered track as a JSON array of `LatLngBean`, passed through
	 * `GzipUtils.compress`. Filtering matches `loadTrackLatLngs` (SQL speed limit plus segment
	 * speed), without the altitude statistics. If compression throws `IOException`, the
	 * uncompressed JSON built first is returned instead.
	 */
	public String getCompressedPointsJson(final long beginTime, final long endTime, final int speedThreshold) {
		ArrayList<LatLngBean> locations=new ArrayList<LatLngBean>();
		if (beginTime>1000) {
			StringBuilder sb = new StringBuilder(100);
			sb.append(" positionTime" + ">=" + beginTime);

			if (endTime > 1000)
				sb.append(" and positionTime" + "<=" + endTime);
			if (speedThreshold > 0)
				sb.append(" and speed<=" + speedThreshold / 3.6f);

			Cursor cursor = database.query("tPosition",
					new String[]{"_id",
							"lat",
							"lng",
							"alt",
							"speed",
							"bearing",
							"accuracy",
							"positionTime"},
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			int i = 0;
			float speed;
			double latitude, longitude, lastLatitude = 0, lastLongitude = 0;
			long positionTime, lastTime = 0;
			while (cursor.moveToNext()) {
				// Coordinates are read with `getFloat` and widened to double, so values carry
				// float precision, matching the other float-based track readers.
				latitude = cursor.getFloat(1);
				longitude = cursor.getFloat(2);
				positionTime = cursor.getLong(7);

				i++;

				if (i == 1) {
					locations.add(new LatLngBean(latitude, longitude));
					lastTime = positionTime;
					lastLatitude = latitude;
					lastLongitude = longitude;
				}
				else {
					speed = HikingUtils.distanceMeters(lastLatitude, lastLongitude, latitude, longitude) * 3600 / (positionTime - lastTime);
					if (speed < speedThreshold || speedThreshold == 0) {
						locations.add(new LatLngBean(latitude, longitude));
						lastTime = positionTime;
						lastLatitude = latitude;
						lastLongitude = longitude;
					}
				}
			}
			cursor.close();
			Log.d("ChinaHiking", "end to get Points---");
		}
		String result=JSON.toJSONString(locations);
		Log.d("ChinaHiking", "length of locations:" + locations.size() + ", String length:" + result.length());

		try
		{
			result = GzipUtils.compress(JSON.toJSONString(locations));
			Log.d("ChinaHiking", "Zip string length:" + result.length());
		}
		catch (IOException e)
		{
			Log.e("ChinaHiking", "Zip Exception", e);
		}

		return(result);
	}

	/**
	 * Returns the first fix of the window, or (-999, -999) when there is none or the database is
	 * not open; unlike the other readers, `beginTime` is used even when it is 1000 or less.
	 */
	public LatLngBean getFirstPoint(final long beginTime, final long endTime) {
		double latitude =-999, longitude=-999;
		if (database!=null && database.isOpen()){
			StringBuilder sb=new StringBuilder(100);
			sb.append(" positionTime"+">="+beginTime);

			if (endTime>1000)
				sb.append(" and positionTime"+"<="+endTime);

			Cursor cursor = database.query("tPosition",
					new String[] { "_id", 
					"lat", 
					"lng",
					"alt", 
					"speed",
					"bearing",
					"accuracy",
					"positionTime" }, 
					sb.toString(),
					null, null, null, " positionTime" + " ASC ");
			while(cursor.moveToNext())
			{
				latitude =  cursor.getDouble(1);
				longitude =  cursor.getDouble(2);

				break;
			}
			cursor.close();
		}
		return(new LatLngBean(latitude, longitude));
	}

	/**
	 * Lets callers check the shared handle before querying, since most methods assume it is open.
	 */
	public boolean isDatabaseOpen() {
		if (database==null) return(false);
		return(database.isOpen());
	}

	/**
	 * Sums distance and duration and takes the largest `maxSpeed` over routes of one type in
	 * `[beginTime, endTime)`; with no routes all three are 0.
	 */
	public Map<String, Object> getRouteTotals(final int routeType, final long beginTime, final long endTime) {
		Cursor cursor = database.query("tRoute",
				new String[] { "distance", "duration", "maxSpeed"}, 
				" routeType='"+routeType+"' and beginTime>=" + beginTime + " and endTime<" + endTime, 
				null, null, null, null);
		float totalDistance=0;
		long totalTime=0;
		float maxSpeed=0;
		float speed=0;

		while(cursor.moveToNext())
		{
			totalDistance=totalDistance+cursor.getFloat(0);
			totalTime=totalTime+cursor.getLong(1);

			speed=cursor.getFloat(2);
			if (maxSpeed<=speed) 
				maxSpeed=speed;
		}
		cursor.close();

		Map<String,Object> stats=new HashMap<String,Object>();
		stats.put("distance", totalDistance);
		stats.put("duration", totalTime);
		stats.put("maxSpeed", maxSpeed);
		return stats;
	}

	/**
	 * Returns a shared route's markers newest first, built the same way as the local marker
	 * queries.
	 */
	public ArrayList<MarkerBean> getSharedMarkers(long srid) {
		ArrayList<MarkerBean> markers=new ArrayList<MarkerBean>();
		Cursor cursor = database.query("tShareRouteMarker",
				new String[] { "_id", "lat", "lng",
						"markerDesc", "color", "makeTime" }, 
						"srid=" + srid, 
						null, null, null, " makeTime DESC ");
		while(cursor.moveToNext())
		{
			MarkerBean marker=new MarkerBean(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3), "", cursor.getInt(4),
					cursor.getLong(5));
			markers.add(marker);
		}

		cursor.close();

		return(markers);
	}

	/**
	 * Records a pause interval of a route; `deleteRoute` removes these rows together with the
	 * route.
	 */
	public long insertRoutePause(final long rid, final long beginTime, final long endTime) {
		long tid=-9;
		ContentValues cv = new ContentValues();
		cv.put("routeId", rid);
		cv.put("fromTime", beginTime);
		cv.put("toTime", endTime);
		
		tid=database.insert("tRoutePause", "_id", cv);

		return(tid);
	}
	
	/**
	 * Deletes the route and its pauses, returning only the count of route rows deleted; positions
	 * in the route's window stay in `tPosition`.
	 */
	public int deleteRoute(final long rid) {
		int rows=database.delete("tRoute", "_id=" + rid, null);
		database.delete("tRoutePause", " routeId=" + rid, null);
		return(rows);
	}

	/**
	 * Changes a marker's description and color and returns the number of rows changed.
	 */
	public int updateMarker(long markerId, String descrption, int color) {
		ContentValues cv = new ContentValues();
		cv.put("markerDesc", descrption);
		cv.put("color", color);
		return(database.update("tMarker", cv, " _id=" + markerId, null));
	}

	/**
	 * Starts a transaction on the shared handle; pair with `setTransactionSuccessful` and
	 * `endTransaction`.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public int deleteMarker(final long markerId) {
		int rows=database.delete("tMarker", " _id=" + markerId, null);
		return(rows);
	}
	
	/**
	 * Deletes markers with `makeTime` in `[beginTime, endTime)`, the same range the marker queries
	 * use.
	 */
	public int deleteMarkersByTime(final long beginTime, final long endTime) {
		String conditions=" makeTime>=" + beginTime
				+ " and makeTime<" + endTime;
		int rows=database.delete("tMarker", conditions, null);
		return(rows);
	}

	/**
	 * Increments the shared open count and, only for the first user, opens the writable database
	 * and enables write-ahead logging so reads can run alongside writes. Later calls reuse the
	 * existing handle.
	 */
	public void open() {     
		dbHelper = DatabaseOpenHelper.getInstance(context);
		openCount++;

		if (openCount==1){
			database = dbHelper.getWritableDatabase();
			database.enableWriteAheadLogging();
		}
	}

	/**
	 * Each `open` must be matched by exactly one call here; when the count returns to 0 the helper
	 * is closed, which closes the shared handle.
	 */
	public void closeDatabase() {
		openCount--;
		if (openCount==0) dbHelper.close();
	}

	/**
	 * Returns the newest `routeCount` finished routes, newest start first; unlike `getRoutesAfter`
	 * it passes the stored photo count, column 13, into the bean.
	 */
	public ArrayList<MyRouteBean> getMyRoutes(final int routeCount) {
		ArrayList<MyRouteBean> routes=new ArrayList<MyRouteBean>();
		long s0=System.currentTimeMillis();
		Cursor cursor = database.query("tRoute", new String[] { "_id", "srid",
						"routeName", "routeDesc", 
						"routeType",
						"beginTime", "endTime", 
						"duration", "distance", 
						"averageSpeed", "maxSpeed",
						"arrowFrequency", "speedThreshold", 
						"photos"}, 
						" endTime>1000", 
						null, null, null, " beginTime DESC ", String.valueOf(routeCount));

		long s1=System.currentTimeMillis();
		Log.d("ChinaHiking", "DB: getMyRoutes-query:" + (s1 - s0) + "ms");
		while(cursor.moveToNext())
		{
			long start=cursor.getLong(5);
			long end=cursor.getLong(6);

			MyRouteBean route=new MyRouteBean(cursor.getLong(0), cursor.getLong(1),
					cursor.getString(2),cursor.getString(3),
					cursor.getInt(4), start, end,
					cursor.getLong(7), cursor.getFloat(8), cursor.getFloat(9), 
					cursor.getFloat(10), cursor.getInt(13), cursor.getInt(11), cursor.getInt(12));
			routes.add(route);
		}
		cursor.close();
		s0=System.currentTimeMillis();
		Log.d("ChinaHiking", "DB: getMyRoutes-loop:" + (s0 - s1) + "ms");
		return(routes);
	}

	/**
	 * Inserts a feature usage row whose `number` depends on the feature: 4 for the trial, 50 for
	 * the purchase, and -1 for planning, geocoding or any other feature. Returns the row id, or -9
	 * on `SQLException`.
	 */
	public long insertGoogleFeatureUsage(String feature,
			String detail) {
		ContentValues cv = new ContentValues();
		cv.put("makeTime", System.currentTimeMillis());
		cv.put("feature", feature);
		cv.put("detail", detail);
		int times=-1;
		cv.put("number", times);
		long result;
		switch (feature){
		case "planning":
		case "geocoding":
			cv.put("number", times);
			break;
		case "trial_geocoding_planning":
			times=4;
			cv.put("number", times);
			break;
		case "purchase_geocoding_planning":
			times=50;
			cv.put("number", times);
			break;
		}
		try
		{
			result = database.insertWithOnConflict("tGoogleChargePermission", "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (SQLException e)
		{
			result=-9;
			Log.e("ChinaHiking", "Exception of insertGoogleFeatureUsageNumber", e);
		}

		return(result);
	}

	/**
	 * Lists groups newest first, either those this user owns (`byAid`) or those the user belongs
	 * to (`myAid`); owned groups match both because `saveGroup` fills both columns. The given
	 * `aid` is put into each bean.
	 */
	public ArrayList<GroupBean> getGroups(final String aid, final boolean byOwner) {
		ArrayList<GroupBean> groups=new ArrayList<GroupBean>();
		String condition="";
		if (byOwner)
			condition=" byAid=?";
		else
			condition=" myAid=?";
		Cursor cursor = database.query("tGroup",
				new String[] { "_id", "groupName", "groupNo", 
				"pwd", "myName",
				"makeTime", "sgid"}, 
				condition,
				new String[] { String.valueOf(aid) }, null, null, " makeTime DESC ");
		while(cursor.moveToNext())
		{
			groups.add(new GroupBean(cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), aid, cursor.getLong(5),
					cursor.getLong(6), TravelMode.ALL.getValue()));
		}
		cursor.close();
		return(groups);
	}

	/**
	 * Returns markers in `[beginTime, endTime)` sorted by `orderBy`: 2 oldest first, 3 and 4 by
	 * description descending and ascending, and 1 or any other value newest first.
	 */
	public ArrayList<MarkerBean> getMarkers(final long beginTime, final long endTime, final int orderBy) {
		ArrayList<MarkerBean> markers=new ArrayList<MarkerBean>();
		String sortType=" makeTime DESC";
		switch (orderBy){
		case 1:
			sortType=" makeTime DESC";
			break;
		case 2:
			sortType=" makeTime ASC";
			break;
		case 3:
			sortType=" markerDesc DESC";
			break;
		case 4:
			sortType=" markerDesc ASC";
			break;
		}
		Cursor cursor = database.query("tMarker",
				new String[] { "_id", "lat", "lng",
						"markerDesc", "color", "makeTime" }, 
						" makeTime>=" + beginTime + " and makeTime<" + endTime+ " ", 
						null, null, null, sortType);
		while(cursor.moveToNext())
		{
			MarkerBean marker=new MarkerBean(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3), "", cursor.getInt(4),
					cursor.getLong(5));
			markers.add(marker);
		}

		cursor.close();

		return(markers);
	}
}
