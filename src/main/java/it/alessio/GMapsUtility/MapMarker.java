/*
 * Static helpers that add a pin to the given GoogleMap at a latitude and longitude, with a title
 * and snippet, and return the Marker the map creates. The generic pin uses the library's default
 * red marker, and the arrival pin uses the end_marker drawable resource.
 */
package it.alessio.GMapsUtility;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.weblink.uppordinilibreria.R;

public class MapMarker {

	//La versione personalizzata non è ancora implementata
	
	public static void disegnaMarkerCustom(double latitude, double longitude, String titolo, String descrizione, Drawable immagine, GoogleMap mappa){
		
	}
	
	/**
	 * The returned Marker is the handle the caller keeps to move, update or remove this pin later;
	 * the map itself is not tracked here.
	 */
	public static Marker disegnaMarkerGenerico(double latitude, double longitude, String titolo, String descrizione, GoogleMap mappa){
		LatLng ll = new LatLng(latitude, longitude);
		MarkerOptions mo = new MarkerOptions().position(ll).title(titolo).snippet(descrizione).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		return mappa.addMarker(mo);
	}
	public static Marker disegnaMarkerArrivo(double latitude, double longitude, String titolo, String descrizione, GoogleMap mappa){
		LatLng ll = new LatLng(latitude, longitude);
		MarkerOptions mo = new MarkerOptions().position(ll).title(titolo).snippet(descrizione).icon(BitmapDescriptorFactory.fromResource(R.drawable.end_marker));
		return mappa.addMarker(mo);
	}
	

}
