/*
 * Computes figures for today from TestataOrdini in Ordini.sqlite: the sum of Total as a formatted
 * euro amount, and the number of distinct customers. Each method builds the current day, month and
 * year as strings and matches them against strftime parts of the Date column. Each method opens
 * the database, runs one select and closes it.
 */
package model.statistics;

import android.content.Context;
import android.database.Cursor;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;

import java.util.Calendar;

public class ModelStatistics {
    public static String getTodayOrdersTotal(Context ctx) {
        String euro = "\u20ac";
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        // Calendar.MONTH counts from 0, so 1 is added to match strftime's %m, which counts from 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        String strD;
        String strM;
        // Padding matches strftime's two-digit output. Example: day 7 becomes "07", which equals
        // strftime('%d') for the 7th.
        if (day < 10)
            strD = "0" + day;
        else
            strD = String.valueOf(day);
        if (month < 10)
            strM = "0" + month;
        else
            strM = String.valueOf(month);
        Cursor cursor;
        DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
        db.open();
        // Rows whose Date is not in a format SQLite's strftime understands give NULL there and
        // never match. The query values come from integers, not from user text.
        cursor = db.select("TestataOrdini", new String[]{"SUM(Total)"}, "strftime('%d', Date) = '" + strD + "' AND strftime('%m', Date) = '" + strM + "' AND strftime('%Y', Date) = '" + year + "'", null, null, null);
        double total = 0;
        cursor.moveToFirst();
        // SUM always returns one row. With no matching orders that row holds NULL, which Android's
        // SQLite cursor reads through getDouble as 0.
        if (cursor.moveToFirst())
            total = cursor.getDouble(0);
        db.close();
        return Procedure.formatNumberDecimalAndThousand(total, true) + " " + euro;
    }

    public static String getTodayCustomersTotal(Context ctx) {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        String strD;
        String strM;
        if (day < 10)
            strD = "0" + day;
        else
            strD = String.valueOf(day);
        if (month < 10)
            strM = "0" + month;
        else
            strM = String.valueOf(month);
        Cursor cursor;
        DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
        db.open();
        // Grouping by CustomerId yields one row per customer, and the row count is the result; the
        // COUNT value itself is not read. Example: customer A with two orders and B with one give
        // 2.
        cursor = db.select("TestataOrdini", new String[]{"COUNT(CustomerId)"}, "strftime('%d', Date) = '" + strD + "' AND strftime('%m', Date) = '" + strM + "' AND strftime('%Y', Date) = '" + year + "'", "CustomerId", null, null);
        double total = 0;
        if (cursor.moveToFirst())
            total = cursor.getCount();
        db.close();

        return Procedure.formatNumberDecimalAndThousand(total, false);
    }
}
