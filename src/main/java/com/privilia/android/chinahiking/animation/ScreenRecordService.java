/*
 * Runs a screen recording as a foreground service. Each start command reads the capture grant and
 * the capture settings from the intent extras, obtains a MediaProjection and builds a
 * MediaRecorder that writes MPEG-4 into the app's external files directory. It then mirrors the
 * screen into the recorder's input surface through a virtual display and starts recording. The
 * recorder must be prepared before createVirtualDisplay asks for its surface, so createRecorder
 * runs first. The application-wide recording-stopped flag is cleared once a projection exists and
 * set again if startup throws, and onDestroy releases the display, the recorder and then the
 * projection.
 */
package com.privilia.android.chinahiking.animation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.RoutePhotoActivity2;
import com.privilia.android.chinahiking.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Objects;

public class ScreenRecordService extends Service {

    private static final String TAG = "ChinaHiking";
    private static final String FOREGROUND_CHANNEL_ID = "com.privilia.android.chinahiking.channelid";

    /**
     * These three are created in onStartCommand and released and nulled in onDestroy, so null
     * means not yet created or already released.
     */
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Filled from intent extras and used both as the recorder's video size and as the virtual
     * display size, so captured frames map one to one onto the encoded video.
     */
    private int width;
    private int height;
    private int density;
    private boolean highQuality;
    private boolean recordAudio;
    private String fileName;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service onDestroy");
        // The display is released first so it stops feeding the recorder's surface before the
        // recorder is stopped.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            try {
                // stop() throws a RuntimeException when no valid data was recorded, for example
                // when stopped right after start; catching it lets release() and the projection
                // stop still run.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "mediaRecorder.stop():", e);
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Service onStartCommand() is used, so MediaProjectionManager should be got every time
     *
     * @param intent  the data from Activity
     * @param flags   ignored
     * @param startId ignored
     * @return START_NOT_STICKY, this service will not be restarted when finished
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "SRS: onStartCommand()---");
        // Called first, so the service is already in the foreground before any capture object is
        // created.
        showForegroundNotification();
        // Code and data are the result of the screen capture permission request; the other extras
        // fall back to 720x1280, density 1, high quality and audio on.
        int resultCode = intent.getIntExtra("code", -1);
        Intent data = intent.getParcelableExtra("data");
        width = intent.getIntExtra("width", 720);
        height = intent.getIntExtra("height", 1280);
        density = intent.getIntExtra("density", 1);
        highQuality = intent.getBooleanExtra("quality", true);
        recordAudio = intent.getBooleanExtra("audio", true);
        fileName = intent.getStringExtra("fname");
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        // A null projection means nothing is recorded for this start; only a log entry and an
        // analytics event are produced.
        if (mediaProjection == null) {
            Log.e(TAG, "media projection is null");
            MobclickAgent.onEvent(this, "Null_mediaProjection");
        } else {
            MyApplication.setRecordingStopped(false);
            try {
                // Order matters: the recorder is prepared, the virtual display is bound to its
                // surface, and only then does recording start.
                mediaRecorder = createRecorder();
                virtualDisplay = createVirtualDisplay();
                mediaRecorder.start();
                MobclickAgent.onEvent(this, "Success_videoRecording");
            } catch (Exception e) {
                Log.e(TAG, "Exception in mediaRecorder start---", e);
                MyApplication.setRecordingStopped(true);
                // An IllegalStateException is reported under its own event name and any other
                // exception under a general one; stopSelf then leads to onDestroy, which releases
                // whatever was created.
                MobclickAgent.onEvent(this, e instanceof IllegalStateException ?
                        "Exception_getSurface" : "Exception_videoRecording");
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    private MediaRecorder createRecorder() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        // the order of video and audio settings is important!!!---
        if (recordAudio)
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs its sources set before the output format, and the encoders, size and
        // rates after it.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // The file name comes from the "fname" extra; requireNonNull throws when external storage
        // is unavailable, and that exception reaches the handler in onStartCommand.
        String outputFilePath = Objects.requireNonNull(getExternalFilesDir(null)).getPath() + "/" + fileName;

        mediaRecorder.setOutputFile(outputFilePath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (recordAudio)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);  // audio encode by AAC
        // Bitrate scales with pixel count: 720x1280 gives 921,600 bit/s at 30 fps, and high
        // quality multiplies it by 5 to 4,608,000 bit/s at 60 fps.
        int bitrate = width * height;
        int frameRate = 30;
        if (highQuality) {
            bitrate = bitrate * 5;
            frameRate = 60;
        }
        mediaRecorder.setVideoEncodingBitRate(bitrate);
        mediaRecorder.setVideoFrameRate(frameRate); // frames per second
        // A failure here is only logged and the recorder is still returned; a later getSurface or
        // start on it then throws into onStartCommand's handler.
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            Log.e(TAG, "mediaRecorder.prepare():", e);
        }
        return mediaRecorder;
    }

    private void showForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        // Tapping the notification opens RoutePhotoActivity2.
        Intent notificationIntent = new Intent(this, RoutePhotoActivity2.class);
        PendingIntent intent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(intent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("视频录制")
                .setWhen(System.currentTimeMillis());
        // Notification channels exist from API 26 on; creating a channel with an id that already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel(FOREGROUND_CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder.setChannelId(FOREGROUND_CHANNEL_ID);
        }

        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(125, notification);
    }

    private VirtualDisplay createVirtualDisplay() {
        // Mirrors the screen at the recorder's resolution and density into the recorder's surface,
        // with no callback or handler; mediaRecorder must already be prepared.
        return mediaProjection.createVirtualDisplay("VD",
                width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                mediaRecorder.getSurface(), null, null);
    }

}
