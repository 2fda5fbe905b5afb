/*
 * Collects the filter categories of the products database, each with its possible values, as
 * JSONObjects holding id, name, multipleSelection, inOr and a values array. For each category row
 * a second query joins Filter to FilterValue on idFilterValue and reads the value column for that
 * category's id.
 */
package model.filters;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import it.weblink.dbmanager.DataBaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelFilters {
    public static ArrayList<JSONObject> getFilters(Context context) {
        ArrayList<JSONObject> filters = new ArrayList<>();

        DataBaseHelper db = new DataBaseHelper(context, "products");
        db.open();
        Cursor c = db.select(true, "FilterCategory",
                new String[]{"id", "name", "multipleSelection", "inOr"},
                null, null, null, "name");
        if(c.moveToFirst()){
            do{
                try{
                    Cursor valueCursor = db.select(true, "Filter JOIN FilterValue ON Filter.idFilterValue = FilterValue.id",
                            new String[]{"value"},
                            "idFilterCategory = " + DatabaseUtils.sqlEscapeString(String.valueOf(c.getString(c.getColumnIndex("id")))),
                            null,
                            null,
                            "value");
                    // Categories with no values are left out of the result entirely.
                    if(valueCursor.moveToFirst()) {
                        JSONObject tmp = new JSONObject();
                        tmp.put("id", c.getString(c.getColumnIndex("id")));
                        tmp.put("name", c.getString(c.getColumnIndex("name")));
                        // multipleSelection and inOr are stored as the integers read, not
                        // converted to booleans.
                        tmp.put("multipleSelection", c.getInt(c.getColumnIndex("multipleSelection")));
                        tmp.put("inOr", c.getInt(c.getColumnIndex("inOr")));
                        JSONArray arr = new JSONArray();
                        do {
                            arr.put(valueCursor.getString(valueCursor.getColumnIndex("value")));
                        } while (valueCursor.moveToNext());
                        tmp.put("values", arr);
                        filters.add(tmp);
                    }
                } catch (Exception e) {
                    // A failure on one category is printed and skipped; the loop goes on with the
                    // next category.
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        db.close();

        // An empty list, not null, when there are no categories.
        return filters;
    }
}
