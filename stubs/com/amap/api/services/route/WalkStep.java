// Stand-in for the AMap SDK's WalkStep: one leg of a walk path with its polyline points and directions.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkStep extends RouteStep {

    WalkStep(List<LatLonPoint> polyline, String action, String road, String instruction) {
        super(polyline, action, road, instruction);
    }
}
