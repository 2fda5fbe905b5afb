/*
 * Tests the products screen of a started CenterView with a customer chosen: search, filter tokens,
 * editing a row's quantity, discounts, price list, gift and consignment, the detail line, and
 * adding to the cart. Each test starts through OrdersHarness, drives rows built fresh from the
 * list's adapter, then reads the orders database to check what the screen wrote. Local helpers
 * list the enabled rows' codes, open the filter dialog and reach its token fields, and run SQL
 * straight on a downloaded database to set up an edge case. Expected totals are rebuilt in the
 * assertions by multiplying the price by one minus each discount in turn.
 */
package it.weblink.inserimento_articoli;

import static it.weblink.ordini.OrdersHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.inserimento_articoli.filtri.FilterCompletionView;
import it.weblink.inserimento_articoli.filtri.FiltriDialog;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import model.content_panel.ModelContentPanel;
import start.AppHarness;

/** The products screen's jobs, reached from CenterView's insert-articles button, on the stand-in's products. */
@RunWith(RobolectricTestRunner.class)
public class ProductsJobsTest {

    /**
     * Lists the codes shown, in list order, for every adapter position that is enabled.
     */
    private static List<String> codes(CenterView cv) {
        ListView list = (ListView) cv.findViewById(R.id.lista);
        List<String> codes = new ArrayList<>();
        // Disabled positions are skipped because the list also holds rows without a product code,
        // such as the message row read at position 1 in the first test.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().isEnabled(i))
                codes.add(text(product(cv, i), R.id.txtCode));
        return codes;
    }

    @Test
    public void searchMatchesCodePrefixOrDescriptionAndLocksBlockedProducts() throws Exception {
        CenterView cv = start("C0001");
        // Code search matches by prefix, so A0 finds the three A products.
        search(cv, "A0");
        assertEquals("[A001, A002, A003]", codes(cv).toString());
        // A word is matched against the description.
        search(cv, "guanti");
        assertEquals("[C001]", codes(cv).toString());
        // C001 is Bloccato: it can be neither ticked nor added
        assertEquals(View.INVISIBLE, product(cv, 0).findViewById(R.id.checkQS).getVisibility());
        assertEquals(View.INVISIBLE, product(cv, 0).findViewById(R.id.btnAddCart).getVisibility());
        // The row under the blocked product gives the reason it cannot be bought.
        assertEquals(cv.getString(R.string.ArticoloNonAcquistabile), text(product(cv, 1), R.id.lblMessaggioErrore));
    }

    private static FiltriDialog openFilters(CenterView cv) {
        cv.findViewById(R.id.btnShowFilter).performClick();
        // Idling runs the pending fragment transaction, so the dialog can then be found by its tag
        // in the framework fragment manager.
        AppHarness.idle();
        return (FiltriDialog) cv.getFragmentManager().findFragmentByTag("filtriDialog");
    }

    private static FilterCompletionView tokens(FiltriDialog d, int category) {
        // Categories are the children of layoutFilters in their order, each holding its own token
        // field.
        return (FilterCompletionView) ((android.view.ViewGroup) d.getView().findViewById(R.id.layoutFilters))
                .getChildAt(category).findViewById(R.id.multiComplete);
    }

    private static List<String> afterClick(CenterView cv, FiltriDialog d, int button) {
        // The adapter is captured before the click so that assertNotSame can prove Apply or Reset
        // rebuilt the list rather than leaving the old one.
        ListAdapter before = ((ListView) cv.findViewById(R.id.lista)).getAdapter();
        d.getView().findViewById(button).performClick();
        AppHarness.idle();
        assertNotSame(before, ((ListView) cv.findViewById(R.id.lista)).getAdapter());
        return codes(cv);
    }

    @Test
    public void filtersNarrowTheListAndCanBeRemovedAgain() throws Exception {
        CenterView cv = start("C0001");
        cv.articlesButton.performClick();
        AppHarness.idle();
        FiltriDialog d = openFilters(cv);
        // categories by name: Alimentazione (one value), Uso (several, all required)
        tokens(d, 0).addObject("Elettrico");
        tokens(d, 1).addObject("Hobby");
        AppHarness.idle();
        // The two tokens narrow the list together, leaving only products that match both.
        assertEquals("[A001, B001]", afterClick(cv, d, R.id.btnApply).toString());

        // the dialog opens again with the tokens chosen; Apply without them lifts the filter
        d = openFilters(cv);
        // The applied token is still there when the dialog reopens.
        assertEquals(1, tokens(d, 0).getObjects().size());
        tokens(d, 0).clear();
        tokens(d, 1).clear();
        AppHarness.idle();
        // With both fields empty, Apply shows all eight products again.
        assertEquals(8, afterClick(cv, d, R.id.btnApply).size());

        d = openFilters(cv);
        assertEquals(0, tokens(d, 0).getObjects().size());
        tokens(d, 0).addObject("Manuale");
        AppHarness.idle();
        // A different single value gives a different pair, so the earlier filter is not kept.
        assertEquals("[A003, B002]", afterClick(cv, d, R.id.btnApply).toString());
        d = openFilters(cv);
        // Reset brings back the full list while a filter is applied.
        assertEquals(8, afterClick(cv, d, R.id.btnReset).size());
    }

    @Test
    public void aValueTypedOutsideTheSuggestionsBecomesItsToken() throws Exception {
        CenterView cv = start("C0001");
        cv.articlesButton.performClick();
        AppHarness.idle();
        final FilterCompletionView t = tokens(openFilters(cv), 0);
        // A value no suggestion matches; waiting until the suggestions are empty means the comma
        // cannot pick a suggestion instead.
        t.append("Batteria");
        AppHarness.until("no value is suggested", () -> t.getAdapter().getCount() == 0);
        // The comma ends the typed text and turns it into a token.
        t.append(",");
        AppHarness.idle();
        assertEquals("[Batteria]", t.getObjects().toString());
    }

    /** Runs a statement on one of the app's databases, as a new download of it would leave it. */
    private static void exec(String db, String sql) {
        // Opens the file read-write under the app's databases directory, so the app's later reads
        // see the change; try-with-resources closes it after the statement.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/" + db, null, SQLiteDatabase.OPEN_READWRITE)) {
            d.execSQL(sql);
        }
    }

    @Test
    public void theFirstProductForACustomerWithoutDestinationsOpensTheCart() throws Exception {
        CenterView cv = start("C0001");
        // With the customer's destinations removed, the cart header has no destination to take.
        exec("customers", "DELETE FROM Destinations WHERE CustomerId = 'C0001'");
        addProducts(cv, "B001", 1);
        // The destination id is an empty string, not NULL: in SQLite a NULL would make the whole
        // concatenation NULL.
        assertEquals("C0001|", query("SELECT CustomerId || '|' || DestinationId FROM TestataCarrello"));
        assertEquals("B001", query("SELECT ProductId FROM DettaglioCarrello"));
    }

    @Test
    public void aCartLineWithANullConsignmentQuantityTakesPlusHere() throws Exception {
        CenterView cv = start("C0001");
        addProducts(cv, "B001", 1);
        // a null column leaves its key out of the product's row
        exec("Ordini.sqlite", "UPDATE DettaglioCarrello SET QtyContoDeposito = NULL");
        search(cv, "B001");
        // Plus on a line whose consignment quantity is missing still raises the quantity, here
        // from 1 to 2.
        product(cv, 0).findViewById(R.id.btnPiu).performClick();
        product(cv, 0).findViewById(R.id.btnAddCart).performClick();
        // A single value means the existing line was updated; a second line would read "1,2".
        assertEquals("2", query("SELECT Qty FROM DettaglioCarrello"));
    }

    @Test
    public void aCodeSearchFindsAProductWithoutColourLineInThePackageThatSearchesByLine() throws Exception {
        final CenterView cv = start("C0001");
        // A003 loses its colour line, the case the line-based search has to tolerate.
        exec("products", "UPDATE Products SET ColorsLine = NULL WHERE Code = 'A003'");
        // Overriding only the package name makes the search take that package's branch without any
        // other change to the context.
        ContentPanelAdapter found = ModelContentPanel.cercaPerCodice(new ContextWrapper(cv) {
            @Override
            public String getPackageName() {
                return "it.weblink.ferribiella";
            }
        }, "PCODE:A003");
        // the product and its detail line
        assertNotNull(found);
        assertEquals(2, found.getCount());
    }

    @Test
    public void addingAProductThatACatalogueLinkPutInTheCartUpdatesItsLine() throws Exception {
        CenterView cv = start("C0001");
        search(cv, "A003");
        // the row is drawn before A003 is in the cart; MinQty 2, + gives 4
        product(cv, 0).findViewById(R.id.btnPiu).performClick();
        // A catalogue link opens the product in its own activity, given the code and the fromPDF
        // flag as extras.
        Intent link = new Intent(AppHarness.app(), ContentPanelActivity.class)
                .putExtra("codice", "PCODE:A003").putExtra("fromPDF", true);
        Activity panel = Robolectric.buildActivity(ContentPanelActivity.class, link).setup().get();
        AppHarness.idle();
        ListView list = (ListView) panel.findViewById(R.id.lista);
        // Adding from the panel puts A003 in the cart at its minimum, 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnAddCart).performClick();
        assertEquals("2", query("SELECT Qty FROM DettaglioCarrello"));

        // The earlier row still holds 4; adding it must set the existing line to 4, not add a
        // second line nor sum to 6.
        product(cv, 0).findViewById(R.id.btnAddCart).performClick();
        assertEquals("4", query("SELECT Qty FROM DettaglioCarrello"));
    }

    @Test
    public void aCatalogueLinkOpensItsProductAndAddingItClosesThePanel() throws Exception {
        start("C0001");
        Intent link = new Intent(AppHarness.app(), ContentPanelActivity.class)
                .putExtra("codice", "PCODE:A003").putExtra("fromPDF", true);
        // setup drives the activity through create, start and resume, as a launch does.
        Activity panel = Robolectric.buildActivity(ContentPanelActivity.class, link).setup().get();
        AppHarness.idle();
        ListView list = (ListView) panel.findViewById(R.id.lista);
        // one product, opened with its detail line
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("A003", text(row, R.id.txtCode));
        // Adding from a panel opened by a link finishes the panel.
        row.findViewById(R.id.btnAddCart).performClick();
        assertTrue(panel.isFinishing());
        // MinQty 2; a Prenotabile product goes in as a reservation
        assertEquals("A003|2|1", query("SELECT ProductId || '|' || Qty || '|' || Reservation FROM DettaglioCarrello"));
    }

    @Test
    @Config(qualifiers = "mcc963")
    public void editingALineRecomputesItsTotalAndAddsItWithEveryChoice() throws Exception {
        CenterView cv = start("C0001");
        // The adapter is kept to check at the end that no edit replaced the list's adapter.
        ContentPanelAdapter adapter = search(cv, "A001");
        // L01 89; promo 0, canale 5, canvass tier 1 2, customer 5 (D1, once), D2 2, D3 0, no pallet
        assertTotal(cv, 89 * .95 * .98 * .95 * .98);

        product(cv, 0).findViewById(R.id.btnPiu).performClick();
        // Plus doubles the quantity, 2 × 89 = 178, under the same discounts.
        assertTotal(cv, 178 * .95 * .98 * .95 * .98);

        product(cv, 0).findViewById(R.id.edtQty).performClick();
        answer("7");
        // 7 pieces reach canvass tier 2 (4%)
        assertTotal(cv, 623 * .95 * .96 * .95 * .98);

        product(cv, 1).findViewById(R.id.txtScontoCliente2).performClick();
        answer("10");
        product(cv, 1).findViewById(R.id.txtScontoPromo).performClick();
        answer("3");
        // Promo 3% adds the factor .97, and D2 10% replaces .98 with .90; the channel, tier and D1
        // factors stay.
        assertTotal(cv, 623 * .97 * .95 * .96 * .95 * .90);

        // price lists: the customer's own price, then L01, then L02 (80.1); the spinner's first
        // report is its own initial selection
        Spinner lists = (Spinner) product(cv, 1).findViewById(R.id.spinnerListini);
        assertEquals(3, lists.getAdapter().getCount());
        AdapterView.OnItemSelectedListener l = lists.getOnItemSelectedListener();
        // The first call reproduces the spinner's own initial report and must change nothing; the
        // second picks L02, the third entry.
        l.onItemSelected(lists, null, 0, 0);
        l.onItemSelected(lists, null, 2, 0);

        ((AdapterView<?>) product(cv, 1).findViewById(R.id.listaOmaggi)).performItemClick(null, 1, 0);
        answer("2");
        // Consignment quantity 3, set on the detail line.
        product(cv, 1).findViewById(R.id.edtContoDeposito).performClick();
        answer("3");

        // No edit rebuilt the list, so the edited state lives in the same adapter the search
        // returned.
        assertTrue(adapter == ((ListView) cv.findViewById(R.id.lista)).getAdapter());
        product(cv, 0).findViewById(R.id.btnAddCart).performClick();
        // Each edit reaches the cart line: quantity 7, L02's price 80.1, D2 10, promo 3, gift OM2
        // with 2, consignment 3.
        assertEquals("A001|7|80.1|L02|10|3.0|OM2|2|3", query("SELECT ProductId || '|' || Qty || '|' || Price || '|' || PriceListId"
                + " || '|' || Discount2 || '|' || DiscountPromo || '|' || GiftId || '|' || QtyGift || '|' || QtyContoDeposito FROM DettaglioCarrello"));
        // The stored total uses the chosen price, 7 × 80.1 = 560.7, times the same factors as the
        // last shown total.
        assertEquals(560.7 * .97 * .95 * .96 * .95 * .90, Double.parseDouble(query("SELECT TotalPriceDisc FROM DettaglioCarrello")), 1e-6);
    }

    private static void assertTotal(CenterView cv, double expected) {
        // The row shows formatted text, so the expected number goes through the same formatter,
        // which also does the rounding.
        assertEquals(Procedure.formatNumberDecimalAndThousand(expected, true), text(product(cv, 0), R.id.txtTot));
    }

    @Test
    @Config(qualifiers = "mcc963")
    public void theDetailLineShowsStockAndPriceLists() throws Exception {
        CenterView cv = start("C0001");
        search(cv, "A001");
        // Position 1 is A001's detail line, opened by the search.
        View detail = product(cv, 1);
        ListView stock = (ListView) detail.findViewById(R.id.listaGiacenze);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < stock.getAdapter().getCount(); i++) {
            View r = stock.getAdapter().getView(i, null, stock);
            View label = r.findViewById(R.id.label);
            // Rows with a label become label=value pairs; rows without one are section titles read
            // from txt.
            rows.append(label == null ? text(r, R.id.txt) : ((android.widget.TextView) label).getText() + "=" + text(r, R.id.dato)).append(';');
        }
        String s = rows.toString();
        // The stock section comes first: its title, then the quantity on hand, 25.
        assertTrue(s, s.startsWith(cv.getString(R.string.PSLGiacenze) + ";" + cv.getString(R.string.PSLEsistenza) + "=25"));
        assertTrue(s, s.contains(cv.getString(R.string.PSLSemaforoEsistenza) + "="));
        assertTrue(s, s.contains(cv.getString(R.string.PSLCategoria) + "=UTENSILI;" + cv.getString(R.string.PSLSottocategoria) + "=ELETTRICI;"));
        // The PSLIvaLotti row is absent from this detail line.
        assertFalse(s, s.contains(cv.getString(R.string.PSLIvaLotti)));

        Spinner lists = (Spinner) detail.findViewById(R.id.spinnerListini);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            items.append(lists.getAdapter().getItem(i)).append(';');
        // The first entry is the customer's own price, 79,90, against L01; then each list's price
        // in order.
        assertEquals("79,90 - Par. L01;89,00 - L01;80,10 - L02;", items.toString());
    }

    @Test
    public void tickedProductsGoToTheCartAtTheirMinimumTimesTheMultiple() throws Exception {
        CenterView cv = start("C0001");
        // B00 finds B001, B002 and B003; all are ticked and added with multiple 2.
        addProducts(cv, "B00", 2);
        // MinQty B001 1, B002 6, B003 1
        assertEquals("B001:2,B002:12,B003:2", query("SELECT ProductId || ':' || Qty FROM DettaglioCarrello ORDER BY ProductId"));
        // Quantities are minimum × multiple, so B002 gets 6 × 2 = 12; all three lines share one
        // cart header for the customer and L01.
        assertEquals("1", query("SELECT COUNT(*) FROM TestataCarrello WHERE CustomerId = 'C0001' AND PriceListId = 'L01'"));
        // the rows now show as in the cart, unticked
        assertFalse(((android.widget.CheckBox) product(cv, 0).findViewById(R.id.checkQS)).isChecked());
    }
}
