package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import it.weblink.Utils.SharedData;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.indice.PDFListFragment;
import it.weblink.login.PerformLogin;
import it.weblink.ordini.AgentInfo;
import it.weblink.privacy.GestionePrivacy;
import menu.CenterView;
import menu.splash.ActivitySplashScreen;
import server.StandInServer;

/**
 * The host's part of starting the app under Robolectric: a fresh process state, a Wi-Fi network,
 * the server stand-in, the splash screen with its storage permission granted, and CenterView once
 * the splash screen hands on to it. Shared by the tests and StartApp.
 */
public final class AppHarness {

    private AppHarness() {}

    public static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    /** Static state as a new process has it, the app's files in a new temp folder, Wi-Fi on. */
    public static void freshProcess() throws Exception {
        File files = Files.createTempDirectory("archivio").toFile();
        files.deleteOnExit();
        SharedData.filesDir = files.getPath() + File.separator;
        SharedData.seLogin1 = false;
        SharedData.seLogin2 = false;
        SharedData.catalogRoot = null;
        SharedData.listaCataloghi = null;
        SharedData.jsonScaricato = false;
        SharedData.disattivaRefresh = false;
        SharedData.catalogoTemp = null;
        SharedData.indiceTemp = null;
        SharedData.lastCatalogOpened = null;
        PDFListFragment.isIndexLastOpened = false;
        PDFListFragment.refreshAdapter = false;
        SelectedCustomerInfo.CODE = "";
        AgentInfo.ID = AgentInfo.CODE = AgentInfo.NAME = AgentInfo.SURNAME = "";
        AgentInfo.SUPERAGENT = false;
        // The last test's background tasks finish first; their results, still queued for the main
        // looper, belong to that test and are dropped.
        backgroundDone();
        Method mainHandler = AsyncTask.class.getDeclaredMethod("getMainHandler");
        mainHandler.setAccessible(true);
        ((Handler) mainHandler.invoke(null)).removeCallbacksAndMessages(null);
        // A process holds one LocalBroadcastManager: drop the last test's, and its receivers.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits until no AsyncTask is queued or running. */
    public static void backgroundDone() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the agent in as the login panel does, before the app starts, privacy accepted. */
    public static void loggedInAs(String username, String password) {
        GestionePrivacy.setPrivacyAccepted(app(), true);
        SharedData.httpHome = app().getString(it.weblink.uppordinilibreria.R.string.httpHome);
        if (!PerformLogin.executeLogin(username, password, "", app()))
            throw new AssertionError("the stand-in refused " + username);
    }

    /** The splash screen with its storage permission granted, downloading. */
    public static ActivitySplashScreen splash() {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        return splash;
    }

    /** Starts the app as a user does and returns CenterView once the splash screen opens it. */
    public static ActivityController<CenterView> start() {
        return centerView(splashUntilDone());
    }

    /** Runs the splash screen until it asks for CenterView, and returns that request. */
    public static Intent splashUntilDone() {
        final ActivitySplashScreen splash = splash();
        final Intent[] next = new Intent[1];
        until("the splash screen opens CenterView", () -> {
            Intent i = shadowOf(splash).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(CenterView.class.getName()))
                next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    public static ActivityController<CenterView> centerView(Intent intent) {
        ActivityController<CenterView> c = Robolectric.buildActivity(CenterView.class, intent).setup();
        idle();
        return c;
    }

    /** Runs the main looper, the app's background tasks and the stand-in until cond holds. */
    public static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the visible TextViews (buttons and fields included) under v, one a line. */
    public static String visibleText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0)
                sb.append(t.toString().trim()).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * What the platform does to an intent that an activity starts, which Robolectric skips: for
     * apps that target 24 or more, a file:// URI leaving the app throws FileUriExposedException.
     */
    public static void leaveTheApp(Intent intent) {
        boolean check = app().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N;
        if (check)
            StrictMode.enableDeathOnFileUriExposure();
        try {
            intent.migrateExtraStreamToClipData(app());
            intent.prepareToLeaveProcess(app());
        } finally {
            if (check)
                StrictMode.disableDeathOnFileUriExposure();
        }
    }

    public static View root(Activity a) {
        return a.getWindow().getDecorView();
    }
}
