/*
 * Writes the route held in MyApplication.currentRoute to a GPX file in a "chinahiking" folder
 * under external storage. exportRoute stores the calling activity in a static field and builds the
 * file path from the route name and begin time. It then opens the file and passes the stream to
 * writeGpx, which reads the route's track locations and markers from TrackDatabase and feeds them
 * through GpxWriter. Progress messages and the finish callback go to the stored activity according
 * to its runtime type. The activity and path are static and shared, so one export must finish
 * before the next begins.
 */
package com.privilia.android.chinahiking.io.gpx;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.LocationBean;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.entrance.RouteListActivity;
import com.privilia.android.chinahiking.io.sync2.SyncAndRestoreActivity;
import com.privilia.android.chinahiking.record.MainActivity4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 将当前路线导出为GPX文件，并保存。
 */
public class GpxExporter {
    /**
     * Holds the activity of the exportRoute call in progress and is cleared when it returns;
     * logMessage and notifyExportFinished pick their UI calls by its runtime type.
     */
    private static Activity activity;
    /**
     * Evaluated once, when the class loads, so every later export uses the same storage root.
     */
    private static final String externalDir = Environment
            .getExternalStorageDirectory().toString();
    private static final String gpxDir = externalDir + File.separator
            + "chinahiking" + File.separator;
    /**
     * Set by exportRoute before writeGpx runs. writeGpx uses it only in progress messages, so a
     * direct call to writeGpx shows the last path built, or an empty string if none has been
     * built.
     */
    private static String currentPath = "";

    /**
     * Only RouteListActivity and RoutePhotoActivity2 get a callback. The MainActivity4 and
     * SyncAndRestoreActivity branches do nothing, and any other type is ignored.
     */
    private static void notifyExportFinished() {
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).onGpxExported();
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).onRouteDrawn();
        } else if (activity instanceof MainActivity4) {

        } else if (activity instanceof SyncAndRestoreActivity) {
        }
    }

    public static void exportRoute(Activity activity, TrackDatabase database) {
        GpxExporter.activity = activity;
        // The path depends only on the route name and begin time, so exporting the same route
        // again replaces the earlier file, because FileOutputStream truncates it.
        currentPath = buildFilePath();

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(currentPath);
        } catch (FileNotFoundException e) {
            // The activity is still set at this point, so the message reaches the caller's UI
            // before the field is cleared.
            logMessage(GpxExporter.activity.getString(R.string.can_not_build_gpx));
            e.printStackTrace();
            GpxExporter.activity = null;
            return;
        }
        // GpxWriter.close in writeGpx closes the PrintWriter and, with it, this stream.
        writeGpx(GpxExporter.activity, database, outputStream);
        GpxExporter.activity = null;
    }

    /**
     * Everything comes from MyApplication.currentRoute, which must be set. Writer calls follow
     * GpxWriter's required order: markers as waypoints, then one track with a single segment, then
     * the closing gpx tag.
     */
    public static void writeGpx(final Activity activity, TrackDatabase database, final OutputStream outputStream) {
        logMessage(currentPath + "\n write locations---");
        long trackBegin = MyApplication.currentRoute.getBeginTime();
        long trackEnd = MyApplication.currentRoute.getEndTime();
        List<LocationBean> locationBeans = database.getTrackLocationBeans(trackBegin, trackEnd, MyApplication.currentRoute.getSpeedThreshold());
        String routeName = MyApplication.currentRoute.getRouteName();

        GpxWriter gpxWriter = new GpxWriter(activity);
        gpxWriter.open(outputStream);
        // An empty description still produces an empty CDATA section inside desc.
        gpxWriter.writeHeader(routeName, "");

        //write markers
        logMessage(currentPath + "\n write markers---");
        // Markers are selected by the same begin and end times as the locations, so only markers
        // made during the route are exported.
        List<MarkerBean> markerBeans = database.getMarkersByTime(trackBegin, trackEnd);
        MarkerBean markerBean;
        for (int i = 0; i < markerBeans.size(); i++) {
            markerBean = markerBeans.get(i);
            gpxWriter.writeWaypoint(markerBean.getLatitude(), markerBean.getLongitude(), markerBean.getMakeTime(),
                    markerBean.getTitle(), markerBean.getColor());
        }

        gpxWriter.writeTrackStart(routeName, "", "");

        gpxWriter.writeTrackSegmentStart();
        LocationBean locationBean;
        //write locations
        for (int i = 0; i < locationBeans.size(); i++) {
            locationBean = locationBeans.get(i);
            gpxWriter.writeTrackPoint(locationBean.getLatitude(), locationBean.getLongitude(),
                    locationBean.getAltitude(), locationBean.getSpeed(), locationBean.getBearing(), locationBean.getLocationTime());
        }
        gpxWriter.writeTrackSegmentEnd();
        gpxWriter.writeTrackEnd();

        gpxWriter.writeGpxEnd();

        // PrintWriter buffers its output, so the file is complete only after this close.
        gpxWriter.close();
        logMessage(currentPath + "\n Finished---");
        // Called after the file is closed, so a callback that reads the file sees all of it.
        notifyExportFinished();
    }

    /**
     * Always logs. On-screen display depends on the activity type: MainActivity4 shows nothing,
     * and SyncAndRestoreActivity shows the text as its first progress line.
     */
    private static void logMessage(String msg) {
        Log.d("ChinaHiking", msg);
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).showMessage(msg);
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).showMessage(msg);
        } else if (activity instanceof MainActivity4) {

        } else if (activity instanceof SyncAndRestoreActivity) {
            ((SyncAndRestoreActivity) activity).setProgressTexts(msg, "");
        }
    }

    private static String buildFilePath() {
        String filePath = "";
        File fileDir = new File(gpxDir);
        if (!fileDir.exists()) {
            // mkdir creates only the last directory level, and its result is ignored; if the
            // folder cannot be made, opening the file later fails and exportRoute reports the
            // error.
            fileDir.mkdir();
        }

        Date routeBeginTime = new Date(MyApplication.currentRoute.getBeginTime());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "_yyyyMMddHHmmss", Locale.getDefault());
        String beginTimeStr = simpleDateFormat.format(routeBeginTime);
        String routeName = MyApplication.currentRoute.getRouteName();
        // The result is the folder, then the route name as stored, then the time suffix, then
        // ".gpx".
        filePath = gpxDir + routeName + beginTimeStr + ".gpx";
        return filePath;
    }
}
