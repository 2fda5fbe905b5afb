/*
 * Drives the customer screens of a running CenterView through Robolectric and checks both what the
 * agent sees and what lands in the app's SQLite databases. Before each test,
 * CustomersTestSupport.start resets the server, starts a fresh process and waits until the
 * customers database is downloaded, so no state carries over between tests. The shared gestures
 * (search, select, click, touch, type) let the main looper run after each step, so the checks read
 * views that have settled. Work that finishes in the background, such as the rebuild of
 * ProductsView after a selection, is awaited with AppHarness.until rather than checked at once.
 */
package it.weblink.clienti;

import static it.weblink.clienti.CustomersTestSupport.centre;
import static it.weblink.clienti.CustomersTestSupport.click;
import static it.weblink.clienti.CustomersTestSupport.clickRow;
import static it.weblink.clienti.CustomersTestSupport.query;
import static it.weblink.clienti.CustomersTestSupport.rows;
import static it.weblink.clienti.CustomersTestSupport.search;
import static it.weblink.clienti.CustomersTestSupport.select;
import static it.weblink.clienti.CustomersTestSupport.tabList;
import static it.weblink.clienti.CustomersTestSupport.text;
import static it.weblink.clienti.CustomersTestSupport.touch;
import static it.weblink.clienti.CustomersTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import calvavo.sanpaolo.DashboardFatturatoSanPaoloFragment;
import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.statistiche.StatisticsViewFragment;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import start.AppHarness;
import start.RealTabHost;

/**
 * The customers jobs as the agent reaches them from CenterView: open, search, select, add a
 * customer, and its details, payment schedule, revenue and best sellers tabs; today's statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersJobsTest {

    /**
     * The activity under test, built anew for each test by start(); every gesture helper takes it.
     */
    private CenterView cv;
    /**
     * The activity's content view, the root that text() and type() search by id.
     */
    private View root;

    @Before
    public void start() throws Exception {
        // Runs before every test, so each test begins from a reset server and an empty app
        // process.
        cv = CustomersTestSupport.start();
        root = cv.findViewById(android.R.id.content);
    }

    @Test
    public void customersOpenFromTheToolbarAndTheAgentRow() {
        // Both routes must land on the same centre fragment: first the toolbar item, then the
        // agent list's row.
        shadowOf(cv).clickMenuItem(R.id.action_open_customers);
        assertTrue(centre(cv) instanceof CustomersViewFragment);

        cv.createCenterViewLogo();
        // clickRow picks the row whose visible text holds the localized customers label, so the
        // row's position does not matter; if no row matches, it fails and lists the rows.
        clickRow((ListView) cv.findViewById(R.id.agentListView), cv.getString(R.string.customers));
        assertTrue(centre(cv) instanceof CustomersViewFragment);
    }

    /**
     * The mcc905 qualifier makes Robolectric load the resources for that mobile country code, the
     * variant in which the menu is expected to switch the right drawer's tabs; the two RealTabHost
     * classes are installed as shadows for this test only.
     */
    @Test
    @Config(qualifiers = "mcc905", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void theOldMenuOpensCustomersAndStatisticsInTheRightDrawerTabs() {
        shadowOf(cv).clickMenuItem(R.id.action_open_customers);
        // Tab 0 of the right drawer holds the customers, and its fragment must be attached as well
        // as selected.
        assertEquals(0, cv.rightFragment.tab.getCurrentTab());
        assertTrue(cv.rightFragment.customerFragment.isAdded());

        shadowOf(cv).clickMenuItem(R.id.action_open_statistics);
        // The statistics fragment is looked up only after the looper has run the pending work, so
        // it is found in tab 3.
        AppHarness.idle();
        assertEquals(3, cv.rightFragment.tab.getCurrentTab());
        assertTrue(cv.rightFragment.getChildFragmentManager().findFragmentById(R.id.tabStatistiche) instanceof StatisticsViewFragment);
    }

    @Test
    public void searchListsTheAgentsCustomersThatMatch() {
        // "*" matches every customer of the agent; rows() gives each row as its code line, then
        // its name line.
        ListView list = search(cv, "*");
        assertEquals(View.VISIBLE, list.getVisibility());
        // agent 101's three customers, by company name
        assertEquals("C0004\nEdilizia Neri Sas\nC0001\nFerramenta Rossi Srl\nC0002\nGarden Center Verdi Snc\n", rows(list));

        // Touching the city button makes later searches match on the city, so only C0002 holds
        // "Tor".
        touch(cv.findViewById(R.id.btnCity));
        search(cv, "Tor");
        assertEquals("C0002\nGarden Center Verdi Snc\n", rows(list));
        search(cv, "");
        // An empty search hides the list (GONE) instead of showing it with no rows.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void eachSearchClosesTheLastSearchsCursor() {
        ListView list = search(cv, "Ferr");
        // Reads the adapter's cursor field directly, so the test keeps a handle on the first
        // search's cursor.
        Cursor last = ((CustomersListAdapter) list.getAdapter()).customersCursor;
        search(cv, "Gard");
        // The second search must close the first cursor as it swaps in its own, or every keystroke
        // would leave a cursor open.
        assertTrue(last.isClosed());
        assertEquals("C0002\nGarden Center Verdi Snc\n", rows(list));
    }

    @Test
    public void selectingACustomerFillsItsCardAndRebuildsTheProducts() {
        // select() searches by code and clicks the matching row, the same path the agent takes.
        select(cv, "C0001");
        assertEquals("C0001", SelectedCustomerInfo.CODE);
        assertEquals("Ferramenta Rossi Srl", text(root, R.id.lblCompany));
        assertEquals("IT60X0542811101000000123456", text(root, R.id.lblIban));
        // Discounts show one decimal and a percent sign.
        assertEquals("5.0%", text(root, R.id.lblSconto1));
        // Once a customer is picked, the results list is hidden.
        assertEquals(View.GONE, cv.findViewById(R.id.customersList).getVisibility());
        // ProductsView holds the products at the customer's price list L01
        AppHarness.until("ProductsView is rebuilt", () -> query("products", "SELECT printf('%.2f', Price) FROM ProductsView WHERE Code = 'A001'").equals("89.00\n"));

        select(cv, "C0002");
        // C0002 has unsolved items, so selecting it shows a warning dialog; the selection still
        // goes through.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(cv.getString(R.string.unsolved_client_error_message), text(warning.findViewById(android.R.id.content), R.id.textDeleteCatalog));
        // The rebuild must follow the newly selected customer: A001 drops from C0001's 89.00 to
        // C0002's 80.10.
        AppHarness.until("ProductsView is rebuilt", () -> query("products", "SELECT printf('%.2f', Price) FROM ProductsView WHERE Code = 'A001'").equals("80.10\n"));
    }

    @Test
    public void aNewCustomerIsSavedWithItsDestinationAndSelected() {
        // The empty search opens the customers screen, where the add button lives.
        search(cv, "");
        click(cv, R.id.BtnAddNewCustomer);
        assertEquals(View.VISIBLE, cv.findViewById(R.id.newCustomerView).getVisibility());
        type(root, R.id.companyEditText, "Colorificio Gialli");
        type(root, R.id.vatNrEditText, "12312312312");
        type(root, R.id.addressEditText, "Via Po 1");
        type(root, R.id.zipCodeEditText, "10124");
        type(root, R.id.cityEditText, "Torino");
        type(root, R.id.provEditText, "TO");
        type(root, R.id.discount1EditText, "12.5");
        type(root, R.id.discount3EditText, "3");
        // This button saves the form.
        click(cv, R.id.btnOpenItemsPopup);

        // The first device-made code is TBL001001, which is also stored as CreationCode; New is 1,
        // Agent is the logged-in agent's 101, and Discount2, left empty, is stored as 0.0.
        assertEquals("TBL001001|Colorificio Gialli|12.5|0.0|3.0|101|1|TBL001001\n", query("customers", "SELECT Code, FirmName,"
                + " printf('%.1f', Discount1), printf('%.1f', Discount2), printf('%.1f', Discount3), Agent, New, CreationCode FROM Customers WHERE VatNumber = '12312312312'"));
        // A destination is written with the customer's own code as its id, its name and address
        // taken from the form.
        assertEquals("TBL001001|Colorificio Gialli|Via Po 1|Torino\n",
                query("customers", "SELECT DestinationId, Name, Address, City FROM Destinations WHERE CustomerId = 'TBL001001'"));
        assertEquals("TBL001001", SelectedCustomerInfo.CODE);
        assertEquals("Colorificio Gialli", text(root, R.id.lblCompany));
        // After the save the form is INVISIBLE, not GONE, and the new customer is the selected
        // one.
        assertEquals(View.INVISIBLE, cv.findViewById(R.id.newCustomerView).getVisibility());
    }

    @Test
    public void cancellingTheNewCustomerFormClosesIt() {
        search(cv, "");
        click(cv, R.id.BtnAddNewCustomer);
        // the hidden form's field loses the focus, and the disabled search box takes none
        shadowOf(cv).setCurrentFocus(null);
        // A second press of the same button cancels the form, so the button toggles between
        // opening and closing it.
        click(cv, R.id.BtnAddNewCustomer);
        assertEquals(View.INVISIBLE, cv.findViewById(R.id.newCustomerView).getVisibility());
        // The button's label goes back to "add", and the search box, disabled while the form was
        // open, is enabled again.
        assertEquals(cv.getString(R.string.add), text(root, R.id.BtnAddNewCustomer));
        assertTrue(cv.findViewById(R.id.editTextCustomerResearch).isEnabled());
    }

    @Test
    public void aCustomerWithoutDestinationsCanBeSelected() {
        DataBaseHelper customers = new DataBaseHelper(cv, "customers");
        customers.open();
        // C0004's destinations are deleted straight in the customers database before the
        // selection, so the card must load without any destination row.
        customers.executeQuery("DELETE FROM Destinations WHERE CustomerId = 'C0004'");
        customers.close();
        select(cv, "C0004");
        assertEquals("C0004", SelectedCustomerInfo.CODE);
        assertEquals("Edilizia Neri Sas", text(root, R.id.lblCompany));
    }

    @Test
    public void theDetailsTabShowsTheCustomersSectionsWithData() {
        select(cv, "C0001");
        // tabList() reads the list that the current tab shows inside layoutContainer.
        String details = rows(tabList(cv));
        // Amounts use a dot for thousands, a comma for decimals and a trailing euro sign, e.g.
        // 15.000,00 €.
        assertTrue(details, details.contains(cv.getString(R.string.DettaglioFido) + "\n15.000,00 \u20ac\n"));
        assertTrue(details, details.contains(cv.getString(R.string.DettaglioBase) + "\n" + cv.getString(R.string.DettaglioFatturareA) + "\nFerramenta Rossi Srl\n"));

        // no details row for C0004: the sections left without data are dropped
        select(cv, "C0004");
        details = rows(tabList(cv));
        // C0004's order block shows as "Si" even though its details row is missing.
        assertTrue(details, details.contains(cv.getString(R.string.DettaglioBloccoOrdini) + "\nSi\n"));
        assertFalse(details, details.contains(cv.getString(R.string.DettaglioBase)));
    }

    @Test
    public void thePaymentScheduleTabsShowTheSummaryAndTheOpenItems() {
        select(cv, "C0001");
        // The schedule button shows the summary; its first section lists the overdue buckets, with
        // 300,00 € over 90 days.
        click(cv, R.id.btnScadenzario);
        String summary = rows(tabList(cv));
        assertTrue(summary, summary.startsWith(cv.getString(R.string.ScadenziarioScaduto) + "\n" + cv.getString(R.string.ScadenziarioOltre90) + "\n300,00 \u20ac\n"));
        assertTrue(summary, summary.contains(cv.getString(R.string.ScadenziarioTotaleInScadenza) + "\n1.890,50 \u20ac\n"));

        // The detail button shows the open items, one row each.
        click(cv, R.id.btnScadenzarioDettaglio);
        Calendar due = Calendar.getInstance();
        // The item falls due 100 days before today, so the expected date is computed the same way
        // on every run.
        due.add(Calendar.DATE, -100);
        String items = rows(tabList(cv));
        assertTrue(items, items.startsWith(cv.getString(R.string.ScadenziarioScadenza)));
        // The format renders the single Calendar argument as a two-digit day, a two-digit month
        // and a four-digit year joined by dashes, followed by amount and document type.
        assertTrue(items, items.contains(String.format("%1$td-%1$tm-%1$tY\n300,00 \u20ac\nFT\n", due)));
        assertEquals(5, tabList(cv).getAdapter().getCount());
    }

    @Test
    public void theRevenueDashboardsShowTotalsChartAndTable() {
        select(cv, "C0001");
        click(cv, R.id.btnDashboard);
        Calendar now = Calendar.getInstance();
        // m is the 1-based current month, the number of months summed for this year.
        int m = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR);
        // stand-in data: this year 1100 + 150 n up to this month, last year 1000 + 100 n
        assertEquals(euro(1100 * m + 75 * m * (m + 1)), text(root, R.id.txtFatturato1));
        // Summing 1000 + 100n gives 1000m + 50m(m+1); for m = 3 that is 1100 + 1200 + 1300 = 3600.
        assertEquals(euro(1000 * m + 50 * m * (m + 1)), text(root, R.id.txtFatturato2));
        // 19800 is last year's twelve months in full: 1000·12 + 50·12·13 = 12000 + 7800.
        assertEquals(euro(19800), text(root, R.id.txtTotFattuato));
        // One table row per month.
        assertEquals(12, tabList(cv).getAdapter().getCount());

        BarChart chart = cv.findViewById(R.id.chart);
        BarData data = chart.getBarData();
        assertEquals(String.valueOf(year - 1), data.getDataSetByIndex(0).getLabel());
        // Data set 0 is last year, and its first entry is January: 1000 + 100·1 = 1100.
        assertEquals(1100, data.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        // bars grouped two by two, a group 0.54 wide from 0
        assertEquals(0.54f + 0.04f + 0.015f + 0.1f, data.getDataSetByIndex(0).getEntryForIndex(1).getX(), 1e-5);
        // The chart needs a size before drawing, and drawing onto a bitmap canvas lets
        // ShadowCanvas record every text it draws.
        chart.layout(0, 0, 900, 500);
        Canvas canvas = new Canvas(Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        StringBuilder drawn = new StringBuilder();
        ShadowCanvas sc = shadowOf(canvas);
        for (int i = 0; i < sc.getTextHistoryCount(); i++)
            drawn.append(sc.getDrawnTextEvent(i).text).append(' ');
        // the values over the bars, the months under them from the fragment's formatter, the legend
        String months = "";
        for (int i = 0; i < 12; i++)
            months += Procedure.getMonthShortName(i) + " ";
        // Bar values are drawn in a short form, so last year's first months, 1100, 1200 and 1300,
        // appear as 1.1k 1.2k 1.3k.
        assertTrue(drawn.toString(), drawn.indexOf(" 1.1k 1.2k 1.3k ") > 0);
        assertTrue(drawn.toString(), drawn.toString().endsWith(" " + months + (year - 1) + " " + year + " "));

        // the SanPaolo dashboard: supplied, returned, sold and returns' share
        Bundle args = new Bundle();
        // The SanPaolo fragment finds its customer through the "customerID" argument.
        args.putString("customerID", "C0001");
        DashboardFatturatoSanPaoloFragment sanPaolo = new DashboardFatturatoSanPaoloFragment();
        sanPaolo.setArguments(args);
        // commitNow runs the transaction at once, so getView() below is not null.
        cv.getSupportFragmentManager().beginTransaction().replace(R.id.ContentMenuSlider, sanPaolo).commitNow();
        View v = sanPaolo.getView();
        // Supplied matches this year's revenue; returned sums 5n, which gives 2.5m(m+1); for m = 3
        // that is 5 + 10 + 15 = 30.
        double supplied = 1100 * m + 75 * m * (m + 1), returned = 2.5 * m * (m + 1);
        assertEquals(euro(supplied), text(v, R.id.txtFornito1));
        assertEquals(euro(returned), text(v, R.id.txtReso1));
        assertEquals(euro(supplied - returned), text(v, R.id.txtVenduto1));
        // The share of returns is 100·returned/supplied, formatted without the currency flag and
        // followed by a percent sign; for m = 3 it is 100·30/4200.
        assertEquals(Procedure.formatNumberDecimalAndThousand(100 * returned / supplied, false) + "%", text(v, R.id.txtDelta1));
    }

    private static String euro(double amount) {
        // Builds amounts the way the screens show them, for example 15.000,00 €.
        return Procedure.formatNumberDecimalAndThousand(amount, true) + " \u20ac";
    }

    @Test
    public void theBestSellersTabListsTheCustomersProducts() {
        select(cv, "C0001");
        click(cv, R.id.btnDashboard);
        // The pieces button switches the dashboard to the best sellers.
        click(cv, R.id.btnDashboardPz);
        // The split keeps the text up to the first row's euro amount, so it holds the first
        // product's code, name, quantity and amount; 4.450,00 is 50 × 89.00.
        assertEquals("A001\nTrapano avvitatore 18V\n50\n4.450,00 \u20ac\n", rows(tabList(cv)).split("(?<=\u20ac\n)")[0]);
        assertEquals(3, tabList(cv).getAdapter().getCount());
    }

    @Test
    public void todaysStatisticsSumTheOrdersOfToday() {
        DataBaseHelper db = new DataBaseHelper(cv, "Ordini.sqlite");
        db.open();
        // These rows leave Date to the table's default, which the totals must count as today.
        db.executeQuery("INSERT INTO TestataOrdini (OrderId, CustomerId, Total) VALUES ('1', 'C0001', 100), ('2', 'C0002', 50), ('3', 'C0002', 250.5)");
        // Order 4 is dated yesterday, so its 999 and C0004 must stay out of today's figures.
        db.executeQuery("INSERT INTO TestataOrdini (OrderId, CustomerId, Total, Date) VALUES ('4', 'C0004', 999, datetime('now', 'localtime', '-1 day'))");
        db.close();

        clickRow((ListView) cv.findViewById(R.id.agentListView), cv.getString(R.string.statistics));
        assertTrue(centre(cv) instanceof StatisticsViewFragment);
        assertEquals("Mario", text(root, R.id.txtFirstName));
        // 100 + 50 + 250.5 = 400.50.
        assertEquals("400,50 \u20ac", text(root, R.id.txtTotal));
        // Two distinct customers, C0001 and C0002; C0002's two orders count once.
        assertEquals("2", text(root, R.id.txtCustomers));
    }
}
