// Stand-in for Google Maps (com.google.android.gms.maps.SupportMapFragment): a support-library
// Fragment, usable in a layout's <fragment> tag, whose view shows its GoogleMap plainly: the
// markers as coloured pins with their titles on a plain background around the camera's target
// (Web Mercator at the camera's zoom), and as text the camera and the marker titles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private PlainMapView mapView;
    private TextView legend;

    public SupportMapFragment() {
        super();
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    private GoogleMap map(Context ctx) {
        if (map == null) {
            map = new GoogleMap(ctx);
            map.setOnChange(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        map(ctx);
        FrameLayout root = new FrameLayout(ctx);
        mapView = new PlainMapView(ctx);
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        legend = new TextView(ctx);
        legend.setTextColor(Color.DKGRAY);
        legend.setTextSize(12);
        legend.setPadding(12, 12, 12, 12);
        root.addView(legend, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
        legend = null;
    }

    /**
     * The callback gets the map on the main thread once the current work there is done.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap m = map(getActivity() != null ? getActivity() : getContext());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(m);
            }
        });
    }

    private void refresh() {
        if (mapView == null || map == null)
            return;
        CameraPosition c = map.getCameraPosition();
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%.5f, %.5f  zoom %.1f", c.target.latitude, c.target.longitude, c.zoom));
        for (Marker m : map.getMarkers())
            sb.append('\n').append(m.getTitle());
        legend.setText(sb.toString());
        mapView.invalidate();
    }

    private class PlainMapView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlainMapView(Context ctx) {
            super(ctx);
        }

        /**
         * Web Mercator: x and y of a point in a world 256 * 2^zoom pixels wide.
         */
        private double[] project(LatLng p, double world) {
            double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
            double x = (p.longitude + 180) / 360 * world;
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
            return new double[]{x, y};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            canvas.drawColor(Color.rgb(229, 236, 222));
            if (map == null)
                return;
            // The camera's tilt and bearing are ignored here, so the plain map is always flat and
            // north-up, unlike Google Maps, which tilts and rotates the map by them. This view
            // also takes no pan, zoom or marker taps and shows no info window with a marker's
            // snippet, all of which Google Maps does by default.
            CameraPosition c = map.getCameraPosition();
            double world = 256 * density * Math.pow(2, c.zoom);
            double[] centre = project(c.target, world);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            paint.setTextSize(11 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (Marker m : map.getMarkers()) {
                double[] p = project(m.getPosition(), world);
                float x = (float) (cx + p[0] - centre[0]);
                float y = (float) (cy + p[1] - centre[1]);
                float r = 6 * density;
                Drawable icon = m.getIcon().getResourceId() != 0 ? ContextCompat.getDrawable(getContext(), m.getIcon().getResourceId()) : null;
                if (icon != null) {
                    icon.setBounds((int) (x - 2 * r), (int) (y - 4 * r), (int) (x + 2 * r), (int) y);
                    icon.draw(canvas);
                } else {
                    paint.setColor(Color.HSVToColor(new float[]{m.getIcon().getHue(), 1f, 0.9f}));
                    canvas.drawCircle(x, y - r, r, paint);
                }
                if (m.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(m.getTitle(), x, y - 3 * r, paint);
                }
            }
        }
    }
}
