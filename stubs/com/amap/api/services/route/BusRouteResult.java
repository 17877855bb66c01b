// Stand-in for the AMap SDK's BusRouteResult: named by OnRouteSearchListener; bus routes are never searched.
package com.amap.api.services.route;

public class BusRouteResult {
    private BusRouteResult() {
    }
}
