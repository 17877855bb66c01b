// Stand-in for the AMap SDK's DriveStep: one leg of a drive path with its polyline points and directions.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep extends RouteStep {

    DriveStep(List<LatLonPoint> polyline, String action, String road, String instruction) {
        super(polyline, action, road, instruction);
    }
}
