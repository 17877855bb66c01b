/*
 * Holds one GPS sample: position, bearing, speed, time, accuracy and altitude. Each value is set
 * once in the constructor and only read afterwards.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.model.LatLng;

/**
 * data structure for a GPS point
 *
 */
public class TrackPoint {
	private LatLng position;
	private float bearing;
	private float speed;
	private long time; //timestamp
	private float accuracy;
	private float altitude;

	/**
	 * The parameters take accuracy before time, in a different order from the fields, so callers
	 * must pass them in this order.
	 */
	TrackPoint(double sLat, double sLng,
			   float fBearing, float fSpeed,
			   float fAccuracy, long fTime, float mAltitude) {
		position = new LatLng(sLat, sLng);
		bearing = fBearing;
		speed = fSpeed;
		accuracy = fAccuracy;
		time = fTime;
		altitude = mAltitude;
	}

	public float getBearing() {
		return bearing;
	}

	public float getAltitude() {
		return altitude;
	}

	public LatLng getPosition() {
		return position;
	}

	public float getSpeed() {
		return speed;
	}

	public long getTime() {
		return time;
	}
}
