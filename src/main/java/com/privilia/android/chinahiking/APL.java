package com.privilia.android.chinahiking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * Foreground location service: receives the fixes at the interval MainActivity4 passes, saves the
 * points of the route being recorded, announces progress by voice and uploads the live position.
 */
public class APL extends Service {

	private static final String FOREGROUND_CHANNEL_ID = "com.privilia.android.chinahiking.location";
	/** Voice interval steps of pref_voice_frequency, in units of distance; index 0 is off. */
	private static final float[] VOICE_STEPS = {0f, 0.5f, 1f, 2f, 5f, 10f};
	/** Metres per kilometre, mile and nautical mile. */
	private static final float[] UNIT_METERS = {1000f, 1609.34f, 1852f};

	Context context;
	TrackDatabase database;
	CloudClient cloudClient;
	LocalBroadcastManager broadcastManager;
	Intent positionIntent;
	String deviceId;
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;

	TextToSpeech tts;
	AudioManager audioManager;
	AudioFocusListener audioFocusListener;

	long fixTime;
	double fixLatitude, fixLongitude;
	float fixSpeed; // km/h
	float fixAccuracy; // m
	double lastLatitude = 90, lastLongitude; // last kept point; 90 means none since (re)start
	float distanceMeters;
	float locationDistanceInterval;

	long liveBeginTime;
	int liveUploadInterval = -1; // ms
	int liveUploadCount = -1;

	long routeBeginTime, pauseFromTime;
	float routeDistance, maxSpeed;
	int voiceSpeakTimes;

	boolean voiceEnabled;
	long voiceIntervalMillis;
	float voiceIntervalMeters;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("ChinaHiking", "APL:onCreate---");
		context = this;
		database = new TrackDatabase(this);
		try {
			database.open();
		} catch (SQLException e) {
			sendEvent("Exception_openDB_APL");
			Log.e("ChinaHiking", "APL:DB Exception---", e);
		}
		cloudClient = new CloudClient(this);
		deviceId = HikingUtils.getDeviceId(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		positionIntent = new Intent("com.privilia.android.chinahiking.positionDisplay");
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioFocusListener = new AudioFocusListener(this);

		locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationClient = new AMapLocationClient(getApplicationContext());
		locationClient.setLocationListener(new TrackingLocationListener(this));
		MyApplication.locationServiceDestroyed = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showForegroundNotification();
		MyApplication.locationServiceDestroyed = false;

		routeDistance = HikingUtils.getPrefFloat(this, "ROUTE_DISTANCE", 0f);
		maxSpeed = HikingUtils.getPrefFloat(this, "MAX_SPEED", 0f);
		liveUploadInterval = -1;
		liveUploadCount = -1;

		// The interval is in seconds; MainActivity4 passes -1 when it stops the service.
		int interval = intent == null ? 1
				: intent.getIntExtra("com.privilia.android.chinahiking.intentExtraName_locationInterval", 1);
		Log.d("ChinaHiking", "APL:onStartCommand, interval:" + interval);
		if (interval > 0) {
			locationOption.setInterval(interval * 1000L);
			locationClient.setLocationOption(locationOption);
			locationClient.stopLocation();
			locationClient.startLocation();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("ChinaHiking", "APL:onDestroy---");
		locationClient.onDestroy();
		if (tts != null) {
			tts.shutdown();
		}
		if (database != null) {
			database.closeDatabase();
		}
		stopForeground(true);
		MyApplication.locationServiceDestroyed = true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showForegroundNotification() {
		Notification.Builder builder = new Notification.Builder(this);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity4.class), 0);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.apl_notification_text))
				.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			builder.setChannelId(FOREGROUND_CHANNEL_ID);
		}
		startForeground(126, builder.build());
	}

	/**
	 * A fix is kept when its time lies between one day before and ten minutes after the device
	 * clock, and its speed and accuracy are not negative.
	 */
	boolean inRange(long time, float speed, float accuracy) {
		long now = System.currentTimeMillis();
		return time > now - 86400000L && time < now + 600000L && speed >= 0 && accuracy >= 0;
	}

	/**
	 * Minimum distance in metres between two saved points (pref_location_distance_interval).
	 */
	void loadLocationInterval() {
		try {
			locationDistanceInterval = Float.parseFloat(HikingUtils.getDefaultPrefString(context,
					"pref_location_distance_interval", "5"));
		} catch (NumberFormatException e) {
			locationDistanceInterval = 5f;
		}
	}

	/**
	 * pref_voice_frequency is an index into VOICE_STEPS, counted in the chosen distance unit.
	 * Until the first announcement after a reset, the distance and time of the setting change
	 * are the starting point.
	 */
	void loadVoiceSettings() {
		int index = 0;
		try {
			index = Integer.parseInt(HikingUtils.getDefaultPrefString(context, "pref_voice_frequency", "0"));
		} catch (NumberFormatException e) {
		}
		voiceEnabled = index > 0 && index < VOICE_STEPS.length;
		voiceIntervalMillis = 0;
		voiceIntervalMeters = voiceEnabled ? VOICE_STEPS[index] * UNIT_METERS[unitIndex()] : 0f;

		voiceSpeakTimes = HikingUtils.getPrefInt(context, "pref_voice_speak_times", 0);
		if (voiceSpeakTimes == 0) {
			float settingDistance = HikingUtils.getPrefFloat(context, "pref_voice_frequency_setting_distance", 0f);
			long settingTime = HikingUtils.getPrefLong(context, "pref_voice_frequency_setting_time", 0L);
			HikingUtils.setPrefFloat(context, "pref_last_voice_distance", settingDistance <= routeDistance ? settingDistance : 0f);
			HikingUtils.setPrefLong(context, "pref_last_voice_time", Math.max(settingTime, routeBeginTime));
		}
	}

	/**
	 * 0 kilometres, 1 miles, 2 nautical miles, from pref_distance_unit.
	 */
	private int unitIndex() {
		String unit = HikingUtils.getDefaultPrefString(context, "pref_distance_unit", "1");
		if ("2".equals(unit)) return 1;
		if ("3".equals(unit)) return 2;
		return 0;
	}

	/**
	 * @param speed current speed, km/h
	 * @param distance route distance, m
	 * @param duration time since the route began, ms
	 */
	String getVoiceText(float speed, float distance, long duration) {
		int unit = unitIndex();
		DecimalFormat format = new DecimalFormat("##0.0");
		long minutes = duration / 60000;
		return getString(R.string.apl_voice_text,
				format.format(distance / UNIT_METERS[unit]),
				getResources().getStringArray(R.array.apl_distance_units)[unit],
				minutes / 60, minutes % 60,
				format.format(speed * 1000f / UNIT_METERS[unit]),
				getResources().getStringArray(R.array.apl_speed_units)[unit]);
	}

	void recordVoiceData(long time, float distance) {
		HikingUtils.setPrefLong(context, "pref_last_voice_time", time);
		HikingUtils.setPrefFloat(context, "pref_last_voice_distance", distance);
		voiceSpeakTimes++;
		HikingUtils.setPrefInt(context, "pref_voice_speak_times", voiceSpeakTimes);
	}

	/**
	 * Takes the audio focus and starts the speech engine; SpeechInitListener speaks the text once
	 * the engine is ready, and SpeechProgressListener shuts it down when done.
	 */
	void initTts(String text) {
		audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		tts = new TextToSpeech(context, new SpeechInitListener(this, text));
		tts.setOnUtteranceProgressListener(new SpeechProgressListener(this));
	}

	void speakText(String text) {
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ChinaHiking");
	}

	void sendEvent(String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}
}
