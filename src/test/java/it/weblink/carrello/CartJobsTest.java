/*
 * Drives the cart screen of CenterView under Robolectric through the OrdersHarness helpers. Each
 * test starts with customer C0001, adds products, opens the cart and acts on its rows and buttons.
 * It then checks both the values on screen and the rows left in the cart and order tables.
 * AppHarness.idle runs after clicks whose work is posted, before the list or database is read. Two
 * tests run under other mcc resource qualifiers, where the send button creates a quotation or the
 * older tabbed menu is used.
 */
package it.weblink.carrello;

import static it.weblink.ordini.OrdersHarness.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.robolectric.Shadows.shadowOf;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import start.AppHarness;
import start.RealTabHost;

/** The cart, opened with the toolbar's cart action, and the orders it creates. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {

    // C0001: canale 5, customer discount 5 (D1, applied once), D2 2; B001-B003 have no canvass or pallet tier at these quantities
    private static final double CUSTOMER = .95 * .95 * .98;

    /**
     * Formats a value the way the cart shows it, through the same Procedure helper, so totals can
     * be compared as strings.
     */
    private static String money(double v) {
        return Procedure.formatNumberDecimalAndThousand((float) v, true);
    }

    @Test
    public void theCartSortsEditsAndTotalsItsRowsAndKeepsNoteAndDates() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B00", 1);
        RecyclerView rv = openCart(cv);
        // One row for each of the three products B001 to B003 that the "B00" prefix adds.
        assertEquals(3, rv.getAdapter().getItemCount());
        // B003 is a reservation: it has its own total
        assertEquals(money((179 + 75) * CUSTOMER), shown(cv, R.id.textViewTotalDiscountedValue));
        // The plain total is 29.9 times CUSTOMER, where CUSTOMER is .95 × .95 × .98 = 0.88445.
        assertEquals(money(29.9 * CUSTOMER), shown(cv, R.id.textViewTotalValue));
        // The quantity total counts units, so it differs from the row count of 3.
        assertEquals("8", shown(cv, R.id.textViewQuantityValue));

        // After the second click on the code header the rows are in descending code order, as the
        // asserts below check.
        cv.findViewById(R.id.txtOrderId).performClick();
        cv.findViewById(R.id.txtOrderId).performClick();
        assertEquals("B003", text(row(rv, 0), R.id.txtCode));
        assertEquals("B001", text(row(rv, 2), R.id.txtCode));

        // Tapping a row opens a detail line just below it, which raises the adapter count from 3
        // to 4.
        row(rv, 0).performClick();
        AppHarness.idle();
        assertEquals(4, rv.getAdapter().getItemCount());
        // The plus button adds one to that row's quantity: B003 goes from 1 to 2 and the quantity
        // total from 8 to 9.
        row(rv, 0).findViewById(R.id.btnPiu).performClick();
        AppHarness.idle();
        assertEquals("2", query("SELECT Qty FROM DettaglioCarrello WHERE ProductId = 'B003'"));
        assertEquals("9", shown(cv, R.id.textViewQuantityValue));
        // Row 1 is now B003's detail line; answer supplies the note to the dialog that the note
        // field opens.
        row(rv, 1).findViewById(R.id.edtNote).performClick();
        answer("in vetrina");
        assertEquals("in vetrina", query("SELECT Note FROM DettaglioCarrello WHERE ProductId = 'B003'"));

        ((EditText) cv.findViewById(R.id.txtNote)).setText("consegna al mattino");
        // Month index 0 is stored as 01, so the picker's month is zero-based.
        pickDate(cv, R.id.editTextDate, 2027, 0, 15);
        assertEquals("consegna al mattino|15-01-2027", query("SELECT Note || '|' || DeliveryDate FROM TestataCarrello"));
        cv.findViewById(R.id.clearDateButton).performClick();
        assertEquals("", query("SELECT DeliveryDate FROM TestataCarrello"));
    }

    @Test
    public void swipingARowBelowAnOpenDetailDeletesThatRowAfterConfirmOnly() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B00", 1);
        RecyclerView rv = openCart(cv);
        CartRecyclerViewAdapter adapter = (CartRecyclerViewAdapter) rv.getAdapter();
        row(rv, 0).performClick();
        AppHarness.idle();
        // B001, its detail line, B002, B003: swipe B002 (what ItemTouchHelper's onSwiped does)
        adapter.remove((CartRecyclerViewAdapter.ViewHolder) holder(rv, 2), 2);
        AppHarness.idle();
        bound(rv, 2).findViewById(R.id.undo_button).performClick();
        AppHarness.idle();
        assertEquals("B002", text(row(rv, 2), R.id.txtCode));

        // The same row swiped again, this time confirmed, leaves only B001 and B003 in
        // DettaglioCarrello.
        adapter.remove((CartRecyclerViewAdapter.ViewHolder) holder(rv, 2), 2);
        AppHarness.idle();
        bound(rv, 2).findViewById(R.id.confirm_button).performClick();
        AppHarness.idle();
        assertEquals("B001,B003", query("SELECT ProductId FROM DettaglioCarrello ORDER BY ProductId"));

        // After confirmation, clearing empties both the cart rows and the cart header, and send is
        // disabled with nothing left to send.
        cv.findViewById(R.id.btnClear).performClick();
        confirm();
        assertEquals("0|0", query("SELECT (SELECT COUNT(*) FROM DettaglioCarrello) || '|' || (SELECT COUNT(*) FROM TestataCarrello)"));
        assertFalse(cv.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void aRowWithANullConsignmentQuantityTakesAGiftPlusAndATypedQuantity() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B00", 1);
        // a null column leaves its key out of the cart's row
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/Ordini.sqlite", null, SQLiteDatabase.OPEN_READWRITE)) {
            // The cart is read when it is opened below, so the adapter sees rows without this key.
            db.execSQL("UPDATE DettaglioCarrello SET QtyContoDeposito = NULL");
        }
        RecyclerView rv = openCart(cv);
        row(rv, 0).performClick();
        AppHarness.idle();
        ((AdapterView<?>) row(rv, 1).findViewById(R.id.listaOmaggi)).performItemClick(null, 0, 0);
        answer("1");
        assertEquals("OM1", query("SELECT GiftId FROM DettaglioCarrello WHERE ProductId = 'B001'"));
        // The plus button still works on a row built without the null column, taking B001 from 1
        // to 2.
        row(rv, 0).findViewById(R.id.btnPiu).performClick();
        AppHarness.idle();
        assertEquals("2", query("SELECT Qty FROM DettaglioCarrello WHERE ProductId = 'B001'"));
        // B003, below B001's detail line
        row(rv, 3).performClick();
        AppHarness.idle();
        // Row 2 being B003 shows that B001's detail line closed when B003's opened; its quantity
        // field takes a typed 3.
        row(rv, 2).findViewById(R.id.edtQty).performClick();
        answer("3");
        assertEquals("3", query("SELECT Qty FROM DettaglioCarrello WHERE ProductId = 'B003'"));
    }

    @Test
    public void tappingTheRowsGiftAgainTakesItOffTheCart() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B001", 1);
        RecyclerView rv = openCart(cv);
        row(rv, 0).performClick();
        AppHarness.idle();
        ((AdapterView<?>) row(rv, 1).findViewById(R.id.listaOmaggi)).performItemClick(null, 0, 0);
        answer("1");
        // Choosing a gift stores both its id and its quantity on the cart row.
        assertEquals("OM1|1", query("SELECT GiftId || '|' || QtyGift FROM DettaglioCarrello"));
        ((AdapterView<?>) row(rv, 1).findViewById(R.id.listaOmaggi)).performItemClick(null, 0, 0);
        AppHarness.idle();
        assertEquals("|0", query("SELECT GiftId || '|' || QtyGift FROM DettaglioCarrello"));
    }

    @Test
    public void destinationsAreChosenAndEachCartTypeHasItsOwnCart() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B001", 1);
        openCart(cv);
        // Index 1 selects the customer's second destination, C0001-2.
        chooseDestinations(cv, 1);
        assertEquals("C0001-2", queryDb("customers", "SELECT DestinationId FROM Destinations WHERE Selected = 1"));

        Spinner types = (Spinner) cv.findViewById(R.id.spinnerCartType);
        AdapterView.OnItemSelectedListener l = types.getOnItemSelectedListener();
        // the spinner's own first report is not a choice
        l.onItemSelected(types, null, 0, 0);
        // Position 1 switches to the consignment cart type, whose cart starts empty; back at
        // position 0 the order cart still has its row.
        l.onItemSelected(types, null, 1, 1);
        assertEquals(cv.getString(R.string.cart_type_conto_deposito_id), SelectedCustomerInfo.CART_TYPE);
        RecyclerView rv = (RecyclerView) cv.findViewById(R.id.listCartTable);
        assertEquals(0, rv.getAdapter().getItemCount());
        l.onItemSelected(types, null, 0, 0);
        assertEquals(1, ((RecyclerView) cv.findViewById(R.id.listCartTable)).getAdapter().getItemCount());
    }

    @Test
    public void anOrderNeedsADestinationAndCanKeepTheCartOpen() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B001", 1);
        openCart(cv);
        String cartId = query("SELECT OrderId FROM TestataCarrello");
        // Sending without a chosen destination only shows an error dialog and writes nothing to
        // TestataOrdini.
        cv.findViewById(R.id.btnSend).performClick();
        AppHarness.idle();
        assertEquals(cv.getString(R.string.error_select_destination),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", query("SELECT COUNT(*) FROM TestataOrdini"));

        chooseDestinations(cv, 0);
        // true asks for the cart to stay open after the order is made; the queries below check the
        // order header and detail taken from it.
        createOrder(cv, true);
        // The order keeps the cart's id, customer, chosen destination and cart type.
        assertEquals(cartId + "|C0001|C0001-1|" + cv.getString(R.string.cart_type_ordine_id) + "|0",
                query("SELECT OrderId || '|' || CustomerId || '|' || DestinationId || '|' || CartType || '|' || Sent FROM TestataOrdini"));
        assertEquals(cartId + ":B001", query("SELECT OrderId || ':' || ProductId FROM DettaglioOrdini"));
        // the cart stays, under a new id
        String kept = query("SELECT OrderId FROM TestataCarrello");
        assertNotEquals(cartId, kept);
        assertEquals(kept + ":B001", query("SELECT OrderId || ':' || ProductId FROM DettaglioCarrello"));
        // the orders list comes up; the destinations must be chosen again
        assertNotNull(cv.findViewById(R.id.listOrdersTable));
        assertEquals("", queryDb("customers", "SELECT DestinationId FROM Destinations WHERE Selected = 1"));
    }

    @Test
    @Config(qualifiers = "mcc964")
    public void withQuotationsTheCartCreatesAQuotationRequest() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B001", 1);
        openCart(cv);
        // Under this qualifier the send button reads as creating a quotation, and the generated
        // page names a quotation request but not an order request.
        assertEquals(cv.getString(R.string.create_quotation), ((android.widget.Button) cv.findViewById(R.id.btnSend)).getText().toString());
        chooseDestinations(cv, 0);
        createOrder(cv, false);
        String id = query("SELECT OrderId FROM TestataOrdini");
        // HtmlGenerator writes the order as an .htm file named by its id under filesDir plus
        // appName, which is read back below.
        assertTrue(it.weblink.ordini.file.HtmlGenerator.generate(cv, id));
        String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(
                SharedData.filesDir + SharedData.appName, id + ".htm").toPath()), "UTF-8");
        assertTrue(html.contains(cv.getString(R.string.quotation_request)));
        assertFalse(html.contains(cv.getString(R.string.order_request)));
    }

    @Test
    @Config(qualifiers = "mcc905", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void withTheOldMenuTheCartOpensTheProductsPanel() throws Exception {
        CenterView cv = start("C0001");
        openCart(cv);
        // the right drawer's cart tab (its customers tab has a button with the same id)
        android.view.View add = cv.rightFragment.cartFragment.getView().findViewById(R.id.btnOpenItemsPopup);
        assertEquals(android.view.View.VISIBLE, add.getVisibility());
        add.performClick();
        // The add button starts ContentPanelActivity; the default of true in getBooleanExtra makes
        // a missing fromPDF extra fail the check.
        android.content.Intent panel = shadowOf(cv).getNextStartedActivity();
        assertEquals(it.weblink.inserimento_articoli.ContentPanelActivity.class.getName(), panel.getComponent().getClassName());
        assertFalse(panel.getBooleanExtra("fromPDF", true));
    }
}
