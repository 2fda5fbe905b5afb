// Stand-in for Google Maps (com.google.android.gms.maps): a map that keeps the markers and the
// camera the app sets and has its SupportMapFragment's view show them; getMyLocation gives the
// device's last known location from the LocationManager. No tiles are fetched or drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Runnable onChange;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    private void changed() {
        if (onChange != null)
            onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        changed();
    }

    /**
     * No animation: the camera is at its new place at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The most recent of the last known locations of the device's location providers, or null
     * when none is known (or the location permission is missing).
     */
    public Location getMyLocation() {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            }
        } catch (SecurityException e) {
            best = null;
        }
        return best;
    }
}
