// Stand-in for the AMap SDK's GeocodeQuery: a place name to look up (the city is not used).
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    final String locationName;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
    }
}
