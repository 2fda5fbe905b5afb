package it.alessio.GMapsUtility;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapCenter {

	/**
	 * Zoom used when the box is a single point (or too small to fit a zoom level).
	 */
	public static final float MAX_ZOOM = 15f;
	/**
	 * Share of the screen that the box may take, so the outer markers are not on the edge.
	 */
	private static final double MARGIN = 0.8;

	/**
	 * Moves the camera so that the box from max (north-east corner) to min (south-west corner) is
	 * visible: the camera looks at the box's centre (in the map's Mercator projection) with the
	 * largest zoom at which the box fits the screen.
	 */
	public static void centraMappaDaLatLon(LatLng max, LatLng min, GoogleMap mappa) {
		double yMax = mercatorY(max.latitude);
		double yMin = mercatorY(min.latitude);
		// both spans as shares of the world's width (zoom 0: 256 dp for the whole world)
		double spanX = Math.abs(max.longitude - min.longitude) / 360.0;
		double spanY = Math.abs(yMax - yMin);

		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		double widthDp = dm.widthPixels / dm.density * MARGIN;
		double heightDp = dm.heightPixels / dm.density * MARGIN;

		double zoom = MAX_ZOOM;
		if (spanX > 0)
			zoom = Math.min(zoom, log2(widthDp / (256 * spanX)));
		if (spanY > 0)
			zoom = Math.min(zoom, log2(heightDp / (256 * spanY)));
		zoom = Math.max(0, zoom);

		double latCentre = Math.toDegrees(Math.atan(Math.sinh((yMax + yMin) / 2 * 2 * Math.PI)));
		double lonCentre = (max.longitude + min.longitude) / 2;

		CameraPosition position = new CameraPosition(new LatLng(latCentre, lonCentre), (float) zoom, 0, 0);
		mappa.animateCamera(CameraUpdateFactory.newCameraPosition(position));
	}

	/**
	 * Mercator y of a latitude as a share of the world's width.
	 */
	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
