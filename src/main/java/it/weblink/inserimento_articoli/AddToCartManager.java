/*
 * Writes product lines described by a JSON object into the cart tables of the local order
 * database. addToCartProduct finds or creates a cart header in TestataCarrello for the currently
 * selected customer, price list, category, currency and cart type, then inserts a
 * DettaglioCarrello row or passes an existing match to modifyCartProduct. Both methods check the
 * quantity first and show a dialog instead of writing when it fails. Both accept an already open
 * DataBaseHelper or open and close their own. getNewOrderId builds header ids from AgentInfo.ID
 * plus the highest progressive found in cart headers, order headers and AgentInfo.LASTORDERID.
 */
package it.weblink.inserimento_articoli;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v7.app.AlertDialog;

import it.weblink.Utils.Procedure;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class AddToCartManager {

    /**
     * Required json keys are read with getString, so a missing one throws JSONException, which the
     * catch below swallows. A header inserted before that point is kept even though no detail row
     * follows.
     */
    public static void addToCartProduct(Context context, JSONObject json, DataBaseHelper db) {
        // Only a helper opened here is closed in finally. A helper passed in by the caller stays
        // open.
        boolean closeDB = false;
        if (db == null) {
            db = new DataBaseHelper(context, "Ordini.sqlite");
            db.open();
            closeDB = true;
        }
        try {
            final double qta = Procedure.doubleValueOf(json.getString("Qty"));
            final double qtaMin = Procedure.doubleValueOf(json.getString("MinQty"));
            // Passes when Qty is above zero, unless all of these hold: useQtaMinAsMultiplier is
            // on, MinQty is above 1, Qty is not a multiple of MinQty, and the cart is not a return
            // cart. Example: with MinQty 6 in a normal cart, 14 % 6 = 2 is rejected and 12 passes.
            // In a return cart 14 passes. Zero or negative quantities always fail.
            if (qta > 0 && (!(context.getResources().getBoolean(R.bool.useQtaMinAsMultiplier) && qtaMin > 1 && qta % qtaMin != 0 && !SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_reso_id))))) {
                String DiscountCode = "";
                if (json.has("DiscountCode")) {
                    DiscountCode = json.getString("DiscountCode");
                }

                final String DiscountType = "";

                // "0.##" keeps at most two decimals and drops trailing zeros, so 10.0 becomes "10"
                // and 12.5 becomes "12.5". The decimal separator follows the device's default
                // locale.
                DecimalFormat d = new DecimalFormat("0.##");
                String Discount1 = d.format(Procedure.doubleValueOf(json.getString("Discount1")));
                String Discount2 = d.format(Procedure.doubleValueOf(json.getString("Discount2")));
                String Discount3 = d.format(Procedure.doubleValueOf(json.getString("Discount3")));

                final String SeasonId = "";

                // CurrencyId is part of the header lookup, so the same customer gets a separate
                // cart header for each currency.
                String CurrencyId = "EUR";
                if (json.has("CurrencyId")) {
                    CurrencyId = json.getString("CurrencyId");
                }

                final String ProductType = json.has("ProductType")?json.getString("ProductType"):"";

                // Colour and size are always empty strings here. The duplicate lookup below
                // matches on these same empty values.
                String ColorDescr = "";
                String ColorId = "";
                String SizeDescr = "";
                String SizeId = "";


                int iNumRecords = 0;
                // When more than one header matches, moveToFirst takes the OrderId of the first
                // row returned.
                Cursor cursor = db.select( "TestataCarrello", new String[]{"OrderId"}, "CustomerId = " + quote(SelectedCustomerInfo.CUSTOMERID) + " AND PriceListId = " + quote(SelectedCustomerInfo.PRICE_LIST) + " AND CategoryId = " + quote(SelectedCustomerInfo.CATEGORYID) + " AND CurrencyId = " + quote(CurrencyId) + " AND CartType = " + quote(SelectedCustomerInfo.CART_TYPE), null, null, null);
                iNumRecords = cursor.getCount();
                String strOrderId = "";
                if (iNumRecords == 0) {

                    // A new header gets a fresh id from getNewOrderId and a destination from
                    // getDestinationId. After the insert, selectDefaultDestination marks the
                    // customer's destination as selected when there is only one.
                    strOrderId = getNewOrderId(context);

                    ContentValues cv2 = new ContentValues();
                    cv2.put("OrderId", strOrderId);
                    cv2.put("CustomerId", SelectedCustomerInfo.CUSTOMERID);
                    cv2.put("DestinationId", getDestinationId(context, SelectedCustomerInfo.CUSTOMERID));
                    cv2.put("PriceListId", SelectedCustomerInfo.PRICE_LIST);
                    cv2.put("CurrencyId", CurrencyId);
                    cv2.put("CategoryId", SelectedCustomerInfo.CATEGORYID);
                    cv2.put("SeasonId", SeasonId);
                    cv2.put("CartType", SelectedCustomerInfo.CART_TYPE);
                    cv2.put("Note", "");
                    db.insert( "TestataCarrello", null, cv2);
                    selectDefaultDestination(context, SelectedCustomerInfo.CUSTOMERID);
                } else {
                    cursor.moveToFirst();
                    strOrderId = cursor.getString(0);
                }



                //creo la riga
                iNumRecords = 0;
                // A detail row is identified by OrderId, product code (Code preferred over
                // ProductId), empty colour and size, and Reso. The same product therefore gets one
                // row with one Reso value and a separate row with another.
                String condition = "OrderId = " + quote(strOrderId) + " AND ProductId = " + quote(json.has("Code") ? json.getString("Code") : json.getString("ProductId")) + " AND ColorId = " + quote(ColorId) + " AND SizeId = " + quote(SizeId) + " AND Reso = " + quote(json.getString("Reso"));
                cursor = db.select( "DettaglioCarrello", new String[]{"OrderId"}, condition, null, null, null);
                iNumRecords = cursor.getCount();
                if (iNumRecords == 0) {


                    ContentValues cv3 = new ContentValues();
                    cv3.put("OrderId", strOrderId);
                    cv3.put("ProductId", json.has("Code") ? json.getString("Code") : json.getString("ProductId"));
                    cv3.put("ProductDescr", json.has("Description") ? json.getString("Description") : json.getString("ProductDescr"));
                    cv3.put("Price", json.getString("Price"));
                    cv3.put("Qty", json.getString("Qty"));
                    // TotalPrice is computed here as Qty × Price, e.g. 3 × 2.5 = 7.5.
                    // TotalPriceDisc is copied from the json as given, not recomputed.
                    cv3.put("TotalPrice", Procedure.doubleValueOf(json.getString("Qty")) * Procedure.doubleValueOf(json.getString("Price")));
                    cv3.put("Discount1", Discount1);
                    cv3.put("Discount2", Discount2);
                    cv3.put("Discount3", Discount3);
                    cv3.put("DiscountPromo", json.has("DiscountPromo") ? json.getString("DiscountPromo") : "0");
                    cv3.put("CanaleDiscount", json.has("CanaleDiscount") ? json.getString("CanaleDiscount") : "0");
                    cv3.put("CanvassDiscount", json.has("CanvassDiscount") ? json.getString("CanvassDiscount") : "0");
                    cv3.put("PalletDiscount", json.has("PalletDiscount") ? json.getString("PalletDiscount") : "0");
                    cv3.put("TotalPriceDisc", json.getString("TotalPriceDisc"));
                    cv3.put("BoxQty", d.format(Procedure.doubleValueOf(json.getString("BoxQty"))));
                    cv3.put("ColorId", ColorId);
                    cv3.put("ColorDescr", ColorDescr);
                    cv3.put("SizeId", SizeId);
                    cv3.put("SizeDescr", SizeDescr);
                    cv3.put("Note", json.getString("Note"));
                    cv3.put("SubCategoryId", json.getString("SubCategoryId"));
                    cv3.put("GiftId", json.getString("GiftId"));
                    cv3.put("NoteType", json.getString("NoteType"));
                    // In a return cart Reservation is forced to "0", whatever the json holds.
                    cv3.put("Reservation", SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_reso_id)) ? "0" : json.getString("Reservation"));
                    cv3.put("Reso", json.getString("Reso"));
                    cv3.put("AvailableDate", json.has("DataDisp") ? json.getString("DataDisp") == null ? "" : json.getString("DataDisp") : "");
                    cv3.put("CessionDate", json.getString("CessionDate"));
                    cv3.put("MinQty", json.getString("MinQty"));
                    cv3.put("DiscountCode", DiscountCode);
                    cv3.put("DiscountType", DiscountType);
                    cv3.put("VendorId", json.has("VendorId") ? json.getString("VendorId") : "");
                    cv3.put("ProductType", ProductType);
                    cv3.put("Discountable", "1");
                    cv3.put("PriceListId", json.getString("PriceListId"));
                    cv3.put("MinThreshold", "");
                    cv3.put("MidThreshold", "");
                    cv3.put("LineId", "");
                    cv3.put("QtyContoDeposito", json.getString("QtyContoDeposito"));
                    cv3.put("QtyGift", json.getString("QtyGift"));
                    db.insert( "DettaglioCarrello", null, cv3);

                    // The OrderId and a false Modified flag are written back into the caller's
                    // json. The same object can then be sent to modifyCartProduct, which finds the
                    // row by OrderId when there is no id.
                    json.put("OrderId",strOrderId);
                    json.put("Modified",false);


                } else {
                    // The quantity is replaced, not added: adding 2 to a row holding 5 leaves 2.
                    // The row is found by the header's OrderId when the json has no id.
                    json.put("OrderId",strOrderId);
                    modifyCartProduct(context,json,db);
                }
            } else {
                // A rejected quantity writes nothing. The dialog's OK button only dismisses it,
                // and the dialog needs a context that can show windows.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.attention).setMessage(R.string.wrong_quantity).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });
                builder.create().show();
            }
        } catch (Exception e) {
            // Errors are only printed, so the caller gets no signal that nothing, or only the
            // header, was saved.
            e.printStackTrace();
        } finally {
            if (closeDB) {
                db.close();
            }
        }
    }

    /**
     * Overwrites quantity, prices, notes and discount fields of one existing DettaglioCarrello row
     * after the same quantity check as addToCartProduct. When called from there, db is not null,
     * so this method never closes the shared helper.
     */
    public static void modifyCartProduct(Context context, JSONObject json, DataBaseHelper db){

        boolean closeDB = false;
        if (db == null) {
            db = new DataBaseHelper(context, "Ordini.sqlite");
            db.open();
            closeDB = true;
        }

        try{

            final double qta = Procedure.doubleValueOf(json.getString("Qty"));
            final double qtaMin = Procedure.doubleValueOf(json.getString("MinQty"));
            if (qta > 0 && (!(context.getResources().getBoolean(R.bool.useQtaMinAsMultiplier) && qtaMin > 1 && qta % qtaMin != 0 && !SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_reso_id))))) {

                ContentValues cv = new ContentValues();
                cv.put("Qty", json.getString("Qty"));
                cv.put("Price", json.getString("Price"));
                cv.put("TotalPrice", Procedure.doubleValueOf(json.getString("Qty")) * Procedure.doubleValueOf(json.getString("Price")));
                cv.put("TotalPriceDisc", json.getString("TotalPriceDisc"));
                cv.put("Note", json.getString("Note"));
                cv.put("GiftId", json.getString("GiftId"));
                cv.put("NoteType", json.getString("NoteType"));
                cv.put("Reservation", SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_reso_id)) ? "0" : json.getString("Reservation"));
                cv.put("Reso", json.getString("Reso"));
                cv.put("CessionDate", json.getString("CessionDate"));
                cv.put("ProductType", json.has("ProductType")?json.getString("ProductType"):"");
                cv.put("PriceListId", json.getString("PriceListId"));
                cv.put("DiscountCode", json.has("DiscountCode")?json.getString("DiscountCode"):"");
                cv.put("DiscountPromo", json.has("DiscountPromo")?json.getString("DiscountPromo"):"0");
                cv.put("CanvassDiscount", json.has("CanvassDiscount")?json.getString("CanvassDiscount"):"0");
                cv.put("PalletDiscount", json.has("PalletDiscount")?json.getString("PalletDiscount"):"0");
                cv.put("CanaleDiscount", json.has("CanaleDiscount")?json.getString("CanaleDiscount"):"0");
                // Discounts are stored exactly as given and are not reformatted with "0.##" as on
                // insert, so "10.0" stays "10.0".
                cv.put("Discount1", json.has("Discount1")?json.getString("Discount1"):"0");
                cv.put("Discount2", json.has("Discount2")?json.getString("Discount2"):"0");
                cv.put("Discount3", json.has("Discount3")?json.getString("Discount3"):"0");
                // QtyContoDeposito falls back to "0" when missing, while QtyGift on the next line
                // is required and throws when absent.
                cv.put("QtyContoDeposito",json.optString("QtyContoDeposito", "0"));
                cv.put("QtyGift",json.getString("QtyGift"));

                String condition;
                // A row id in the json takes priority. Otherwise the row is found by the same key
                // addToCartProduct uses, which needs OrderId in the json.
                if(json.has("id")){
                    condition = "id = "  + quote(json.getString("id"));
                }else{

                    final String ColorId = "";
                    final String SizeId = "";

                    condition = "OrderId = " + quote(json.getString("OrderId")) + " AND ProductId = " + quote(json.has("Code")?json.getString("Code"):json.getString("ProductId")) + " AND ColorId = " + quote(ColorId) + " AND SizeId = " + quote(SizeId) + " AND Reso = " + quote(json.getString("Reso"));

                }
                db.update(cv, "DettaglioCarrello", condition);
                // Modified is reset only when the update call returns without throwing.
                json.put("Modified",false);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.attention).setMessage(R.string.wrong_quantity).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });
                builder.create().show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (closeDB) {
                db.close();
            }
        }
    }


    /**
     * String.valueOf turns null into the text "null" before escaping. sqlEscapeString wraps the
     * value in single quotes and doubles any inner quote, so O'Neil becomes 'O''Neil'.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Several destinations yield the marker "modello" and one yields its id. With none, the
     * header gets an empty DestinationId.
     */
    private static String getDestinationId(Context ctx, String CustomerId) {
        String destinationId = "";
        DataBaseHelper db = new DataBaseHelper(ctx, "customers");
        db.open();

        Cursor c = db.select( "Destinations", new String[]{"DestinationId"}, "CustomerId = " + quote(CustomerId), null, null, null);
        if (c.getCount() > 1) {
            destinationId = "modello";
        } else if (c.moveToFirst()) {
            destinationId = c.getString(0);
        }
        db.close();
        return destinationId;
    }

    /**
     * Only when the customer has exactly one destination is Selected set on all of that customer's
     * rows, which is that single row. With zero or several destinations nothing is changed.
     */
    private static void selectDefaultDestination(Context ctx, String CustomerId) {
        DataBaseHelper db = new DataBaseHelper(ctx, "customers");
        db.open();
        Cursor c =  db.select( "Destinations", new String[]{"DestinationId"}, "CustomerId = " + quote(CustomerId), null, null, null);
        if (c.getCount() == 1) {
            ContentValues cv = new ContentValues();
            cv.put("Selected", true);
            db.update(cv, "Destinations", "CustomerId = " + quote(CustomerId));
        }
        db.close();
    }

    public static String getNewOrderId(Context context) {
        DataBaseHelper db = new DataBaseHelper(context, "Ordini.sqlite");
        db.open();

        Cursor cc = db.executeSelect("SELECT OrderId FROM TestataCarrello ORDER BY OrderId DESC LIMIT 1");
        Cursor co = db.executeSelect("SELECT OrderId FROM TestataOrdini ORDER BY OrderId DESC LIMIT 1");
        String strProgAgente = AgentInfo.LASTORDERID;
        // A non-numeric LASTORDERID throws NumberFormatException here, and it is not caught in
        // this method. Inside addToCartProduct it ends in that method's catch.
        int progAgente = Integer.valueOf(strProgAgente);

        String strProgCarrello;
        if (cc.moveToFirst()) {
            strProgCarrello = cc.getString(0);
        } else {
            strProgCarrello = "0";
        }
        // Ids longer than one character are taken to start with AgentInfo.ID, and the rest is
        // parsed as the progressive. The "0" fallback has length 1 and is left as is. Example:
        // with ID "A12", "A1200000041" becomes "00000041", which parses to 41.
        if (strProgCarrello.length() > 1) {
            strProgCarrello = strProgCarrello.substring(AgentInfo.ID.length());
        }

        String strProgOrdini;
        if (co.moveToFirst()) {
            strProgOrdini = co.getString(0);
        } else {
            strProgOrdini = "0";
        }
        if (strProgOrdini.length() > 1) {
            strProgOrdini = strProgOrdini.substring(AgentInfo.ID.length());
        }

        int progCarrello = Integer.parseInt(strProgCarrello);
        int progOrdini = Integer.parseInt(strProgOrdini);
        db.close();
        // The next progressive is one above the largest of the cart, order and agent values. With
        // 41, 45 and 43 this gives 46, formatted as "A12" followed by "00000046". Values above
        // eight digits are not truncated, only written longer.
        int newProg = Math.max(progOrdini, progCarrello);
        newProg = Math.max(newProg, progAgente);
        newProg++;

        return String.format("%s%08d", AgentInfo.ID, newProg);
    }
}
