package com.privilia.android.chinahiking.io.gpx;

import android.content.Context;

import com.privilia.android.chinahiking.util.TimeUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * This class writes GPX documents. The methods of this class should be called
 * in the following order:
 * <ol>
 * <li>{@link #open(OutputStream)}</li>
 * <li>{@link #writeHeader(String, String)}
 * <li>
 * <li>for each way point {@link #writeWaypoint(double, double, long, String, int)}
 * </li>
 * <li>{@link #writeTrackStart(String, String, String)}</li>
 * <li>for each track segment
 * <ol>
 * <li>{@link #writeTrackSegmentStart()}</li>
 * <li>for each track point
 * <li>{@link #writeTrackPoint(double, double, double, float, float, long)}</li>
 * </li>
 * <li>{@link #writeTrackSegmentEnd()}</li>
 * </ol>
 * </li>
 * <li>{@link #writeTrackEnd()}</li>
 * <li>{@link #writeGpxEnd()}
 * </li>
 * <li>{@link #close()}</li>
 * </ol>
 */
public class GpxWriter {

    /**
     * Track point times are written in UTC with milliseconds, the form GpxHandler parses and
     * generates.
     */
    private final static SimpleDateFormat utcMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private final static SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private final static Pattern timeZonePattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
    /**
     * Locale.US keeps '.' as the decimal separator in every device locale. Without grouping,
     * 1234.5 isn't written as "1,234.5".
     */
    private final static NumberFormat elevationFormat = NumberFormat.getInstance(Locale.US);
    private final static NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.US);

    static {
        utcMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One decimal place, so 123.46 m is written as 123.5.
        elevationFormat.setMaximumFractionDigits(1);
        elevationFormat.setGroupingUsed(false);
        // Six decimals is about 0.1 m, so 39.9042123 becomes 39.904212; three integer digits cover
        // ±180.
        coordinateFormat.setMaximumFractionDigits(6);
        coordinateFormat.setMaximumIntegerDigits(3);
        coordinateFormat.setGroupingUsed(false);
    }

    private PrintWriter writer;
    private final Context context;

    public GpxWriter(Context context) {
        this.context = context;
    }

    private String coordinateAttrs(double latitude, double longitude) {
        /** Guarantee that attributes are always separated by a space. */
        return "lat=\"" + coordinateFormat.format(latitude) + "\" " + "lon=\"" + coordinateFormat.format(longitude)
                + "\"";
    }

    /**
     * Wraps the given string into "<![CDATA[...]]>" tags, splitting any "]]>"
     * it contains so the XML stays well-formed.
     *
     * @param cdata data to be wrapped
     * @return String wrapped into CDATA or an empty string if input is null
     */
    public static String wrapInCdata(String cdata) {
        if (cdata == null) {
            return "";
        }
        // Each "]]>" is split across two CDATA sections; "a]]>b" becomes
        // <![CDATA[a]]]]><![CDATA[>b]]>.
        return "<![CDATA[" + cdata.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    /**
     * Closes the output stream.
     */
    public void close() {
        // Also closes the wrapped stream. Clearing writer makes later write calls silent no-ops.
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    /**
     * Writes a track point.
     *
     * @param latitude    latitude (in degree)
     * @param longitude   longitude (in degree)
     * @param altitude    altitude (in meters)
     * @param speed       speed (in meter/second)
     * @param bearing     bearing (in degree)
     * @param timeInMills time (in milliseconds since Unix epoch)
     */
    public void writeTrackPoint(double latitude, double longitude, double altitude, float speed, float bearing,
                                long timeInMills) {
        // Speed and bearing are accepted but not written. Calls before open or after close write
        // nothing.
        if (writer != null) {
            writer.println("<trkpt " + coordinateAttrs(latitude, longitude) + ">");
            writer.println("<ele>" + elevationFormat.format(altitude) + "</ele>");
            writer.println("<time>" + utcMillisFormat.format(timeInMills) + "</time>");
            writer.println("</trkpt>");
        }
    }

    public void writeWaypoint(double latitude, double longitude, long time, String name, int color) {
        if (writer != null) {
            writer.println("<wpt " + coordinateAttrs(latitude, longitude) + ">");
            writer.println("<time>" + TimeUtils.formatMillis(time) + "</time>");
            writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
            writer.println("<extensions><topografix:color>" +
                    String.valueOf(color) + "</topografix:color></extensions>");
            writer.println("</wpt>");
        }
    }

    /**
     * Opens the writer by wrapping the given stream.
     *
     * @param outputStream the output stream
     */
    public void open(OutputStream outputStream) {
        // PrintWriter(OutputStream) uses the platform default charset, which is UTF-8 on Android,
        // matching the XML declaration in writeHeader.
        writer = new PrintWriter(outputStream);
    }

    /**
     * Writes the header.
     */
    public void writeHeader(String routeName, String routeDescription) {
        if (writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<gpx");
            writer.println("version=\"1.1\"");
            writer.println("creator=\"Created by My Tracks from Alex Sample\"");
            writer.println("xmlns=\"http://www.topografix.com/GPX/1/1\"");
            // The topografix prefix must be declared here because track and waypoint colors are
            // written as topografix:color extensions.
            writer.println("xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
            writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            writer.println("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " +
                    "http://www.topografix.com/GPX/1/1/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 " +
                    "http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
            writer.println("<metadata>");
            writer.println("<name>" + wrapInCdata(routeName) + "</name>");
            writer.println("<desc>" + wrapInCdata(routeDescription) + "</desc>");
            writer.println("</metadata>");
        }
    }

    /**
     * Writes the start of a track.
     *
     * @param name        name
     * @param description description (a.k.a. activity)
     * @param category    category (a.k.a. activity type)
     */
    public void writeTrackStart(String name, String description, String category) {
        if (writer != null) {
            writer.println("<trk>");
            writer.println("<name>" + wrapInCdata(name) + "</name>");
            writer.println("<desc>" + wrapInCdata(description) + "</desc>");
            writer.println("<type>" + wrapInCdata(category) + "</type>");
            writer.println("<extensions><topografix:color>" +
                    "3A73E2" + "</topografix:color></extensions>");
        }
    }

    /**
     * Writes the end of a track.
     */
    public void writeTrackEnd() {
        if (writer != null) {
            writer.println("</trk>");
        }
    }

    /**
     * Writes the end of the GPX document.
     */
    public void writeGpxEnd() {
        if (writer != null) {
            writer.println("</gpx>");
        }
    }

    /**
     * Writes the start of a track segment.
     */
    public void writeTrackSegmentStart() {
        // Unlike the other write methods, these two don't check writer, so open() must come first.
        writer.println("<trkseg>");
    }

    /**
     * Writes the end of a track segment.
     */
    public void writeTrackSegmentEnd() {
        writer.println("</trkseg>");
    }
}
