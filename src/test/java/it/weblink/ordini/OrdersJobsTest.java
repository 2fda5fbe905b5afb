/*
 * Drives the orders screen of CenterView end to end under Robolectric. Each test starts the app on
 * a customer, places orders through the harness, opens the list with openOrders, then works its
 * filters, sort, detail page, sending, notes, signature, swipe actions and backup. Results are
 * read from the orders database with query and from the files the test server received. Order ids
 * are read back sorted by OrderId, and the assertions treat ids[i] as the i-th order placed.
 * Robolectric only records the activities the list starts, so each one is rebuilt here from the
 * intent it was given.
 */
package it.weblink.ordini;

import static it.weblink.ordini.OrdersHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.weblink.Utils.SharedData;
import it.weblink.login.LoginRemoto;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import start.AppHarness;

/** The orders list and what it leads to, opened with the toolbar's orders action. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {

    /**
     * Builds the path by plain concatenation of SharedData.filesDir, the app name and the file
     * name. Order summary pages (<id>.htm) and signature images (sign<id>.png) are looked up here.
     */
    private static String orderFile(String name) {
        return SharedData.filesDir + SharedData.appName + File.separator + name;
    }

    /**
     * Reads the whole file as UTF-8 text; a missing file makes it throw instead of returning empty
     * text.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theListFiltersByCustomerDestinationAndSentStateAndSorts() throws Exception {
        CenterView cv = start("C0001");
        placeOrder(cv, "B001", 0);
        placeOrder(cv, "B002", 1);
        // Switching customer between orders puts one order from another customer into the data,
        // for the all-customers switch to bring in later.
        selectCustomer(cv, "C0002");
        placeOrder(cv, "C002", 0);
        selectCustomer(cv, "C0001");
        RecyclerView rv = openOrders(cv);
        String[] ids = query("SELECT OrderId FROM TestataOrdini ORDER BY OrderId").split(",");
        // the selected customer's first destination
        assertEquals(1, rv.getAdapter().getItemCount());
        // With every switch off, only one of the two orders of the first customer is listed; those
        // two orders differ only in placeOrder's last argument. The code column shows the order id
        // without its first three characters, so row 0 here is the first order placed.
        assertEquals(ids[0].substring(3), text(row(rv, 0), R.id.txtProductCodeValue));
        ((SwitchCompat) cv.findViewById(R.id.switchForCustomerAllDest)).setChecked(true);
        // Widening to all of this customer's destinations adds the second order.
        assertEquals(2, rv.getAdapter().getItemCount());
        ((SwitchCompat) cv.findViewById(R.id.switchAllCustomers)).setChecked(true);
        // The all-customers switch then adds the other customer's order, which lands in row 2.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Garden Center Verdi Snc", text(row(rv, 2), R.id.textProductDescriptionValue));

        // by total, highest first: B001 (179), B002 (6 x 12.5), C002 (5.31 on L02)
        cv.findViewById(R.id.txtTotalPrice).performClick();
        // After one click on the total header, the first order (179) is on top and the other
        // customer's order (5.31) is last.
        assertEquals(ids[0].substring(3), text(row(rv, 0), R.id.txtProductCodeValue));
        assertEquals(ids[2].substring(3), text(row(rv, 2), R.id.txtProductCodeValue));
        // A second click on the same header reverses the sort, so the smallest total comes first.
        cv.findViewById(R.id.txtTotalPrice).performClick();
        assertEquals(ids[2].substring(3), text(row(rv, 0), R.id.txtProductCodeValue));

        // Marks the second order sent directly in the model; with the not-sent switch on, the list
        // drops from three rows to two.
        model.orders.ModelOrder.setOrderSent(cv, ids[1]);
        ((SwitchCompat) cv.findViewById(R.id.switchNotSent)).setChecked(true);
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    /**
     * Clicks a row's detail button and checks that the list asked for OrderDetailActivity. It then
     * builds that activity from the same intent, so the detail sees the extras the list put in.
     */
    private static Activity openDetail(CenterView cv, RecyclerView rv, int position) {
        row(rv, position).findViewById(R.id.btnShowDetailOrder).performClick();
        Intent detail = shadowOf(cv).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
    }

    @Test
    public void theDetailShowsTheOrderSummaryPage() throws Exception {
        CenterView cv = start("C0001");
        placeOrder(cv, "B001", 1);
        String id = query("SELECT OrderId FROM TestataOrdini");
        Activity detail = openDetail(cv, openOrders(cv), 0);
        // The list passes the customer code to the detail under ID_CLIENTE.
        assertEquals("C0001", detail.getIntent().getStringExtra("ID_CLIENTE"));
        WebView page = (WebView) detail.findViewById(R.id.webViewDetailOrder);
        // The detail writes the order's summary to <id>.htm under the app's folder and loads it as
        // a file URL. The page must name both the customer and the ordered product.
        assertEquals("file://" + orderFile(id + ".htm"), shadowOf(page).getLastLoadedUrl());
        String html = read(orderFile(id + ".htm"));
        assertTrue(html.contains("Ferramenta Rossi Srl") && html.contains("Tosaerba elettrico 1400 W"));
    }

    @Test
    public void unsentOrdersGoToTheServerFromTheListAndFromTheDetail() throws Exception {
        CenterView cv = start("C0001");
        placeOrder(cv, "B001", 0);
        placeOrder(cv, "B002", 1);
        placeOrder(cv, "C002", 0);
        String[] ids = query("SELECT OrderId FROM TestataOrdini ORDER BY OrderId").split(",");
        RecyclerView rv = openOrders(cv);
        ((SwitchCompat) cv.findViewById(R.id.switchForCustomerAllDest)).setChecked(true);
        // Turning on all destinations puts all three orders in the list, so row 2 exists and is
        // the third order.
        Activity detail = openDetail(cv, rv, 2);
        // Sending from the detail menu finishes the detail once done, and the server then holds
        // only that one order.
        shadowOf(detail).clickMenuItem(R.id.action_send);
        AppHarness.until("the detail's order is sent", detail::isFinishing);
        assertEquals(ids[2], String.join(",", server.orderNumbers()));

        // The list's send button uploads the remaining unsent orders. The wait ends only when the
        // server has all three orders and every header row has Sent = 1.
        cv.findViewById(R.id.btnSend).performClick();
        AppHarness.until("the list's orders are sent and marked", () -> server.orderNumbers().size() == 3
                && query("SELECT Sent FROM TestataOrdini ORDER BY OrderId").equals("1,1,1"));
        // The send also leaves no customer flagged New in the customers database.
        assertEquals("0", queryDb("customers", "SELECT COUNT(*) FROM Customers WHERE New = 1"));
        // Each order reaches the server as form fields plus files. The recipients include the
        // customer's mail address, and the CSV starts with a header record of order id, customer
        // and destination code. The summary page is uploaded beside the CSV.
        java.util.Properties fields = server.orderFields(ids[0]);
        assertTrue(fields.getProperty("Recipients"), fields.getProperty("Recipients").contains("ordini@ferramentarossi.example"));
        assertTrue(read(server.orderFile(ids[0], ids[0] + ".csv").getPath()).startsWith("\"header\";\"" + ids[0] + "\";\"C0001\";\"C0001-1\""));
        assertTrue(server.orderFile(ids[0], ids[0] + ".htm").exists());
    }

    @Test
    @Config(qualifiers = "mcc961")
    public void withTheMailAppTheDetailSendsTheSummaryThroughIt() throws Exception {
        CenterView cv = start("C0001");
        placeOrder(cv, "B001", 0);
        String id = query("SELECT OrderId FROM TestataOrdini");
        RecyclerView rv = openOrders(cv);
        // Under this configuration qualifier, the list hides its own send button.
        assertEquals(View.GONE, cv.findViewById(R.id.btnSend).getVisibility());
        // Registers a mail activity that answers ACTION_SEND with the email MIME type, so the
        // detail finds an app to hand the summary to.
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("vnd.android.cursor.dir/email");
        shadowOf(cv.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(cv.getPackageManager()).addIntentFilterForActivity(mail, send);
        Activity detail = openDetail(cv, rv, 0);
        shadowOf(detail).clickMenuItem(R.id.action_send);
        // The send becomes an ACTION_SEND intent. Its subject is Ordine followed by the order id,
        // and its stream is the file URI of the summary page.
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Ordine " + id, sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(new File(orderFile(id + ".htm"))), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // After handing off to the mail app, the server has received no order at all.
        AppHarness.leaveTheApp(sent);
        assertTrue(server.orderNumbers().isEmpty());
    }

    @Test
    public void anOrderTakesAReferenceNumberAndTheCustomersSignature() throws Exception {
        CenterView cv = start("C0001");
        placeOrder(cv, "B001", 0);
        String id = query("SELECT OrderId FROM TestataOrdini");
        RecyclerView rv = openOrders(cv);
        // The notes button opens a dialog, and saving it stores the typed text as the order's
        // reference number in NrRifOrder.
        row(rv, 0).findViewById(R.id.btnNotes).performClick();
        View note = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) note.findViewById(R.id.orderNoteEditText)).setText("RIF-77");
        note.findViewById(R.id.orderNoteButtonSave).performClick();
        assertEquals("RIF-77", query("SELECT NrRifOrder FROM TestataOrdini"));

        // The sign button starts SignActivity. The test rebuilds it from that intent and draws one
        // stroke on the pad, the first child of signContainer, with down, move and up events.
        row(rv, 0).findViewById(R.id.btnSign).performClick();
        Intent signing = shadowOf(cv).getNextStartedActivity();
        Activity sign = Robolectric.buildActivity(SignActivity.class, signing).setup().get();
        View pad = ((android.view.ViewGroup) sign.findViewById(R.id.signContainer)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 120, 20, 0));
        // Saving finishes the activity and writes a non-empty sign<id>.png in the same folder as
        // the summary page.
        sign.findViewById(R.id.btnSignSave).performClick();
        assertTrue(sign.isFinishing());
        assertTrue(new File(orderFile("sign" + id + ".png")).length() > 0);

        // Opening the detail again rewrites the summary page. It now carries the reference number,
        // and neither the INIT_SIGN text nor the $[sign_image_b64] marker is left in it.
        openDetail(cv, rv, 0);
        String html = read(orderFile(id + ".htm"));
        assertTrue(html.contains("RIF-77"));
        assertFalse(html.contains("INIT_SIGN"));
        assertFalse(html.contains("$[sign_image_b64]"));
    }

    @Test
    public void aSwipedOrderIsDeletedOrReopenedIntoTheCart() throws Exception {
        CenterView cv = start("C0001");
        placeOrder(cv, "B001", 0);
        placeOrder(cv, "B002", 0);
        String[] ids = query("SELECT OrderId FROM TestataOrdini ORDER BY OrderId").split(",");
        RecyclerView rv = openOrders(cv);
        // Opening the detail first creates the order's page, so the delete below can be seen to
        // remove it.
        openDetail(cv, rv, 0);
        assertTrue(new File(orderFile(ids[0] + ".htm")).exists());

        OrdersRecyclerViewAdapter adapter = (OrdersRecyclerViewAdapter) rv.getAdapter();
        // Calls showActions on the adapter directly instead of swiping, then clicks delete on the
        // row as bound after that call.
        adapter.showActions((OrdersRecyclerViewAdapter.ViewHolder) holder(rv, 0), 0);
        bound(rv, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        // The delete removes the order's header, its detail rows and its summary page, leaving
        // only the second order.
        assertEquals(ids[1], query("SELECT OrderId FROM TestataOrdini"));
        assertEquals("B002", query("SELECT ProductId FROM DettaglioOrdini"));
        assertFalse(new File(orderFile(ids[0] + ".htm")).exists());

        // Looks the list up again by id rather than reusing the reference taken before the delete.
        rv = (RecyclerView) cv.findViewById(R.id.listOrdersTable);
        adapter = (OrdersRecyclerViewAdapter) rv.getAdapter();
        adapter.showActions((OrdersRecyclerViewAdapter.ViewHolder) holder(rv, 0), 0);
        View actions = bound(rv, 0);
        // The remaining order offers the reopen action.
        assertEquals(View.VISIBLE, actions.findViewById(R.id.layoutReopen).getVisibility());
        actions.findViewById(R.id.btnReopen).performClick();
        confirm();
        // After the confirm and the idle, the order is gone from TestataOrdini. It comes back as
        // an O cart with the same id and customer, keeping B002 at quantity 6.
        AppHarness.idle();
        assertEquals("0", query("SELECT COUNT(*) FROM TestataOrdini"));
        assertEquals(ids[1] + "|C0001|O", query("SELECT OrderId || '|' || CustomerId || '|' || CartType FROM TestataCarrello"));
        assertEquals("B002:6", query("SELECT ProductId || ':' || Qty FROM DettaglioCarrello"));
    }

    @Test
    public void theOrdersDatabaseIsBackedUpByButtonAndHourlyAndRestoredAtLogin() throws Exception {
        CenterView cv = start("C0001");
        placeOrder(cv, "B001", 0);
        String id = query("SELECT OrderId FROM TestataOrdini");
        openOrders(cv);
        // The backup button uploads the orders database under the agent's id.
        cv.findViewById(R.id.btnBackup).performClick();
        AppHarness.until("the backup is uploaded", () -> server.backupFile(AgentInfo.ID).exists());

        // the hourly backup on Wi-Fi, when the last one is older than an hour
        server.reset();
        // With backupDate 3,590,000 ms back, just under the 3,600,000 ms of an hour, a pause and
        // resume uploads nothing. At 3,700,000 ms back, the same resume uploads the backup.
        SharedPreferences backup = cv.getSharedPreferences("BackupData", Context.MODE_PRIVATE);
        backup.edit().putLong("backupDate", System.currentTimeMillis() - 3590000).commit();
        // disattivaRefresh is set false again before each resume, because the test relies on it
        // being false for the resume to consider the hourly backup.
        SharedData.disattivaRefresh = false;
        controller.pause().resume();
        AppHarness.idle();
        assertFalse(server.backupFile(AgentInfo.ID).exists());
        backup.edit().putLong("backupDate", System.currentTimeMillis() - 3700000).commit();
        SharedData.disattivaRefresh = false;
        controller.pause().resume();
        AppHarness.until("the hourly backup is uploaded", () -> server.backupFile(AgentInfo.ID).exists());

        // a device with no orders database gets the backup back at login
        new File(SharedData.appDir + "/databases/Ordini.sqlite").delete();
        // Logs in remotely after Ordini.sqlite was deleted. While the database or its table is
        // still missing, query throws, and the wait counts that as not yet restored.
        new LoginRemoto("mrossi", "rossi2024", "", cv).execute();
        AppHarness.until("the backup is restored", () -> {
            try {
                return id.equals(query("SELECT OrderId FROM TestataOrdini"));
            } catch (RuntimeException notThereYet) {
                return false;
            }
        });
    }
}
