/*
 * Imports a GPX document into TrackDatabase as tPosition, tMarker and tRoute rows through a SAX
 * parse. parse opens the file or content URI and hands it to the parser. startElement reads
 * lat/lon attributes and marks track boundaries, characters gathers text, and endElement stores
 * each child's text in fields. At trkpt or wpt end, endElement turns those fields into a Location
 * and queues an SQL insert. Statements collect in sqlBatch and run in one transaction when the
 * batch grows past its limit, at the end of each trk after the route row is queued, and at the gpx
 * end. startTrack resets per-track totals (distance, maximum speed, start and last time), and
 * endTrack writes them. The public counters are read by the caller after parse returns.
 */
package com.privilia.android.chinahiking.io.gpx;

import android.app.Activity;
import android.content.ContentResolver;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.util.LocationValidator;
import com.privilia.android.chinahiking.util.TimeUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 处理GPX文件的解析
 * This class implements a SAX handler for the SAX parser. It handles the
 * callbacks and stores the route in the database in batches.
 *
 */
public class GpxHandler extends DefaultHandler {
    /**
     * Generated times are stored as text in timeText and parsed back by TimeUtils.parseDateTime,
     * the same as text read from time elements.
     */
    private final static SimpleDateFormat utcMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US);

    static {
        utcMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Activity activity;
    private TrackDatabase database;
    private String path;//file path or content URI
    /**
     * routeStartTime is the first time text seen inside the current track. endTrack parses it as
     * the route's begin time.
     */
    private String routeStartTime, routeDesc, routeType;
    private String latText, lonText, timeText, eleText;
    /**
     * Compared as strings, so it follows time order only when every time shares one format and
     * zone; for example, "…T08:00:00Z" sorts before "…T09:00:00Z".
     */
    private String lastTime = "";
    /**
     * Cleared at every end tag, so it holds only the text read since the previous closing tag.
     */
    private String textBuffer;//字符缓冲区
    private boolean inTrack;//用于标记是否在路线中
    /**
     * Supplied by the parser through setDocumentLocator; formatError reads line and column from
     * it.
     */
    private Locator locator;
    /**
     * The last accepted point of the current track. It is nulled in startTrack, so no distance or
     * speed links points across two tracks.
     */
    private Location prevLocation;
    private float totalDistance;
    private float maxSpeed;
    /**
     * Set when any track point of the current track lacked a time. endTrack then zeroes duration
     * and maximum speed.
     */
    private boolean generatedTimes = false;//是否生产了时间（标准GPX字段是没有速度信息的，通常我们是通过时间和位置信息来计算出速度
    /**
     * Zero means nothing has been generated yet. It is never reset, so generated times keep rising
     * across all tracks and waypoints of one file.
     */
    private long lastGeneratedMillis = 0;
    /**
     * Created in startDocument and replaced after each flush.
     */
    private ArrayList<String> sqlBatch;

    /**
     * 统计导入点的信息
     */
    public String routeName;
    /**
     * pointCount counts only track points that were queued. skippedCount counts points dropped
     * because their time equalled the previous point's. markerCount counts queued waypoints.
     */
    public int pointCount, skippedCount, markerCount;

    public GpxHandler(Activity activity, TrackDatabase database, String path) {
        this.activity = activity;
        this.database = database;
        this.path = path;
        routeName = "";
        pointCount = skippedCount = markerCount = 0;
    }

    /**
     * Builds a location from parsed values. Determines speed and bearing if a
     * previous location exists to calculate from. Returns null for a point with
     * the same time as the previous one.
     */
    private Location buildLocation(double latitude, double longitude,
                                   Double altitude, long timeMilliseconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);

        if (altitude != null) {
            l.setAltitude(altitude.doubleValue());
        } else {
            l.removeAltitude();
        }
        l.setTime(timeMilliseconds);
        l.removeAccuracy();

        if (inTrack) {
            // Only use speed and bearing when inside a <trk>
            if (prevLocation != null) {
                // Distance is added only after the equal-time check, so a dropped duplicate-time
                // point adds nothing. prevLocation stays on the earlier point.
                float dist = prevLocation.distanceTo(l);
                l.setBearing(prevLocation.bearingTo(l));
                // Times are in milliseconds since the epoch.
                long time_diff = timeMilliseconds - prevLocation.getTime();
                if (time_diff == 0) {
                    skippedCount++;
                    return null;
                } else {
                    totalDistance += dist;
                    // The result is in metres per second because time_diff is in milliseconds. For
                    // example, 50 m over 20000 ms gives 50*1000/20000 = 2.5 m/s.
                    float speed = (dist * 1000) / time_diff;//m/s
                    // Speed is set, and counted toward maxSpeed, only when the gap exceeds 600 ms.
                    // For a shorter gap, insertPoint writes the row without speed and bearing, but
                    // the distance still counts.
                    if (time_diff > 10 * 60) {
                        maxSpeed = (maxSpeed > speed) ? maxSpeed : speed;
                        l.setSpeed(speed);
                    }
                }
            }
            // Every accepted point, including the first of a track, becomes the base for the next
            // one.
            prevLocation = l;
        } else {
            // Outside a track no speed is kept, so insertPoint takes its shorter form.
            l.removeBearing();
            l.removeSpeed();
        }
        return l;
    }

    private void insertPoint(Location location) {
        // A null here means lat/lon was missing or the time duplicated the previous point's;
        // nothing is queued or counted.
        if (location == null) {
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        pointCount++;
        // Location.getAltitude returns 0.0 when altitude was removed, so a point without an ele
        // element is stored with altitude 0.
        if (location.hasSpeed()) {
            // "insert or ignore" makes SQLite skip a row that clashes with a uniqueness constraint
            // of the table, yet pointCount has already counted it.
            sqlBatch.add("insert or ignore into " + "tPosition" + " (lat,lng,alt,positionTime," +
                    "speed, bearing) values( " + latitude + "," + longitude + ","
                    + location.getAltitude() + "," + location.getTime() + ","
                    + location.getSpeed() + "," + location.getBearing() + ")");
        } else {
            sqlBatch.add("insert or ignore into " + "tPosition" + " (lat,lng,alt," +
                    "positionTime) values( " + latitude + "," + longitude + ","
                    + location.getAltitude() + "," + location.getTime() + ")");
        }
        // Flushes at 512 statements; insertMarker flushes only above 512, so a batch can reach 513
        // there.
        if (sqlBatch.size() >= 512) {
            flushBatch();
        }
    }

    private void readTrkptAttrs(Attributes atts) {
        latText = atts.getValue("lat");
        lonText = atts.getValue("lon");
        // Clears values left from the previous point; the ele and time children fill them again
        // before this point's end tag.
        eleText = timeText = null;
    }

    private void readWptAttrs(Attributes atts) {
        latText = atts.getValue("lat");
        lonText = atts.getValue("lon");
        eleText = timeText = null;
    }

    private Location parsePoint() throws SAXException {
        // A point without lat or lon is skipped silently instead of failing the parse.
        if (latText == null || lonText == null) {
            return null;
        }
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(latText);
            longitude = Double.parseDouble(lonText);
        } catch (NumberFormatException e) {
            throw new SAXException(
                    formatError(String.format("Unable to parse latitude longitude: %s %s", latText, lonText)), e);
        }
        Double altitude = null;
        if (eleText != null) {
            try {
                altitude = Double.parseDouble(eleText);
            } catch (NumberFormatException e) {
                throw new SAXException(formatError(String.format("Unable to parse altitude: %s", eleText)), e);
            }
        }

        long timeMilliseconds;
        try {
            timeMilliseconds = TimeUtils.parseDateTime(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(formatError(String.format("Unable to parse time: %s", timeText)), e);
        }
        // May return null for a point whose time equals the previous point's.
        return buildLocation(latitude, longitude, altitude, timeMilliseconds);
    }


    /**
     * 在一个事务中执行缓存的SQL语句，然后清空缓存
     */
    private void flushBatch() {
        // An empty or not yet created batch starts no transaction.
        if (sqlBatch == null || sqlBatch.size() <= 0) {
            return;
        }
        database.beginTransaction();
        // Statements run in list order, so a track's points are inserted before the route row that
        // endTrack queues after them.
        for (int i = 0; i < sqlBatch.size(); i++) {
            database.execSql(sqlBatch.get(i));
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        sqlBatch = new ArrayList<String>();
    }

    private void handleTrackPoint() throws SAXException {
        if (timeText == null) {
            /**
             * There's no timestamp in this trackpoint so we need to make one up. We do this by incrementing the
             * last generated timestamp, which preserves the ordering of points.
             */
            this.generateTime();
            // An empty timeText is generateTime's signal that a recording is in progress. The
            // thrown exception stops the parse, so statements still in sqlBatch are never
            // executed.
            if ("".equals(timeText)) {
                throw new SAXException(formatError("during recording, a new route can't be imported. "));
            }
            // Set only for track points; waypoints with generated times do not affect the route's
            // duration or speed.
            generatedTimes = true;
        }
        insertPoint(parsePoint());
    }

    /**
     * Builds a nicely formatted error message, including info on what line
     * number of the file we failed to parse.
     */
    protected String formatError(String error) {
        // For example: "Parsing error at line: 12 column: 5. Unable to parse altitude: abc".
        return String.format(Locale.US, "Parsing error at line: %d column: %d. %s",
                locator.getLineNumber(), locator.getColumnNumber(), error);
    }

    /**
     * Adds a marker at the parsed waypoint location, or throws SAXException
     * if the location is invalid.
     */
    protected void insertMarker()
            throws SAXException {

        Location location = parsePoint();
        if (location == null) {
            return;
        }

        // Only waypoints are checked with LocationValidator; track points are queued without this
        // check.
        if (!LocationValidator.isValidLocation(location)) {
            throw new SAXException(formatError("Invalid location detected: " + location));
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // routeName and routeDesc hold the last name and desc read anywhere in the file, so a
        // waypoint without its own name takes earlier text. For example, "Peak" and "view" give
        // "Peak(view)", "Peak" with an empty desc gives "Peak", and two nulls give "". These same
        // fields later feed the route row.
        String marketName = routeName == null ? (routeDesc == null ? "" : routeDesc)
                : (routeDesc == null || routeDesc.isEmpty() ? routeName : routeName + "(" + routeDesc + ")");
        long timeMilliseconds;
        try {
            timeMilliseconds = TimeUtils.parseDateTime(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(formatError(String.format("Unable to parse time: %s", timeText)), e);
        }
        markerCount++;
        // The text is placed inside double quotes, so escapeQuotes doubles any quote in it.
        sqlBatch.add("insert or ignore into " + "tMarker" + " (lat, lng, markerDesc, makeTime) " +
                "values (" + latitude + "," + longitude + ","
                + "\"" + escapeQuotes(marketName) + "\"," + timeMilliseconds + ")");
        Log.d("ChinaHiking", "insert marker:" + latitude + "," +
                longitude + marketName + "," + timeMilliseconds);
        if (sqlBatch.size() > 512) {
            flushBatch();
        }
    }

    // Doubles quotes so that text stays inside a double-quoted SQL value
    private static String escapeQuotes(String text) {
        return text == null ? null : text.replace("\"", "\"\"");
    }


    /**
     * When document is finished, flush any remaining points to the database.
     */
    protected void finishDocument() {
        flushBatch();
    }

    protected void endTrack() {
        Log.i("ChinaHiking", "</trk>---");
        // Cleared first, so any point read after this trk, before another one starts, gets no
        // speed or bearing.
        inTrack = false;
        Log.i("ChinaHiking", "route end time:" + lastTime + ",name:" +
                routeName + ",decription:" + routeDesc);
        //parse UTC time strings to long
        long beginTime = 0;
        long endTime = 0;
        try {
            // If either time fails to parse, no route row is queued, but this track's point rows
            // stay in the batch and are written at the gpx end.
            beginTime = TimeUtils.parseDateTime(routeStartTime);
            endTime = TimeUtils.parseDateTime(lastTime);
        } catch (IllegalArgumentException e) {
            Log.e("ChinaHiking",
                    String.format("Unable to parse time: %s", timeText));
            return;
        }
        // Duration is in milliseconds.
        long duration = endTime - beginTime;
        // Every imported route gets type 10, whatever the type element held; the value goes into
        // the SQL without quotes.
        routeType = "10";
        routeDesc = routeDesc == null ? "" : routeDesc;
        if (generatedTimes) {
            maxSpeed = 0;
            duration = 0;
        }
        // Metres times 3600 over milliseconds gives km/h. For example, 6000 m over 3600000 ms
        // gives 6000*3600/3600000 = 6 km/h.
        float averageSpeed = (duration == 0) ? 0 : totalDistance * 3600 / duration;//km/h

        // Distance is stored in metres. maxSpeed is multiplied by 3.6 to turn m/s into km/h.
        sqlBatch.add("insert or ignore into " + "tRoute" + " (routeName," + "routeDesc,routeType,beginTime,endTime,duration, distance," +
                "averageSpeed,maxSpeed) values (\""
                + escapeQuotes(routeName) + "\",\"" + escapeQuotes(routeDesc) + "\"," + routeType + "," + beginTime + "," + endTime + ","
                + duration + "," + totalDistance + "," + averageSpeed + "," + maxSpeed * 3.6 + ")");
        // Flushed at once, so the route row and its points are committed before the next track
        // starts.
        flushBatch();
    }

    /**
     * Logs the end of a track segment.
     */
    private void logTrackSegmentEnd() {
        Log.i("ChinaHiking", "</trkseg>---");
    }

    /**
     * Logs the start of a track segment.
     */
    private void logTrackSegmentStart() {
        Log.i("ChinaHiking", "<trkseg>---");
    }

    /**
     * Handles a <wpt>, which is basically a <trkpt>, without <trkseg> nesting.
     *
     * @throws SAXException
     */
    private void handleWaypoint()
            throws SAXException {
        if (timeText == null) {
            generateTime();

            // Unlike track points, waypoints with a generated time leave generatedTimes unchanged.
            if ("".equals(timeText)) {
                throw new SAXException(formatError("during recording, a new route can't be imported. "));
            }
        }
        insertMarker();
    }

    /**
     * 当点没有时间信息时生成时间：第一个点取当前时间，之后每个点为上次生成时间的后一毫秒。
     * 如果当前正在记录路线，则不生成时间，并将timeText设为空字符串。
     */
    private void generateTime() {
        long generateTime;
        if (lastGeneratedMillis == 0) {
            //first location
            long lastBeginTime = HikingUtils.getPrefLong(activity, "ROUTE_BEGIN_TIME", 0L);
            if (lastBeginTime != 0L) {
                //during recording, a new route is importing
                timeText = "";
                return;
            }
            generateTime = System.currentTimeMillis();
            lastGeneratedMillis = generateTime;
        } else {
            // Each later point is one millisecond after the last. For example, T, T+1, T+2: these
            // 1 ms gaps are under the 600 ms limit in buildLocation, so such points get no speed.
            generateTime = lastGeneratedMillis + 1;
            lastGeneratedMillis = generateTime;
        }

        timeText = utcMillisFormat.format(generateTime);

        // Same start and last-time handling as for a time element in endElement, so generated
        // times also bound the route.
        if (inTrack && routeStartTime == null) {
            routeStartTime = timeText;
            lastTime = routeStartTime;
            Log.i("ChinaHiking", "route begin time:" + timeText);
        }
        if (timeText.compareTo(lastTime) > 0) {
            lastTime = timeText;
        }
    }

    /**
     * On character data we get name, description, etc.
     */
    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may deliver one element's text in several calls, so pieces are joined until the end
        // tag clears the buffer.
        String value = new String(ch, start, length);

        // Combine all text into a single string in case SAX splits it up.
        if (textBuffer == null) {
            textBuffer = value;
        } else {
            textBuffer += value;
        }
    }

    /**
     * When we see a start of track, set inTrack to true so we know we are inside
     * a <trk></trk> pair and clear the stored track name and description.
     */
    protected void startTrack() {
        Log.i("ChinaHiking", "<trk>---");
        // A track without a name element leaves routeName null; string concatenation in endTrack
        // then writes the text "null" as the name.
        routeName = null;
        routeDesc = null;
        routeType = null;
        inTrack = true;
        routeStartTime = null;
        prevLocation = null;
        totalDistance = 0;
        maxSpeed = 0;
        generatedTimes = false;
    }

    /*
     * Reads the GPX file from a local path or a content URI and stores it in the database.
     */
    public void parse() throws IOException, ParserConfigurationException, SAXException {
        Log.d("ChinaHiking", "path:" + path);
        InputStream inputStream;

        // Only these two URI prefixes go through the ContentResolver; any other string, including
        // other content URIs, is opened as a file path.
        if (path.startsWith("content://com.google.android") || path.startsWith("content://com.android")) {
            // The path is actually the URI as chosen by the user.
            ContentResolver cr = activity.getContentResolver();
            inputStream = cr.openInputStream(Uri.parse(this.path));
        } else {
            inputStream = new FileInputStream(path);
        }
        // A default factory is not namespace-aware, so endElement matches raw qNames and prefixed
        // tags such as "gpx:trkpt" are ignored.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser saxParser;
        saxParser = spf.newSAXParser();
        try {
            long begin = System.currentTimeMillis();
            Log.d("ChinaHiking", "Now begin to parse ------ ");
            saxParser.parse(inputStream, this);
            long end = System.currentTimeMillis();
            long totalGpxParseTime = end - begin;
            Log.d("ChinaHiking", "Total gpx parse time: " + totalGpxParseTime + "ms");
        } catch (SAXException ex) {
            Log.d("ChinaHiking", "---" + ex.toString());
            throw ex;
        } catch (IOException ex) {
            Log.d("ChinaHiking", "---" + ex.toString());
            throw ex;
        } finally {
            // The stream is closed on success and on failure; the exception is still rethrown to
            // the caller.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * External entities are never loaded from GPX files.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    /**
     * Names match exactly and are case-sensitive. The name, desc and type elements set the same
     * fields wherever they appear (metadata, trk or wpt).
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("gpx")) {
            finishDocument();
        } else if (qName.equals("wpt")) {
            handleWaypoint();
        } else if (qName.equals("trk")) {
            endTrack();
        } else if (qName.equals("trkseg")) {
            logTrackSegmentEnd();
        } else if (qName.equals("trkpt")) {
            handleTrackPoint();
        } else if (qName.equals("name")) {
            if (textBuffer != null) {
                routeName = textBuffer.trim();
            }
        } else if (qName.equals("desc")) {
            if (textBuffer != null) {
                routeDesc = textBuffer.trim();
            }
        } else if (qName.equals("type")) {
            if (textBuffer != null) {
                routeType = textBuffer.trim();
            }
        } else if (qName.equals("time")) {
            if (textBuffer != null) {
                timeText = textBuffer.trim();
                if (inTrack && routeStartTime == null) {
                    routeStartTime = timeText;
                    lastTime = routeStartTime;
                    Log.i("ChinaHiking", "route begin time:" + timeText);
                }
                // The last time moves forward by string comparison, the same as in generateTime.
                if (timeText.compareTo(lastTime) > 0) {
                    lastTime = timeText;
                }
            }
        } else if (qName.equals("ele")) {
            if (textBuffer != null) {
                eleText = textBuffer.trim();
            }
        }
        textBuffer = null;
    }

    @Override
    public void setDocumentLocator(Locator l) {
        locator = l;

    }

    @Override
    public void startDocument() {
        // The batch exists only from here, so flushBatch before this point does nothing.
        sqlBatch = new ArrayList<String>();
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) {
        // Other start tags need no work; their text is handled in endElement.
        if (qName.equals("wpt")) {
            readWptAttrs(atts);
        } else if (qName.equals("trk")) {
            startTrack();
        } else if (qName.equals("trkseg")) {
            logTrackSegmentStart();
        } else if (qName.equals("trkpt")) {
            readTrkptAttrs(atts);
        }
    }
}
