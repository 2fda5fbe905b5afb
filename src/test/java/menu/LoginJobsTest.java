/*
 * Exercises privacy consent, remote and local login, logout from both menus, and the periodic
 * agent check under Robolectric. Before each test the harness supplies the test server and a fresh
 * process state, and after each test the server's data is reset. Logins go through the real fields
 * and button of CenterView. The periodic check is driven by advancing the main looper's clock.
 * Some tests switch the server off or point the app at a socket that always fails. A subclass with
 * another package name covers the demo build's automatic login.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.AppHarness.app;
import static start.AppHarness.until;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import it.weblink.Utils.GZip;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.ordini.AgentInfo;
import it.weblink.ordini.OrdersHarness;
import it.weblink.privacy.ActivityPrivacy;
import it.weblink.privacy.GestionePrivacy;
import it.weblink.uppordinilibreria.R;
import server.StandInServer;
import start.AppHarness;
import start.RealTabHost;

/** Privacy, log in, log out and the agent check. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The server the app talks to, taken from the harness before each test.
     */
    private StandInServer server;

    @Before
    public void freshStart() throws Exception {
        server = AppHarness.server();
        // Each test begins from the harness's fresh process state, so no login or flag carries
        // over from the previous test.
        AppHarness.freshProcess();
    }

    @After
    public void serverData() throws Exception {
        // Clears server-side changes, such as a disabled agent or an uploaded backup, so they do
        // not reach the next test.
        server.reset();
    }

    /**
     * Fills both fields and gives the password field focus, both in the view and in the activity's
     * shadow so getCurrentFocus returns it. Then it clicks the login button.
     */
    private static void login(CenterView cv, String user, String password) {
        EditText u = cv.findViewById(R.id.usernameEditText);
        EditText p = cv.findViewById(R.id.passworkEditText);
        u.setText(user);
        p.setText(password);
        // The user typed the password there: the field has the focus.
        p.requestFocus();
        shadowOf(cv).setCurrentFocus(p);
        cv.findViewById(R.id.loginButton).performClick();
    }

    /**
     * Returns the message of the latest alert dialog, or null when none has been shown. Comparing
     * it with an expected string therefore just stays false until the alert appears.
     */
    private static String latestAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void thePrivacyPolicyIsShownAndItsChoiceKept() {
        // The privacy page is loaded as HTML data, with the app's name filled in where its
        // placeholder was.
        ActivityController<ActivityPrivacy> c = Robolectric.buildActivity(ActivityPrivacy.class).setup();
        String html = shadowOf((WebView) c.get().findViewById(R.id.webviewPrivacy)).getLastLoadData().data;
        assertTrue(html.contains(app().getString(R.string.app_name)));
        assertFalse(html.contains("%nome_app_privacy%"));

        // Accepting stores the choice and finishes the activity. Cancel, in a new instance, keeps
        // the stored choice, and refuse, in a third instance, clears it.
        c.get().findViewById(R.id.privacyAcceptButton).performClick();
        assertTrue(GestionePrivacy.isPrivacyAccepted(app()));
        assertTrue(c.get().isFinishing());

        ActivityController<ActivityPrivacy> c2 = Robolectric.buildActivity(ActivityPrivacy.class).setup();
        c2.get().findViewById(R.id.privacyCancelButton).performClick();
        assertTrue(GestionePrivacy.isPrivacyAccepted(app()));
        Robolectric.buildActivity(ActivityPrivacy.class).setup().get().findViewById(R.id.privacyRefuseButton).performClick();
        assertFalse(GestionePrivacy.isPrivacyAccepted(app()));
    }

    @Test
    public void remoteLoginNeedsPrivacyThenRestoresTheBackupAndDownloads() throws Exception {
        // The agent's last backup on the server holds a marker order.
        File made = new File(app().getCacheDir(), "bck.sqlite");
        // Builds a one-row SQLite database, gzips it and stores it as agent 001's backup on the
        // server. After login, the restored Ordini.sqlite must hold the same marker row.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(made, null);
        db.execSQL("CREATE TABLE TestataOrdini (Id TEXT)");
        db.execSQL("INSERT INTO TestataOrdini VALUES ('marker')");
        db.close();
        server.backupFile("001").getParentFile().mkdirs();
        assertTrue(GZip.compressFile(made.getPath(), server.backupFile("001").getPath()));
        CenterView cv = AppHarness.start().get();

        // Without accepted privacy, the login stops at a toast and the agent stays logged out.
        login(cv, "mrossi", "rossi2024");
        assertEquals(cv.getString(R.string.devi_accettare_privacy), ShadowToast.getTextOfLatestToast());
        assertFalse(Procedure.isLogged());

        GestionePrivacy.setPrivacyAccepted(cv, true);
        login(cv, "mrossi", "rossi2024");
        until("logged in", Procedure::isLogged);
        // Once logged in, AgentInfo holds code 101 for this agent.
        assertEquals("101", AgentInfo.CODE);
        File orders = new File(SharedData.appDir + "/databases/Ordini.sqlite");
        // The wait covers both the restored orders database and the downloaded customers database.
        until("the backup is restored and the databases downloaded", () -> orders.exists()
                && new File(SharedData.appDir + "/databases/customers").exists());
        db = SQLiteDatabase.openDatabase(orders.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT Id FROM TestataOrdini", null);
        assertTrue(c.moveToFirst());
        assertEquals("marker", c.getString(0));
        c.close();
        db.close();
        // The agent layout becomes visible once logged in.
        assertEquals(View.VISIBLE, cv.findViewById(R.id.layoutAgent).getVisibility());
    }

    @Test
    public void theLoginButtonLogsInWithNoFieldFocused() {
        GestionePrivacy.setPrivacyAccepted(app(), true);
        // Unlike login(), nothing is focused here, so the click has to log in from the field texts
        // alone.
        CenterView cv = AppHarness.start().get();
        ((EditText) cv.findViewById(R.id.usernameEditText)).setText("mrossi");
        ((EditText) cv.findViewById(R.id.passworkEditText)).setText("rossi2024");
        // The keyboard was closed: no view holds the focus.
        cv.findViewById(R.id.loginButton).performClick();
        until("logged in", Procedure::isLogged);
    }

    @Test
    public void aPasswordWithAnAmpersandAndAPlusLogsIn() {
        GestionePrivacy.setPrivacyAccepted(app(), true);
        CenterView cv = AppHarness.start().get();
        // The password holds & and +, which carry meaning in URL-encoded data. The login still
        // succeeds, as agent 103.
        login(cv, "gverdi", "verdi&co+2024");
        until("logged in", Procedure::isLogged);
        assertEquals("103", AgentInfo.CODE);
    }

    @Test
    public void aWrongPasswordShowsTheLoginError() {
        GestionePrivacy.setPrivacyAccepted(app(), true);
        CenterView cv = AppHarness.start().get();
        // A wrong password shows the login_error alert and keeps the agent logged out.
        login(cv, "mrossi", "sbagliata");
        until("the error shows", () -> cv.getString(R.string.login_error).equals(latestAlert()));
        assertFalse(Procedure.isLogged());
    }

    @Test
    @Config(qualifiers = "mcc972")
    public void localLoginChecksTheCatalogueLevels() {
        GestionePrivacy.setPrivacyAccepted(app(), true);
        CenterView cv = AppHarness.start().get();
        // Under this qualifier the login is checked locally. One account reaches level 2 without
        // level 1. After logout, a second account fails with a wrong password and reaches level 1
        // with the right one.
        login(cv, "riservato", "riservato2");
        until("logged in at level 2", () -> SharedData.seLogin2);
        assertFalse(SharedData.seLogin1);

        cv.leftFragment.logout();
        login(cv, "ospite", "sbagliata");
        until("the error shows", () -> cv.getString(R.string.login_error).equals(latestAlert()));
        login(cv, "ospite", "ospite1");
        until("logged in at level 1", () -> SharedData.seLogin1);
    }

    @Test
    public void theAgentRowLogsOut() throws Exception {
        // loggedInAs presets the session, so the start opens already logged in.
        AppHarness.loggedInAs("mrossi", "rossi2024");
        CenterView cv = AppHarness.start().get();
        assertTrue(Procedure.isLogged());
        // The agent check that the start runs has answered.
        AppHarness.backgroundDone();
        // Letting the start's check finish first makes the logout below the last change to the
        // login state.
        AppHarness.idle();

        // The agent row's logout brings back the login layout. A new process started afterwards is
        // still logged out, so the logout is stored.
        MenuClicks.clickAgentRow(cv, "logout");
        assertFalse(Procedure.isLogged());
        assertEquals(View.VISIBLE, cv.findViewById(R.id.layoutLogin).getVisibility());
        // The next start is logged out too.
        AppHarness.freshProcess();
        AppHarness.start();
        assertFalse(Procedure.isLogged());
    }

    @Test
    @Config(qualifiers = "mcc971", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void theOldMenuLogoutRowLogsOut() {
        AppHarness.loggedInAs("mrossi", "rossi2024");
        CenterView cv = AppHarness.start().get();
        // The RealTabHost shadows let the old tab menu build. After its logout row, the menu's row
        // types include login again.
        MenuClicks.clickRow(cv, "logout");
        assertFalse(Procedure.isLogged());
        assertTrue(cv.leftFragment.tipi.contains("login"));
    }

    @Test
    public void anAgentTheServerNoLongerAcceptsIsLoggedOutByThePeriodicCheck() throws Exception {
        AppHarness.loggedInAs("mrossi", "rossi2024");
        CenterView cv = AppHarness.start().get();
        // The server stops accepting the agent. Each poll of the wait advances the main looper by
        // 30 seconds, until a periodic check logs the agent out with the agent_not_registered
        // alert.
        server.setAgentEnabled("mrossi", false);
        assertTrue(Procedure.isLogged());

        until("the agent is logged out", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return !Procedure.isLogged();
        });
        assertEquals(cv.getString(R.string.agent_not_registered), latestAlert());
    }

    @Test
    public void aServerErrorDuringThePeriodicCheckKeepsTheAgentLoggedIn() throws Exception {
        AppHarness.loggedInAs("mrossi", "rossi2024");
        AppHarness.start();
        // The agent check that the start runs has answered.
        AppHarness.backgroundDone();
        AppHarness.idle();

        // From now on the server answers every request with an error.
        ServerSocket failing = new ServerSocket(0);
        // A socket on a free port answers every connection with 500 and an empty body. It sets the
        // flag when a request line asks for /Agenti/login.
        AtomicBoolean checked = new AtomicBoolean();
        Thread answers = new Thread(() -> {
            while (true) {
                try (Socket s = failing.accept()) {
                    String request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    if (request != null && request.contains("/Agenti/login"))
                        checked.set(true);
                    s.getOutputStream().write("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // As a daemon, the answering thread does not keep the JVM alive. Closing the socket later
        // makes accept throw, which ends the loop.
        answers.setDaemon(true);
        answers.start();
        // Points the app's server base URL at the failing socket, so the next check reaches it.
        SharedData.httpHome = "http://localhost:" + failing.getLocalPort();

        // the next check, five minutes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        until("the check asks the server", checked::get);
        AppHarness.backgroundDone();
        AppHarness.idle();
        failing.close();
        // After the failed check has been handled, the agent is still logged in, so a server error
        // is not taken as a refusal.
        assertTrue(Procedure.isLogged());
    }

    /** The demo package's CenterView (the package is all that differs). */
    public static class DemoCenterView extends CenterView {
        @Override
        public String getPackageName() {
            return "it.weblink.uppordini";
        }
    }

    @Test
    public void theDemoPackageLogsInWithItsDemoAgentAtOnce() {
        // splashUntilDone supplies the starting intent. With the demo package name, the start logs
        // in the demo agent (102) at once, accepts the privacy, selects customer 001 and fills
        // ProductsView from that customer's price list.
        ActivityController<DemoCenterView> c = Robolectric.buildActivity(DemoCenterView.class, AppHarness.splashUntilDone());
        // Not in the manifest: it gets CenterView's theme by hand.
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        c.setup();
        until("the demo agent is logged in", Procedure::isLogged);
        assertEquals("102", AgentInfo.CODE);
        assertTrue(GestionePrivacy.isPrivacyAccepted(app()));
        until("the demo customer is selected", () -> "001".equals(SelectedCustomerInfo.CODE));
        // the demo customer's price list L01
        until("ProductsView holds its prices", () -> {
            try {
                // Query errors while the products database is still being written count as not yet
                // ready.
                return OrdersHarness.queryDb("products", "SELECT printf('%.2f', Price) FROM ProductsView WHERE Code = 'A001'").equals("89.00");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
