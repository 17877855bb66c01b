/*
 * Handles each AMap location fix for the APL tracker. It drops null, failed, out-of-range and
 * near-(0,0) fixes and stores the rest in tracker fields. While a live broadcast is active, it
 * uploads the position at most once per interval. During an unpaused route, it adds the distance
 * from the previous point to the route total, tracks max speed, saves the point and may trigger
 * speech by time or distance. State lives in APL fields and shared preferences, and a lastLatitude
 * of 89.99999 or more means there is no previous point. Accepted fixes are broadcast unless
 * skipped as too close.
 */
package com.privilia.android.chinahiking;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.privilia.android.chinahiking.bean.LocationBean;

class TrackingLocationListener implements AMapLocationListener {
	final APL tracker;

	TrackingLocationListener(APL tracker) {
		this.tracker = tracker;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location == null) {
			Log.d("ChinaHiking", "Location error:No location---");
			return;
		} else if (location.getErrorCode() != 0) {
			// 定位出错
			Log.d("ChinaHiking", "Location error:" + location.getErrorCode() + "," + location.getErrorInfo());
			return;
		}

		this.tracker.fixTime = location.getTime();
		this.tracker.fixLatitude = location.getLatitude(); // 获取纬度
		this.tracker.fixLongitude = location.getLongitude(); // 获取经度
		// getSpeed is metres per second, and times 3.6 gives km/h; for example, 2.5 m/s becomes 9
		// km/h.
		this.tracker.fixSpeed = location.getSpeed() * 3.6f;
		this.tracker.fixAccuracy = location.getAccuracy();

		String timeText = HikingUtils.formatTimestamp(this.tracker.fixTime, 19);
		// The fix fields are already overwritten at this point, even when inRange rejects the fix
		// and it is dropped.
		if (!this.tracker.inRange(this.tracker.fixTime, this.tracker.fixSpeed, this.tracker.fixAccuracy)) {
			Log.e("ChinaHiking", "APL:error location time:" + timeText);
			return;
		}

		// No latitude or longitude information. The point is ignored.
		if (Math.abs(this.tracker.fixLatitude) < 0.01 && Math.abs(this.tracker.fixLongitude) < 0.01) {
			Log.e("ChinaHiking", "APL:error location time:" + timeText);
			return;
		}
		// The position is saved only after the fix passes both validity checks.
		HikingUtils.saveCurrentPosition(this.tracker.context, location);
		// ---------------- Location changed -----------------
		// Live broadcast: upload the location once per interval
		this.tracker.liveBeginTime = HikingUtils
				.getPrefLong(this.tracker.context, "pref_live_broadcast_begin_time", 0);
		// A begin time above 10000 marks an active live broadcast; the default 0 means none.
		if (this.tracker.liveBeginTime > 10000) {
			// -1 means the value is not loaded yet. The interval preference is in seconds (default
			// 60) and is cached in milliseconds.
			if (this.tracker.liveUploadInterval == -1)
				this.tracker.liveUploadInterval = HikingUtils.getPrefInt(this.tracker.context, "pref_live_broadcast_interval", 60) * 1000;
			if (this.tracker.liveUploadCount == -1)
				this.tracker.liveUploadCount = HikingUtils.getPrefInt(this.tracker.context, "pref_live_broadcast_number", 0);
			// Uploads when elapsed time divided by the interval has reached the number of uploads
			// done. With interval 60000 and 130000 ms elapsed, the quotient is 2; with count 2 it
			// uploads and count becomes 3, so the next upload waits until 180000 ms.
			if (!((System.currentTimeMillis() - this.tracker.liveBeginTime) / this.tracker.liveUploadInterval < this.tracker.liveUploadCount)) {
				this.tracker.liveUploadCount++;
				// Persisting the count lets a tracker whose cached count is -1 resume from it
				// rather than from zero.
				HikingUtils.setPrefInt(this.tracker.context, "pref_live_broadcast_number", this.tracker.liveUploadCount);
				Log.d("ChinaHiking", "Live broadcast: upload location---");
				this.tracker.cloudClient.uploadLivePosition(this.tracker.deviceId, this.tracker.liveBeginTime, new LocationBean(location.getLatitude(),
						location.getLongitude(), location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy(),
						location.getTime()));
			}
		}

		// Both values are re-read from preferences on every fix.
		this.tracker.routeBeginTime = HikingUtils.getPrefLong(this.tracker.context, "ROUTE_BEGIN_TIME", 0);
		this.tracker.pauseFromTime = HikingUtils.getPrefLong(this.tracker.context, "PAUSE_FROM_TIME", 0);

		// While idle, the route totals and voice counter are reset, so a new route starts from
		// zero.
		if (this.tracker.routeBeginTime == 0) {
			// No route is being recorded.
			this.tracker.routeDistance = 0;
			this.tracker.maxSpeed = 0;
			this.tracker.voiceSpeakTimes = 0;
		} else {
			// Valid latitudes stay below 90, so setting 90 while paused makes the first fix after
			// resuming skip the distance step. That way no distance is counted across the pause,
			// and that fix only becomes the new previous point.
			if (this.tracker.pauseFromTime > 0) {
				this.tracker.lastLatitude = 90; // Regard this is restart
				// Paused, just notify the location changes
				this.tracker.positionIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_position", location); // 获取位置封装到方法的类中
				this.tracker.broadcastManager.sendBroadcast(this.tracker.positionIntent);
				return;
			} else if (this.tracker.lastLatitude < 89.99999) {
				// It's now the second valid location after start a route
				this.tracker.distanceMeters = HikingUtils.distanceMeters(this.tracker.lastLatitude, this.tracker.lastLongitude,
						this.tracker.fixLatitude, this.tracker.fixLongitude);
				// The interval is reloaded on every fix, so a changed setting applies at once; 0
				// turns the minimum-distance filter off.
				this.tracker.loadLocationInterval();
				// Too close to the last saved point: skip it
				if (this.tracker.locationDistanceInterval != 0 && this.tracker.locationDistanceInterval > this.tracker.distanceMeters) {
					// Returning here leaves lastLatitude/lastLongitude untouched, so distance
					// keeps being measured from the last saved point, and no broadcast is sent.
					return;
				}
					
				this.tracker.routeDistance += this.tracker.distanceMeters;
				// Running totals are written to preferences after each accepted point.
				HikingUtils.setPrefFloat(this.tracker.context, "ROUTE_DISTANCE", this.tracker.routeDistance);
				if (this.tracker.fixSpeed > this.tracker.maxSpeed) {
					this.tracker.maxSpeed = this.tracker.fixSpeed;
					HikingUtils.setPrefFloat(this.tracker.context, "MAX_SPEED", this.tracker.maxSpeed);
				}

				// Save the location to the database
				if (this.tracker.database != null && this.tracker.database.isDatabaseOpen()) {
					this.tracker.database.savePosition(location);
				} else {
					this.tracker.sendEvent("Error_NoDB_APL");
					Log.e("ChinaHiking", "------DB not open while saving----");
				}
					
				// Voice settings are reloaded for each point. A positive time interval takes
				// precedence, and the distance interval applies only when the time interval is not
				// positive.
				this.tracker.loadVoiceSettings();
				if (this.tracker.voiceEnabled) {
					String voiceText = this.tracker.getVoiceText(
							this.tracker.fixSpeed, 
							this.tracker.routeDistance,
							this.tracker.fixTime
									- this.tracker.routeBeginTime);
					if (this.tracker.voiceIntervalMillis > 0) {
						long last_voice_time = HikingUtils.getPrefLong(this.tracker.context,
								"pref_last_voice_time", 0);
						// Worked example: with a 300000 ms interval and the last speech at 600000,
						// a fix at 900000 speaks.
						if ((this.tracker.fixTime - last_voice_time) >= this.tracker.voiceIntervalMillis) {
							Log.d("ChinaHiking", "Now speak(time):" + voiceText);
							this.tracker.initTts(voiceText);
							this.tracker.recordVoiceData(this.tracker.fixTime,this.tracker.routeDistance);
						}
					} else if (this.tracker.voiceIntervalMeters > 0) {
						float lastVoiceDis = HikingUtils.getPrefFloat(this.tracker.context,
								"pref_last_voice_distance", 0);
						// Worked example: with the last speech at 1000 m and a 500 m interval,
						// speaking happens once routeDistance reaches 1500 m.
						if ((this.tracker.routeDistance - lastVoiceDis) >= this.tracker.voiceIntervalMeters) {
							Log.d("ChinaHiking", "Now speak(distance):" + voiceText);
							this.tracker.initTts(voiceText);
							this.tracker.recordVoiceData(this.tracker.fixTime,this.tracker.routeDistance);
						}
					}
				}
			}
		}
		// Only fixes that reach this point become the start of the next distance step.
		this.tracker.lastLatitude = this.tracker.fixLatitude;
		this.tracker.lastLongitude = this.tracker.fixLongitude;

		// The shared positionIntent is reused; the extra is overwritten with the latest raw
		// location before each broadcast.
		this.tracker.positionIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_position", location); // 获取位置封装到方法的类中
		this.tracker.broadcastManager.sendBroadcast(this.tracker.positionIntent);
	}
}
