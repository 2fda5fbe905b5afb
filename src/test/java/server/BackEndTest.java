/*
 * Exercises the app's own networking classes against a StandInServer started once for the class
 * and reset before each test. It covers login, the update that fetches the catalogue tree and both
 * agent databases, and a catalogue page download. It also covers order upload with a customer made
 * on the device, the orders backup, news, push tokens and the second login host. Each test runs in
 * a bare AppCompatActivity with files under a temporary folder and a Wi-Fi connection, after
 * ConfigurazioneApplicazione has set the app up. Background work is awaited with waitFor, which
 * keeps turning the main looper so completion callbacks posted there run.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import calvavo.abctools.PerformLoginABCTools;
import com.google.firebase.iid.FirebaseInstanceId;
import it.weblink.Utils.AsyncTaskCompleteListener;
import it.weblink.Utils.CatalogDownloader;
import it.weblink.Utils.ConfigurazioneApplicazione;
import it.weblink.Utils.FileDownloaderCallback;
import it.weblink.Utils.GZip;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.catalogo.CatalogRoot;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.dbmanager.DBDownloader;
import it.weblink.dbmanager.DBDownloaderListener;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.fragments.NewsFragment;
import it.weblink.login.PerformLogin;
import it.weblink.ordini.AgentInfo;
import it.weblink.ordini.backup.BackupController;
import it.weblink.ordini.invio.OrderSender;
import it.weblink.ordini.invio.OrderSenderListener;
import it.weblink.uppordinilibreria.R;
import it.weblink.uppordinilibreria.UppFirebaseInstanceIdService;

/** Each family of the back end's answers, reached through the app's own download, login and upload code. */
@RunWith(RobolectricTestRunner.class)
public class BackEndTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so files written by one
     * test do not reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static StandInServer server;
    private AppCompatActivity activity;
    private CatalogRoot root;
    private int dbFinished;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class; configure clears its data before each one.
        server = StandInServer.start();
    }

    @Before
    public void configure() throws Exception {
        server.reset();
        // Every file the app writes under filesDir lands in this test's temporary folder.
        SharedData.filesDir = tmp.getRoot().getPath() + "/";
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        // the downloads run on Wi-Fi only
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ConfigurazioneApplicazione.configuraApp(activity);
    }

    // AsyncTasks work on real threads and end on the main looper, which the test turns.
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is tried first. While it is false, the deadline is checked, the main
        // looper idled and the thread put to sleep for 10 ms. A condition that never turns true
        // fails after about 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // As LoginRemoto: log in, then the catalogue and both databases are brought up to date.
    private void loginAndUpdate() throws Exception {
        assertTrue(PerformLogin.executeLogin("mrossi", "rossi2024", "device-1", activity));
        // seLogin1 is set as after a successful login, before the update starts.
        SharedData.seLogin1 = true;
        dbFinished = 0;
        // The task listener receives the catalogue tree as an Object and stores it in both root
        // and SharedData.catalogRoot; countFinished counts each finished database download.
        Procedure.updateApplicationData(activity, new AsyncTaskCompleteListener<Integer>() {
            public void onTaskComplete(Object result) {
                root = (CatalogRoot) result;
                SharedData.catalogRoot = root;
            }
        }, countFinished(), false);
        // The update counts as done only when the tree has arrived and two database downloads,
        // products and customers, have finished.
        waitFor(() -> root != null && dbFinished == 2);
    }

    private DBDownloaderListener countFinished() {
        return new DBDownloaderListener() {
            public void DBDownloaderFinished() {
                dbFinished++;
            }
        };
    }

    private List<String> column(String db, String sql, String... args) {
        // Opens the named database read-only, binds args to the ? placeholders and returns the
        // first column of every row as text. The cursor and the database are closed before
        // returning.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/" + db, null, SQLiteDatabase.OPEN_READONLY);
        List<String> values = new ArrayList<>();
        Cursor c = d.rawQuery(sql, args);
        while (c.moveToNext())
            values.add(c.getString(0));
        c.close();
        d.close();
        return values;
    }

    @Test
    public void loginAnswersTheAgentOrRefusesAWrongPassword() {
        assertTrue(PerformLogin.executeLogin("mrossi", "rossi2024", "device-1", activity));
        // A successful login fills the static AgentInfo fields: id 001, code 101, last order 40,
        // and not a super agent.
        assertEquals("001", AgentInfo.ID);
        assertEquals("101", AgentInfo.CODE);
        assertEquals("40", AgentInfo.LASTORDERID);
        assertFalse(AgentInfo.SUPERAGENT);
        // The same user with a wrong password must return false.
        assertFalse(PerformLogin.executeLogin("mrossi", "rossi", "device-1", activity));
    }

    @Test
    public void updateBringsTheCatalogueTreeAndTheAgentsDatabases() throws Exception {
        loginAndUpdate();
        assertEquals("Cataloghi Demo", root.Title);
        // Children hold the parsed JSON values, and the numbers compare equal only as doubles,
        // hence 4.0 and 3.0.
        assertEquals("primavera", root.Children.get(0).get("uri"));
        // CfolderLast: the page files of that catalogue
        assertEquals(4.0, root.Children.get(0).get("CfolderLast"));
        assertEquals(3.0, root.Children.get(1).get("CfolderLast"));
        // The products table holds nine rows.
        assertEquals(9, column("products", "SELECT Code FROM Products").size());
        // agent 101 gets its own customers only
        assertEquals("[C0001, C0002, C0004]", column("customers", "SELECT Code FROM Customers ORDER BY Code").toString());
    }

    @Test
    public void catalogueDownloadStoresThePagesAndTheirText() throws Exception {
        // Pages are saved as this prefix plus the page number and .pdf, so pages 1 to 4 end with
        // pri-4.pdf.
        String path = SharedData.filesDir + SharedData.appName + "/upload/primavera/pri-";
        new CatalogDownloader(path, 1, 4, activity, false);
        // Any toast ends the wait; the next line then requires it to be the download-completed
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(path + "4.pdf").length() > 0);
        BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(activity);
        // The downloaded pages are searchable by word, so Tosaerba under this catalogue prefix is
        // found on page 3 alone.
        assertArrayEquals(new String[] {"3"}, db.ricercaNellePagine("Tosaerba", "/upload/primavera/pri-"));
        db.close();
    }

    @Test
    public void anOrderWithANewCustomerComesBackUnderTheServersCode() throws Exception {
        loginAndUpdate();
        // a customer made on the device, as CustomersViewFragment.saveCustomer stores it
        DataBaseHelper customers = new DataBaseHelper(activity, "customers");
        customers.open();
        ContentValues c = new ContentValues();
        for (String k : new String[] {"VatNumber", "FiscalCode", "Iban", "Address", "ZipCode", "City", "Province", "Country", "Telephone", "Fax", "Email", "PaymentMethods"})
            c.put(k, "");
        c.put("Code", "TBL001001");
        c.put("CreationCode", "TBL001001");
        c.put("FirmName", "Nuovo Cliente");
        c.put("Agent", "101");
        c.put("PriceList", "L01");
        c.put("PaymentConditions", "RD");
        c.put("Discount1", 5);
        c.put("New", true);
        customers.insert("Customers", null, c);
        // The destination shares the customer's temporary code and is also marked New.
        ContentValues d = new ContentValues();
        for (String k : new String[] {"Address", "City", "ZipCode", "Country", "Telephone", "Province", "VatNumber"})
            d.put(k, "");
        d.put("CustomerId", "TBL001001");
        d.put("DestinationId", "TBL001001");
        d.put("Name", "Nuovo Cliente");
        d.put("New", true);
        customers.insert("Destinations", null, d);
        customers.close();
        DataBaseHelper orders = new DataBaseHelper(activity, "Ordini.sqlite");
        orders.open();
        // Order 00100000041 points at the new customer and its destination, and its single row
        // holds two of product A001 at 89.
        ContentValues head = new ContentValues();
        head.put("OrderId", "00100000041");
        head.put("CustomerId", "TBL001001");
        head.put("DestinationId", "TBL001001");
        head.put("PriceListId", "L01");
        head.put("CurrencyId", "EUR");
        orders.insert("TestataOrdini", null, head);
        ContentValues row = new ContentValues();
        row.put("OrderId", "00100000041");
        row.put("ProductId", "A001");
        row.put("Price", "89");
        row.put("Qty", 2);
        orders.insert("DettaglioOrdini", null, row);
        orders.close();

        // A one-element array lets the anonymous listener hand its outcome to the waiting lambda,
        // as OK or FAIL followed by the order id.
        final String[] sent = new String[1];
        new OrderSender(activity, "00100000041", false, new OrderSenderListener() {
            public void onOrderSenderSuccess(String orderID) {
                sent[0] = "OK " + orderID;
            }

            public void onOrderSenderFail(String orderID) {
                sent[0] = "FAIL " + orderID;
            }
        }).execute();
        waitFor(() -> sent[0] != null);
        assertEquals("OK 00100000041", sent[0]);
        // The server records the order with the agent given as code, surname and name, and keeps
        // an .htm file of it.
        assertEquals("101 Rossi Mario", server.orderFields("00100000041").getProperty("AgentName"));
        assertTrue(server.orderFile("00100000041", "00100000041.htm").exists());

        dbFinished = 0;
        // Downloading customers again shows the server's code C0005 on the row whose CreationCode
        // is the device's TBL001001.
        new DBDownloader(activity, SharedData.dbCustomersServerPath, SharedData.dbCustomersDateServerPath, DBDownloader.tipologia.customer, countFinished()).execute();
        waitFor(() -> dbFinished == 1);
        assertEquals("[C0005]", column("customers", "SELECT Code FROM Customers WHERE CreationCode = ?", "TBL001001").toString());
        // the next login continues the agent's numbering
        assertTrue(PerformLogin.executeLogin("mrossi", "rossi2024", "device-1", activity));
        // After this order the server reports 41 as the last order id, one more than the 40 of the
        // first login, and TBL001001 as the last device-made customer code.
        assertEquals("41", AgentInfo.LASTORDERID);
        assertEquals("TBL001001", AgentInfo.LASTNEWCUSTOMERID);
    }

    @Test
    public void ordersBackupGoesUpAndComesBack() throws Exception {
        assertTrue(PerformLogin.executeLogin("mrossi", "rossi2024", "device-1", activity));
        DataBaseHelper orders = new DataBaseHelper(activity, "Ordini.sqlite");
        orders.open();
        ContentValues head = new ContentValues();
        head.put("OrderId", "00100000007");
        // Only OrderId is set; that row is what the restored copy must contain.
        orders.insert("TestataOrdini", null, head);
        orders.close();
        BackupController.sendBackupToServer(activity, false);
        // The backupDate preference appears once the upload is done, so its presence ends the
        // wait.
        waitFor(() -> activity.getSharedPreferences("BackupData", Context.MODE_PRIVATE).contains("backupDate"));

        final String[] restored = new String[1];
        // The callback gets the path of the downloaded backup, which is GZip-compressed and is
        // unpacked into the temporary folder before opening.
        BackupController.getBackupFromServer(activity, new FileDownloaderCallback<String>() {
            public void onTaskComplete(String filename) {
                restored[0] = filename;
            }
        }, true);
        waitFor(() -> restored[0] != null);
        File back = new File(tmp.getRoot(), "back.sqlite");
        assertTrue(GZip.decompressFile(restored[0], back.getPath()));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(back.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT OrderId FROM TestataOrdini", null);
        assertTrue(c.moveToFirst());
        assertEquals("00100000007", c.getString(0));
        db.close();
    }

    @Test
    public void newsPageShowsTheServersNews() throws Exception {
        NewsFragment news = new NewsFragment();
        // commitNow creates the fragment's view at once, so the WebView can be looked up on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();
        final WebView web = (WebView) news.getView().findViewById(R.id.webViewFragment);
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Nuovo catalogo Primavera"));
    }

    @Test
    public void pushTokenIsRegisteredWithTheServer() throws Exception {
        UppFirebaseInstanceIdService.refreshToken(activity);
        // The token read after the refresh is the one the server must come to list.
        final String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> server.pushTokens().contains(token));
    }

    @Test
    public void abcLoginIsCheckedByTheCatalogHost() {
        // The second login path accepts its own user and rejects a wrong password.
        assertTrue(PerformLoginABCTools.executeLogin("lbianchi", "bianchi2024", activity, false));
        assertFalse(PerformLoginABCTools.executeLogin("lbianchi", "x", activity, false));
    }
}
