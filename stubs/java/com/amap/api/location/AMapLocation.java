// Stand-in for the AMap location SDK: a position with its address, or an error code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    int errorCode;
    String province;
    String city;
    String district;
    String street;
    String adCode;
    String address;

    AMapLocation(Location position) {
        super(position);
    }

    /** 0 when the position and its address were found. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAddress() {
        return address;
    }
}
