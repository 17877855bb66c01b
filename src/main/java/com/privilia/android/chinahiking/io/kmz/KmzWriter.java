/*
 * Packs a recorded route into a KMZ archive: a zip holding one "doc.kml" entry followed by the
 * photos taken during the route, each under "images/". Route name, description and time span are
 * copied from MyApplication.currentRoute at construction, and the zip goes either to a new file
 * under the external storage directory or to a stream the caller supplies. startWriteTask runs the
 * work on a background thread, where writeKmlBody emits header, marker folder, track folder and
 * footer through the shared PrintWriter before the photos are appended. Progress text and
 * completion are passed back to whichever known activity type created the writer.
 */
package com.privilia.android.chinahiking.io.kmz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.bean.LocationBean;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.util.TimeUtils;
import com.privilia.android.chinahiking.entrance.RouteListActivity;
import com.privilia.android.chinahiking.io.sync2.SyncAndRestoreActivity;
import com.privilia.android.chinahiking.record.MainActivity4;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class writes a given route as kmz file. The kmz file is saved to
 * external storage or written to a given output stream.
 */
public class KmzWriter {
    /**
     * Stays null until the background task opens the "doc.kml" entry; the public write methods
     * check it and do nothing while it is null, while the private helpers assume it is set.
     */
    public PrintWriter writer;
    /**
     * Wraps either the file stream or the caller's stream; closing it at the end of the task also
     * closes that underlying stream.
     */
    public ZipOutputStream zipStream;
    /**
     * Full file path in file mode, but only the bare file name in stream mode; it prefixes every
     * progress message either way.
     */
    public String kmzPath;

    /**
     * Together with endTime, this bounds the queries for markers, track locations and photos, so
     * only data recorded inside the route's time span is exported.
     */
    public long beginTime;
    public long endTime;

    /**
     * Used only to query the photos taken between beginTime and endTime.
     */
    public ContentResolver contentResolver;

    /**
     * Computed once when the class loads, so every writer in the process uses the same export
     * directory.
     */
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    private static final String kmzDir = externalStorageDir + "/chinahiking/";

    private ArrayList<Integer> integerBuffer = new ArrayList<>();
    private ArrayList<Integer> integerBuffer2 = new ArrayList<>();
    private ArrayList<Integer> integerBuffer3 = new ArrayList<>();

    /**
     * Supplies localized strings for marker and folder names and receives progress and completion
     * callbacks; its runtime type decides which callbacks happen.
     */
    private Activity activity;
    // 要写入文件的目标KMZ
    private boolean writeToFile;

    private int screenState;
    private String routeName;
    private String routeDesc;

    /**
     * Source of the markers and filtered track locations written into the KML.
     */
    private TrackDatabase dataSource;

    /**
     * Opened in the file-mode constructor and wrapped by zipStream, which closes it.
     */
    private FileOutputStream fileStream;
    private ProgressDialog progressDialog;

    /**
     * 将指定的路线路点导出为文件： Environment.getExternalStorageDirectory()/chinahiking/
     */
    public KmzWriter(Activity activity, TrackDatabase db) {
        // Requires MyApplication.currentRoute to be set, because all route fields are read from it
        // here.
        this.activity = activity;
        this.contentResolver = activity.getContentResolver();
        this.dataSource = db;
        writeToFile = true;

        progressDialog = null;

        this.screenState = MyApplication.screenState;
        this.routeName = MyApplication.currentRoute.getRouteName();
        this.routeDesc = MyApplication.currentRoute.getRouteDesc();
        this.beginTime = MyApplication.currentRoute.getBeginTime();
        this.endTime = MyApplication.currentRoute.getEndTime();
        // Builds the name from routeName and beginTime, so both must be assigned before this call.
        this.kmzPath = createKmzPath();
        Log.d("ChinaHiking", "kmz path=" + kmzPath);
        try {
            // If the file cannot be created, for example because the directory is missing, a toast
            // is shown and the constructor returns with zipStream left null.
            fileStream = new FileOutputStream(kmzPath);
        } catch (FileNotFoundException e) {
            Toast.makeText(activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        zipStream = new ZipOutputStream(fileStream);
    }

    /**
     * 将指定的路线路点导出到给定的输出流
     */
    public KmzWriter(Activity activity, TrackDatabase db, OutputStream outputStream) {
        // Stream mode: nothing is written to storage, and the caller's stream receives the whole
        // zip and is closed by this writer when the task ends.
        this.activity = activity;
        this.contentResolver = activity.getContentResolver();
        this.dataSource = db;
        writeToFile = false;

        progressDialog = null;

        this.routeName = MyApplication.currentRoute.getRouteName();
        this.routeDesc = MyApplication.currentRoute.getRouteDesc();
        this.beginTime = MyApplication.currentRoute.getBeginTime();
        this.endTime = MyApplication.currentRoute.getEndTime();

        this.kmzPath = buildFileName();  // 用于显示消息
        this.zipStream = new ZipOutputStream(outputStream);
    }

    /**
     * 创建kmz文件名
     */
    private String buildFileName() {
        // The name is the route name, an underscore, a 14-digit local-time stamp from year down to
        // second, then ".kmz"; two exports of the same route therefore share a name and the later
        // file replaces the earlier one.
        Date startDate = new Date(this.beginTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String fileFirstSegment = this.routeName + dateFormat.format(startDate);
        return fileFirstSegment + ".kmz";
    }

    /**
     * 获取kmz文件路径名
     */
    private String createKmzPath() {
        // mkdir creates only the last directory level and its result is not checked; a failure
        // shows up later as the FileNotFoundException caught in the constructor.
        File dir = new File(kmzDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        return kmzDir + buildFileName();
    }


    /**
     * 开始定义播放的轨迹kml内容
     */
    public void startGxTrack() {
        // Opens the gx:Track that holds the timed samples; it must come after startTrack and
        // before any writeWhen or writeCoord call.
        if (writer != null) {
            writer.println("<gx:Track>");
        }
    }

    // 迭代写各个坐标点时用
    public void writeCoord(float latitude, float longitude, float altitude) {
        // KML puts longitude first and separates the values with spaces, so latitude 39.9,
        // longitude 116.4, altitude 50.0 prints as "<gx:coord>116.4 39.9 50.0</gx:coord>".
        if (writer != null) {
            writer.println("<gx:coord>" +
                    longitude +
                    " " +
                    latitude +
                    " " +
                    altitude +
                    "</gx:coord>");
        }
    }

    /**
     * 结束轨迹点的坐标集合
     */
    public void endTrack(float latitude, float longitude, float altitude, long locationTime) {
        // Closes the MultiTrack and the "tour" Placemark opened by startTrack, then writes the end
        // marker as its own Placemark, so that marker sits beside the track inside the folder
        // rather than inside it.
        if (writer != null) {
            writer.println("</gx:MultiTrack>");
            // finish this placemark
            writer.println("</Placemark>");
            writePlacemark(
                    activity.getString(R.string.marker_route_end),
                    "",
                    "",
                    "end",
                    latitude,
                    longitude,
                    locationTime);
        }
    }

    /**
     * 轨迹关联的时间戳
     *
     * @param locationTime
     */
    public void writeWhen(long locationTime) {
        // Each timestamp is paired by position with a gx:coord written later, so the number of
        // writeWhen calls must match the number of writeCoord calls inside one gx:Track.
        if (writer != null) {
            // when
            writer.println("<when>" + TimeUtils.formatMillis(locationTime) + "</when>");
        }
    }


    /**
     * folder将标记与运动轨迹折叠分组
     *
     * @param name
     */
    public void startFolder(String name) {
        // Leaves the Folder open; endFolder must be called after its contents to keep the document
        // well formed.
        if (writer != null) {
            writer.println("<Folder>" + "<name>" + TimeUtils.wrapInCdata(name) + "</name>");
            writer.println("<open>1</open>");
        }
    }

    /**
     * 开始轨迹的描述：先写起点标记，再打开 id 为 tour 的 Placemark 和 gx:MultiTrack
     *
     * @param name
     * @param locationTime
     */
    public void startTrack(String name, float latitude, float longitude, float altitude, long locationTime) {
        // The start marker is written first, so it stays outside the "tour" Placemark; the
        // MultiTrack opened here is closed by endTrack.
        if (writer != null) {
            // 路线的起始点标记
            writePlacemark(
                    activity.getString(R.string.marker_route_start),
                    "",
                    "",
                    "start",
                    latitude,
                    longitude,
                    locationTime);
            writer.println("<Placemark id=\"tour\">");
            writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
            writer.println("<description></description>");
            // Refers to the "track" style that writeHeader defines, so the header must already be
            // written.
            writer.println("<styleUrl>#track</styleUrl>");
            writer.println("<gx:MultiTrack>");
            // Absolute mode places each point at its recorded altitude rather than on the terrain.
            writer.println("<altitudeMode>absolute</altitudeMode>");
            writer.println("<gx:interpolate>0</gx:interpolate>");
        }
    }

    /**
     * Defines the line and icon style that the track Placemark uses through "#track"; it has no
     * null check and is reached only from writeHeader.
     */
    private void writeTrackStyle() {
        writer.println("<Style id=\"track\">");
        writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
        writer.println("<IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png" +
                "</href></Icon>");
        writer.println("</IconStyle>");
        writer.println("</Style>");
    }

    /**
     * 定义文件结构
     */
    public void writeHeader(String name, String desc) {
        // Opens the kml and Document elements and leaves them open for writeFooter; it also
        // defines every style id that later styleUrl values refer to.
        if (writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
            writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
            writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
            writer.println("<Document>");
            writer.println("<open>1</open>");
            writer.println("<visibility>1</visibility>");
            writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
            writer.println("<description>" + TimeUtils.wrapInCdata(desc) + "</description>");
            writer.println("<atom:author><atom:name>" +
                    TimeUtils.wrapInCdata("Created by My Tracks from Jordan Lee") +
                    "</atom:name></atom:author>");
            // write tracking style
            writeTrackStyle();
            // write marker style
            writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
            writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
            writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
            writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
            // write schema
            writer.println("<Schema id=\"schema\">");
            writeSimpleArrayField("power", activity.getString(R.string.description_sensor_power));
            writeSimpleArrayField("cadence", activity.getString(R.string.description_sensor_cadence));
            writeSimpleArrayField("heart_rate", activity.getString(R.string.description_sensor_heart_rate));
            writer.println("</Schema>");
        } else {
            // Only logged; with a null writer no output is produced, and the caller goes on.
            Log.e("ChinaHiking", "printWriter == null");
        }
    }


    public void startWriteTask() {
        // A private single-thread executor runs the task, so it does not wait behind other
        // AsyncTasks on the default executor.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);

        WriteKmzTask task = new WriteKmzTask();
        task.executeOnExecutor(executor);
        // shutdown rejects new work but lets the already submitted task finish, after which the
        // thread ends.
        executor.shutdown();
    }

    /**
     * doInBackground runs on the executor thread, while onProgressUpdate and onPostExecute run on
     * the main thread, so only those two touch the activity.
     */
    class WriteKmzTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            Log.d("ChinaHiking", "WriteKmzTask-doInBackground()------");
            try {
                // write header
                publishProgress(kmzPath + "\n" + "write kmz file---");
                ZipEntry zipEntry = new ZipEntry("doc.kml");
                zipStream.putNextEntry(zipEntry);
                // The PrintWriter buffers text, so writeKmlBody flushes it before closeEntry;
                // otherwise buffered KML would be pushed into the zip after the entry is closed.
                writer = new PrintWriter(zipStream);

                // write kml
                writeKmlBody();
                zipStream.closeEntry();

                // write photo
                Log.d("ChinaHiking", "begin to write photo files ");
                // Photos are chosen by time taken, not by location, so any photo shot during the
                // route's time span is included.
                ArrayList<PhotoBean> photos = HikingUtils.queryPhotos(contentResolver, beginTime, endTime);
                if (photos != null) {
                    int photoCount = photos.size();
                    Log.d("ChinaHiking", "photo count=" + photoCount);
                    // write each photo
                    for (int i = 0; i < photoCount; i++) {
                        PhotoBean photo = photos.get(i);
                        String photoPath = photo.getPath();
                        publishProgress(kmzPath + "\n" + "write photo: " + String.valueOf(i + 1) + "-" + photoCount);
                        writePhoto(zipStream, photoPath);
                    }
                } else {
                    Log.d("ChinaHiking", "No photoes!----");
                }
                publishProgress(kmzPath + "\n" + "Done.");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ChinaHiking", "IO Exception when writing kmz file", e);
            } finally {
                // Closing the zip writes its central directory; without it the archive cannot be
                // read, which is why it also runs on failure.
                if (zipStream != null)  {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                        Log.e("ChinaHiking", "unable to close kmz output stream.");
                    }
                }
                // any other failure is swallowed as well
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... progresses) {
            Log.d("ChinaHiking", "KmzWriter-onProgressUpdate():" + progresses[0]);
            // Runs on the main thread, so showMessage can update views directly.
            showMessage(progresses[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Called after doInBackground returns, whether or not writing succeeded.
            onWriteFinished();
        }
    }

    /**
     * 写单个文件到zipStream
     *
     * @param zipStream
     * @param pathname
     * @throws IOException
     */
    public void writePhoto(ZipOutputStream zipStream, String pathname) throws IOException {
        // The entry is opened before the source file is read, so a missing or unreadable photo
        // still leaves an empty or partial entry in the archive.
        Log.d("ChinaHiking", "begin to write photo to kmz:" + pathname);
        File file = new File(pathname);
        String entryName = "images" + File.separator + baseName(pathname);
        ZipEntry zipEntryPhoto = new ZipEntry(entryName);
        zipStream.putNextEntry(zipEntryPhoto);
        FileInputStream photoStream = null;
        try {
            photoStream = new FileInputStream(file);
            int count;
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of file; a read error stops the
            // copy and is only logged.
            while ((count = photoStream.read(buf)) != -1) {
                zipStream.write(buf, 0, count);
            }
        } catch (FileNotFoundException e) {
            Log.e("ChinaHiking", "File not found:" + pathname, e);
        } catch (IOException e) {
            Log.e("ChinaHiking", "IOException", e);
        } finally {
            if (photoStream != null) {
                // An IOException from close propagates to the caller and ends the remaining photo
                // writes.
                photoStream.close();
            }
        }
        // Each photo must close its entry before the next putNextEntry, so entries stay separate.
        zipStream.closeEntry();
        Log.d("ChinaHiking", "end to write photo----.");
    }

    /**
     * 用于在kmz file中关联的图片名称
     *
     * @param path
     * @return
     */
    private String baseName(String path) {
        // Keeps the text after the last separator, so "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
        // with no separator yields lastIndexOf -1 and the whole string is returned.
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    /**
     * 写关联标记图标的Style
     */
    private void writeIconStyle(String id, String iconUrl, int scale, int hotSpot) {
        // Like the other private helpers, it writes without checking writer and relies on
        // writeHeader's null check.
        writer.println("<Style id=\"" + id + "\"><IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>" + iconUrl + "</href></Icon>");
        writer.println("<hotSpot x=\"" + scale + "\" y=\"" + hotSpot +
                "\" xunits=\"pixels\" yunits=\"pixels\"/>");
        writer.println("</IconStyle></Style>");
    }

    /**
     * kml中定义相关标记的属性信息
     *
     * @param name         标记文字
     * @param type
     * @param desc         标记的描述文字
     * @param style        标记样式
     * @param latitude     纬度
     * @param longitude    经度
     * @param locationTime 时间
     */
    private void writePlacemark(
            String name,
            String type,
            String desc,
            String style,
            float latitude,
            float longitude,
            long locationTime) {
        // Written as a self-contained Placemark with a timestamp and a single point; coordinates
        // are longitude then latitude with a comma and no altitude, for example "116.4,39.9".
        writer.println("<Placemark>");
        writer.println("<name>" + TimeUtils.wrapInCdata(name) + "</name>");
        writer.println("<description>" + TimeUtils.wrapInCdata(desc) + "</description>");
        writer.println("<TimeStamp><when>" + TimeUtils.formatMillis(locationTime) + "</when></TimeStamp>");
        writer.println("<styleUrl>#" + style + "</styleUrl>");
        writeExtendedData(type);
        writer.println("<Point>");
        writer.println("<coordinates>" + String.valueOf(longitude) + "," +
                String.valueOf(latitude) + "</coordinates>");
        writer.println("</Point>");
        writer.println("</Placemark>");
    }

    private void writeExtendedData(String data) {
        // Null or empty data writes nothing, so the ExtendedData block appears only when a
        // non-empty type is given.
        if (data != null && !data.equals("")) {
            writer.println("<ExtendedData>");
            writer.println("<Data name=\"type\"><value>" + TimeUtils.wrapInCdata(data) +
                    "</value></Data>");
            writer.println("</ExtendedData>");
        }
    }

    private void writeSimpleArrayField(String name, String displayName) {
        // Each field is typed int and carries a localized displayName wrapped in CDATA.
        writer.println("<gx:SimpleArrayField name=\"" + name + "\" type=\"int\">");
        writer.println("<displayName>" +
                TimeUtils.wrapInCdata(displayName) +
                "</displayName>");
        writer.println("</gx:SimpleArrayField>");
    }

    /**
     * Closes the gx:Track and must come before endTrack, which closes the enclosing MultiTrack.
     */
    public void endGxTrack() {
        if (writer != null) {
            writer.println("</gx:Track>");
        }
    }

    /**
     * 结束轨迹点的运动定义部分
     */
    public void endFolder() {
        if (writer != null) {
            writer.println("</Folder>");
        }
    }


    /**
     * Closes the Document and kml elements opened by writeHeader, and must be the last thing
     * written to doc.kml.
     */
    public void writeFooter() {
        if (writer != null) {
            writer.println("</Document>");
            writer.println("</kml>");
        }
    }

    /**
     * Must run after writer is assigned, because the final flush is not guarded against null.
     */
    public void writeKmlBody() {
        Log.d("ChinaHiking", "Now begin to write kml in kmz file---");
        writeHeader(this.routeName, this.routeDesc);
        Log.d("ChinaHiking", "1. header finished---");

        // write markers
        List<MarkerBean> markerList = dataSource.getMarkersByTime(beginTime, endTime);
        // When no markers fall inside the route's time span, no markers folder is written at all.
        if (markerList.size() > 0) {
            // 将标记按文件夹折叠起来
            startFolder(activity.getString(R.string.markers));
            // markers定义
            for (int i = 0; i < markerList.size(); i++) {
                MarkerBean markerBean = markerList.get(i);
                // Marker coordinates are stored as doubles and narrowed to float here, the same as
                // the track points.
                writePlacemark(
                        markerBean.getTitle(),
                        "",
                        "",
                        "waypoint",
                        (float) markerBean.getLatitude(),
                        (float) markerBean.getLongitude(),
                        markerBean.getMakeTime());
            }
            // 结束标记的文件夹折叠
            endFolder();
        }

        Log.d("ChinaHiking", "2. markers finished---");

        // write locations
        List<LocationBean> locationBeans = dataSource.getTrackLocationBeans(beginTime, endTime, MyApplication.currentRoute.getSpeedThreshold());
        int locationBeansSize = locationBeans.size();
        // With no locations, the track folder, the start and end markers and the gx:Track are all
        // left out, and the file holds only the header, any markers and the footer.
        if (locationBeansSize > 0) {
            // 将tracks等定义的运动轨迹按文件夹折叠
            startFolder(activity.getString(R.string.tracks));

            // 开始轨迹运动的描述
            LocationBean firstLocation = locationBeans.get(0);
            startTrack(
                    routeName,
                    (float) firstLocation.getLatitude(),
                    (float) firstLocation.getLongitude(),
                    (float) firstLocation.getAltitude(),
                    firstLocation.getLocationTime()
            );

            // 开始定义播放的轨迹kml内容
            startGxTrack();
            // 循环定义轨迹关联的时间
            for (int i = 0; i < locationBeansSize; i++) {
                LocationBean locationBean = locationBeans.get(i);
                writeWhen(locationBean.getLocationTime());
            }
            // 循环定义各个坐标点
            for (int i = 0; i < locationBeansSize; i++) {
                LocationBean locationBean = locationBeans.get(i);
                writeCoord(
                        (float) locationBean.getLatitude(),
                        (float) locationBean.getLongitude(),
                        (float) locationBean.getAltitude());
            }
            // 结束播放的轨迹kml内容
            endGxTrack();

            // 结束轨迹点的坐标集合部分
            LocationBean lastLocation = locationBeans.get(locationBeansSize - 1);
            endTrack(
                    (float) lastLocation.getLatitude(),
                    (float) lastLocation.getLongitude(),
                    (float) lastLocation.getAltitude(),
                    lastLocation.getLocationTime()
            );

            // 结束tracks等定义的运动轨迹部分的文件夹折叠
            endFolder();
        }

        Log.d("ChinaHiking", "3. locations finished---");
        // footer
        writeFooter();
        // Pushes the PrintWriter's buffer into the zip entry so that doInBackground can close the
        // entry with all the KML in it.
        writer.flush();
        Log.d("ChinaHiking", "End of writing kml in kmz.---");
    }

    /**
     * 把写入进度消息交给当前界面显示
     *
     * @param msg
     */
    private void showMessage(final String msg) {
        // Activities of other types get the log line only, and MainActivity4 is given nothing to
        // display.
        Log.d("ChinaHiking", msg);
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).showProgress(msg);
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).showProgress(msg);
        } else if (activity instanceof MainActivity4) {
        } else if (activity instanceof SyncAndRestoreActivity) {
            ((SyncAndRestoreActivity) activity).setProgressTexts(msg, "");
        }
    }

    /**
     * 写完成后关闭进度显示
     */
    private void onWriteFinished () {
        // RouteListActivity hides its progress display and RoutePhotoActivity2 gets onRouteDrawn;
        // the other types receive no call.
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).hideProgress();
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).onRouteDrawn();
        } else if (activity instanceof MainActivity4) {
            // do nothing
        } else if (activity instanceof SyncAndRestoreActivity) {
            // do nothing
        }
    }


}
