/*
 * Tests what happens once products are in the cart: turning one cart into several orders, writing
 * an order's CSV and HTML files, reopening an order into the cart, and refusing a bad quantity.
 * Each test starts the app with a customer through OrdersHarness, drives the cart screen and its
 * dialogs, and checks the orders database with SQL whose rows come back joined by commas. CUSTOMER
 * multiplies the expected totals for the discounts that customer gets, and detail finds a cart
 * row's second line after tapping it.
 */
package it.weblink.ordini;

import static it.weblink.ordini.OrdersHarness.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.weblink.Utils.SharedData;
import it.weblink.ordini.file.CsvGenerator;
import it.weblink.ordini.file.HtmlGenerator;
import it.weblink.ordini.riapertura.OrderReopen;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import start.AppHarness;

/** The rules the ordering jobs rest on: splitting a cart into orders, the order files, reopening, quantities. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    // C0001 on B001-B003: canale 5, customer 5 (D1, once), D2 2
    private static final double CUSTOMER = .95 * .95 * .98;

    /** Taps a cart row and returns its detail line, wherever the list puts it. */
    private static android.view.View detail(CenterView cv, RecyclerView rv, int position) {
        // Tapping a row opens its second line as its own list position, whose place depends on the
        // adapter.
        row(rv, position).performClick();
        AppHarness.idle();
        // The loop has no end condition of its own, so the tap must have opened a second line.
        for (int p = 0; ; p++)
            if (((it.weblink.carrello.CartRecyclerViewAdapter.ViewHolder) holder(rv, p)).isSecondLine)
                return row(rv, p);
    }

    @Test
    public void aCartSplitsIntoOneOrderPerDestinationAndType() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B00", 2);
        RecyclerView rv = openCart(cv);
        // Read before ordering, to check that the first order reuses the cart's id.
        String cartId = query("SELECT OrderId FROM TestataCarrello");
        // B001 x2 with a gift, B002 x12 with 2 on deposit, B003 (reservation) x2 with 1 on deposit
        ((AdapterView<?>) detail(cv, rv, 0).findViewById(R.id.listaOmaggi)).performItemClick(null, 0, 0);
        answer("1");
        detail(cv, rv, 2).findViewById(R.id.edtContoDeposito).performClick();
        answer("2");
        detail(cv, rv, 3).findViewById(R.id.edtContoDeposito).performClick();
        answer("1");
        // DatePickerDialog months are zero-based, so month 1 is stored as the second month, as the
        // DataReso values below show.
        pickDate(cv, R.id.editTextDateDeposit, 2027, 1, 1);
        pickDate(cv, R.id.editTextDateDepositPrenotation, 2027, 2, 1);
        // Two destinations are chosen, so every order type is made once per destination.
        chooseDestinations(cv, 0, 1);
        createOrder(cv, false);

        // Four cart types per destination, O, P, D and PD; only D and PD carry the picked return
        // dates, and O and P keep a fixed default.
        assertEquals("C0001-1|O|01-01-1970,C0001-1|P|01-01-1970,C0001-1|D|01-02-2027,C0001-1|PD|01-03-2027,"
                + "C0001-2|O|01-01-1970,C0001-2|P|01-01-1970,C0001-2|D|01-02-2027,C0001-2|PD|01-03-2027",
                query("SELECT DestinationId || '|' || CartType || '|' || DataReso FROM TestataOrdini ORDER BY OrderId"));
        // Each destination gets the same groups: B001 with its gift on a line of its own and
        // B002's ten non-deposit pieces, then B003, then B002's two deposit pieces, then B003's
        // deposit piece.
        String lines = "B001x2 B001x1+OM1 B002x10;B003x1;B002x2;B003x1;";
        // Query rows, one per order, come back comma-joined; removing the commas lets the groups
        // run together as in lines.
        assertEquals(lines + lines, query("SELECT group_concat(ProductId || 'x' || Qty || CASE GiftId WHEN '' THEN '' ELSE '+' || GiftId END, ' ')"
                + " || ';' FROM DettaglioOrdini GROUP BY OrderId ORDER BY OrderId").replace(",", ""));
        String[] ids = query("SELECT OrderId FROM TestataOrdini ORDER BY OrderId").split(",");
        // The first order takes over the cart's id, and the set of eight shows every id is
        // distinct.
        assertEquals(cartId, ids[0]);
        assertEquals(8, new java.util.HashSet<>(java.util.Arrays.asList(ids)).size());
        // Gift lines cost nothing.
        assertEquals("0", query("SELECT TotalPriceDisc FROM DettaglioOrdini WHERE GiftId = 'OM1' LIMIT 1"));
        // a REAL read back as text keeps 6 significant digits
        assertEquals((2 * 179 + 10 * 12.5) * CUSTOMER, Double.parseDouble(query("SELECT Total FROM TestataOrdini WHERE OrderId = ?", ids[0])), .005);
        // The third order holds only B002's two deposit pieces at 12.5 each.
        assertEquals(2 * 12.5 * CUSTOMER, Double.parseDouble(query("SELECT Total FROM TestataOrdini WHERE OrderId = ?", ids[2])), .005);
        // Creating the orders without keeping the cart empties it.
        assertEquals("0", query("SELECT COUNT(*) FROM DettaglioCarrello"));
    }

    @Test
    public void theOrderFilesCarryTheOrderOnceEscapedWithTheNewCustomer() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B001", 1);
        RecyclerView rv = openCart(cv);
        detail(cv, rv, 0).findViewById(R.id.edtNote).performClick();
        // A quote in the note tests the CSV escaping.
        answer("vite 1/2\"");
        ((EditText) cv.findViewById(R.id.txtNote)).setText("porta \"B\"");
        chooseDestinations(cv, 1);
        createOrder(cv, false);
        String id = query("SELECT OrderId FROM TestataOrdini");
        // Marking the customer as new after ordering makes the CSV carry a customer record.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/customers", null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE Customers SET New = 1 WHERE Code = ?", new Object[] {"C0001"});
        }

        assertTrue(CsvGenerator.generate(cv, id));
        String[] csv = read(id + ".csv").split("\n", -1);
        // Every text field is quoted, with embedded quotes doubled; the timestamp is matched by
        // pattern because it depends on when the test runs.
        assertTrue(csv[0], csv[0].matches("\"header\";\"" + id + "\";\"C0001\";\"C0001-2\";\"" + AgentInfo.CODE
                + "\";\"EUR\";\"L01\";\"\";\"\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\";\"\";\"O\";\"porta \"\"B\"\"\";\"\";\"\""));
        // Numbers are unquoted doubles: quantity, price 179, then the discounts, followed by the
        // line's note with its quote doubled.
        assertEquals("\"row\";\"" + id + "\";\"B001\";1.0;179.0;5.0;2.0;0.0;\"vite 1/2\"\"\";\"\"", csv[1]);
        // A blank line separates the order from the customer record.
        assertEquals("", csv[2]);
        assertTrue(csv[3], csv[3].startsWith("\"customer\";\"C0001\";\"01234567890\";\"01234567890\";"));
        // String.split drops trailing empty fields, so 21 pieces count the fields up to the last
        // one that is not empty.
        assertEquals(20, csv[3].split(";").length - 1);

        assertTrue(HtmlGenerator.generate(cv, id));
        String html = read(id + ".htm");
        // Texts the HTML must carry: the customer, the payment, the destination, the product, the
        // row of discounts, the note and an embedded PNG image.
        for (String shown : new String[] {"Ferramenta Rossi Srl", "Rimessa diretta", "Ferramenta Rossi - Magazzino", "Via Gallarate 88",
                "Tosaerba elettrico 1400 W", " 5% 0% 5% 2% 0% 0% 0%", "porta \"B\"", "data:image/png;base64,"})
            assertTrue(shown, html.contains(shown));
        assertTrue(html.contains(it.weblink.Utils.Procedure.formatNumberDecimalAndThousand(179 * CUSTOMER, true)));
        assertFalse(html.contains("DESTINATION_ZONE"));
        // The check for leftover dollar signs skips HTML comments, where they may remain.
        String outsideComments = html.replaceAll("(?s)<!--.*?-->", "");
        assertFalse(outsideComments, outsideComments.contains("$"));
    }

    private static String read(String name) throws Exception {
        // The order files sit under filesDir followed by appName, named after the order id.
        return new String(Files.readAllBytes(new File(SharedData.filesDir + SharedData.appName, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void anOrderIsNotReopenedWhileItsCustomerHasAnOpenCartOfThatType() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B001", 1);
        RecyclerView cart = openCart(cv);
        ((AdapterView<?>) detail(cv, cart, 0).findViewById(R.id.listaOmaggi)).performItemClick(null, 0, 0);
        answer("1");
        chooseDestinations(cv, 0);
        createOrder(cv, false);
        String id = query("SELECT OrderId FROM TestataOrdini");
        // A new open cart of the same type for the same customer must block the reopening.
        addProducts(cv, "B002", 1);

        // The refusal shows a toast and leaves both the order and the new cart as they were.
        assertFalse(OrderReopen.reopen(cv, id));
        assertEquals(cv.getString(R.string.error_cart_already_opened), ShadowToast.getTextOfLatestToast());
        assertEquals(id, query("SELECT OrderId FROM TestataOrdini"));
        assertEquals("B002", query("SELECT ProductId FROM DettaglioCarrello"));

        openCart(cv);
        // Clearing the cart, confirmed in its dialog, lifts the block.
        cv.findViewById(R.id.btnClear).performClick();
        confirm();
        assertTrue(OrderReopen.reopen(cv, id));
        // the gift line goes back onto its product
        assertEquals("B001:1:OM1:1", query("SELECT ProductId || ':' || Qty || ':' || GiftId || ':' || QtyGift FROM DettaglioCarrello"));
    }

    @Test
    public void aQuantityThatIsNotAMultipleOfTheMinimumIsRefused() throws Exception {
        CenterView cv = start("C0001");
        // 1.5 times B002's minimum of 6 is 9, not a multiple of 6, so a dialog refuses it and
        // nothing is added.
        addProducts(cv, "B002", 1.5);
        assertEquals(cv.getString(R.string.wrong_quantity), ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertEquals("0", query("SELECT COUNT(*) FROM DettaglioCarrello"));
        // Multiple 2 gives 2 × 6 = 12 pieces.
        addProducts(cv, "B002", 2);
        assertEquals("12", query("SELECT Qty FROM DettaglioCarrello"));
    }
}
