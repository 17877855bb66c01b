/*
 * Writes the markers that are flagged as selected into a KML file with a timestamped name under
 * external storage, for use as an export. The constructor creates the directory and opens the file
 * straight away, so each instance owns one file; export() then writes the header and icon styles,
 * a folder of placemarks, and the footer, and finally closes the writer. If the file cannot be
 * opened, a toast is shown and the writer stays null, so every writing step skips its output and
 * the marker count stays zero. Because export() closes the writer and sets it to null, a second
 * call writes nothing.
 */
package com.privilia.android.chinahiking.io.kml;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.util.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KmlWriter {
    private static final String storageRoot = Environment.getExternalStorageDirectory().toString();

    /**
     * Ends with a slash so that buildFilePath can append the file name directly.
     */
    public static final String kmlDir = storageRoot + "/chinahiking/";

    private final Activity activity;
    private PrintWriter writer;
    /**
     * Number of placemarks that export() actually wrote, so it is only meaningful after export()
     * has run.
     */
    private int markerCount;
    private String title;
    private String kmlPath;
    private List<MarkerBean> markers;

    public KmlWriter(Activity context, List<MarkerBean> markers) {
        this.activity = context;
        this.markers = markers;

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        // The title is "Markers" followed by an underscore and 14 digits running from year to
        // second. Two writers created within the same second get the same path, and the later one
        // truncates the earlier file.
        title = "Markers" + dateFormat.format(date);
        this.kmlPath = buildFilePath(title);

        FileOutputStream out;
        try {
            // Throws FileNotFoundException when the directory could not be made or the file cannot
            // be created.
            out = new FileOutputStream(this.kmlPath);
            writer = new PrintWriter(out);
            this.markerCount = 0;
        } catch (FileNotFoundException e) {
            // The writer is left null here, and the guards in the writing methods rely on that.
            Toast.makeText(activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    // 确保输出目录存在，返回KML文件的完整路径
    private String buildFilePath(String fileTitle) {
        File f = new File(kmlDir);
        // mkdir creates only the last directory level and its result is ignored; a failure
        // surfaces later as the constructor's FileNotFoundException.
        if (!f.exists()) f.mkdir();
        return kmlDir + fileTitle + ".kml";
    }

    /**
     * The x and y values set the icon's hot spot as a pixel offset; callers reach this only
     * through writeHeader, after its null check.
     */
    private void writeStyle(String styleId, String icon, int x, int y) {
        writer.println("<Style id=\"" + styleId + "\"><IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>" + icon + "</href></Icon>");
        writer.println(
                "<hotSpot x=\"" + x + "\" y=\"" + y + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
        writer.println("</IconStyle></Style>");
    }

    private void writePlacemark(String name, String color, String description, String styleId,
                                float latitude, float longitude, long time) {
        // Guards against a failed open; export() calls this for every selected marker regardless.
        if (writer == null) return;

        writer.println("<Placemark>");
        writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
        writer.println("<description>" + TimeUtils.wrapInCdata(description) + "</description>");
        writer.println(
                "<TimeStamp><when>" + TimeUtils.formatMillis(time) + "</when></TimeStamp>");

        writer.println("<styleUrl>#" + styleId + "</styleUrl>");
        writeExtendedData(color);
        writer.println("<Point>");
        // KML expects longitude before latitude
        writer.println("<coordinates>" + longitude + "," + latitude + "</coordinates>");
        writer.println("</Point>");
        writer.println("</Placemark>");
    }

    /**
     * Writes the start of the folder. No-op if writer has not been set.
     *
     * @param name the folder name
     */
    private void writeFolderStart(String name) {
        if (writer != null) {
            writer.println("<Folder><name>" + TimeUtils.wrapInCdata(name) + "</name>");
            writer.println("<open>1</open>");
        }
    }

    private void release() {
    }

    private void writeExtendedData(String color) {
        // A null or empty color writes no ExtendedData block, so the placemark keeps only its
        // style icon.
        if (color == null || color.equals("")) {
            // Do nothing
        } else {
            writer.println("<ExtendedData>");
            writer.println("<Data name=\"color\"><value>" + color + "</value></Data>");
            writer.println("</ExtendedData>");
        }
    }

    // 关闭writer
    private void closeWriter() {
        if (writer != null) {
            // Closing flushes the buffered output; nulling the field turns any later write into a
            // no-op.
            writer.close();
            writer = null;
        }
    }

    // 写入KML文件头和图标样式
    private void writeHeader(String name) {
        if (writer == null) return;

        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
        writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
        writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        writer.println("<Document>");
        writer.println("<open>1</open>");
        writer.println("<visibility>1</visibility>");
        writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
        writer.println("<atom:author><atom:name>" +
                TimeUtils.wrapInCdata("Created by My Tracks from Alex Morgan") +
                "</atom:name></atom:author>");

        // Four styles are declared, but export() only references "waypoint" through styleUrl.
        writeStyle("start",
                "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
        writeStyle("end",
                "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
        writeStyle("statistics",
                "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
        writeStyle("waypoint",
                "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
    }

    /**
     * Writes the end of the folder. No-op if writer has not been set.
     */
    private void writeFolderEnd() {
        if (writer != null) {
            writer.println("</Folder>");
        }
    }

    // The footer for the kml document.
    private void writeFooter() {
        if (writer != null) {
            writer.println("</Document>");
            writer.println("</kml>");
        }
    }

    public int getMarkerCount() {
        return markerCount;
    }

    public String getKmlPath() {
        return this.kmlPath;
    }

    private void log(String msg) {
        Log.d("ChinaHiking", msg);
    }

    public void export() {
        Log.d("ChinaHiking", "Now begin to write kml file---");
        log(kmlPath + "\nwrite header---");
        writeHeader(title);

        log(kmlPath + "\nwrite markers---");
        // With an empty list no folder is written, and the file holds just the header and footer.
        if (markers.size() > 0) {
            writeFolderStart(activity.getString(R.string.markers));
            for (MarkerBean marker : markers) {
                // Markers that are not selected are skipped and are not counted.
                if (marker.getSelected()) {
                    // Counts selected markers only when writer is set and they are written.
                    if (writer != null) markerCount++;
                    // The description is always empty and the style is always "waypoint"; the
                    // color is passed through String.valueOf, so it is never null here.
                    writePlacemark(marker.getTitle(), String.valueOf(marker.getColor()), "", "waypoint",
                            (float)marker.getLatitude(), (float)marker.getLongitude(), marker.getMakeTime());
                }
            }
            writeFolderEnd();
        }
        log(kmlPath + "\nwrite footer---");
        writeFooter();

        Log.d("ChinaHiking", "End of writing kml file.---");

        // Must come after writeFooter, since the footer output depends on the writer still being
        // set.
        closeWriter();

        log(kmlPath + "\nFinished---");
        release();
    }

}
