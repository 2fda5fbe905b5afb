/*
 * Pins down the rules under the customer screens: which field each search button queries and how
 * the results sort, the new-customer form's required fields, how a device-made code moves to the
 * server's code, how a failed database download is retried, how revenue is split by year and
 * month, and how the schedule fills its buckets and columns. Behaviour that depends on the product
 * package is reached by wrapping the activity in a ContextWrapper that reports another package
 * name, so one running app stands in for several products. Each test starts from the same reset
 * server and fresh process as CustomersJobsTest.
 */
package it.weblink.clienti;

import static it.weblink.clienti.CustomersTestSupport.click;
import static it.weblink.clienti.CustomersTestSupport.query;
import static it.weblink.clienti.CustomersTestSupport.rows;
import static it.weblink.clienti.CustomersTestSupport.search;
import static it.weblink.clienti.CustomersTestSupport.select;
import static it.weblink.clienti.CustomersTestSupport.tabList;
import static it.weblink.clienti.CustomersTestSupport.text;
import static it.weblink.clienti.CustomersTestSupport.touch;
import static it.weblink.clienti.CustomersTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.dbmanager.DBDownloader;
import it.weblink.dbmanager.DBDownloaderListener;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.invio.OrderSender;
import it.weblink.ordini.invio.OrderSenderListener;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import model.customers.ModelCustomerCreation;
import model.customers.ModelCustomerScadenzarioDettaglio;
import start.AppHarness;

/**
 * The rules the customers jobs rest on: the search fields, the new customer's required fields and
 * its code moving to the server's, the revenue buckets by year and month, the payment-schedule
 * buckets and columns.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersRulesTest {

    /**
     * The activity under test, built anew by start() for each test.
     */
    private CenterView cv;
    /**
     * The content view that text() and type() search by id.
     */
    private View root;

    @Before
    public void start() throws Exception {
        cv = CustomersTestSupport.start();
        root = cv.findViewById(android.R.id.content);
    }

    /**
     * Clears the search, chooses the field by touching its button, then searches value; only lines
     * shaped C plus four digits are kept, so name lines drop out. For example, rows "C0002\nGarden
     * Center Verdi Snc\n" become "C0002", with codes joined by spaces in list order.
     */
    private String found(int selector, String value) {
        search(cv, "");
        touch(cv.findViewById(selector));
        String codes = "";
        for (String line : rows(search(cv, value)).split("\n"))
            codes += line.matches("C\\d{4}") ? line + " " : "";
        return codes.trim();
    }

    @Test
    public void eachSearchFieldFindsItsCustomers() {
        // Company matching ignores case: "garden" finds Garden Center.
        assertEquals("C0002", found(R.id.btnCompany, "garden"));
        assertEquals("C0004", found(R.id.btnCode, "0004"));
        assertEquals("C0004", found(R.id.btnAddress, "Emilia"));
        // A partial zip code is enough to match.
        assertEquals("C0001", found(R.id.btnZipCode, "201"));
        assertEquals("C0004", found(R.id.btnCity, "Bologna"));
        assertEquals("C0002", found(R.id.btnProvince, "TO"));
        // sorted by the searched field, then as stored
        assertEquals("C0001 C0002 C0004", found(R.id.btnCountry, "IT"));
        assertEquals("C0002", found(R.id.btnPiva, "0987"));
        // a quote is searched for, not taken as SQL
        assertEquals("", found(R.id.btnCompany, "O'Neil"));
        // "*" on the company field lists every customer sorted by name: Edilizia, Ferramenta,
        // Garden.
        assertEquals("C0004 C0001 C0002", found(R.id.btnCompany, "*"));
        // The hint follows the last chosen field, here the company.
        assertEquals(cv.getString(R.string.search_by_company), ((TextView) cv.findViewById(R.id.editTextCustomerResearch)).getHint().toString());
    }

    /**
     * Takes pairs of id names and values; getIdentifier turns each name into its view id at run
     * time, and the save button is pressed after the last pair.
     */
    private void fillNewCustomer(String... fieldsAndValues) {
        search(cv, "");
        click(cv, R.id.BtnAddNewCustomer);
        for (int i = 0; i < fieldsAndValues.length; i += 2)
            type(root, cv.getResources().getIdentifier(fieldsAndValues[i], "id", cv.getPackageName()), fieldsAndValues[i + 1]);
        click(cv, R.id.btnOpenItemsPopup);
    }

    private String savedCustomers() {
        // New = 1 marks the customers that were made on the device.
        return query("customers", "SELECT Code, FirmName FROM Customers WHERE New = 1");
    }

    @Test
    public void aNewCustomerNeedsCompanyVatAndFullAddress() {
        // VAT number, zip code and province are left empty here.
        fillNewCustomer("companyEditText", "Colorificio Gialli", "addressEditText", "Via Po 1", "cityEditText", "Torino");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The save is refused with the empty-fields alert; nothing is written and the form stays
        // open.
        assertEquals(cv.getString(R.string.empty_fields), shadowMessage(alert));
        assertEquals("", savedCustomers());
        assertEquals(View.VISIBLE, cv.findViewById(R.id.newCustomerView).getVisibility());

        type(root, R.id.vatNrEditText, "12312312312");
        type(root, R.id.zipCodeEditText, "10124");
        type(root, R.id.provEditText, "TO");
        click(cv, R.id.btnOpenItemsPopup);
        // Once every field is filled, the same form saves under the first device-made code.
        assertEquals("TBL001001|Colorificio Gialli\n", savedCustomers());
    }

    private static String shadowMessage(AlertDialog alert) {
        // Reads the alert's message through its Robolectric shadow.
        return org.robolectric.Shadows.shadowOf(alert).getMessage().toString();
    }

    /**
     * The mcc907 qualifier loads that resource variant, under which a company name alone must be
     * enough.
     */
    @Test
    @Config(qualifiers = "mcc907")
    public void withNuovoClienteSoloRagioneSocialeTheCompanyIsEnough() {
        fillNewCustomer("addressEditText", "Via Po 1");
        // Without a company, an address alone saves nothing.
        assertEquals("", savedCustomers());
        type(root, R.id.companyEditText, "Colorificio Gialli");
        click(cv, R.id.btnOpenItemsPopup);
        assertEquals("TBL001001|Colorificio Gialli\n", savedCustomers());
        assertEquals("Colorificio Gialli", text(root, R.id.lblCompany));
    }

    @Test
    public void aDeviceCustomersCartAndOrdersMoveToTheCodeTheServerGivesIt() throws Exception {
        // The new customer is saved as TBL001001.
        fillNewCustomer("companyEditText", "Colorificio Gialli", "vatNrEditText", "12312312312", "addressEditText", "Via Po 1",
                "zipCodeEditText", "10124", "cityEditText", "Torino", "provEditText", "TO");
        DataBaseHelper orders = new DataBaseHelper(cv, "Ordini.sqlite");
        orders.open();
        // A cart header, an order header and its detail row all refer to the device-made code.
        orders.executeQuery("INSERT INTO TestataCarrello (OrderId, CustomerId, DestinationId) VALUES ('00100000042', 'TBL001001', 'TBL001001')");
        orders.executeQuery("INSERT INTO TestataOrdini (OrderId, CustomerId, DestinationId, PriceListId, CurrencyId, Total)"
                + " VALUES ('00100000041', 'TBL001001', 'TBL001001', '', 'EUR', 89)");
        orders.executeQuery("INSERT INTO DettaglioOrdini (OrderId, ProductId, ProductDescr, Price, Qty, Discount1, Discount2, Discount3)"
                + " VALUES ('00100000041', 'A001', 'Trapano', '89', 1, '0', '0', '0')");
        orders.close();
        // A one-element array, because the anonymous listener may only capture an effectively
        // final local.
        final String[] sent = new String[1];
        // Sends order 00100000041 to the server; the listener records whether it succeeded or
        // failed.
        new OrderSender(cv, "00100000041", false, new OrderSenderListener() {
            public void onOrderSenderSuccess(String orderID) {
                sent[0] = "OK";
            }

            public void onOrderSenderFail(String orderID) {
                sent[0] = "FAIL";
            }
        }).execute();
        AppHarness.until("the order is sent", () -> sent[0] != null);
        assertEquals("OK", sent[0]);

        // The code swap happens when the customers database is downloaded again.
        downloadCustomers();
        // Asks the server for the code it gave to the device's TBL001001.
        String code = AppHarness.server().customerCode("TBL001001");
        assertEquals(code + "\n", query("Ordini.sqlite", "SELECT CustomerId FROM TestataCarrello"));
        // Both the cart and the sent order now carry the server's code.
        assertEquals(code + "\n", query("Ordini.sqlite", "SELECT CustomerId FROM TestataOrdini"));
    }

    /** Downloads the customers database as a start does, and waits for it. */
    private void downloadCustomers() {
        // Set by the listener; an array for the same capture reason as above.
        final boolean[] done = new boolean[1];
        // The same download that a start runs: the customers database path, its date path and the
        // customer type.
        new DBDownloader(cv, SharedData.dbCustomersServerPath, SharedData.dbCustomersDateServerPath, DBDownloader.tipologia.customer, new DBDownloaderListener() {
            public void DBDownloaderFinished() {
                done[0] = true;
            }
        }).execute();
        AppHarness.until("the customers are downloaded", () -> done[0]);
    }

    @Test
    public void aFailedDatabaseDownloadIsTriedAgainNextTime() throws Exception {
        // the server holds a newer customers database than the one the app has
        BookmarkTextSearchLoginDBManager settings = new BookmarkTextSearchLoginDBManager(cv);
        // An old stored date makes the server's database count as newer, so a download is
        // attempted.
        settings.setDateDBCustomers("2000-01-01 00:00:00");
        // Pointed at a path the server does not serve, with no listener.
        DBDownloader failing = new DBDownloader(cv, "/db/missing?agent=", SharedData.dbCustomersDateServerPath, DBDownloader.tipologia.customer, null);
        failing.execute();
        // Waits until the task has finished, then takes the progress dialog it left open.
        AppHarness.until("the download starts", () -> failing.getStatus() == AsyncTask.Status.FINISHED);
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHarness.until("the download fails", () -> !progress.isShowing());
        // The failed download leaves the stored date as it was, so the next start tries again.
        assertEquals("2000-01-01 00:00:00", settings.getDateDBCustomers());

        downloadCustomers();
        // A successful download replaces the stored date.
        assertNotEquals("2000-01-01 00:00:00", settings.getDateDBCustomers());
        settings.close();
    }

    @Test
    public void revenueGoesToThisOrLastYearByMonth() {
        select(cv, "C0002");
        click(cv, R.id.btnDashboard);
        int now = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // The table holds three rows per month: the month name, last year's amount and this year's
        // amount.
        String[] table = rows(tabList(cv)).split("\n");
        for (int m = 1; m <= 12; m++) {
            // stand-in data: last year 400 + 100 m, this year 300 + 150 m up to this month
            assertEquals(Procedure.getMonthName(m - 1), table[3 * m - 3]);
            // For m = 2 the rows are table[3], table[4] and table[5], and last year shows 400 +
            // 200 = 600.
            assertEquals(euro(400 + 100 * m), table[3 * m - 2]);
            // Months after the current one show zero for this year.
            assertEquals(euro(m <= now ? 300 + 150 * m : 0), table[3 * m - 1]);
        }

        select(cv, "C0004");
        // C0004 has no revenue, so the totals show zero.
        assertEquals(euro(0), text(root, R.id.txtFatturato1));
        assertEquals(euro(0), text(root, R.id.txtTotFattuato));
        // The year label still shows the current year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(root, R.id.lblAnno2));
    }

    private static String euro(double amount) {
        // Formats amounts as the screens do, followed by a space and the euro sign.
        return Procedure.formatNumberDecimalAndThousand(amount, true) + " \u20ac";
    }

    @Test
    public void theScheduleSummaryPutsEachAmountInItsBucket() {
        select(cv, "C0002");
        click(cv, R.id.btnScadenzario);
        String s = rows(tabList(cv));
        String over90 = cv.getString(R.string.ScadenziarioOltre90), to90 = cv.getString(R.string.ScadenziarioFino90),
                to60 = cv.getString(R.string.ScadenziarioFino60), to30 = cv.getString(R.string.ScadenziarioFino30);
        // 2,100.75 overdue by 45 days, 480 due in 40 days; credit line 5,000
        assertEquals(cv.getString(R.string.ScadenziarioScaduto) + "\n" + over90 + "\n0,00 \u20ac\n" + to90 + "\n0,00 \u20ac\n" + to60 + "\n2.100,75 \u20ac\n"
                + to30 + "\n0,00 \u20ac\n" + cv.getString(R.string.ScadenziarioTotaleScaduto) + "\n2.100,75 \u20ac\n"
                + cv.getString(R.string.ScadenziarioInscadenza) + "\n" + over90 + "\n0,00 \u20ac\n" + to90 + "\n0,00 \u20ac\n" + to60 + "\n480,00 \u20ac\n"
                + to30 + "\n0,00 \u20ac\n" + cv.getString(R.string.ScadenziarioTotaleInScadenza) + "\n480,00 \u20ac\n"
                + cv.getString(R.string.ScadenziarioRiepilogo) + "\n(C) " + cv.getString(R.string.ScadenziarioFidoCliente) + "\n5.000,00 \u20ac\n"
                + cv.getString(R.string.ScadenziarioFidoMassimo) + " (C-A)\n6.000,00 \u20ac\n"
                + cv.getString(R.string.ScadenziarioFidoMinimo) + " (C-(A+B))\n2.500,00 \u20ac\n", s);

        // no schedule for C0004: the same rows, all at zero
        select(cv, "C0004");
        // The regex turns every amount, such as 2.100,75, into 0,00 and leaves the labels
        // untouched, so C0004 must show the same rows, each at zero.
        assertEquals(s.replaceAll("\\d[\\d.]*,\\d\\d", "0,00"), rows(tabList(cv)));
    }

    @Test
    public void theScheduleItemsColumnsFollowThePackage() throws Exception {
        // Each item is a JSON object with columns colonna1 to colonna5; item 1 is C0002's second
        // open item.
        ArrayList<JSONObject> items = ModelCustomerScadenzarioDettaglio.getScadenzarioDettaglio(cv, "C0002");
        assertEquals("RB", items.get(1).getString("colonna3"));
        // For the default package, colonna3 holds the document type and colonna5 the number on its
        // own.
        assertEquals("1977", items.get(1).getString("colonna5"));
        String due = items.get(1).getString("colonna1"), docDate = items.get(1).getString("colonna4");

        items = ModelCustomerScadenzarioDettaglio.getScadenzarioDettaglio(app("it.weblink.croci"), "C0002");
        // For this package, colonna3 holds "Insoluto", colonna5 joins type and number with a
        // slash, and colonna2 holds the formatted amount.
        assertEquals("Insoluto", items.get(1).getString("colonna3"));
        assertEquals("RB/1977", items.get(1).getString("colonna5"));
        assertEquals("2.100,75 \u20ac", items.get(1).getString("colonna2"));
        assertEquals(due, items.get(1).getString("colonna1"));
        // The due date and the document date stay the same as for the default package.
        assertEquals(docDate, items.get(1).getString("colonna4"));
    }

    /** The app as another package of the product sees it. */
    private ContextWrapper app(final String packageName) {
        // Overrides only getPackageName; every other call goes to the running activity.
        return new ContextWrapper(cv) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void theProductsViewOfAPackageWithCustomerPricesIsRebuilt() throws Exception {
        select(cv, "C0001");
        // The selection rebuilds ProductsView with the default package's price, 89.00.
        AppHarness.until("ProductsView is rebuilt", () -> query("products", "SELECT printf('%.2f', Price) FROM ProductsView WHERE Code = 'A001'").equals("89.00\n"));
        new PopulateProductsView(app("it.weblink.croci"), false).execute();
        // C0001's own price for A001; X001, of a season, is left out
        AppHarness.until("ProductsView holds C0001's own prices", () -> query("products",
                "SELECT Code, printf('%.2f', Price), printf('%.2f', Price2) FROM ProductsView WHERE Code IN ('A001', 'X001')").equals("A001|79.90|89.00\n"));
    }

    @Test
    public void aNewCustomersPriceListsAndPaymentFollowThePackage() {
        // The default package has no price lists and an empty base list.
        assertEquals("[]", ModelCustomerCreation.getAllPriceListsId(cv).toString());
        assertEquals("", ModelCustomerCreation.getBasePriceListId(cv));
        // This package offers L01 and L02, with L01 as the base list and RD as the base payment
        // condition.
        assertEquals("[L01, L02]", ModelCustomerCreation.getAllPriceListsId(app("it.weblink.ferribiella")).toString());
        assertEquals("L01", ModelCustomerCreation.getBasePriceListId(app("it.weblink.ferribiella")));
        assertEquals("RD", ModelCustomerCreation.getBasePaymentCondition(app("it.weblink.ferribiella")));
    }
}
