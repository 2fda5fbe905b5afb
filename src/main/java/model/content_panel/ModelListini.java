/*
 * Collects the price options for one customer and product as JSON objects with Price,
 * Discountable, PriceListId and Name. Customer-specific rows from Particolarita come first,
 * followed by each row of PriceLists for the product. On any exception the database is closed and
 * null is returned instead of a list.
 */
package model.content_panel;

import android.content.Context;
import android.database.Cursor;

import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ModelListini {
  public static ArrayList<JSONObject> creaDatiListini(Context mContext, String customerId, String prodId) {
    ArrayList<JSONObject> listiniData = new ArrayList<JSONObject>();

    DataBaseHelper dbSpread = new DataBaseHelper(mContext, "products");
    dbSpread.open();

    try{
      String[] select = { "Prezzo", "Discountable", "DataInizio", "DataFine" };
      String from    = "Particolarita";
      String where   = "CodeCliente = '" + String.valueOf(customerId).replace("'", "''") + "' AND CodeArticolo = '" + String.valueOf(prodId).replace("'", "''") + "'";

      Cursor cursor = dbSpread.select(from, select, where, null, null, null);

      if (cursor.moveToFirst()) {
        do {
          // Every customer-specific row takes its list id from SelectedCustomerInfo.PRICE_LIST
          // rather than from the table, and its Name is that id prefixed with "Par. ".
          String priceList = SelectedCustomerInfo.PRICE_LIST;

          JSONObject jObj = new JSONObject();
          jObj.put("Price",  cursor.getString(0));
          jObj.put("Discountable",  cursor.getString(1));
          jObj.put("PriceListId",  priceList);
          jObj.put("Name",  "Par. " + priceList);
          listiniData.add(jObj);
        } while (cursor.moveToNext());
      }

      select = new String[] { "Price", "Discountable", "PriceListId", "CurrencyId" };
      from = "PriceLists";
      where = "ProductId = '" + String.valueOf(prodId).replace("'", "''") + "'";

      cursor = dbSpread.select(from, select, where, null, null, null);

      if (cursor.moveToFirst()) {
        do {
          JSONObject jObj = new JSONObject();
          jObj.put("Price",  cursor.getString(0));
          jObj.put("Discountable",  cursor.getString(1));
          jObj.put("PriceListId",  cursor.getString(2));
          // General price lists use their own id as the display name.
          jObj.put("Name",  cursor.getString(2));
          listiniData.add(jObj);
        } while (cursor.moveToNext());
      }

      // The database is closed only after both queries have been read.
      dbSpread.close();
    } catch (Exception e) {
      e.printStackTrace();
      dbSpread.close();
      // null signals failure, so callers must tell it apart from an empty list, which means no
      // prices were found.
      listiniData = null;
    }

    return listiniData;
  }
}
