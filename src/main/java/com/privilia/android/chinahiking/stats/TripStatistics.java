/*
 * Accumulates summary figures for a recorded trip: sums for distance, times, elevation gain and
 * calories, min/max ranges for latitude, longitude, elevation and grade, and a peak speed.
 * Recording code feeds it through the add and set methods. merge folds in another trip's figures,
 * the copy constructor duplicates one, and the Parcelable methods carry it between components.
 * writeToParcel and createFromParcel must keep the same field order, because values are read back
 * by position.
 */
package com.privilia.android.chinahiking.stats;

import android.os.Parcel;
import android.os.Parcelable;

public class TripStatistics implements Parcelable {
    /**
     * Android finds this creator by the name CREATOR when it rebuilds instances from a Parcel.
     */
    public static final TripStatisticsCreator CREATOR = new TripStatisticsCreator();
    private double calorie = 0.0d;
    private double elevationGain;
    private final ValueRange elevationRange = new ValueRange();
    private final ValueRange gradeRange = new ValueRange();
    private final ValueRange latitudeRange = new ValueRange();
    private final ValueRange longitudeRange = new ValueRange();
    /**
     * getAverageSpeed divides this by 1000, so it is treated as milliseconds.
     */
    private long movingTime;
    private double peakSpeed;
    /**
     * -1 marks an unset start or stop time; merge relies on this for both fields.
     */
    private long startTime = -1;
    private long stopTime = -1;
    private double totalDistance;
    private long totalTime;

    /**
     * The add methods for distance, times, gain and calories accumulate sums, while the add
     * methods for elevation, grade, latitude and longitude widen a min/max range instead.
     */
    public void addCalorie(double value) {
        this.calorie += value;
    }

    public void addDistance(double value) {
        this.totalDistance += value;
    }

    public void addElevation(double value) {
        this.elevationRange.update(value);
    }

    public void addElevationGain(double value) {
        this.elevationGain += value;
    }

    public void addGrade(double value) {
        this.gradeRange.update(value);
    }

    public void addLatitude(double value) {
        this.latitudeRange.update(value);
    }

    public void addLongitude(double value) {
        this.longitudeRange.update(value);
    }

    public void addMovingTime(long time) {
        this.movingTime += time;
    }

    /**
     * Gives distance per second of moving time, and returns 0 when moving time is 0 instead of
     * dividing by zero. For example, 1500 over 600000 ms gives 2.5.
     */
    public double getAverageSpeed() {
        if (this.movingTime == 0) {
            return 0.0d;
        }
        return this.totalDistance / (this.movingTime / 1000.0d);
    }

    public double getCalorie() {
        return this.calorie;
    }

    public double getElevationGain() {
        return this.elevationGain;
    }

    public double getMaxElevation() {
        return this.elevationRange.getMax();
    }

    public double getMaxGrade() {
        return this.gradeRange.getMax();
    }

    public double getMaxLatitude() {
        return this.latitudeRange.getMax();
    }

    public double getMaxLongitude() {
        return this.longitudeRange.getMax();
    }

    /**
     * Never below the average speed, so a trip with no peak set still reports its average here.
     */
    public double getMaxSpeed() {
        return Math.max(this.peakSpeed, getAverageSpeed());
    }

    public double getMinElevation() {
        return this.elevationRange.getMin();
    }

    public double getMinGrade() {
        return this.gradeRange.getMin();
    }

    public double getMinLatitude() {
        return this.latitudeRange.getMin();
    }

    public double getMinLongitude() {
        return this.longitudeRange.getMin();
    }

    public long getMovingTime() {
        return this.movingTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getStopTime() {
        return this.stopTime;
    }

    public double getTotalDistance() {
        return this.totalDistance;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    /**
     * Sums add, peak speed takes the larger value, and times follow the rules below; the other
     * trip is read only and left unchanged.
     */
    public void merge(TripStatistics tripStatistics) {
        // A start time of -1 on either side is skipped, so the merged start keeps any real value.
        this.startTime = this.startTime == -1 ? tripStatistics.startTime : tripStatistics.startTime == -1 ? this.startTime : Math.min(this.startTime, tripStatistics.startTime);
        // A plain max works because -1 loses to any real stop time; when both sides are unset, the
        // result stays -1.
        this.stopTime = Math.max(this.stopTime, tripStatistics.stopTime);
        // totalTime is summed rather than recomputed from the merged start and stop, so gaps
        // between trips are not counted.
        this.totalDistance += tripStatistics.totalDistance;
        this.totalTime += tripStatistics.totalTime;
        this.movingTime += tripStatistics.movingTime;
        // A range is widened only when the other trip's range has data, by feeding its min and max
        // in as two points, so an empty range contributes nothing.
        if (tripStatistics.latitudeRange.hasData()) {
            this.latitudeRange.update(tripStatistics.latitudeRange.getMin());
            this.latitudeRange.update(tripStatistics.latitudeRange.getMax());
        }
        if (tripStatistics.longitudeRange.hasData()) {
            this.longitudeRange.update(tripStatistics.longitudeRange.getMin());
            this.longitudeRange.update(tripStatistics.longitudeRange.getMax());
        }
        this.peakSpeed = Math.max(this.peakSpeed, tripStatistics.peakSpeed);
        if (tripStatistics.elevationRange.hasData()) {
            this.elevationRange.update(tripStatistics.elevationRange.getMin());
            this.elevationRange.update(tripStatistics.elevationRange.getMax());
        }
        this.elevationGain += tripStatistics.elevationGain;
        if (tripStatistics.gradeRange.hasData()) {
            this.gradeRange.update(tripStatistics.gradeRange.getMin());
            this.gradeRange.update(tripStatistics.gradeRange.getMax());
        }
        this.calorie += tripStatistics.calorie;
    }

    public void setPeakSpeed(double value) {
        this.peakSpeed = value;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public void setStopTime(long time) {
        this.stopTime = time;
    }

    /**
     * Set directly rather than accumulated, unlike moving time, which only grows through
     * addMovingTime or merge.
     */
    public void setTotalTime(long time) {
        this.totalTime = time;
    }

    @Override
    public String toString() {
        // Built from the getters, so Max Speed shows the larger of the peak and average speeds
        // rather than the raw peakSpeed field.
        return "TripStatistics { Start Time: " + getStartTime() + "; Stop Time: " + getStopTime() + "; Total Distance: " + getTotalDistance() + "; Total Time: " + getTotalTime() + "; Moving Time: " + getMovingTime() + "; Min Latitude: " + getMinLatitude() + "; Max Latitude: " + getMaxLatitude() + "; Min Longitude: " + getMinLongitude() + "; Max Longitude: " + getMaxLongitude() + "; Max Speed: " + getMaxSpeed() + "; Min Elevation: " + getMinElevation() + "; Max Elevation: " + getMaxElevation() + "; Elevation Gain: " + getElevationGain() + "; Min Grade: " + getMinGrade() + "; Max Grade: " + getMaxGrade() + "; Calorie: " + getCalorie() + "}";
    }

    /**
     * Each range is written only as its min and max, so whether it had data is not stored
     * separately; this order must match createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.startTime);
        parcel.writeLong(this.stopTime);
        parcel.writeDouble(this.totalDistance);
        parcel.writeLong(this.totalTime);
        parcel.writeLong(this.movingTime);
        parcel.writeDouble(this.latitudeRange.getMin());
        parcel.writeDouble(this.latitudeRange.getMax());
        parcel.writeDouble(this.longitudeRange.getMin());
        parcel.writeDouble(this.longitudeRange.getMax());
        parcel.writeDouble(this.peakSpeed);
        parcel.writeDouble(this.elevationRange.getMin());
        parcel.writeDouble(this.elevationRange.getMax());
        parcel.writeDouble(this.elevationGain);
        parcel.writeDouble(this.gradeRange.getMin());
        parcel.writeDouble(this.gradeRange.getMax());
        parcel.writeDouble(this.calorie);
    }

    public TripStatistics() {
    }

    /**
     * Copies every field; the ranges go through set with the source's min and max, so this object
     * keeps its own ValueRange instances, and later updates on either object do not reach the
     * other.
     */
    public TripStatistics(TripStatistics tripStatistics) {
        this.startTime = tripStatistics.startTime;
        this.stopTime = tripStatistics.stopTime;
        this.totalDistance = tripStatistics.totalDistance;
        this.totalTime = tripStatistics.totalTime;
        this.movingTime = tripStatistics.movingTime;
        this.latitudeRange.set(tripStatistics.latitudeRange.getMin(), tripStatistics.latitudeRange.getMax());
        this.longitudeRange.set(tripStatistics.longitudeRange.getMin(), tripStatistics.longitudeRange.getMax());
        this.peakSpeed = tripStatistics.peakSpeed;
        this.elevationRange.set(tripStatistics.elevationRange.getMin(), tripStatistics.elevationRange.getMax());
        this.elevationGain = tripStatistics.elevationGain;
        this.gradeRange.set(tripStatistics.gradeRange.getMin(), tripStatistics.gradeRange.getMax());
        this.calorie = tripStatistics.calorie;
    }

    public static class TripStatisticsCreator implements Parcelable.Creator<TripStatistics> {
        @Override
        public TripStatistics createFromParcel(Parcel parcel) {
            // Fields are read back in exactly the order writeToParcel wrote them.
            TripStatistics tripStatistics = new TripStatistics();
            tripStatistics.startTime = parcel.readLong();
            tripStatistics.stopTime = parcel.readLong();
            tripStatistics.totalDistance = parcel.readDouble();
            tripStatistics.totalTime = parcel.readLong();
            tripStatistics.movingTime = parcel.readLong();
            // Java evaluates arguments left to right, so the first read is the min and the second
            // is the max, which matches the write order.
            tripStatistics.latitudeRange.set(parcel.readDouble(), parcel.readDouble());
            tripStatistics.longitudeRange.set(parcel.readDouble(), parcel.readDouble());
            tripStatistics.peakSpeed = parcel.readDouble();
            tripStatistics.elevationRange.set(parcel.readDouble(), parcel.readDouble());
            tripStatistics.elevationGain = parcel.readDouble();
            tripStatistics.gradeRange.set(parcel.readDouble(), parcel.readDouble());
            tripStatistics.calorie = parcel.readDouble();
            return tripStatistics;
        }

        @Override
        public TripStatistics[] newArray(int size) {
            // Returns an empty array of the requested size, as the Parcelable.Creator contract
            // asks.
            return new TripStatistics[size];
        }
    }
}
