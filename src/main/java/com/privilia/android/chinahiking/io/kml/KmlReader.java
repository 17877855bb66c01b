package com.privilia.android.chinahiking.io.kml;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.io.ImportActivity;
import com.privilia.android.chinahiking.io.sync2.SyncAndRestoreActivity;
import com.privilia.android.chinahiking.util.FileUtils;
import com.privilia.android.chinahiking.util.LocationValidator;
import com.privilia.android.chinahiking.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a KML or KMZ file with SAX and stores the routes, positions and markers
 * found in it into the database.
 */
public class KmlReader extends DefaultHandler {


    // These fields are set during parsing and are used when constructing
    // Locations:
    public String placemarkName;
    private String description;
    private String timeText;//time if there is
    private String latText;
    private String lngText;
    private String altText;
    private String routeType;
    private String styleUrl;

    /**
     * Each entry is {longitude, latitude, altitude} as text from one gx:coord of the current
     * track; altitude may be null until flushTrack replaces it.
     */
    private ArrayList<String[]> coordinateTuples;
    /**
     * Character data gathered since the last end tag, or null when none has arrived.
     */
    private String textBuffer;
    /**
     * Set by the parser before any callback; parseErrorMessage reads the current line and column
     * from it.
     */
    private Locator locator;
    private String sourceUri;
    private String fileType;
    private Activity activity;
    private TrackDatabase database;
    /**
     * Decides which activity type reportProgress casts the activity to.
     */
    private boolean syncMode;

    /**
     * Previous point of the current route, used by createLocation for distance, bearing and speed;
     * beginRoute clears it.
     */
    private Location lastLocation;
    /**
     * Last generated time in milliseconds; 0 means none generated yet. It is never reset, so
     * generated times keep rising across all routes read by one reader.
     */
    private long timestampMillis = 0;

    /**
     * Highest speed of the current route in metres per second; finishRoute converts it to km/h.
     */
    private float maxSpeed;
    /**
     * Metres travelled in the current route, summed point to point.
     */
    private float totalDistance;
    /**
     * Index of the next time in timeValues to pair with a gx:coord.
     */
    private int timeIndex;
    /**
     * Name attribute of the latest gx:SimpleArrayData; it picks which list addSensorValue fills.
     */
    private String arrayName;
    private ArrayList<Float> speedValues;
    private ArrayList<Float> bearingValues;
    private ArrayList<Float> accuracyValues;
    private ArrayList<Integer> heartRateValues;
    private ArrayList<Integer> powerValues;
    private ArrayList<Integer> cadenceValues;

    /**
     * When texts of the current gx:Track. The when handler only collects while this list is
     * non-null, which is from beginTrack until flushTrack writes a non-empty track.
     */
    private ArrayList<String> timeValues;
    /**
     * True between the start of a route element and finishRoute.
     */
    private boolean inRoute;
    /**
     * First time of the current route, from a when element or a generated time; null right after
     * beginRoute.
     */
    private String routeBeginTime;
    /**
     * Latest time seen, compared as text, so ordering holds only while all times share one
     * fixed-width format. Starting at "" makes any non-empty time greater.
     */
    private String routeEndTime = "";
    //contains the statements to be executed
    private ArrayList<String> pendingStatements;

    // When a marker has no time, the route begin time, the time list or a generated time is used
    private long markerTime = 0;
    private String fallbackTime = null;

    /**
     * driveId goes into each tRoute row, savedCount counts positions written, errorCount counts
     * points dropped for a zero time step, photoCount counts non-KML zip entries.
     */
    public String driveId;
    public String routeName;
    public int savedCount;
    public int errorCount;
    public int photoCount;


    /**
     * Timestamps with milliseconds, always in UTC because of the static block below; used for
     * generated times.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US);

    static {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * sourceUri is either a content URI or a file path; fileType must be "kml" or "kmz" for
     * anything to be parsed.
     */
    public KmlReader(Activity activity, TrackDatabase database, String sourceUri, String fileType,  boolean syncMode) {
        this.activity = activity;
        this.database = database;
        this.sourceUri = sourceUri;
        this.fileType = fileType;
        this.syncMode = syncMode;
        placemarkName = "";
        routeName = "";
        driveId="";
        savedCount = 0;
        errorCount = 0;
        photoCount = 0;
    }


    /**
     * Opens the source and parses it. Afterwards getPhotoCount returns the number of photos read.
     */
    public void parseFile() throws IOException, ParserConfigurationException, SAXException {
        InputStream inputStream = null;
        // Content URIs with these authority prefixes are opened through the content resolver; any
        // other value is opened as a file path.
        if (sourceUri.startsWith("content://com.google.android") || sourceUri.startsWith("content://com.android")) {
            Uri uri = Uri.parse(sourceUri);
            Log.d("ChinaHiking", "uri.path2:" + uri);
            reportProgress("Reading kml...");
            inputStream = this.activity.getContentResolver().openInputStream(uri);
            Log.d("ChinaHiking", "openInputStream finished---");
        } else {
            inputStream = new FileInputStream(sourceUri);

        }
        // Parsing is skipped when the resolver gives back no stream.
        if (inputStream != null) {
            parseStream(inputStream);
        }
    }

    /**
     * Parses a kml or kmz stream. Afterwards getPhotoCount returns the number of photos read.
     */
    public void parseStream(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        if ("kml".equals(fileType)) {
            reportProgress("Parsing kml...");
            try {
                // The stream is closed in the finally block even when parsing throws.
                parseKml(inputStream);
            } finally {
                //finally close the KML file input stream
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }

        } else if ("kmz".equals(fileType)) {
            // A .kmz file is a zip file with .kml and possibly image files inside it.
            ZipInputStream zip = new ZipInputStream(inputStream);
            try {
                Log.d("ChinaHiking", "Begin to parse kmz---");
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // We only read the .kml file and the file under images/ directory.
                    String name = entry.getName();
                    reportProgress("Parsing kml: " + name);
                    Log.d("ChinaHiking", "Parsing: " + name);
                    // Matches any name ending in "kml", with or without a dot. The entry is
                    // buffered into its own stream so that closing it after parsing leaves the zip
                    // stream open for the next entry.
                    if (name.endsWith("kml")) {
                        InputStream kmlStream = null;
                        try {
                            kmlStream = new ByteArrayInputStream(readEntryBytes(zip));
                            parseKml(kmlStream);

                        } finally {
                            if (kmlStream != null) {
                                kmlStream.close();
                            }
                        }
                    } else {
                        // Counted for every non-KML entry, including ones outside images/ that are
                        // not saved.
                        photoCount++;
                        reportProgress("Reading photo-" + photoCount + ": " + name);
                        String prefix = "images" + File.separatorChar;
                        if (name.startsWith(prefix)) {
                            // The images/ prefix is cut off, so "images/a.jpg" is saved as "a.jpg"
                            // in the image directory.
                            savePhoto(zip, name.substring(prefix.length()));

                        }
                    }
                }
            } catch (IOException e) {
                Log.e("ChinaHiking", "KmlReader1: unable to import file", e);
            } catch (RuntimeException e) {
                Log.e("ChinaHiking", "KmlReader11: unable to import file", e);
            } finally {
                try {
                    zip.close();
                } catch (IOException e) {
                    Log.e("ChinaHiking", "", e);
                }
            }
        } else if (inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * Reads the contents of the current zip entry into a byte array.
     */
    private byte[] readEntryBytes(ZipInputStream zip) throws IOException {
        // Reads until the zip stream reports -1, which marks the end of the current entry, not of
        // the archive.
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();

            byte[] bytes = new byte[8192];
            for (int n; (n = zip.read(bytes)) != -1; ) {
                buffer.write(bytes, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            if (buffer != null) {
                buffer.close();
            }
        }
    }

    /**
     * Parses the input stream as KML using a fast SAX parser.
     */
    private void parseKml(InputStream kmlStream) throws IOException, ParserConfigurationException, SAXException {
        // A new parser is made per call, and this object receives the callbacks, so state left by
        // an earlier KML entry carries over.
        Log.d("ChinaHiking", "Now begin to parse：" + fileType);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        long begin = System.currentTimeMillis();
        parser.parse(kmlStream, this);
        long end = System.currentTimeMillis();
        Log.d("ChinaHiking", "Total kml parse time: " + (end - begin) + "ms");
    }

    /**
     * Precondition: the activity must be a SyncAndRestoreActivity when syncMode is true and an
     * ImportActivity otherwise, or the cast fails.
     */
    private void reportProgress(String message) {
        if (syncMode) {
            (((SyncAndRestoreActivity) activity)).setProgressTexts(null, message);
        } else {
            ((ImportActivity) activity).uriImportTask.publishMessage(message);
        }
    }

    /**
     * Builds a Location from the latitude, longitude, altitude and time texts parsed last.
     *
     * @return A new Location object or null if none is found.
     * @throws SAXException if the coordinates can't be parsed.
     */
    private Location parseWaypointLocation() throws SAXException {
        // Returns null when the placemark had no single-point coordinates, so addMarker skips it.
        if (latText == null || lngText == null) {
            return null;
        }

        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latText);
            longitude = Double.parseDouble(lngText);
        } catch (NumberFormatException e) {
            throw new SAXException(parseErrorMessage(String.format("Unable to parse latitude longitude: %s %s",
                    latText, lngText)), e);
        }

        // A boxed Double lets createLocation tell a missing altitude from zero.
        Double altitude = null;
        if (altText != null) {
            try {
                altitude = Double.parseDouble(altText);
            } catch (NumberFormatException e) {
                throw new SAXException(parseErrorMessage(String.format("Unable to parse altitude: %s",
                        altText)), e);
            }
        }

        long time;
        try {
            // addMarker sets timeText before this call, so a marker always has some time to parse
            // here.
            time = TimeUtils.parseDateTime(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(parseErrorMessage(String.format("Unable to parse time: %s", timeText)), e);
        }

        return createLocation(latitude, longitude, altitude, time);
    }


    /**
     * Runs every queued statement in one transaction, then starts a new list; a null or empty
     * queue does nothing, not even a progress message.
     */
    private void flushTuples() {
        if (pendingStatements == null || pendingStatements.size() <= 0) {
            return;
        }
        Log.d("ChinaHiking", "insert size:" + pendingStatements.size());
        database.beginTransaction();
        int size = pendingStatements.size();
        for (int i = 0; i < size; i++) {
            database.execSql(pendingStatements.get(i));
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        reportProgress("Locations saved: " + savedCount);
        "".equals(sourceUri);
        pendingStatements = new ArrayList<String>();
    }


    /**
     * Parses one gx:coord element and adds it to the coordinateTuples list.
     */
    private void parseTrackCoord() {
        if (textBuffer == null) {
            return;
        }
        String[] tuple = textBuffer.trim().split(" ");
        if (tuple.length != 2 && tuple.length != 3) {  //some track file, has altitude
            return;
        }
        lngText = tuple[0];
        latText = tuple[1];
        altText = tuple.length == 3 ? tuple[2] : null;

        // Takes times in order, so the n-th coordinate gets the n-th when of the track if that
        // many times have been read.
        if (timeValues != null && timeValues.size() > 0 && timeIndex < timeValues.size()) {
            timeText = timeValues.get(timeIndex++);//the timeIndex increase when parse every coordinate one by one
        }
        coordinateTuples.add(new String[]{lngText, latText, altText});
    }


    /**
     * Pairs coordinate i with time i for the first min(coordinates, times) entries; any extra
     * coordinates or times are dropped. An empty track writes nothing and leaves timeValues
     * non-null.
     */
    private void flushTrack() throws SAXException {
        Log.i("ChinaHiking", "</gx:Track>---");
        int size = Math.min(coordinateTuples.size(), timeValues.size());
        if (size <= 0) {
            return;
        }
        // A sensor list is used only when it has a value for every point; otherwise -1 stands for
        // no value.
        boolean useSpeed = speedValues.size() >= size;
        boolean useBearing = bearingValues.size() >= size;
        boolean useAccuracy = accuracyValues.size() >= size;
        database.beginTransaction();
        try {

        //calculate speed
        long lastTime = 0;
        // -1000 lies outside any latitude and marks that there is no previous point; the check
        // below uses > -500.
        double lastLat = -1000;
        double lastLng = -1000;
        for (int i = 0; i < size; i++) {
            String[] vals = coordinateTuples.get(i);
            if (vals[2] == null) {
                // A missing altitude is stored as -9999.
                vals[2] = String.valueOf(-9999);
            }
            String timeStr = timeValues.get(i);
            long time;
            try {
                time = TimeUtils.parseDateTime(timeStr);
            } catch (IllegalArgumentException e) {
                throw new SAXException(parseErrorMessage(String.format("Unable to parse time: %s", timeText)), e);
            }

            Float speed = useSpeed ? speedValues.get(i) : -1;
            Float bearing = useBearing ? bearingValues.get(i) : -1;
            Float accuracy = useAccuracy ? accuracyValues.get(i) : -1;


            double lat;
            double lng;
            try {
                lat = Double.parseDouble(vals[1]);
                lng = Double.parseDouble(vals[0]);
            } catch (NumberFormatException e) {
                throw new SAXException(parseErrorMessage(String.format(
                        "Unable to parse latitude longitude: %s %s", vals[1], vals[0])), e);
            }
            double alt;
            try {
                alt = Double.parseDouble(vals[2]);
            } catch (NumberFormatException e) {
                throw new SAXException(parseErrorMessage(String.format("Unable to parse altitude: %s",
                        vals[2])), e);
            }

            String sql = "insert or ignore into tPosition (lat,lng,alt,positionTime,speed, bearing, accuracy) values( " + lat + "," + lng + "," + alt + "," + time + "," + speed + "," + bearing + "," + accuracy + ")";
            database.execSql(sql);

            if (lastLat > -500) {
                Float dis = HikingUtils.distanceMeters(lastLat, lastLng, lat, lng);
                totalDistance += dis;
                // Without a speed list, speed is derived from the step, e.g. 10 m in 2000 ms gives
                // 10 * 1000 / 2000 = 5 m/s. The row above was already inserted with -1, so this
                // value only feeds maxSpeed.
                if (speed == -1 && time != lastTime) {
                    speed = dis * 1000 / (time - lastTime);//speed without arrayValue
                }
                maxSpeed = (maxSpeed > speed) ? maxSpeed : speed;

            }

            lastLat = lat;
            lastLng = lng;
            lastTime = time;
        }
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Counts only the paired points, not extra coordinates.
        savedCount += size;
        reportProgress("Locations saved: " + savedCount);
        // Stops later when elements outside a track from being collected.
        timeValues = null;
    }


    /**
     * Constructs a {@link Location} with the values given.
     *
     * @param lat  latitude
     * @param lng  longitude
     * @param alt  altitude can be null (the Double is needed for this)
     * @param time time instant
     */
    private Location createLocation(double lat, double lng, Double alt, long time) {
        // Outside a route bearing and speed are removed; inside a route they are derived from
        // lastLocation.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        if (alt != null) {
            location.setAltitude(alt);
        } else {
            location.removeAltitude();
        }
        location.setTime(time);
        location.removeAccuracy();
        if (inRoute) {
            if (lastLocation != null) {
                float dis = lastLocation.distanceTo(location);
                totalDistance += dis;
                float bearing = lastLocation.bearingTo(location);
                location.setBearing(bearing);

                // A zero time step counts as an error and drops the point without moving
                // lastLocation, so the next point is measured from the same earlier point.
                long timedelta = time - lastLocation.getTime();
                if (timedelta == 0) {
                    Log.e("ChinaHiking", "timedelta ==0");
                    errorCount++;
                    return null;
                }
                // Metres per millisecond times 1000 gives m/s, e.g. 30 m over 6000 ms gives 5 m/s;
                // the speed is set on the location and raises maxSpeed whatever the step length.
                float speed = dis * 1000 / timedelta;
                if (timedelta > 600) {
                    maxSpeed = (maxSpeed > speed) ? maxSpeed : speed;
                    location.setSpeed(speed);
                }
                maxSpeed = (maxSpeed > speed) ? maxSpeed : speed;
                location.setSpeed(speed);
            }
            lastLocation = location;
        } else {
            location.removeBearing();
            location.removeSpeed();
        }

        return location;
    }

    private void savePhoto(ZipInputStream zip, String photoName) throws IOException {
        // An empty name, such as the images/ directory entry itself, writes nothing.
        if (photoName.equals("")) {
            return;
        }
        Log.d("ChinaHiking", "read photo " + photoName);
        FileOutputStream stream = null;
        try {
            File imageFile = FileUtils.getImageDir();
            FileUtils.ensureDirectory(imageFile);
            String dirPath = imageFile.getCanonicalPath() + File.separator;
            imageFile = new File(imageFile, photoName);
            // Skips, without writing, any entry whose resolved path would fall outside the image
            // directory, such as a name containing "../".
            if (!imageFile.getCanonicalPath().startsWith(dirPath)) {
                return;
            }
            stream = new FileOutputStream(imageFile);

            byte[] bytes = new byte[8192];
            // Reads only the current zip entry, then asks the media scanner to index the new file.
            for (int n; (n = zip.read(bytes)) != -1; ) {
                stream.write(bytes, 0, n);
            }

            FileUtils.scanMediaFile(activity, Uri.fromFile(imageFile));
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }


    /**
     * Only the name attribute is kept; a gx:SimpleArrayData without one leaves arrayName null, and
     * its values are then parsed and discarded.
     */
    private void readArrayName(Attributes attributes) {
        arrayName = attributes.getValue("name");
    }


    /**
     * Stores a list of coordinates as route positions with generated times.
     *
     * @param coordinates LineString-specific coordinate tuples
     * @throws SAXException if the coordinates can't be parsed.
     */
    private void parseCoordinates(String[] coordinates) throws SAXException {
        double lastLatitude = -1000;
        double lastLongitude = -1000;
        for (String one : coordinates) {
            String[] tuple = one.trim().split(",");
            if (tuple.length != 2 && tuple.length != 3) {
                // Ignore whitespace and invalid coordinates.
                continue;
            }

            String rawLongitude = tuple[0];
            String rawLatitude = tuple[1];
            String rawAltitude = (tuple.length == 3) ? tuple[2] : null;

            double latitude;
            double longitude;
            double altitude;
            try {
                latitude = Double.parseDouble(rawLatitude);
                longitude = Double.parseDouble(rawLongitude);
                altitude = (rawAltitude == null) ? 0 : Double.parseDouble(rawAltitude);
            } catch (NumberFormatException e) {
                throw new SAXException(parseErrorMessage(String.format(
                        "Unable to parse latitude longitude: %s %s %s", rawLatitude,
                        rawLongitude, rawAltitude == null ? "" : rawAltitude)), e);
            }
            nextTimestamp();
            // timestampMillis stays below 1000 only when nothing has been generated yet and the
            // preference shows a recording, so the import is refused with an error.
            if (timestampMillis < 1000) {
                throw new SAXException(parseErrorMessage("during recording, a new route can't be imported. "));
            }
            pendingStatements.add("insert or ignore into tPosition (lat,lng,alt,positionTime) values( " + latitude + "," + longitude + "," + altitude + "," + timestampMillis + ")");
            savedCount++;
            if (pendingStatements.size() >= 512) {
                flushTuples();  //flush in time
            }
            //try to calculate the total distance
            if (lastLatitude > -500) {
                // Only consecutive valid tuples of this one list are joined; the first has no
                // predecessor.
                double dis = HikingUtils.distanceMeters(lastLatitude, lastLongitude, latitude, longitude);
                totalDistance += dis;
            }
            lastLatitude = latitude;
            lastLongitude = longitude;
        }
        Log.d("ChinaHiking", "Tuples length:" + coordinates.length + ", distance:" + totalDistance);
    }

    /**
     * Constructs a user-friendly parsing error message.
     */
    protected String parseErrorMessage(String message) {
        // Requires the locator, e.g. "Parsing error at line: 12 column: 5. Unable to parse
        // altitude: x".
        return String.format(Locale.US, "Parsing error at line: %d column: %d. %s",
                locator.getLineNumber(), locator.getColumnNumber(), message);
    }


    /**
     * Handles the end of an element: stores the text read and finishes placemarks, tracks and routes.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The closing kml tag writes whatever is still queued for that document.
        if (qName.equals("kml")) {
            flush();
        } else if (qName.equals("Placemark")) {
            endPlacemark();
        } else if (qName.equals("coordinates")) {
            endWaypointCoordinates();
        } else if (qName.equals("gx:MultiTrack")) {
            finishRoute();
        } else if (qName.equals("gx:Track")) {
            flushTrack();
        } else if (qName.equals("gx:coord")) {
            parseTrackCoord();
        } else if (qName.equals("gx:value")) {
            addSensorValue();
        } else if (qName.equals("name")) {
            // The first name element in the source becomes routeName because routeName starts as
            // "" and is never emptied again.
            if (textBuffer != null) {
                placemarkName = textBuffer.trim();
                if ("".equals(routeName)) {
                    routeName = placemarkName;
                }
            }
        } else if (qName.equals("description")) {
            if (textBuffer != null) {
                description = textBuffer.trim();
            }
        } else if (qName.equals("value")) {
            if (textBuffer != null) {
                routeType = textBuffer.trim();
            }
        } else if (qName.equals("when")) {
            // A when element sets the current point time, may open the route's time span, widens
            // its end, and inside a gx:Track also joins the time list.
            if (textBuffer != null) {
                timeText = textBuffer.trim();
                if (inRoute && routeBeginTime == null) {
                    routeBeginTime = timeText;
                    routeEndTime = routeBeginTime;
                    Log.i("ChinaHiking", "route begin time:" + timeText);
                }
                if (timeText.compareTo(routeEndTime) > 0) {
                    routeEndTime = timeText;
                }
                if (timeValues != null) {//only if the timeValue array exists, the time-list is used
                    timeValues.add(timeText);
                }
            }
        } else if (qName.equals("styleUrl")) {
            if (textBuffer != null) {
                styleUrl = textBuffer.trim();
            }
        } else if (qName.equals("LineString")) {
            Log.d("ChinaHiking", "end LineString---");
            finishRoute();
        } else if (qName.equals("LinearRing")) {
            Log.d("ChinaHiking", "end LinearRing---");
            finishRoute();
        }
        // Clearing here keeps text of one element out of the next one's handler.
        textBuffer = null;
    }

    /**
     * Both route times must parse; otherwise only a log line is written and neither the route nor
     * the queued positions are flushed here.
     */
    protected void finishRoute() {
        Log.i("ChinaHiking", "</gx:MultiTrack>---");
        inRoute = false;
        Log.i("ChinaHiking", "route time:" + routeBeginTime + "  " + routeEndTime+", route name:"+routeName);
        long b;
        long e;
        try {
            b = TimeUtils.parseDateTime(routeBeginTime);
            e = TimeUtils.parseDateTime(routeEndTime);
        } catch (IllegalArgumentException ex) {
            Log.e("ChinaHiking", String.format("Unable to parse time: %s", timeText));
            return;
        }
        // Every imported route is stored with type 1001, whatever a value element set.
        routeType = String.valueOf(1001);

        long duration = 0;
        float ave = 0;
        // Duration and average speed are only computed from real times; with generated times,
        // which are 1 ms apart, duration and average stay 0 and maxSpeed is zeroed. Since
        // timestampMillis is never reset, this holds for every later route too.
        if (timestampMillis < 1000) {
            duration = e - b;
            // Metres * 3600 / milliseconds is km/h, e.g. 5000 m over 3,600,000 ms gives 5.
            ave = duration > 0 ? totalDistance * 3600 / duration : 0;

        } else {
            maxSpeed = 0;
        }
        // double quotes are doubled so that the name stays inside the SQL string literal
        String safeRouteName = routeName == null ? null : routeName.replace("\"", "\"\"");
        // maxSpeed * 3.6 turns m/s into km/h; queuing before the flush writes the route together
        // with its pending positions in one transaction.
        pendingStatements.add("insert or ignore into tRoute (routeName,routeType,beginTime,endTime,duration,distance,averageSpeed,maxSpeed,driveId) values ("
                + "\"" + safeRouteName + "\","+ routeType + "," + b + "," + e + "," + duration
                + "," + totalDistance + "," + ave + "," + maxSpeed * 3.6+",\""+driveId+"\")");
        flushTuples();
    }

    /**
     * Starts a new route for "gx:MultiTrack", LineString and LinearRing elements.
     */
    protected void beginRoute() {
        Log.i("ChinaHiking", "<gx:MultiTrack>---");
        inRoute = true;
        routeBeginTime = null;
        lastLocation = null;
        totalDistance = 0;
        maxSpeed = 0;
    }

    /**
     * Fresh lists per track keep values of an earlier track from being paired with this one.
     */
    private void beginTrack() {
        Log.i("ChinaHiking", "<gx:Track>---");
        coordinateTuples = new ArrayList<String[]>();
        timeValues = new ArrayList<String>();//parse both coordinateTuples,timeValues, then pick array-value
        timeIndex = 0;//reset time index position for one track
        speedValues = new ArrayList<Float>();//for one-track
        bearingValues = new ArrayList<Float>();//for one-track
        accuracyValues = new ArrayList<Float>();//for one-track

        powerValues = new ArrayList<Integer>();
        cadenceValues = new ArrayList<Integer>();
        heartRateValues = new ArrayList<Integer>();
    }

    /**
     * A marker without time gets one: 1 ms after the previous such marker, or else 2 ms after the
     * route begin time, the first track time or a generated time. E.g. with a route begin at T,
     * untimed markers get T+2, T+3 and so on.
     */
    protected void addMarker() throws SAXException {
        if (timeText == null) {
            //a marker without time gets the previous marker time plus one millisecond
            if (markerTime != 0) {
                markerTime++;
                timeText = timestampFormat.format(markerTime);
            } else {
                if (routeBeginTime != null) {
                    fallbackTime = routeBeginTime;
                } else {
                    if (timeValues != null && timeValues.size() > 0) {
                        fallbackTime = timeValues.get(0);
                    }
                }
                //the fallbackTime is taken from the route begin time or the first time of the list
                long fallbackMillis;
                // fallbackTime keeps its last value across markers, though it is only read when
                // markerTime is still 0.
                if (fallbackTime != null) {
                    fallbackMillis = TimeUtils.parseDateTime(fallbackTime);
                } else {//otherwise a generated time is used
                    nextTimestamp();
                    fallbackMillis = timestampMillis;
                    if (fallbackMillis < 1000) {
                        throw new SAXException(parseErrorMessage("during recording, a new route can't be imported. "));
                    }
                }
                markerTime = fallbackMillis + 2;
                timeText = timestampFormat.format(markerTime);
            }
        }

        Location loc = parseWaypointLocation();
        if (loc == null) {
            return;
        }

        // A location that LocationValidator rejects stops the whole parse with an error.
        if (!LocationValidator.isValidLocation(loc)) {
            throw new SAXException(parseErrorMessage("Invalid location detected: " + loc));
        }
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        // Name and description combine as "name(description)", e.g. "Peak" and "view" give
        // "Peak(view)"; the name alone when the description is empty, the description alone when
        // the name is null.
        String desc = placemarkName == null ? (description == null ? "" : description)
                : (description == null || description.isEmpty() ? placemarkName : placemarkName + "(" + description + ")");
        desc = HikingUtils.sanitize(desc);
        long time;
        try {
            time = TimeUtils.parseDateTime(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(parseErrorMessage(String.format("Unable to parse time: %s", timeText)), e);
        }

        pendingStatements.add("insert or ignore into tMarker (lat, lng, markerDesc, makeTime) values (" + lat + "," + lng + ",\"" + desc + "\"," + time + ")");

        //for KML files with many markers
        if (pendingStatements.size() > 512) {
            flushTuples();//flush in time
        }
    }

    /**
     * Appends the value to the list chosen by arrayName; text that does not parse is dropped,
     * which can leave a list too short for flushTrack to use it.
     */
    private void addSensorValue() {
        if (textBuffer == null) {
            return;
        }
        if ("speed".equals(arrayName)) {
            try {
                Float f = Float.parseFloat(textBuffer.trim());
                speedValues.add(f);
            } catch (NumberFormatException e) {
                return;
            }
        } else if ("bearing".equals(arrayName)) {
            try {
                Float f = Float.parseFloat(textBuffer.trim());
                bearingValues.add(f);
            } catch (NumberFormatException e) {
                return;
            }
        } else if ("accuracy".equals(arrayName)) {
            try {
                Float f = Float.parseFloat(textBuffer.trim());
                accuracyValues.add(f);
            } catch (NumberFormatException e) {
                return;
            }
        } else {
            // Values of any other array are parsed as integers; unknown names are parsed and then
            // discarded.
            Integer i;
            try {
                i = Integer.parseInt(textBuffer.trim());
            } catch (NumberFormatException e) {
                return;
            }
            if ("power".equals(arrayName)) {
                powerValues.add(i);
            } else if ("heart_rate".equals(arrayName)) {
                heartRateValues.add(i);
            } else if ("cadence".equals(arrayName)) {
                cadenceValues.add(i);
            }
        }

    }

    /**
     * Only an exact styleUrl of #start, #end or #track marks a placemark as part of the route;
     * every other placemark becomes a marker.
     */
    private void endPlacemark() throws SAXException {
        // start, end and track placemarks are the route's own, not markers
        if (!"#start".equals(styleUrl) && !"#end".equals(styleUrl) && !"#track".equals(styleUrl)) {
            addMarker();
        }
    }

    private void endWaypointCoordinates() throws SAXException {
        if (textBuffer == null) {
            return;
        }


        // Tuples are split by line breaks, or by spaces when there is only one line. One remaining
        // tuple is a single point for a marker, e.g. "116.4,39.9,50"; more tuples are stored as
        // route positions.
        String[] coordinates = textBuffer.trim().split("\n");
        if (coordinates.length == 1) {
            coordinates = textBuffer.trim().split(" ");
        }
        Log.d("ChinaHiking", "onWaypointLocationEnd(), tuples.length=" + coordinates.length);
        if (coordinates.length == 1) {
            String[] tuple = textBuffer.trim().split(",");
            // A single tuple without two or three parts leaves the coordinate texts as reset, so
            // the marker is skipped.
            if (tuple.length != 2 && tuple.length != 3) {

                return;
            }
            lngText = tuple[0];
            latText = tuple[1];
            altText = (tuple.length == 3) ? tuple[2] : null;
        } else {
            parseCoordinates(coordinates);
        }
    }


    /**
     * Just reset those fields that are needed for the current waypoint.
     */
    private void resetPlacemark() {
        placemarkName = null;
        description = null;
        routeType = null;

        latText = null;
        lngText = null;
        altText = null;

        timeText = null;
        styleUrl = null;
    }


    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if (name.equals("Placemark")) {
            resetPlacemark();
        } else if (name.equals("gx:MultiTrack")) {
            beginRoute();
        } else if (name.equals("gx:Track")) {
            beginTrack();
        } else if (name.equals("gx:SimpleArrayData")) {
            readArrayName(attributes);
        } else if (name.equals("LineString")) {
            Log.d("ChinaHiking", "start LineString---");
            beginRoute();
        } else if (name.equals("LinearRing")) {
            Log.d("ChinaHiking", "start LinearRing---");
            beginRoute();
        }
    }


    @Override
    public void characters(char[] chars, int start, int length) {
        String text = new String(chars, start, length);
        if (textBuffer == null) {
            textBuffer = text;
        } else {
            textBuffer += text;
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startDocument() {
        pendingStatements = new ArrayList<String>();
    }


    /**
     * The first call takes the current clock unless ROUTE_BEGIN_TIME is above 1000, in which case
     * it returns and leaves timestampMillis and timeText unchanged. Later calls add 1 ms, e.g. T,
     * T+1, T+2.
     */
    private void nextTimestamp() {
        long time;
        if (timestampMillis == 0) {
            //the first position uses the current time
            long routeTime = HikingUtils.getPrefLong(activity, "ROUTE_BEGIN_TIME", 0);
            //a route is being recorded, so no time is generated
            if (routeTime > 1000) {
                return;
            } else {
                time = System.currentTimeMillis();
            }

        } else {
            time = timestampMillis + 1;
        }
        timestampMillis = time;

        timeText = timestampFormat.format(time);
        // Opens and widens the route time span just like a when element does.
        if (inRoute && routeBeginTime == null) {
            routeBeginTime = timeText;
            routeEndTime = routeBeginTime;
            Log.i("ChinaHiking", "route begin time:" + timeText);
        }
        if (timeText.compareTo(routeEndTime) > 0) {
            routeEndTime = timeText;
        }
    }

    /**
     * Writes all queued statements; called at the closing kml tag.
     */
    protected void flush() {
        flushTuples();
    }

    /**
     * Number of non-KML entries in a KMZ; stays 0 for a plain KML file.
     */
    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Must be set before a route ends for its value to reach that tRoute row.
     */
    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }
}
