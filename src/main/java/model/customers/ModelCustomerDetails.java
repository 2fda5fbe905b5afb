/*
 * Loads one customer's details and turns them into a flat list of JSON items for display, each
 * item being either a section header or a labelled value. getCustomerDetails picks the columns and
 * joins for the running application package, runs a single query and hands the first row to
 * creaStruttura. That builder adds every section header, plus a value item for each guarded column
 * the cursor has. Two pruning passes then drop value items with no text and headers left with
 * nothing beneath them. Each item carries "tipo" ("header" or "dato") and a localized "testo"
 * label, and value items also carry a formatted "valore".
 */
package model.customers;

import android.content.Context;
import android.database.Cursor;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelCustomerDetails {

    /**
     * Returns an empty list when no row matches, or null when building the items throws. Only the
     * first matching row is used.
     */
    public static ArrayList<JSONObject> getCustomerDetails(Context ctx, String customerID) {
        String[] select;
        String from;
        String where;
        // quotes in the customer code are doubled so they can't break the SQL literal
        String safeCustomerID = String.valueOf(customerID).replace("'", "''");


        // The first two package branches join PaymentConditions with an inner join. A customer
        // whose payment condition code has no match in that table therefore yields no row, and the
        // method returns an empty list.
        if(ctx.getPackageName().equals("it.weblink.ferribiella")) {
            select = new String[]{"Customers.PriceList",
                    "Customers.Discount1",
                    "CustomerDetails.IBAN",
                    "CustomerDetails.ORARI_APERTURA",
                    "Payment.Description"};

            // Payment is an alias for PaymentConditions, which is why the selected column is
            // written Payment.Description.
            from = "Customers JOIN "+
                    "CustomerDetails ON "+
                    "Customers.Code = "+
                    "CustomerDetails.CustomerId INNER JOIN "+
                    "PaymentConditions Payment ON "+
                    "Customers.PaymentConditions = "+
                    "Payment.Code";
            where = "Customers.Code = '" + safeCustomerID + "'";
        }
        else if(ctx.getPackageName().equals("it.weblink.editricesanpaolo")) {
            // This select list is the widest of the three. It adds NrDocUltimaConsegna and the
            // payment description, and takes the IBAN from Customers.Iban instead of
            // CustomerDetails.
            select = new String[]{"Customers.PriceList",
                    "Customers.Discount1",
                    "CustomerDetails.FIDO",
                    "CustomerDetails.VAL_ORDINI_E_BOLLE",
                    "CustomerDetails.SCOPERTO",
                    "CustomerDetails.ULTIMA_CONSEGNA",
                    "Customers.Blocked",
                    "CustomerDetails.FatturareA",
                    "Payment.Description",
                    "Customers.Iban",
                    "CustomerDetails.RAG_SOC_AGENTE",
                    "CustomerDetails.CatStat",
                    "CustomerDetails.codreg",
                    "CustomerDetails.SPESE_TRASP",
                    "CustomerDetails.PORTO",
                    "CustomerDetails.LETT_IVA",
                    "CustomerDetails.COD_IVA",
                    "CustomerDetails.ESP_ABIT",
                    "CustomerDetails.ORARI_APERTURA",
                    "CustomerDetails.NrDocUltimaConsegna"};

            from = "Customers JOIN "+
                    "CustomerDetails ON "+
                    "Customers.Code = "+
                    "CustomerDetails.CustomerId INNER JOIN "+
                    "PaymentConditions Payment ON "+
                    "Customers.PaymentConditions = "+
                    "Payment.Code";
            where = "Customers.Code = '" + safeCustomerID + "'";
        }
        else {
            // Packages other than the two named ones select the raw PaymentMethods column instead
            // of joining PaymentConditions for a description.
            select = new String[]{"Customers.PriceList",
                    "Customers.Discount1",
                    "CustomerDetails.FIDO",
                    "CustomerDetails.VAL_ORDINI_E_BOLLE",
                    "CustomerDetails.SCOPERTO",
                    "CustomerDetails.ULTIMA_CONSEGNA",
                    "Customers.Blocked",
                    "CustomerDetails.FatturareA",
                    "Customers.PaymentMethods",
                    "CustomerDetails.IBAN",
                    "CustomerDetails.RAG_SOC_AGENTE",
                    "CustomerDetails.CatStat",
                    "CustomerDetails.codreg",
                    "CustomerDetails.SPESE_TRASP",
                    "CustomerDetails.PORTO",
                    "CustomerDetails.LETT_IVA",
                    "CustomerDetails.COD_IVA",
                    "CustomerDetails.ESP_ABIT",
                    "CustomerDetails.ORARI_APERTURA"};

            // The left join keeps the customer row even without a CustomerDetails match. The
            // detail columns then come back null, and their items are removed by the pruning
            // passes.
            from = "Customers LEFT JOIN "+
                    "CustomerDetails ON "+
                    "Customers.Code = "+
                    "CustomerDetails.CustomerId";
            where = "Customers.Code = '" + safeCustomerID + "'";
        }

        // The customer tables are read from the "customers" database, not the "products" one that
        // holds price lists.
        DataBaseHelper db = new DataBaseHelper(ctx, "customers");
        db.open();
        // Only the first row is read, so if the join matches several CustomerDetails rows for one
        // code, the others are ignored.
        Cursor c = db.select(from,
                select,
                where,
                null,
                null,
                null);

        // Starting from an empty list lets the caller tell a missing customer (empty list) apart
        // from a build failure (null).
        ArrayList<JSONObject> data = new ArrayList<JSONObject>();
        if(c.moveToFirst()) {
            data = creaStruttura(ctx, c);
        }
        db.close();
        return data;
    }

    /**
     * Builds the item list from the cursor's current row. Section headers are always appended,
     * while a value item is appended only when the column named in its guard exists in the cursor.
     * Columns left out of a package's select list therefore produce no item.
     */
    private static ArrayList<JSONObject> creaStruttura(Context ctx, Cursor c) {
        ArrayList<JSONObject> list;
        try {
            list = new ArrayList<JSONObject>();

            JSONObject tmp = new JSONObject();
            tmp.put("tipo", "header");
            tmp.put("testo", ctx.getString(R.string.DettaglioListiniCondizioni));
            list.add(tmp);
            if(c.getColumnIndex("CustomerDetails.PriceList") != -1) {
                JSONObject tmp1 = new JSONObject();
                tmp1.put("tipo", "dato");
                tmp1.put("testo", ctx.getString(R.string.DettaglioListino));
                tmp1.put("valore", c.getString(c.getColumnIndex("Customers.PriceList")));
                list.add(tmp1);
            }
            if (c.getColumnIndex("CustomerDetails.Discount1") != -1) {
                JSONObject tmp1 = new JSONObject();
                tmp1.put("tipo", "dato");
                tmp1.put("testo", ctx.getString(R.string.DettaglioPercentuali));
                // The discount is read as text and converted to a double before formatting, then
                // shown with a percent sign. The amounts below are read directly as doubles and
                // suffixed with the euro sign, U+20AC.
                tmp1.put("valore", Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(c.getString(c.getColumnIndex("Customers.Discount1"))), false) + " %");
                list.add(tmp1);
            }

            JSONObject tmp1 = new JSONObject();
            tmp1.put("tipo", "header");
            tmp1.put("testo", ctx.getString(R.string.DettaglioContabili));
            list.add(tmp1);
            if(c.getColumnIndex("CustomerDetails.FIDO") != -1) {
                JSONObject tmp2 = new JSONObject();
                tmp2.put("tipo", "dato");
                tmp2.put("testo", ctx.getString(R.string.DettaglioFido));
                tmp2.put("valore", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("CustomerDetails.FIDO")), true) + " " + (char)0x20AC);
                list.add(tmp2);
            }
            if (c.getColumnIndex("CustomerDetails.VAL_ORDINI_E_BOLLE") != -1) {
                JSONObject tmp2 = new JSONObject();
                tmp2.put("tipo", "dato");
                tmp2.put("testo", ctx.getString(R.string.DettaglioValOrdiniBolle));
                tmp2.put("valore", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("CustomerDetails.VAL_ORDINI_E_BOLLE")), true) + " " + (char)0x20AC);
                list.add(tmp2);
            }
            if(c.getColumnIndex("CustomerDetails.SCOPERTO") != -1) {
                JSONObject tmp2 = new JSONObject();
                tmp2.put("tipo", "dato");
                tmp2.put("testo", ctx.getString(R.string.DettaglioScoperto));
                tmp2.put("valore", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("CustomerDetails.SCOPERTO")), true) + " " + (char)0x20AC);
                list.add(tmp2);
            }

            JSONObject tmp2 = new JSONObject();
            tmp2.put("tipo", "header");
            tmp2.put("testo", ctx.getString(R.string.DettaglioCommerciali));
            list.add(tmp2);
            if (c.getColumnIndex("CustomerDetails.ULTIMA_CONSEGNA") != -1) {
                JSONObject tmp3 = new JSONObject();
                tmp3.put("tipo", "dato");
                tmp3.put("testo", ctx.getString(R.string.DettaglioDataUlConsegna));
                // The stored timestamp is reformatted to day-month-year for display, and its time
                // part is dropped.
                tmp3.put("valore", Procedure.convertFormatDate(c.getString(c.getColumnIndex("CustomerDetails.ULTIMA_CONSEGNA")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"));
                list.add(tmp3);
            }
            if (c.getColumnIndex("CustomerDetails.NrDocUltimaConsegna") != -1) {
                JSONObject tmp3 = new JSONObject();
                tmp3.put("tipo", "dato");
                tmp3.put("testo", ctx.getString(R.string.DettaglioDocUlConsegna));
                tmp3.put("valore", c.getString(c.getColumnIndex("CustomerDetails.NrDocUltimaConsegna")));
                list.add(tmp3);
            }
            if(c.getColumnIndex("CustomerDetails.Blocked") != -1) {
                JSONObject tmp3 = new JSONObject();
                tmp3.put("tipo", "dato");
                tmp3.put("testo", ctx.getString(R.string.DettaglioBloccoOrdini));
                // The block flag is shown as the text returned by getBlockedValue rather than as
                // the stored number.
                tmp3.put("valore", getBlockedValue(c.getInt(c.getColumnIndex("Customers.Blocked"))));
                list.add(tmp3);
            }

            JSONObject tmp3 = new JSONObject();
            tmp3.put("tipo", "header");
            tmp3.put("testo", ctx.getString(R.string.DettaglioBase));
            list.add(tmp3);
            if(c.getColumnIndex("CustomerDetails.FatturareA") != -1) {
                JSONObject tmp4 = new JSONObject();
                tmp4.put("tipo", "dato");
                tmp4.put("testo", ctx.getString(R.string.DettaglioFatturareA));
                tmp4.put("valore", c.getString(c.getColumnIndex("CustomerDetails.FatturareA")));
                list.add(tmp4);
            }

            JSONObject tmp4 = new JSONObject();
            tmp4.put("tipo", "header");
            tmp4.put("testo", ctx.getString(R.string.DettaglioGestionePagamento));
            list.add(tmp4);
            if (c.getColumnIndex("CustomerDetails.PaymentMethods") != -1) {
                JSONObject tmp5 = new JSONObject();
                tmp5.put("tipo", "dato");
                tmp5.put("testo", ctx.getString(R.string.DettaglioPagamento));
                tmp5.put("valore", c.getString(c.getColumnIndex("Customers.PaymentMethods")));
                list.add(tmp5);
            }
            // Packages that join PaymentConditions show the condition's description here, under
            // the same payment label.
            if (c.getColumnIndex("Payment.Description") != -1) {
                JSONObject tmp5 = new JSONObject();
                tmp5.put("tipo", "dato");
                tmp5.put("testo", ctx.getString(R.string.DettaglioPagamento));
                tmp5.put("valore", c.getString(c.getColumnIndex("Payment.Description")));
                list.add(tmp5);
            }

            // Each package branch selects only one of CustomerDetails.IBAN and Customers.Iban, and
            // both items use the same label, so the IBAN appears under one heading whichever
            // branch ran.
            if(c.getColumnIndex("CustomerDetails.IBAN") != -1) {
                JSONObject tmp5 = new JSONObject();
                tmp5.put("tipo", "dato");
                tmp5.put("testo", ctx.getString(R.string.DettaglioCodIban));
                tmp5.put("valore", c.getString(c.getColumnIndex("CustomerDetails.IBAN")));
                list.add(tmp5);
            }
            if(c.getColumnIndex("Customers.Iban") != -1) {
                JSONObject tmp5 = new JSONObject();
                tmp5.put("tipo", "dato");
                tmp5.put("testo", ctx.getString(R.string.DettaglioCodIban));
                tmp5.put("valore", c.getString(c.getColumnIndex("Customers.Iban")));
                list.add(tmp5);
            }

            JSONObject tmp5 = new JSONObject();
            tmp5.put("tipo", "header");
            tmp5.put("testo", ctx.getString(R.string.DettaglioClassificazioni));
            list.add(tmp5);
            if(c.getColumnIndex("CustomerDetails.RAG_SOC_AGENTE") != -1) {
                JSONObject tmp6 = new JSONObject();
                tmp6.put("tipo", "dato");
                tmp6.put("testo", ctx.getString(R.string.DettaglioAgente));
                tmp6.put("valore", c.getString(c.getColumnIndex("CustomerDetails.RAG_SOC_AGENTE")));
                list.add(tmp6);
            }
            if (c.getColumnIndex("CustomerDetails.CatStat") != -1) {
                JSONObject tmp6 = new JSONObject();
                tmp6.put("tipo", "dato");
                tmp6.put("testo", ctx.getString(R.string.DettaglioCatStatistica));
                tmp6.put("valore", c.getString(c.getColumnIndex("CustomerDetails.CatStat")));
                list.add(tmp6);
            }
            if (c.getColumnIndex("CustomerDetails.codreg") != -1) {
                JSONObject tmp6 = new JSONObject();
                tmp6.put("tipo", "dato");
                tmp6.put("testo", ctx.getString(R.string.DettaglioCodiceZona));
                tmp6.put("valore", c.getString(c.getColumnIndex("CustomerDetails.codreg")));
                list.add(tmp6);
            }

            JSONObject tmp6 = new JSONObject();
            tmp6.put("tipo", "header");
            tmp6.put("testo", ctx.getString(R.string.DettaglioConsegnaTrasporto));
            list.add(tmp6);
            if(c.getColumnIndex("CustomerDetails.PORTO") != -1) {
                JSONObject tmp7 = new JSONObject();
                tmp7.put("tipo", "dato");
                tmp7.put("testo", ctx.getString(R.string.DettaglioPorto));
                tmp7.put("valore", c.getString(c.getColumnIndex("CustomerDetails.PORTO")));
                list.add(tmp7);
            }
            if (c.getColumnIndex("CustomerDetails.SPESE_TRASP") != -1) {
                JSONObject tmp7 = new JSONObject();
                tmp7.put("tipo", "dato");
                tmp7.put("testo", ctx.getString(R.string.DettaglioValBaseSped));

                // A boolean resource decides whether the shipping value is a percentage or a
                // currency amount. The same number is formatted as a percentage in one case and as
                // euros in the other.
                if(ctx.getResources().getBoolean(R.bool.costoSpedizioneInPercentuale))
                    tmp7.put("valore", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("CustomerDetails.SPESE_TRASP")), false) + " %");
                else
                    tmp7.put("valore", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("CustomerDetails.SPESE_TRASP")), true) + " " + (char)0x20AC);

                list.add(tmp7);
            }

            JSONObject tmp7 = new JSONObject();
            tmp7.put("tipo", "header");
            tmp7.put("testo", ctx.getString(R.string.DettaglioFiscali));
            list.add(tmp7);
            if(c.getColumnIndex("CustomerDetails.LETT_IVA") != -1) {
                JSONObject tmp8 = new JSONObject();
                tmp8.put("tipo", "dato");
                tmp8.put("testo", ctx.getString(R.string.DettaglioLetIva));
                tmp8.put("valore", c.getString(c.getColumnIndex("CustomerDetails.LETT_IVA")));
                list.add(tmp8);
            }
            if (c.getColumnIndex("CustomerDetails.COD_IVA") != -1) {
                JSONObject tmp8 = new JSONObject();
                tmp8.put("tipo", "dato");
                tmp8.put("testo", ctx.getString(R.string.DettaglioNumIva));
                tmp8.put("valore", c.getString(c.getColumnIndex("CustomerDetails.COD_IVA")));
                list.add(tmp8);
            }
            if (c.getColumnIndex("CustomerDetails.ESP_ABIT") != -1) {
                JSONObject tmp8 = new JSONObject();
                tmp8.put("tipo", "dato");
                tmp8.put("testo", ctx.getString(R.string.DettaglioEspAbit));
                tmp8.put("valore", c.getString(c.getColumnIndex("CustomerDetails.ESP_ABIT")));
                list.add(tmp8);
            }

            JSONObject tmp8 = new JSONObject();
            tmp8.put("tipo", "header");
            tmp8.put("testo", ctx.getString(R.string.DettaglioTentataVendita));
            list.add(tmp8);
            if(c.getColumnIndex("CustomerDetails.ORARI_APERTURA") != -1) {
                JSONObject tmp9 = new JSONObject();
                tmp9.put("tipo", "dato");
                tmp9.put("testo", ctx.getString(R.string.DettaglioOrariApertura));
                tmp9.put("valore", c.getString(c.getColumnIndex("CustomerDetails.ORARI_APERTURA")));
                list.add(tmp9);
            }

            // Rows must be pruned before headers. A header is kept only if a value item still
            // follows it, which is known only once the empty values are gone.
            eliminaRigheSenzaDati(list);
            eliminaHeaderSenzaDati(list);
        }
        catch (Exception e) {
            // Any failure while reading, formatting or storing a column replaces the whole result
            // with null rather than returning a partial list.
            list = null;
        }
        return list;
    }

    /**
     * Maps the numeric block flag to display text: 0 gives "No", 1 gives "No - insoluti", 2 gives
     * "Si", and any other value falls back to "No".
     */
    private static String getBlockedValue(int val) {
        String res;
        switch (val) {
            case 0: {res="No";}
            break;
            case 1: {res="No - insoluti";}
            break;
            case 2: {res="Si";}
            break;
            default: {res="No";}
        }
        return res;
    }

    /**
     * Removes value items that have no "valore" key or whose value is empty. Putting a null value
     * into an org.json object stores no key, so null database columns are caught here too.
     */
    private static void eliminaRigheSenzaDati(ArrayList<JSONObject> datasource) throws JSONException {
        for (int i = 0; i < datasource.size(); i++) {
            if (!datasource.get(i).getString("tipo").equals("header")) {
                if (!datasource.get(i).has("valore") || datasource.get(i).getString("valore").equals("")) {
                    datasource.remove(i);
                    // Stepping back after a removal makes the loop re-examine index i, which now
                    // holds the next item. For [header, "" value, "x" value], the empty item at
                    // index 1 is removed and "x" is then checked at index 1.
                    i--;
                }
            }
        }
    }

    /**
     * Removes a header that is the last item or is directly followed by another header, so every
     * header that remains has at least one value item after it.
     */
    private static void eliminaHeaderSenzaDati(ArrayList<JSONObject> datasource)throws JSONException {
        for (int i = 0; i < datasource.size(); i++) {
            if (datasource.get(i).getString("tipo").equals("header")) {
                // The size check comes first, so index i + 1 is read only when it is in range.
                if ((i == datasource.size() - 1 || datasource.get(i + 1).getString("tipo").equals("header"))) {
                    datasource.remove(i);
                    // Stepping back lets a run of headers collapse. [H1, H2, H3] loses H1 at index
                    // 0, then H2 at index 0, then H3 as the last item, leaving an empty list.
                    i--;
                }
            }
        }
    }

}
