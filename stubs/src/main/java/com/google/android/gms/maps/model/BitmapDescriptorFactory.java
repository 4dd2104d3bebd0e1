// Stand-in for the Google Maps Android API (no map service): makes marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_MAGENTA = 300f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
