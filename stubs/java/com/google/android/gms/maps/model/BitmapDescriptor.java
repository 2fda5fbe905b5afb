// Stand-in for Google Maps (com.google.android.gms.maps.model): a marker's icon, either a pin of
// one hue or a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;
    final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    public float getHue() {
        return hue;
    }

    public int getResourceId() {
        return resourceId;
    }
}
