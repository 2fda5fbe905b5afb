/*
 * Shows resellers from a JSON web service as markers on a Google map, with one button that fits
 * the map to all of them and one that zooms to the user's location. onViewCreated checks Play
 * Services, asks for the map asynchronously and wires the buttons. onMapReady stores the map and
 * starts the background task. The task's onPostExecute draws the markers and records their
 * bounding box in the four coordinate fields, which onClick later reads. All map access happens
 * after onMapReady, so mMap stays null until then and onClick ignores taps.
 */
package calvavo.abctools;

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
import it.alessio.JSON.JSON;
import it.weblink.Utils.Procedure;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MappaFragmentABCTools extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    private GoogleMap mMap;
    /**
     * Bounding box of the drawn resellers. All four stay 0 until a response with at least one
     * reseller is parsed, so tapping btnTutti before that centres on the point (0,0).
     */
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

        // Without Play Services nothing is wired up: the map is never requested, mMap stays null
        // and both buttons keep no listener.
        if (Procedure.checkPlayServices(getActivity())) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            view.findViewById(R.id.btnVicino).setOnClickListener(this);
            view.findViewById(R.id.btnTutti).setOnClickListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the nested map fragment when the view is torn down. Any exception, for example
        // from committing after the state was saved, is swallowed so destruction can continue.
        try {
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (f != null)
                getChildFragmentManager().beginTransaction().remove(f).commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the task starts because onPostExecute draws markers on mMap.
        mMap = googleMap;

        getRivenditori();
    }

    private void getRivenditori() {
        new DisegnaRivenditori().execute();
    }

    @Override
    public void onClick(View v) {
        // Until onMapReady there is no map to move.
        if (mMap == null)
            return;
        // Fits the camera to the corners last computed in onPostExecute: north-east (lat_max,
        // lon_max) and south-west (lat_min, lon_min).
        if (v.getId() == R.id.btnTutti)
            MapCenter.centraMappaDaLatLon(new LatLng(lat_max, lon_max), new LatLng(lat_min, lon_min), mMap);

        // getMyLocation returns null when the my-location layer is off or no fix exists yet;
        // btnVicino then does nothing. Otherwise the camera moves to the fix at zoom 10, tilt 0,
        // bearing 0.
        if (v.getId() == R.id.btnVicino && mMap.getMyLocation() != null) {
            CameraPosition update = new CameraPosition(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()), 10, 0, 0);
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(update));
        }
    }

    /**
     * Fetches the reseller list off the UI thread in doInBackground, then draws it on the UI
     * thread in onPostExecute, where touching the map is allowed.
     */
    private class DisegnaRivenditori extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            String uri = "http://webservice.example/AmosWebService.svc/json/GetResellers";

            // A null result is tolerated: onPostExecute skips all drawing when obj is null.
            return JSON.getJSONobject(uri);
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            if (obj != null) {
                try {

                    // The reseller list is expected under the top-level key "d". A missing key
                    // throws, and the catch below swallows it.
                    JSONArray markers = obj.getJSONArray("d");

                    if (markers.length() > 0) {
                        JSONObject tmp;

                        // The box is seeded from the first reseller rather than from 0 so that min
                        // and max start at a real point. Example: resellers at (45, 9) and (41,
                        // 12) give lat_max 45, lat_min 41, lon_max 12, lon_min 9.
                        tmp = markers.getJSONObject(0);
                        lat_max = tmp.getDouble("Latitudine");
                        lat_min = tmp.getDouble("Latitudine");
                        lon_max = tmp.getDouble("Longitudine");
                        lon_min = tmp.getDouble("Longitudine");

                        for (int i = 0; i < markers.length(); i++) {
                            tmp = markers.getJSONObject(i);

                            double lat = tmp.getDouble("Latitudine");
                            double lon = tmp.getDouble("Longitudine");
                            String title = tmp.getString("RagioneSociale");
                            String snippet = tmp.getString("Via") + "\n" + tmp.getString("CAP") + "\n" + tmp.getString("Citta")
                                    + "\n" + tmp.getString("Provincia") + "\n" + tmp.getString("Tel");

                            // Each marker is drawn before the box grows. If a later element lacks
                            // a key, the loop stops there: earlier markers stay on the map and the
                            // final centring is skipped.
                            MapMarker.disegnaMarkerGenerico(lat, lon, title, snippet, mMap);

                            if (lat > lat_max)
                                lat_max = lat;

                            if (lat < lat_min)
                                lat_min = lat;

                            if (lon > lon_max)
                                lon_max = lon;

                            if (lon < lon_min)
                                lon_min = lon;
                        }

                        // Runs only when at least one reseller was parsed, so an empty "d" array
                        // leaves the camera where it was.
                        MapCenter.centraMappaDaLatLon(new LatLng(lat_max, lon_max), new LatLng(lat_min, lon_min), mMap);
                    }

                } catch (Exception e) {
                    // Parse failures are only logged. The map keeps whatever was drawn before the
                    // failure.
                    e.printStackTrace();
                }
            }
        }
    }
}
