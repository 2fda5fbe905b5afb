package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.AppHarness.app;
import static start.AppHarness.until;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Process;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import it.weblink.Utils.SharedData;
import it.weblink.fragments.StartupFragment;
import it.weblink.uppordinilibreria.R;
import menu.splash.ActivitySplashScreen;
import start.AppHarness;
import start.RealTabHost;

/** Start, refresh, home and quit. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void freshStart() throws Exception {
        AppHarness.server();
        AppHarness.freshProcess();
    }

    private static File db(String name) {
        return new File(SharedData.appDir + "/databases/" + name);
    }

    /**
     * Returns -1 when no update has been recorded, so a wait for a value above 0 passes only once
     * a refresh stores its own time.
     */
    private static long lastUpdate() {
        return app().getSharedPreferences("TimeElapsedForAutoUpdate", Context.MODE_PRIVATE).getLong("LastUpdate", -1);
    }

    @Test
    public void startLoadsTheCatalogueAndItsColoursWithoutTheAgentDatabases() {
        CenterView cv = AppHarness.start().get();

        // The title comes from the downloaded catalogue, whose colours also set the toolbar. The
        // blue channel, 160, becomes 53 because the third is truncated.
        assertEquals("Cataloghi Demo", SharedData.catalogRoot.Title);
        // Red 30, Green 90, Blue 160 from the catalogue: the toolbar takes a third of each.
        assertEquals(Color.rgb(10, 30, 53), ((ColorDrawable) cv.toolbar.getBackground()).getColor());
        // Without a login, no customers database is downloaded.
        assertFalse(db("customers").exists());
        assertTrue(cv.getSupportFragmentManager().findFragmentById(R.id.ContentMenuSlider) instanceof StartupFragment);
    }

    @Test
    public void aLoggedInStartDownloadsBothDatabasesAndTheHomeShowsTheirDates() {
        AppHarness.loggedInAs("mrossi", "rossi2024");
        CenterView cv = AppHarness.start().get();

        assertTrue(db("products").length() > 0);
        assertTrue(db("customers").length() > 0);
        assertEquals("1.0", ((TextView) cv.findViewById(R.id.appVersion)).getText().toString());
        LinearLayout versions = cv.findViewById(R.id.containerVersions);
        // The update dates appear asynchronously, one row per database, two in all, with customers
        // first.
        until("the home lists the update dates", () -> versions.getChildCount() == 2);
        assertTrue(((TextView) versions.getChildAt(0)).getText().toString().startsWith("Customers "));
    }

    @Test
    public void resumingOnAnotherDayRefreshesTheData() {
        ActivityController<CenterView> c = AppHarness.start();
        // LastUpdate 0 makes the last refresh look long past, so the next resume counts as a new
        // day.
        app().getSharedPreferences("TimeElapsedForAutoUpdate", Context.MODE_PRIVATE).edit().putLong("LastUpdate", 0).commit();

        // Pausing and resuming replays a return to the app; the refresh must store a new time and
        // load the catalogue again.
        c.pause().resume();
        until("the refresh records its time", () -> lastUpdate() > 0);
        until("the catalogue is loaded again", () -> SharedData.jsonScaricato);
    }

    @Test
    @Config(qualifiers = "mcc971", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void theSincronizzaRowRefreshesTheData() {
        CenterView cv = AppHarness.start().get();
        app().getSharedPreferences("TimeElapsedForAutoUpdate", Context.MODE_PRIVATE).edit().putLong("LastUpdate", 0).commit();

        // Under the mcc971 qualifier the old menu has a sincronizza row, which refreshes without
        // waiting for a resume.
        MenuClicks.clickRow(cv, "sincronizza");
        until("the refresh records its time", () -> lastUpdate() > 0);
    }

    @Test
    public void anInterruptedPermissionRequestLeavesTheSplashScreenWaiting() {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        // The request code is taken from the splash's own permission request, so the result below
        // is routed to that request.
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;

        // the system cancels the request with empty arrays
        splash.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        // An empty result neither grants nor refuses, so the splash must keep waiting instead of
        // finishing.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void backAsksToQuitWhenTheCatalogueCouldNotBeLoaded() throws Exception {
        AppHarness.loggedInAs("mrossi", "rossi2024");
        // First start with no network: no catalogue, so the menu can't open.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CenterView cv = AppHarness.start().get();
        // With no active network the catalogue flag stays false.
        assertFalse(SharedData.jsonScaricato);

        cv.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cv.getString(R.string.close_application), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void backWithTheDrawersClosedAsksAndQuits() {
        CenterView cv = AppHarness.start().get();
        // Passing false closes the drawer without animation, so onBackPressed sees it closed at
        // once.
        cv.mDrawerLayout.closeDrawer(cv.findViewById(R.id.leftMenuSlider), false);

        cv.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cv.getString(R.string.close_application), shadowOf(dialog).getMessage().toString());
        // Confirming must kill the app's own process, which ShadowProcess records.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
