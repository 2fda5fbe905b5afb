/*
 * Tests the app's customers and resellers map screens, a price list popover and a login job,
 * driving a CenterView started fresh before each test. The map helper registers an
 * OnMapReadyCallback to capture the GoogleMap. It then waits until the map fragment's visible text
 * contains a given marker title, so the camera checks run only after the markers are placed. The
 * onScreen helper projects a point against a camera position in Web Mercator dp and tests whether
 * it falls within half the screen each way. The last two tests check the popover's filtering and
 * how the login call sets SharedData.seLogin1.
 */
package it.weblink.clienti;

import static it.weblink.clienti.CustomersTestSupport.centre;
import static it.weblink.clienti.CustomersTestSupport.click;
import static it.weblink.clienti.CustomersTestSupport.clickRow;
import static it.weblink.clienti.CustomersTestSupport.rows;
import static it.weblink.clienti.CustomersTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import calvavo.abctools.MappaFragmentABCTools;
import calvavo.abctools.PerformLoginABCTools;
import calvavo.gimatic.GimaticListinoPrezzi;
import it.weblink.Utils.SharedData;
import it.weblink.fragments.MappaFragment;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import start.AppHarness;

/**
 * The customers and resellers maps, and the jobs of the Gimatic and ABC Tools packages, started
 * as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsAndPackagesJobsTest {

    /**
     * The main activity, reassigned before every test, through whose menu, buttons and fragments
     * each test works.
     */
    private CenterView cv;

    @Before
    public void start() throws Exception {
        // Each test gets a newly started CenterView, so screens and camera positions opened by an
        // earlier test are not reused.
        cv = CustomersTestSupport.start();
    }

    /** The map of the map screen shown in the centre, once its markers are drawn. */
    private GoogleMap map(Fragment screen, String marker) {
        // A one-element array lets the anonymous callback store the map, since locals captured by
        // an inner class must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        // The map fragment is a child of the screen fragment, so it is looked up in the screen's
        // child fragment manager by its layout id.
        final SupportMapFragment mf = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map);
        mf.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        // The map may be delivered before any marker exists; waiting for a marker title in the
        // visible text makes the returned map's camera reflect the markers the screen fitted.
        AppHarness.until("the markers are drawn", () -> AppHarness.visibleText(mf.getView()).contains(marker));
        return map[0];
    }

    /** True when the point is on the screen with the camera where it is. */
    private static boolean onScreen(CameraPosition c, double lat, double lon) {
        // System metrics give the screen in pixels; dividing by density converts to dp, the unit
        // in which the map's world is 256 wide at zoom 0.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // World width in dp at this zoom, for example zoom 6 gives 256 × 64 = 16384.
        double world = 256 * Math.pow(2, c.zoom);
        // Longitude maps linearly: 1.5 degrees east of the target at zoom 6 is 1.5 / 360 × 16384 ≈
        // 68 dp.
        double dx = (lon - c.target.longitude) / 360 * world;
        // Latitude goes through the Mercator projection, so one degree spans more dp the farther
        // it is from the equator; the sign does not matter as only the absolute offset is
        // compared.
        double dy = (mercator(lat) - mercator(c.target.latitude)) * world;
        // The camera target sits at the screen centre, so a point is visible when each offset fits
        // in half the screen's width or height.
        return Math.abs(dx) <= dm.widthPixels / dm.density / 2 && Math.abs(dy) <= dm.heightPixels / dm.density / 2;
    }

    private static double mercator(double lat) {
        // Mercator y as a fraction of the world height, ln(tan(π/4 + φ/2)) / 2π, which is 0 at the
        // equator.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI);
    }

    @Test
    public void theCustomersMapShowsTheirMarkersAllAndNearMe() {
        // Opens the customers map as the left menu does, picking the row by its label text.
        clickRow((ListView) cv.findViewById(R.id.listaMenuLeft), cv.getString(R.string.mappa_clienti));
        Fragment screen = centre(cv);
        assertTrue(screen instanceof MappaFragment);
        // The map is read only after this customer's marker is drawn.
        GoogleMap map = map(screen, "Garden Center Verdi Snc");
        String shown = AppHarness.visibleText(screen.getView());
        assertTrue(shown, shown.contains("Ferramenta Rossi Srl") && shown.contains("Edilizia Neri Sas"));
        assertFalse("another agent's customer", shown.contains("Brico Bianchi"));
        // the camera fits Milan, Turin and Bologna, as closely as it can
        CameraPosition all = map.getCameraPosition();
        assertTrue(onScreen(all, 45.4614, 9.1835) && onScreen(all, 45.0677, 7.6825) && onScreen(all, 44.4949, 11.3426));
        // One zoom level closer halves the visible span, and then the two far points can no longer
        // both be on screen, so the first camera is the tightest fit.
        assertFalse(onScreen(new CameraPosition(all.target, all.zoom + 1, 0, 0), 45.0677, 7.6825) && onScreen(new CameraPosition(all.target, all.zoom + 1, 0, 0), 44.4949, 11.3426));

        // The near-me button needs the fine location permission and a last known GPS fix; both are
        // set on the shadows before the tap.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.69);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) cv.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // With a known location the camera centres on it at zoom 10.
        click(cv, R.id.btnVicino);
        assertEquals(45.07, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(7.69, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(10, map.getCameraPosition().zoom, 0);
        // The all button brings back the camera fitted to every marker.
        click(cv, R.id.btnTutti);
        assertEquals(all.target.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(all.zoom, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void theResellersMapShowsTheWebServicesResellers() {
        // the catalogoabc package's menu row
        cv.createCenterViewMappaRivenditori();
        Fragment screen = centre(cv);
        assertTrue(screen instanceof MappaFragmentABCTools);
        // The resellers' map counts as ready once one reseller's marker is drawn.
        GoogleMap map = map(screen, "Bricolage Due Torri");
        String shown = AppHarness.visibleText(screen.getView());
        assertTrue(shown, shown.contains("Utensileria Centrale") && shown.contains("Ferramenta Po"));
        // The fitted camera must show both the northernmost and the southernmost reseller points
        // checked here.
        assertTrue(onScreen(map.getCameraPosition(), 45.4773, 9.1815) && onScreen(map.getCameraPosition(), 44.4938, 11.3387));
    }

    @Test
    public void tapsOnTheResellersMapBeforeItIsReadyOrWithNoKnownLocationLeaveItAsItIs() {
        cv.createCenterViewMappaRivenditori();
        // the screen is there, the map not yet
        cv.getSupportFragmentManager().executePendingTransactions();
        cv.findViewById(R.id.btnTutti).performClick();
        cv.findViewById(R.id.btnVicino).performClick();
        Fragment screen = centre(cv);
        GoogleMap map = map(screen, "Bricolage Due Torri");
        CameraPosition all = map.getCameraPosition();
        // no location permission: where the device is, is not known
        click(cv, R.id.btnVicino);
        assertSame(all, map.getCameraPosition());
    }

    @Test
    public void theGimaticPriceListShowsTheLinkedProductAndFiltersAsYouType() {
        // Constructing the class shows its popover at once, for the product code it is given.
        new GimaticListinoPrezzi(cv, "PCODE:A001");
        AlertDialog popover = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popover.isShowing());
        ListView list = popover.findViewById(R.id.listViewDialogPrezzi);
        // One row: code, description and price, with a comma as the decimal separator.
        assertEquals("A001\nTrapano avvitatore 18V\n89,00\n", rows(list));
        // Filtering ignores case: the lower-case word finds the capitalised description.
        type(popover.getWindow().getDecorView(), R.id.editTextDialogPrezzi, "smerigliatrice");
        assertEquals("A002\nSmerigliatrice angolare 125 mm\n65,50\n", rows(list));
    }

    @Test
    public void theAbcToolsLoginAcceptsOnlyTheSitesUsers() {
        // The flag is static, so it is cleared first and the assertions below depend only on these
        // two calls.
        SharedData.seLogin1 = false;
        // A wrong password returns false and leaves the flag unset.
        assertFalse(PerformLoginABCTools.executeLogin("mrossi", "wrong", cv, false));
        assertFalse(SharedData.seLogin1);
        // Valid credentials return true and set the shared login flag.
        assertTrue(PerformLoginABCTools.executeLogin("mrossi", "rossi2024", cv, false));
        assertTrue(SharedData.seLogin1);
    }
}
