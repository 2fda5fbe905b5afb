// Stand-in for Google Maps (com.google.android.gms.maps.model): where the map camera looks, and
// from how close (zoom 0 shows the whole world, each step doubles the scale).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
