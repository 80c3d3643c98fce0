// Stand-in for the AMap location SDK, whose real client answers only from its maker's servers.
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
