/*
 * Folds each location into one TripStatistics. Every fix updates the times, the last altitude and
 * speed, and the latitude, longitude and elevation values. Distance, grade, elevation gain, moving
 * time, peak speed and calories are added only when the fix is at least minDistance meters from
 * the reference fix, and that fix then becomes the new reference.
 */
package com.privilia.android.chinahiking.stats;

import android.location.Location;

import com.privilia.android.chinahiking.util.EnergyEstimator;

/**
 * Adds the locations of one track into its TripStatistics, and keeps the last altitude and speed.
 */
public class TripTracker {
    private final long trackId;
    private final TripStatistics tripStatistics = new TripStatistics();
    private Location lastLocation;
    private double altitude = Double.NaN;
    private double speed = Double.NaN;

    public TripTracker(long trackId) {
        this.trackId = trackId;
    }

    /**
     * A location closer than minDistance meters to the last one counted only moves the time on.
     */
    public void addLocation(Location location, int minDistance, boolean addCalorie,
                            EnergyEstimator.ActivityType activityType, double weight) {
        long time = location.getTime();
        // A negative start time is taken as unset, so the first fix supplies it.
        if (tripStatistics.getStartTime() < 0) {
            tripStatistics.setStartTime(time);
        }
        tripStatistics.setStopTime(time);
        tripStatistics.setTotalTime(time - tripStatistics.getStartTime());
        altitude = location.getAltitude();
        speed = location.getSpeed();
        tripStatistics.addLatitude(location.getLatitude());
        tripStatistics.addLongitude(location.getLongitude());
        tripStatistics.addElevation(altitude);

        // The first fix only becomes the reference, because there is nothing yet to measure from.
        if (lastLocation == null) {
            lastLocation = location;
            return;
        }
        double distance = lastLocation.distanceTo(location);
        // With minDistance 5, a fix 3 m away is not counted and the reference stays. Small steps
        // therefore add up until the track is 5 m from the reference.
        if (distance < minDistance) {
            return;
        }
        double climb = altitude - lastLocation.getAltitude();
        // The guard covers a zero distance, which minDistance 0 allows. For example, 10 m of climb
        // over 200 m gives 0.05.
        double grade = distance > 0 ? climb / distance : 0;
        tripStatistics.addDistance(distance);
        tripStatistics.addGrade(grade);
        if (climb > 0) {
            tripStatistics.addElevationGain(climb);
        }
        if (speed > 0) {
            // The interval runs from the reference fix, including any fixes skipped in between,
            // and counts only when the current speed is above 0.
            tripStatistics.addMovingTime(time - lastLocation.getTime());
        }
        if (speed > tripStatistics.getMaxSpeed()) {
            tripStatistics.setPeakSpeed(speed);
        }
        if (addCalorie) {
            tripStatistics.addCalorie(EnergyEstimator.estimateCalories(lastLocation, location, grade,
                    weight, activityType));
        }
        lastLocation = location;
    }

    public TripStatistics getTripStatistics() {
        return tripStatistics;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getSpeed() {
        return speed;
    }
}
