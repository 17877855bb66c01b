/*
 * Writes the route held in MyApplication.currentRoute as KML text. Both constructors take the
 * route's name, description and time window; one opens a file under external storage, the other
 * wraps a supplied stream. writeKml drives the output: header with styles and schema, a folder of
 * waypoint placemarks for markers in the time window, a folder holding a gx:MultiTrack built from
 * the track locations, then the document end. Progress text goes to whichever known activity type
 * hosts the writer. Each public write method returns without output when the writer is null, which
 * happens when the file can't be opened or after close. writeKml doesn't close the writer, so the
 * caller must call close to flush the output.
 */
package com.privilia.android.chinahiking.io.kml;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.LocationBean;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.entrance.RouteListActivity;
import com.privilia.android.chinahiking.io.sync2.SyncAndRestoreActivity;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.util.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KmlWriter2 {
    /**
     * Computed once when the class loads, so every instance writes under the same root directory.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().toString();
    public static final String baseDir = storageRoot + "/chinahiking/";
    private final Activity activity;
    private TrackDatabase database;
    private String routeName, routeDesc;
    private long beginTime, endTime;
    private String filePath;
    private PrintWriter writer;
    private ArrayList<Integer> powerSamples = new ArrayList<Integer>();
    private ArrayList<Integer> cadenceSamples = new ArrayList<Integer>();
    private ArrayList<Integer> heartRateSamples = new ArrayList<Integer>();

    public KmlWriter2(Activity activity, TrackDatabase database) {
        this.activity = activity;
        this.database = database;
        routeName = MyApplication.currentRoute.getRouteName();
        routeDesc = MyApplication.currentRoute.getRouteDesc();
        beginTime = MyApplication.currentRoute.getBeginTime();
        endTime = MyApplication.currentRoute.getEndTime();
        // If the file can't be opened, a toast is shown and writer stays null, so every later
        // write call does nothing.
        filePath = createFilePath();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            Toast.makeText(this.activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        writer = new PrintWriter(fos);
    }

    public KmlWriter2(Activity activity, TrackDatabase database, OutputStream fos) {
        this.activity = activity;
        this.database = database;
        routeName = MyApplication.currentRoute.getRouteName();
        routeDesc = MyApplication.currentRoute.getRouteDesc();
        beginTime = MyApplication.currentRoute.getBeginTime();
        endTime = MyApplication.currentRoute.getEndTime();
        // With a supplied stream, filePath holds only the bare file name, which is used in the
        // progress messages.
        filePath = makeFileName();
        writer = new PrintWriter(fos);
    }

    /**
     * Builds the route name followed by an underscore, a 14-digit timestamp (year down to second)
     * of the begin time in the default locale, and ".kml".
     */
    private String makeFileName() {
        Date date = new Date(beginTime);
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String s = sdf.format(date);
        return routeName + s + ".kml";
    }

    private String createFilePath() {
        File baseFile = new File(baseDir);
        // mkdir creates only the last directory level and its result is ignored; if the directory
        // is still missing, the FileOutputStream in the constructor fails and the toast path runs.
        if (!baseFile.exists()) {
            baseFile.mkdir();
        }
        return baseDir + this.makeFileName();
    }

    private void writeIconStyle(String id, String url, int x, int y) {
        writer.println("<Style id=\"" + id + "\"><IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>" + url + "</href></Icon>");
        // The hot spot is the icon pixel anchored to the point; for example x 32, y 1 sits near
        // the bottom middle of the paddle icons.
        writer.println("<hotSpot x=\"" + x + "\" y=\"" + y + "\" " + "xunits=\"pixels\" yunits=\"pixels\"/>");
        writer.println("</IconStyle></Style>");
    }

    private void writeTrackStyle() {
//          <!-- style id="track" -->
        writer.println("<Style id=\"track\">");
        // KML colours are aabbggrr, so 7f0000ff is half-transparent red, drawn 4 pixels wide.
        writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
        writer.println("<IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>");
        writer.println("</IconStyle>");
        writer.println("</Style>");
    }

    /**
     * The type argument becomes a styleUrl reference, so it must match a style id written by
     * writeHeader, such as start, end or waypoint.
     */
    private void writePlacemark(String name, String desc, String type, String color,
                                    float latitude, float longitude,
                                    long creationTime) {
        if (writer == null) {
            return;
        }
        writer.println("<Placemark>");
        writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
        writer.println("<description>" + TimeUtils.wrapInCdata(desc) + "</description>");
        writer.println("<TimeStamp><when>" + TimeUtils.formatMillis(creationTime) + "</when></TimeStamp>");
        writer.println("<styleUrl>#" + type +"</styleUrl>");
        writeExtendedData(color);
        // Geometric point
        writer.println("<Point>");
        // KML expects longitude before latitude, the reverse of this method's parameter order.
        writer.println("<coordinates>" + longitude + "," + latitude
                + "</coordinates>");
        writer.println("</Point>");
        writer.println("</Placemark>");
    }

    private void writeSimpleArrayField(String name, String displayName) {
        writer.println("<gx:SimpleArrayField name=\"" + name + "\" type=\"int\">");
        writer.println("<displayName>" + TimeUtils.wrapInCdata(displayName) + "</displayName>");
        writer.println("</gx:SimpleArrayField>");
    }

    private void writeExtendedData(String color) {
        // A null or empty colour writes no ExtendedData block; the start and end placemarks pass
        // an empty string for this reason.
        if (color != null && !color.equals("")) {
            writer.println("<ExtendedData>");
            writer.println("<Data name=\"color\"><value>" + color + "</value></Data>");
            writer.println("</ExtendedData>");
        }
    }

    public void writeCoord(float latitude, float longitude, float altitude) {
        if (writer == null) {
            return;
        }
        // gx:coord separates its values with spaces, in longitude, latitude, altitude order.
        writer.println("<gx:coord>" + longitude + " " + latitude + " " + altitude + "</gx:coord>");
    }

    public void writeTrackStart() {
        if (writer == null) {
            return;
        }
        writer.println("<gx:Track>");
    }

    /**
     * Closes the MultiTrack and tour Placemark left open by writeTourStart, so it must follow
     * writeTourStart and writeTrackEnd; the end marker is then written after the tour placemark.
     */
    public void writeRouteEnd(float latitude,
                              float longitude,
                              float altitude,
                              long time) {
        if (writer == null) {
            return;
        }
        writer.println("</gx:MultiTrack>");
        writer.println("</Placemark>");
        writePlacemark(activity.getString(R.string.marker_route_end), "", "end", "", latitude,
                longitude, time);
    }

    /**
     * Writes the start marker first, then opens the tour Placemark and MultiTrack, which stay open
     * until writeRouteEnd closes them.
     */
    public void writeTourStart(String name,
                               float latitude,
                               float longitude,
                               float altitude,
                               long startTime) {
        if (writer == null) {
            return;
        }

        // Start marker
        writePlacemark(activity.getString(R.string.marker_route_start), "", "start", "", latitude,
                longitude, startTime);

        writer.println("<Placemark id=\"tour\">");
        writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
        writer.println("<description></description>");
        writer.println("<styleUrl>#track</styleUrl>");
        writer.println("<gx:MultiTrack>");
        // Absolute mode places altitudes above sea level, and interpolate 0 keeps separate tracks
        // from being joined.
        writer.println("<altitudeMode>absolute</altitudeMode>");
        writer.println("<gx:interpolate>0</gx:interpolate>");
    }

    public void writeTrackEnd() {
        if (writer == null) {
            return;
        }
        writer.println("</gx:Track>");
    }

    /**
     * Creates the beginning part of the kml file.
     */
    public void writeHeader(String name, String desc) {
        // Opens the kml and Document elements without closing them; writeDocumentEnd closes them.
        // The styles and schema declared here are what the placemarks and track refer to by id.
        if (writer == null) {
            return;
        }
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");// 2.2 root
        writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");// 2.2 root
        writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        writer.println("<Document>");
        writer.println("<open>1</open>");
        writer.println("<visibility>1</visibility>");
        writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
        writer.println("<description>" + TimeUtils.wrapInCdata(desc) + "</description>");
        writer.println("<atom:author><atom:name>"
                + TimeUtils.wrapInCdata("Created by " + "My Tracks" + " from Alex Sample")
                + "</atom:name></atom:author>");

        writeTrackStyle();
        writeIconStyle("start",
                "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
        writeIconStyle("end",
                "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
        writeIconStyle("statistics",
                "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
        writeIconStyle("waypoint",
                "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);

        // Schema
        writer.println("<Schema id=\"schema\">");
        // Declares three integer array fields, each with a localized display name.
        writeSimpleArrayField("power", activity.getString(R.string.description_sensor_power));
        writeSimpleArrayField("cadence", activity.getString(R.string.description_sensor_cadence));
        writeSimpleArrayField("heart_rate", activity.getString(R.string.description_sensor_heart_rate));
        writer.println("</Schema>");
    }

    public void close() {
        // Setting writer to null makes later write calls no-ops and a second close harmless.
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    public void writeFolderStart(String name) {
        if (writer == null) {
            return;
        }
        writer.println("<Folder><name>" + TimeUtils.wrapInCdata(name) + "</name>");
        writer.println("<open>1</open>");
    }

    public void writeFolderEnd() {
        if (writer == null) {
            return;
        }
        writer.println("</Folder>");
    }

    public void writeWhen(long when) {
        if (writer == null) {
            return;
        }
        // Inside a gx:Track the nth when is paired with the nth gx:coord, so both lists must have
        // the same length and order.
        writer.println("<when>" + TimeUtils.formatMillis(when) + "</when>");
    }

    //to footer
    public void writeDocumentEnd() {
        if (writer == null) {
            return;
        }

        writer.println("</Document>");
        writer.println("</kml>");
    }

    /**
     * Progress goes to the host activity by type; for MainActivity4 or any other type only the log
     * line is produced.
     */
    private void sendMessage(String s) {
        Log.d("ChinaHiking", s);
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity)activity).showProgressMessage(s);
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2)activity).showProgress(s);
        } else if (activity instanceof MainActivity4) {

        } else if (activity instanceof SyncAndRestoreActivity) {
            ((SyncAndRestoreActivity)activity).setProgressTexts(s, "");
        }
    }

    /**
     * Only the route list and route photo activities get a completion callback.
     */
    private void hideProgress() {
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity)activity).hideProgress();
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2)activity).onRouteDrawn();
        } else if (activity instanceof MainActivity4) {

        } else if (activity instanceof SyncAndRestoreActivity) {

        }
    }

    /**
     * Call once on an open writer; the markers and tracks folders are written only when their
     * queries return items, so an empty route still gives a valid header and document end.
     */
    public void writeKml() {
        Log.d("ChinaHiking", "Now begin to write kml file---");
        //write header;
        sendMessage(filePath + "\nwrite header---");
        writeHeader(routeName, routeDesc);
        //write markers
        sendMessage(filePath + "\nwrite markers---");
        List<MarkerBean> markerBeans = database.getMarkersByTime(beginTime, endTime);
        if (markerBeans.size() > 0) {
            writeFolderStart(activity.getString(R.string.markers));
            for (int i = 0; i < markerBeans.size(); i++) {
                MarkerBean bean = markerBeans.get(i);
                writePlacemark(bean.getTitle(), "", "waypoint", String.valueOf(bean.getColor()),
                        (float) bean.getLatitude(), (float) bean.getLongitude(), bean.getMakeTime());
            }
            writeFolderEnd();
        }

        //write route
        sendMessage(filePath + "\nwrite locations---");
        List<LocationBean> locaList;
        // The route's speed threshold is passed to the location query along with the time window.
        locaList = database.getTrackLocationBeans(beginTime, endTime, MyApplication.currentRoute.getSpeedThreshold());
        int size = locaList.size();
        if (size > 0) {
            writeFolderStart(activity.getString(R.string.tracks));
            LocationBean b0 = locaList.get(0);
            writeTourStart(routeName, (float)b0.getLatitude(), (float)b0.getLongitude(),
                    (float)b0.getAltitude(), b0.getLocationTime());
            writeTrackStart();
            // All timestamps are written first and all coordinates after, as gx:Track requires;
            // for 3 locations that is 3 when lines followed by 3 gx:coord lines.
            for (int i = 0; i < size; i++) {
                LocationBean b = locaList.get(i);
                writeWhen(b.getLocationTime());
            }
            for (int i = 0; i < size; i++) {
                LocationBean b = locaList.get(i);
                writeCoord((float)b.getLatitude(), (float)b.getLongitude(), (float)b.getAltitude());
            }
            writeTrackEnd();
            // The last location supplies the end marker; with a single location the start and end
            // markers share one point.
            LocationBean b1 = locaList.get(size - 1);
            writeRouteEnd((float)b1.getLatitude(), (float)b1.getLongitude(), (float)b1.getAltitude(),
                    b1.getLocationTime());
            writeFolderEnd();
        }

        sendMessage(filePath + "\nwrite footer---");
        writeDocumentEnd();

        Log.d("ChinaHiking", "End of writing kml file.---");
        sendMessage(filePath + "\nFinished---");
        // Only signals the host that writing finished; the writer stays open until close is
        // called.
        hideProgress();
    }
}
