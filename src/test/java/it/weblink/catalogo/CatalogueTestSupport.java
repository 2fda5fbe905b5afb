/*
 * Base class for the catalogue tests. Before each test it starts the local server, points
 * SharedData.filesDir at a fresh temporary folder and configures the app. It also resets the
 * static state in SharedData, AgentInfo, SelectedCustomerInfo, PDFListFragment and PageView that
 * one test would otherwise leave to the next. Helpers start CenterView with Robolectric, find and
 * click list rows by their text, and wait for background work by polling a condition while running
 * the main looper. center and controller stay null until startCenterView runs, so the view helpers
 * need it first.
 */
package it.weblink.catalogo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdf.PageView;

import it.weblink.Utils.ConfigurazioneApplicazione;
import it.weblink.Utils.SharedData;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.indice.PDFListFragment;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.util.concurrent.Callable;

import menu.CenterView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.StandInServer;

/**
 * Starts the server stand-in and CenterView the way the app does (catalogue loaded on resume), on a
 * tablet-sized screen, with the catalogue files in a temporary folder; helpers to reach the index
 * and the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class CatalogueTestSupport {

    /**
     * A new folder for each test, so downloaded pages and thumbnails never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected StandInServer server;
    protected Application app;
    protected CenterView center;
    protected ActivityController<CenterView> controller;

    @Before
    public void startServerAndConfigure() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The trailing slash matters: paths are built by plain concatenation, as pageFile does
        // with filesDir plus appName.
        SharedData.filesDir = tmp.getRoot().getPath() + "/";
        ConfigurazioneApplicazione.configuraApp(app);
        // Static fields keep their values between tests in the same JVM, so each one a test relies
        // on is reset here.
        SharedData.catalogRoot = null;
        SharedData.listaCataloghi = null;
        SharedData.jsonScaricato = false;
        SharedData.indiceTemp = null;
        SharedData.catalogoTemp = null;
        SharedData.docDaPassare = null;
        SharedData.lastCatalogOpened = null;
        SharedData.seLogin1 = false;
        SharedData.seLogin2 = false;
        SharedData.disattivaRefresh = false;
        AgentInfo.CODE = "";
        AgentInfo.AGENTTYPE = "";
        SelectedCustomerInfo.CODE = "";
        PDFListFragment.refreshAdapter = false;
        PDFListFragment.isIndexLastOpened = false;
        PageView.renderingPages = 0;
        // Tests start online; setOnline(false) takes the active network away.
        setOnline(true);
    }

    /** Wi-Fi (a fast network) or no network at all. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network when online; null active network info otherwise,
        // which is what the app sees with no network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** CenterView started as the splash starts it; its onResume loads the catalogue. */
    protected CenterView startCenterView() {
        // setup runs create, start and resume, so the catalogue load starts here and waitFor
        // blocks until jsonScaricato is set.
        controller = Robolectric.buildActivity(CenterView.class).setup();
        center = controller.get();
        waitFor("catalogue loaded", () -> SharedData.jsonScaricato);
        return center;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * BitmapFactory as on a device: a file that can't be decoded (such as a page thumbnail still
     * being written by its thread) gives null, where Robolectric's own throws.
     */
    @Implements(BitmapFactory.class)
    public static class DeviceBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
            try {
                // Any RuntimeException from Robolectric's own decode becomes null.
                return ShadowBitmapFactory.decodeFile(pathName, options);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Implementation
        protected static Bitmap decodeFile(String pathName) {
            // The one-argument form goes through the same catch, with null options.
            return decodeFile(pathName, null);
        }
    }

    protected void waitFor(String what, Callable<Boolean> condition) {
        // Allows up to 60 s; the looper is idled before each check so that main-thread results of
        // background tasks get delivered.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call())
                    return;
                // The 20 ms pause lets background threads progress between checks.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition fails the test at once, with what as the
            // message.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the background tasks and the main thread run for a while. */
    protected void settle(long ms) {
        // Unlike waitFor, this runs for the full time with no condition, for checks that something
        // does not change afterwards.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Fragment centerFragment() {
        // The fragment in the centre slot, where the index and the viewer replace each other.
        return center.getSupportFragmentManager().findFragmentById(R.id.ContentMenuSlider);
    }

    protected ListView openIndex() {
        center.indexButton.performClick();
        // Needs both the fragment type and its view, because findViewById is called on that view
        // next.
        waitFor("index shown", () -> centerFragment() instanceof PDFListFragment && centerFragment().getView() != null);
        return (ListView) centerFragment().getView().findViewById(R.id.lista);
    }

    /** Clicks the row whose view shows text, as a tap on the list does. */
    protected View clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                // performItemClick calls the list's item listener with the row view, position and
                // id, as a tap would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; returns null
     * when there is none.
     */
    protected static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    protected void clickLeftMenuRow(String text) {
        clickRow((ListView) center.findViewById(R.id.listaMenuLeft), text);
    }

    /** Opens a catalogue row of the index (expanding parent first, if given); waits for its page. */
    protected DocViewFragment openFromIndex(String parent, String title) {
        ListView list = openIndex();
        if (parent != null)
            clickRow(list, parent);
        clickRow(list, title);
        return waitForViewer();
    }

    protected DocViewFragment waitForViewer() {
        // Ready when the centre fragment is a DocViewFragment whose documentView has an adapter
        // and whose inDownload counter is back to 0.
        waitFor("viewer shown", () -> centerFragment() instanceof DocViewFragment
                && ((DocViewFragment) centerFragment()).documentView != null
                && ((DocViewFragment) centerFragment()).documentView.getAdapter() != null
                && ((DocViewFragment) centerFragment()).inDownload == 0);
        return (DocViewFragment) centerFragment();
    }

    protected File pageFile(String folder, String prefix, int page) {
        // Example: pageFile("autunno", "aut-", 2) is filesDir + appName +
        // "/upload/autunno/aut-2.pdf".
        return new File(SharedData.filesDir + SharedData.appName + "/upload/" + folder + "/" + prefix + page + ".pdf");
    }

    protected void tap(View v, float x, float y) {
        long t = System.currentTimeMillis();
        // A down event and an up event at the same point, 50 ms apart.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
