// Stand-in for the AMap SDK's RegeocodeAddress: the country, province and city of a point.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String country;
    private final String province;
    private final String city;

    RegeocodeAddress(String country, String province, String city) {
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
