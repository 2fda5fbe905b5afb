package it.weblink.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import it.alessio.GMapsUtility.MapCenter;
import it.alessio.GMapsUtility.MapMarker;
import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

/**
 * Map of the agent's customers: one marker for each customer of the customers database that has
 * Latitude and Longitude, "all" fits them all and "near me" centres on the device's location. It
 * shares the layout of the resellers map (MappaFragmentABCTools).
 */
public class MappaFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    private GoogleMap mMap;
    private double lat_max = 0;
    private double lat_min = 0;
    private double lon_max = 0;
    private double lon_min = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mappa_abctools, container, false);

        RelativeLayout toolBarDaColorare = (RelativeLayout) rootView.findViewById(R.id.toolBarDaColorareWebView);
        toolBarDaColorare.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (Procedure.checkPlayServices(getActivity())) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            view.findViewById(R.id.btnVicino).setOnClickListener(this);
            view.findViewById(R.id.btnTutti).setOnClickListener(this);
        }
    }

    /**
     * The map goes with the view, so a view made again gets a new map and draws the markers once.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (f != null)
                getChildFragmentManager().beginTransaction().remove(f).commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        new DisegnaClienti().execute();
    }

    @Override
    public void onClick(View v) {
        // Both buttons need the map, which arrives a moment after the view.
        if (mMap == null)
            return;

        if (v.getId() == R.id.btnTutti)
            MapCenter.centraMappaDaLatLon(new LatLng(lat_max, lon_max), new LatLng(lat_min, lon_min), mMap);

        if (v.getId() == R.id.btnVicino && mMap.getMyLocation() != null) {
            CameraPosition update = new CameraPosition(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()), 10, 0, 0);
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(update));
        }
    }

    /**
     * Reads the customers with coordinates off the main thread; each row is {lat, lon, title,
     * snippet}.
     */
    private class DisegnaClienti extends AsyncTask<Void, Void, ArrayList<Object[]>> {
        @Override
        protected ArrayList<Object[]> doInBackground(Void... params) {
            ArrayList<Object[]> clienti = new ArrayList<Object[]>();
            try {
                DataBaseHelper db = new DataBaseHelper(getActivity(), "customers");
                db.open();
                Cursor c = db.select("Customers", new String[]{"*"}, null, null, null, "FirmName");
                int iLat = c.getColumnIndex("Latitude");
                int iLon = c.getColumnIndex("Longitude");
                if (iLat != -1 && iLon != -1 && c.moveToFirst()) {
                    do {
                        // customers whose position is not known get no marker
                        if (c.isNull(iLat) || c.isNull(iLon) || c.getString(iLat).trim().equals("") || c.getString(iLon).trim().equals(""))
                            continue;
                        String snippet = testo(c, "Address") + "\n" + testo(c, "ZipCode") + " " + testo(c, "City")
                                + "\n" + testo(c, "Province") + "\n" + testo(c, "Telephone");
                        clienti.add(new Object[]{c.getDouble(iLat), c.getDouble(iLon), testo(c, "FirmName"), snippet});
                    } while (c.moveToNext());
                }
                c.close();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clienti;
        }

        private String testo(Cursor c, String colonna) {
            int i = c.getColumnIndex(colonna);
            return i == -1 || c.isNull(i) ? "" : c.getString(i);
        }

        @Override
        protected void onPostExecute(ArrayList<Object[]> clienti) {
            if (mMap == null || clienti.size() == 0)
                return;

            lat_max = lat_min = (Double) clienti.get(0)[0];
            lon_max = lon_min = (Double) clienti.get(0)[1];

            for (Object[] cliente : clienti) {
                double lat = (Double) cliente[0];
                double lon = (Double) cliente[1];

                MapMarker.disegnaMarkerGenerico(lat, lon, (String) cliente[2], (String) cliente[3], mMap);

                lat_max = Math.max(lat_max, lat);
                lat_min = Math.min(lat_min, lat);
                lon_max = Math.max(lon_max, lon);
                lon_min = Math.min(lon_min, lon);
            }

            MapCenter.centraMappaDaLatLon(new LatLng(lat_max, lon_max), new LatLng(lat_min, lon_min), mMap);
        }
    }
}
