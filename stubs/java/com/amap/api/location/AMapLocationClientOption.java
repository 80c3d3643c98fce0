// Stand-in for the AMap location SDK's client options.
package com.amap.api.location;

public class AMapLocationClientOption {

    /**
     * Real SDK also has Hight_Accuracy and Device_Sensors modes.
     */
    public enum AMapLocationMode {
        Battery_Saving
    }

    AMapLocationMode mode;
    boolean onceLocation;
    boolean needAddress;

    public void setLocationMode(AMapLocationMode mode) {
        this.mode = mode;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
