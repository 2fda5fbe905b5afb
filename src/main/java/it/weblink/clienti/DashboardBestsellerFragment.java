/*
 * Lists the best-selling products of one customer, read from the StatisticsBestSeller table.
 * onCreateView takes the customer id from the fragment arguments. creaDati queries the table, and
 * when it has rows, creaAdapter turns each one into a JSON object for DashboardBestsellerAdapter,
 * looking up each product's description in the products database. Every database opened here is
 * closed again within the same call.
 */
package it.weblink.clienti;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class DashboardBestsellerFragment extends Fragment {

    private ListView lista;
    private DashboardBestsellerAdapter adapter;
    private String customerID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dashboard_bestseller_fragment, container, false);
        lista = (ListView) view.findViewById(R.id.lista);

        customerID = getArguments().getString("customerID", "");
        // With no customer id, no query runs and the list stays empty.
        if (!customerID.equals("")) {
            creaDati();
        }

        return view;
    }

    private void creaDati() {

        // getting data from customer table
        DataBaseHelper dbHelperCustomer = new DataBaseHelper(getActivity(), "customers");
        dbHelperCustomer.open();

        String[] columns;
        // The Qty and Customer columns are checked at run time. This lets the same code read
        // tables with or without a quantity column, and with the customer column named either
        // Customer or CustomerId.
        if (dbHelperCustomer.fieldExists("StatisticsBestSeller", "Qty")) {
            columns = new String[]{"Product", "Invoiced", "Qty"};
        } else {
            columns = new String[]{"Product", "Invoiced"};
        }
        // Doubling single quotes keeps the id inside the SQL string literal, so O'Neil is sent as
        // O''Neil.
        String safeCustomerID = customerID.replace("'", "''");
        Cursor datiCursor = dbHelperCustomer.select("StatisticsBestSeller", columns,
                (dbHelperCustomer.fieldExists("StatisticsBestSeller", "Customer") ? "Customer = '" + safeCustomerID + "'" : "CustomerId = '" + safeCustomerID + "'"), null, null, null);

        // creaAdapter loops with do-while, so it may only be called once the cursor sits on a
        // first row.
        if (datiCursor.moveToFirst()) {
            creaAdapter(datiCursor);
        }

        datiCursor.close();
        dbHelperCustomer.close();

    }

    private void creaAdapter(Cursor datiCursor) {
        try {
            ArrayList<JSONObject> datasource = new ArrayList<>();
            do {
                JSONObject tmp = new JSONObject();
                tmp.put("codice", datiCursor.getString(datiCursor.getColumnIndex("Product")));
                // Each row opens the products database once more to fetch its description.
                tmp.put("descrizione", getDescrizioneProdotto(datiCursor.getString(datiCursor.getColumnIndex("Product"))));
                tmp.put("fatturato", Procedure.formatNumberDecimalAndThousand(datiCursor.getDouble(datiCursor.getColumnIndex("Invoiced")), true) + " \u20ac");

                // getColumnIndex returns -1 for a column not in the cursor, so qty is added only
                // when Qty was selected.
                if(datiCursor.getColumnIndex("Qty") != -1){

                    tmp.put("qty", Procedure.formatNumberDecimalAndThousand(datiCursor.getDouble(datiCursor.getColumnIndex("Qty")), false));

                }

                datasource.add(tmp);

            } while (datiCursor.moveToNext());

            adapter = new DashboardBestsellerAdapter(getActivity(), datasource);
            lista.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //metodo che recupera una descrizione dal database products in base al codice
    private String getDescrizioneProdotto(String codice) {

        DataBaseHelper dbHelperProducts = new DataBaseHelper(getActivity(), "products");
        dbHelperProducts.open();
        Cursor codiceDescrizioneCursor = dbHelperProducts.select("Products", new String[]{"Description"}, "Code='" + String.valueOf(codice).replace("'", "''") + "'", null, null, null);
        String descrizioneProdotto = "";
        // If no product has this code, the description stays empty; when several match, only the
        // first is used.
        if (codiceDescrizioneCursor.moveToFirst()) {
            descrizioneProdotto = codiceDescrizioneCursor.getString(0);
        }

        codiceDescrizioneCursor.close();
        dbHelperProducts.close();

        return descrizioneProdotto;

    }
}
