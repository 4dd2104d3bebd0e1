/*
 * Reads each enabled provider's last known fix once, in the constructor, and keeps the one with
 * the later timestamp; it never requests updates.
 */
package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device's most recent known location, from the GPS or the network provider, whichever is
 * newer. canGetLocation tells whether one was found.
 */
public class GPSTracker {

	private static final String TAG = "GPSTracker";

	public boolean canGetLocation = false;
	private Location location;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					Location last = locationManager.getLastKnownLocation(provider);
					// On equal times the earlier provider in the array, GPS, is kept.
					if (last != null && (location == null || last.getTime() > location.getTime())) {
						location = last;
					}
				}
			} catch (SecurityException e) {
				// A missing permission skips only that provider.
				Log.e(TAG, "no location permission for " + provider, e);
			}
		}
		canGetLocation = location != null;
	}

	public double getLatitude() {
		// 0 is returned when no fix was found, which is also a valid coordinate, so check
		// canGetLocation first.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}
}
