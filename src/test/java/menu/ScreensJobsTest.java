package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.AppHarness.until;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import it.weblink.Utils.SharedData;
import it.weblink.Utils.WebViewFragment;
import it.weblink.picker.ListPickerFragment;
import it.weblink.picker.TextPickerFragment;
import it.weblink.uppordinilibreria.R;
import server.StandInServer;
import start.AppHarness;
import start.RealTabHost;

/** News, web pages, contacts, device info, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

    private StandInServer server;
    private CenterView cv;

    @Before
    public void freshStart() throws Exception {
        server = AppHarness.server();
        AppHarness.freshProcess();
    }

    @After
    public void serverData() throws Exception {
        server.reset();
    }

    private Fragment centre() {
        AppHarness.idle();
        return cv.getSupportFragmentManager().findFragmentById(R.id.ContentMenuSlider);
    }

    /**
     * Looks the WebView up again on each call through centre, so it follows whichever web fragment
     * is in the centre after a tap.
     */
    private ShadowWebView web() {
        return shadowOf((WebView) centre().getView().findViewById(R.id.webViewFragment));
    }

    private String text(int id) {
        return ((TextView) cv.findViewById(id)).getText().toString();
    }

    @Test
    public void theNewsComeFromTheServerAndOpenTheirDetail() {
        cv = AppHarness.start().get();
        MenuClicks.clickRow(cv, "news");
        // The news arrive asynchronously and are loaded as data rather than as a URL, so the test
        // polls getLastLoadData.
        until("the news are shown", () -> web().getLastLoadData() != null);
        String list = web().getLastLoadData().data;
        assertTrue(list.contains("Nuovo catalogo Primavera"));
        assertTrue(list.contains("Chiusura estiva"));

        WebView view = (WebView) centre().getView().findViewById(R.id.webViewFragment);
        // Returning true means the client handled this link itself. The data it then loads holds
        // only the first item's detail, so the list's other item must be absent.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, "http://datogliere/1"));
        String detail = web().getLastLoadData().data;
        assertTrue(detail.contains("Promozione smerigliatrici"));
        assertTrue(detail.contains("listino export in US$."));
        assertFalse(detail.contains("Chiusura estiva"));
    }

    @Test
    public void aPickerOpenWhileTheScreenTurnsCloses() {
        ActivityController<CenterView> c = AppHarness.start();
        // Both pickers are shown first; after recreation neither tag may be found, so a picker
        // open during rotation does not come back.
        new ListPickerFragment(c.get(), new CharSequence[] {"Milano", "Torino"}, "Sede", new TextView(c.get()))
                .show(c.get().getSupportFragmentManager(), "picker");
        new TextPickerFragment(c.get(), c.get().getLayoutInflater(), R.string.enter_qty, TextPickerFragment.Type.DECIMAL_NUMBER, null, null, "qty")
                .show(c.get().getSupportFragmentManager(), "qty");
        AppHarness.idle();

        c.recreate();
        AppHarness.idle();
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("picker"));
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("qty"));
    }

    @Test
    public void aWebPageLoadsItsLinkAndGoesBackForwardAndReloads() {
        cv = AppHarness.start().get();
        MenuClicks.clickRow(cv, "pagina_web");
        String home = cv.getString(R.string.web_page_link);
        assertEquals(home, web().getLastLoadedUrl());

        // The page loaded, then the user followed one of its links.
        web().pushEntryToHistory(home);
        // The shadow only records calls, so two history entries give back and forward something to
        // act on; each toolbar action must then reach the WebView exactly once.
        web().pushEntryToHistory(home + "contatti");
        shadowOf(cv).clickMenuItem(R.id.action_back);
        assertEquals(1, web().getGoBackInvocations());
        shadowOf(cv).clickMenuItem(R.id.action_forward);
        assertEquals(1, web().getGoForwardInvocations());
        shadowOf(cv).clickMenuItem(R.id.action_refresh);
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void theContactsShowTheCompanyAndItsSiteOpensInTheCentre() {
        cv = AppHarness.start().get();
        MenuClicks.clickRow(cv, "contatti");
        // Address and site are compared with the catalogue fields, while the e-mail list, one
        // address per line, and the position are fixed texts.
        assertEquals(SharedData.catalogRoot.Address, text(R.id.textViewIndirizzoContatti));
        assertEquals("ordini@demo.example\ncommerciale@demo.example", text(R.id.textViewEmailContatti));
        assertEquals("45.4642, 9.19", text(R.id.textViewPosizioneContatti));
        assertTrue(text(R.id.textViewSitiContatti).contains(SharedData.catalogRoot.WebSiteContatti));

        // The site button replaces the contacts with a web page loaded from WebSite, a different
        // field from the WebSiteContatti shown in the text.
        cv.findViewById(R.id.buttonSitoWebContatti).performClick();
        assertEquals(WebViewFragment.class, centre().getClass());
        assertEquals(SharedData.catalogRoot.WebSite, web().getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "mcc971", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void theDeviceInfoShowsItsIdTheVersionAndTheAgent() {
        // The Android id is written before the start so the device screen reads this value.
        Settings.Secure.putString(AppHarness.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        AppHarness.loggedInAs("mrossi", "rossi2024");
        cv = AppHarness.start().get();
        MenuClicks.clickRow(cv, "device_info");
        assertEquals("a1b2c3d4", text(R.id.textViewDeviceId));
        // The version is shown as name then code in brackets, here 1.0 and 1. The agent is shown
        // as name then code, 101.
        assertEquals("1.0 (1)", text(R.id.textViewDeviceAppVersion));
        assertEquals("Mario Rossi (101)", text(R.id.textViewDeviceAgent));
    }

    @Test
    public void theOrdersAreBackedUpAndRestored() {
        AppHarness.loggedInAs("mrossi", "rossi2024");
        cv = AppHarness.start().get();
        // A Marker table written straight into the orders database gives a row that can come back
        // only from the server's copy, because the local file is deleted before restoring.
        File orders = new File(SharedData.appDir + "/databases/Ordini.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(orders, null);
        db.execSQL("CREATE TABLE Marker (Id TEXT)");
        db.execSQL("INSERT INTO Marker VALUES ('ordine 41')");
        db.close();

        MenuClicks.clickAgentRow(cv, "backup_restore");
        cv.findViewById(R.id.buttonBackup).performClick();
        // The server keeps the backup under the agent id 001.
        until("the server holds the backup", () -> server.backupFile("001").length() > 0);

        assertTrue(orders.delete());
        cv.findViewById(R.id.buttonRestore).performClick();
        until("the orders are restored", () -> cv.getString(R.string.restore_ok).equals(ShadowToast.getTextOfLatestToast()));
        db = SQLiteDatabase.openDatabase(orders.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT Id FROM Marker", null);
        assertTrue(c.moveToFirst());
        assertEquals("ordine 41", c.getString(0));
        c.close();
        db.close();
    }
}
