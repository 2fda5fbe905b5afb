package it.weblink.ordini.riapertura;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import it.weblink.Utils.Procedure;
import it.weblink.clienti.PopulateProductsView;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import menu.CenterView;

import model.customers.ModelCustomerSelection;

/**
 * Copies a stored order (TestataOrdini/DettaglioOrdini) back into the cart tables. customerID and
 * cartType are static state that startReopen sets and reopen reads afterwards, so reopens must not
 * overlap.
 */
public class OrderReopen {
    private static String customerID = "";
    private static String cartType = "";

    /**
     * Returns false without copying if a matching cart is already open. If the copy fails part
     * way, the cart rows already written for orderID are deleted.
     */
    public static boolean reopen(Context ctx, String orderID) {
        boolean ok;

        // controllo carrelli con gia aperti:
        if (checkCartAlreadyOpen(ctx, orderID)) {
            Toast.makeText(ctx, ctx.getString(R.string.error_cart_already_opened), Toast.LENGTH_LONG).show();
            ok = false;
        } else {
            // copio in carrello:
            ok = startReopen(ctx, orderID);

            // a fine esecuzione, apro il carrello che ho copiato nel carrello
            DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
            db.open();

            // se l'operazione è andata a buon fine:
            if (ok) {
                // seleziono il cliente per l'ordine:
                ModelCustomerSelection.selectCustomer(ctx, customerID, cartType);

                // ricarico il carrello:
                new PopulateProductsView(ctx, false).execute();
            }
            // se non è andata a buon fine, cancello i dati (già scritti) degli ordini riaperti in carrello:
            else {
                // Removes the partial header and detail rows so that no half-copied cart is left
                // behind.
                db.deleteRecords("TestataCarrello", "OrderId = '" + orderID + "'");
                db.deleteRecords("DettaglioCarrello", "OrderId = '" + orderID + "'");

            }
            db.close();
        }
        return ok;
    }

    private static boolean checkCartAlreadyOpen(Context ctx, String orderID) {
        boolean haveCartOpen = false;

        DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
        db.open();

        // Recupero l'id del cliente:
        Cursor c = db.select("TestataOrdini", new String[]{"CustomerId, CartType"}, "OrderId = '" + orderID + "'", null, null, null);
        // The order header must exist. The first row is read without checking.
        c.moveToFirst();
        String cID = c.getString(0);
        String cartType;
        // This mapping has to stay the same as in writeTestata, otherwise the open-cart check
        // would test a different cart type than the one written. The compound id is the booking id
        // with the deposit id concatenated.
        if(c.getString(1).equals(ctx.getString(R.string.cart_type_prenotazione_id)))
            cartType = ctx.getString(R.string.cart_type_ordine_id);
        else if(c.getString(1).equals(ctx.getString(R.string.cart_type_prenotazione_id) + ctx.getString(R.string.cart_type_conto_deposito_id)))
            // prendo solo il conto_deposito:
            cartType = ctx.getString(R.string.cart_type_conto_deposito_id);
        else
            cartType = c.getString(1);

        // controllo se esiste un carrello relativo al cliente specificato:
        if (db.select("TestataCarrello", new String[]{"OrderId"}, "CustomerId = '" + cID + "' AND CartType = '" + cartType + "'", null, null, null).moveToFirst())
            haveCartOpen = true;

        db.close();

        return haveCartOpen;
    }

    private static boolean startReopen(Context ctx, String orderID) {
        boolean ok = true;

        // apro DB:
        DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
        db.open();

        try {
            ArrayList<ContentValues> arrayOrder;
            ContentValues testata;

            // setto le join da usare:
            String typeJoin = "";
            String tableForJoin = "";
            String select = "";

            // ricavo record ORDINE:
            typeJoin = "";
            tableForJoin = "";
            select = "OrderId = '" + orderID + "'";
            // If there is no header row, nothing is written and the method still returns true.
            Cursor cursorOrder = getRecordsByJoin("TestataOrdini", "*", typeJoin, tableForJoin, select, null);

            // memorizzo record per popolare TESTATA:
            if (cursorOrder.moveToFirst()) {

                // popolo TestataOrdini:
                testata = Procedure.cursorToContentValues(cursorOrder);
                // Set before the insert, so it is updated even when the insert fails.
                customerID = testata.getAsString("CustomerId");
                if (writeTestata(ctx, db, testata) == -1) {
                    ok = false;
                    db.close();
                    return ok;
                }

                // popolo DettaglioOrdini
                typeJoin = "";
                tableForJoin = "";
                select = "OrderId='" + orderID + "'";
                cursorOrder = getRecordsByJoin("DettaglioOrdini", "*", typeJoin, tableForJoin, select, null);
                arrayOrder = Procedure.cursorToContentValuesArray(cursorOrder);
                // Gift rows are folded into their products before insertion, so the cart holds one
                // row per product.
                arrayOrder = joinGifts(arrayOrder);
                if (!writeContent(db, arrayOrder)) {
                    ok = false;
                    db.close();
                    return ok;
                }

            }

        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }

        // chiudo DB:
        db.close();

        return ok;
    }

    /**
     * Strips the columns that TestataCarrello does not take and adapts the booking fields. The
     * DataReso move tests the original CartType, so it must run before CartType is remapped below.
     */
    private static int writeTestata(Context ctx, DataBaseHelper db, ContentValues testata) {

        // rimuovo elementi non corrispondenti in TestataCarrello
        testata.remove("Date");
        testata.remove("Total");
        testata.remove("Sent");
        testata.remove("AgentId");
        testata.remove("NewCustomer");
        testata.remove("NewDestination");
        testata.remove("IsFreeOrder");
        testata.remove("CustomerSignName");

        // rinomino DataReso con DataResoPrenotazione
        if(testata.getAsString("CartType").equals(ctx.getString(R.string.cart_type_prenotazione_id)) || testata.getAsString("CartType").equals(ctx.getString(R.string.cart_type_prenotazione_id) + ctx.getString(R.string.cart_type_conto_deposito_id))) {
            testata.put("DataResoPrenotazione", testata.getAsString("DataReso"));
            testata.put("DataReso", "");}
        else {
            testata.put("DataResoPrenotazione", "");
        }

        // le prenotazioni vengono riaperte come ordine o conto deposito:
        if(testata.getAsString("CartType").equals(ctx.getString(R.string.cart_type_prenotazione_id))) {
            testata.put("CartType", ctx.getString(R.string.cart_type_ordine_id));
        }else if(testata.getAsString("CartType").equals(ctx.getString(R.string.cart_type_prenotazione_id) + ctx.getString(R.string.cart_type_conto_deposito_id))) {
            testata.put("CartType", ctx.getString(R.string.cart_type_conto_deposito_id));
        }

        // Kept for reopen, which selects the customer with this remapped type.
        cartType = testata.getAsString("CartType");
        return db.insert("TestataCarrello", null, testata);
    }

    /**
     * A row with a non-empty GiftId is a gift. Its GiftId and its Qty (as QtyGift) go onto the
     * first other row with the same ProductId. For example, [P1 Qty 5] and [P1 GiftId G Qty 1]
     * become [P1 Qty 5 GiftId G QtyGift 1].
     */
    private static ArrayList<ContentValues> joinGifts(ArrayList<ContentValues> arrayOrder) {
        for (int i = 0; i < arrayOrder.size(); i++) {
            // se il contenuto del dettaglio e' un GIFT:
            if (!arrayOrder.get(i).getAsString("GiftId").equals("")) {

                // cerco il prodotto del gift e cancello il suo record da dettaglio aggiornando i valori del gift:
                for (int j = 0; j < arrayOrder.size(); j++) {
                    // cerco il prodotto
                    if (i != j && arrayOrder.get(j).getAsString("ProductId").equals(arrayOrder.get(i).getAsString("ProductId"))) {

                        // arrayOrder.get(i) rappresenta un prodotto in omaggio del prodotto arrayOrder.get(j)

                        // memorizzo l'id del gift e le informazioni relative
                        arrayOrder.get(j).put("GiftId", arrayOrder.get(i).getAsString("GiftId"));
                        arrayOrder.get(j).put("QtyGift", arrayOrder.get(i).getAsString("Qty"));

                        break;
                    }
                }
                // The gift row is dropped even when no matching product is found. The i-- keeps
                // the index on the row that shifted into this slot.
                arrayOrder.remove(i);
                i--;
            }
        }
        return arrayOrder;
    }

    /**
     * Stops at the first failed insert. Rows inserted before it stay in the table, and reopen
     * deletes them.
     */
    private static boolean writeContent(DataBaseHelper db, ArrayList<ContentValues> arrayOrder) {
        boolean ok = true;
        for (int i = 0; i < arrayOrder.size(); i++) {
            //rinomino il nome della colonna relativa alla stagione per i dettaglio carrello:
            arrayOrder.get(i).put("Season", arrayOrder.get(i).getAsString("SeasonId"));
            // The cart detail table calls this column Season.
            arrayOrder.get(i).remove("SeasonId");

            // rimuovo la colonna id:
            arrayOrder.get(i).remove("id");

            // scrivo dettaglio ordine:
            if (db.insert("DettaglioCarrello", null, arrayOrder.get(i)) == -1) {
                ok = false;
                break;
            }
        }

        return ok;
    }

    /**
     * Opens its own connection with the application context, not the caller's. The callers here
     * pass empty join arguments and put the filter in fieldForJoin.
     */
    private static Cursor getRecordsByJoin(String tableName, String fields, String typeJoin,String tableForJoin, String fieldForJoin, String orderBy) {
        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        db.open();

        Cursor c = db.getFieldsUsingJoin(tableName, fields, typeJoin, tableForJoin, fieldForJoin, orderBy);

        // chiudo db:
        db.close();

        return c;
    }
}
