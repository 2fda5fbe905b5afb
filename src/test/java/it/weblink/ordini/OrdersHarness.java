package it.weblink.ordini;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import it.weblink.Utils.SharedData;
import it.weblink.clienti.PopulateProductsView;
import it.weblink.inserimento_articoli.ContentPanelAdapter;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import model.customers.ModelCustomerSelection;
import server.StandInServer;
import start.AppHarness;

/**
 * The ordering tests' start: the server stand-in with its own data, agent mrossi logged in, the
 * app started until CenterView shows with the products and customers databases downloaded, and a
 * customer chosen as the customers screen chooses one. Helpers read the app's orders database.
 */
public final class OrdersHarness {

    private OrdersHarness() {}

    public static StandInServer server;
    public static org.robolectric.android.controller.ActivityController<CenterView> controller;

    public static CenterView start(String customer) throws Exception {
        server = AppHarness.server();
        server.reset();
        AppHarness.freshProcess();
        // the cart's sort lives in static fields, as a new process starts them
        setStatic(it.weblink.carrello.CartViewFragment.class, "orderBy", "id");
        setStatic(it.weblink.carrello.CartViewFragment.class, "isDecrescentOrder", false);
        AppHarness.loggedInAs("mrossi", "rossi2024");
        controller = AppHarness.start();
        CenterView cv = controller.get();
        AppHarness.until("the databases are downloaded", () -> hasTable("products", "Particolarita") && hasTable("customers", "Destinations"));
        selectCustomer(cv, customer);
        return cv;
    }

    /** As CustomersViewFragment does: the customer becomes the selected one and ProductsView is rebuilt. */
    public static void selectCustomer(CenterView cv, String customer) {
        ModelCustomerSelection.selectCustomer(cv, customer, null);
        final PopulateProductsView view = new PopulateProductsView(cv, false);
        view.execute();
        AppHarness.until("ProductsView is built", () -> view.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private static boolean hasTable(String db, String table) {
        File f = new File(SharedData.appDir + "/databases/" + db);
        if (!f.exists())
            return false;
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] {table})) {
            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /** The first column of each row of a query on the app's orders database, joined by ",". */
    public static String query(String sql, String... args) {
        return queryDb("Ordini.sqlite", sql, args);
    }

    public static String queryDb(String db, String sql, String... args) {
        StringBuilder sb = new StringBuilder();
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/" + db, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext())
                sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        }
        return sb.toString();
    }

    /** Types text in the products screen's search field and waits for the new result. */
    public static ContentPanelAdapter search(CenterView cv, String text) {
        if (cv.findViewById(R.id.edtSearch) == null) {
            cv.articlesButton.performClick();
            AppHarness.idle();
        }
        final ListView list = (ListView) cv.findViewById(R.id.lista);
        final ListAdapter before = list.getAdapter();
        ((EditText) cv.findViewById(R.id.edtSearch)).setText(text);
        AppHarness.until("the search for " + text + " shows its result", () -> list.getAdapter() != null && list.getAdapter() != before);
        return (ContentPanelAdapter) list.getAdapter();
    }

    /** A fresh view of a row of the product list, wired as the list shows it. */
    public static View product(CenterView cv, int position) {
        ListView list = (ListView) cv.findViewById(R.id.lista);
        return list.getAdapter().getView(position, null, list);
    }

    /** Searches, ticks every product found and adds them to the cart with the given multiple. */
    public static void addProducts(CenterView cv, String text, double multiple) {
        ContentPanelAdapter adapter = search(cv, text);
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.isEnabled(i))
                product(cv, i).findViewById(R.id.checkQS).performClick();
        ((EditText) cv.findViewById(R.id.edtQuantita)).setText(String.valueOf(multiple));
        cv.findViewById(R.id.btnAddCartAll).performClick();
        AppHarness.idle();
    }

    /** The toolbar's cart action. */
    public static RecyclerView openCart(CenterView cv) {
        shadowOf(cv).clickMenuItem(R.id.action_open_cart);
        settle();
        return (RecyclerView) cv.findViewById(R.id.listCartTable);
    }

    /** The toolbar's orders action. */
    public static RecyclerView openOrders(CenterView cv) {
        shadowOf(cv).clickMenuItem(R.id.action_open_orders);
        settle();
        return (RecyclerView) cv.findViewById(R.id.listOrdersTable);
    }

    /** The view of an adapter position of a list, laid out as on a tablet screen. */
    public static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1280, 8000);
        // a rebound row's old view leaves at once
        if (rv.getItemAnimator() != null)
            rv.getItemAnimator().endAnimations();
        return rv.getLayoutManager().findViewByPosition(position);
    }

    public static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
        return rv.getChildViewHolder(row(rv, position));
    }

    /** Ticks the customer's destinations in the cart's multi-select, as a user does. */
    public static void chooseDestinations(CenterView cv, int... positions) {
        cv.findViewById(R.id.addressSpinner).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int p : positions)
            shadowOf(dialog).clickOnItem(p);
        confirm();
    }

    /** Creates an order from the open cart for the chosen destinations and confirms it. */
    public static void createOrder(CenterView cv, boolean keepCart) {
        ((CheckBox) cv.findViewById(R.id.checkOpenCart)).setChecked(keepCart);
        cv.findViewById(R.id.btnSend).performClick();
        confirm();
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog)
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    /** Types into the first field of the dialog shown last and confirms it. */
    public static void answer(String text) {
        AppHarness.idle();
        firstEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        confirm();
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Adds the products found to the cart and orders them for the customer's destinations at those positions. */
    public static void placeOrder(CenterView cv, String products, int... destinations) {
        addProducts(cv, products, 1);
        openCart(cv);
        chooseDestinations(cv, destinations);
        createOrder(cv, false);
    }

    /** Opens the date picker of a cart date field and picks the day. */
    public static void pickDate(CenterView cv, int field, int year, int month, int day) {
        cv.findViewById(field).performClick();
        AppHarness.idle();
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        confirm();
    }

    public static String shown(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the screen draw a few frames, so that spinners report their first selection. */
    public static void settle() {
        for (int i = 0; i < 3; i++)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** The row at that position as the adapter binds it now (a swiped row turns into its action row). */
    @SuppressWarnings("unchecked")
    public static View bound(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.onCreateViewHolder(rv, a.getItemViewType(position));
        a.onBindViewHolder(h, position);
        return h.itemView;
    }

    private static void setStatic(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
