package it.weblink.clienti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;
import start.AppHarness;

/**
 * The customers tests' start and the few gestures they use: agent mrossi (code 101) logged in
 * against the server stand-in with its own data, the app started until CenterView shows with the
 * customers database downloaded.
 */
final class CustomersTestSupport {

    private CustomersTestSupport() {}

    static CenterView start() throws Exception {
        AppHarness.server().reset();
        AppHarness.freshProcess();
        AppHarness.loggedInAs("mrossi", "rossi2024");
        CenterView cv = AppHarness.start().get();
        AppHarness.until("the customers database is downloaded", () -> query("customers", "SELECT name FROM sqlite_master WHERE name = 'Destinations'").length() > 0);
        return cv;
    }

    /** The rows of a query on one of the app's databases, columns split by "|", rows by "\n". */
    static String query(String db, String sql, String... args) {
        StringBuilder sb = new StringBuilder();
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/" + db, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(c.getString(i)).append(i < c.getColumnCount() - 1 ? "|" : "\n");
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }

    static Fragment centre(CenterView cv) {
        AppHarness.idle();
        return cv.getSupportFragmentManager().findFragmentById(R.id.ContentMenuSlider);
    }

    /** The visible text of every row of a list, as its adapter makes them. */
    static String rows(ListView list) {
        AppHarness.idle();
        StringBuilder sb = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            sb.append(AppHarness.visibleText(a.getView(i, null, list)));
        return sb.toString();
    }

    /** Clicks the first row of a list whose visible text holds text. */
    static void clickRow(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            if (AppHarness.visibleText(row).contains(text)) {
                list.performItemClick(row, i, a.getItemId(i));
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHarness.idle();
    }

    static void click(CenterView cv, int id) {
        cv.findViewById(id).performClick();
        AppHarness.idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into a field as the agent does, the field taking the focus. */
    static void type(View root, int id, String value) {
        View field = root.findViewById(id);
        field.requestFocus();
        Context c = field.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper)
            c = ((ContextWrapper) c).getBaseContext();
        shadowOf((Activity) c).setCurrentFocus(field);
        ((TextView) field).setText(value);
        AppHarness.idle();
    }

    /** The customers screen from the toolbar, with the search box holding value. */
    static ListView search(CenterView cv, String value) {
        if (!(centre(cv) instanceof CustomersViewFragment))
            shadowOf(cv).clickMenuItem(R.id.action_open_customers);
        AppHarness.idle();
        type(cv.findViewById(android.R.id.content), R.id.editTextCustomerResearch, value);
        return cv.findViewById(R.id.customersList);
    }

    /** Picks a customer from the search results, as the agent does. */
    static void select(CenterView cv, String code) {
        search(cv, "");
        touch(cv.findViewById(R.id.btnCode));
        clickRow(search(cv, code), code);
    }

    /** The list that the customer's current tab shows. */
    static ListView tabList(CenterView cv) {
        AppHarness.idle();
        return cv.findViewById(R.id.layoutContainer).findViewById(R.id.lista);
    }
}
