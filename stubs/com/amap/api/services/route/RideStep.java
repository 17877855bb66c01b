// Stand-in for the AMap SDK's RideStep: one leg of a ride path with its polyline points and directions.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RideStep extends RouteStep {

    RideStep(List<LatLonPoint> polyline, String action, String road, String instruction) {
        super(polyline, action, road, instruction);
    }
}
