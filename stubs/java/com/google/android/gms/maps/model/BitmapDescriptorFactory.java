// Stand-in for Google Maps (com.google.android.gms.maps.model): makes marker icons.
package com.google.android.gms.maps.model;

/**
 * These icons work before any map exists here, unlike Google Maps' factory, which needs the maps
 * to be initialised first.
 */
public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(HUE_RED, resourceId);
    }
}
