package com.zenrenor.zhaoshifu;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Geocoder for runs and tests: every instance answers with the addresses set here, since the
 * location stand-in makes its own Geocoder.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

	static List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<Address>(addresses);
	}
}
