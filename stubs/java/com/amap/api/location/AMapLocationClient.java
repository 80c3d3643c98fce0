// Stand-in for the AMap location SDK's client, whose real one answers only from its maker's
// servers. It does the device's part: the newest last known position from Android's
// LocationManager, and its province, city, district, street and ad code (the postal code) from
// Android's Geocoder. Without a position or an address it reports an error code.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    public static final int ERROR_NO_POSITION = 12;
    public static final int ERROR_NO_ADDRESS = 13;

    private final Context context;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Locates once and reports the result to the listener on the main thread. */
    public void startLocation() {
        final AMapLocation result = locate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLocationChanged(result);
            }
        });
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location position = null;
        for (String provider : manager.getAllProviders()) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (position == null || last.getTime() > position.getTime())) position = last;
        }
        if (position == null) {
            AMapLocation result = new AMapLocation(new Location(LocationManager.NETWORK_PROVIDER));
            result.errorCode = ERROR_NO_POSITION;
            return result;
        }
        AMapLocation result = new AMapLocation(position);
        if (!option.needAddress) return result;
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            if (found == null || found.isEmpty()) {
                result.errorCode = ERROR_NO_ADDRESS;
                return result;
            }
            Address address = found.get(0);
            result.province = address.getAdminArea();
            result.city = address.getLocality();
            result.district = address.getSubLocality();
            result.street = address.getThoroughfare();
            result.adCode = address.getPostalCode();
            result.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        } catch (IOException e) {
            result.errorCode = ERROR_NO_ADDRESS;
        }
        return result;
    }
}
