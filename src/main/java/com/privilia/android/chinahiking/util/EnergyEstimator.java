/*
 * Estimates kilocalories spent between two consecutive location fixes, from their mean speed, the
 * time between them, a slope value and body weight. Cycling uses its own formula, while running
 * and walking share one formula through a per-activity rate.
 */
package com.privilia.android.chinahiking.util;

import android.location.Location;

/**
 * A tiny helper class for estimating your energy spent during your training.
 */
public class EnergyEstimator {

    public enum ActivityType {
        CYCLING, RUNNING, WALKING, INVALID;
    }

    private static double runningRate(double velocity, double slope) {
        double tempo = velocity / (1 / 60.0);
        return 0.2 * tempo + tempo * 0.9 * slope + 3.5;
    }

    public static double estimateCalories(Location previous, Location current, double elevation,
                                          double avgWeight, ActivityType activityType) {
        if (activityType == ActivityType.INVALID) return 0;
        // Negative slopes are clamped to zero, so downhill segments count as flat rather than
        // lowering the estimate.
        if (elevation < 0) elevation = 0;
        final double mps = (previous.getSpeed() + current.getSpeed()) / 2.0;
        final double durationMinutes = (current.getTime() - previous.getTime()) * 1e-3 * (1 / 60.0);
        final double kcal;
        if (activityType == ActivityType.CYCLING) {
            kcal = ((9.81 * avgWeight * mps * (elevation + 0.0053) + mps * mps * mps * 0.185)
                    * 6.12 * 1.8 / avgWeight + 7.0) * durationMinutes * avgWeight * 0.00234192037470726;
        } else {
            double rate;
            if (activityType == ActivityType.RUNNING)
                rate = runningRate(mps, elevation);
            else
                rate = walkingRate(mps, elevation);
            // At 2 m/s on flat ground, running gives a tempo of 120 and a rate of 27.5, so one
            // minute at 70 kg yields 27.5*1*70*0.005 = 9.625 kcal.
            kcal = rate * durationMinutes * avgWeight * 0.001 * 5.0;
        }
        return kcal;
    }

    private static double walkingRate(double velocity, double slope) {
        double tempo = velocity / (1 / 60.0);
        return 0.1 * tempo + tempo * 1.8 * slope + 3.5;
    }
}
