/*
 * Turns a list of JSON objects into bestseller rows that can't be selected. Each row shows a
 * product code, description, invoiced amount and, when present, a quantity. The objects are built
 * by the bestseller fragment and read here by position under the keys codice, descrizione,
 * fatturato and qty.
 */
package it.weblink.clienti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class DashboardBestsellerAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<JSONObject> datasource;
    private LayoutInflater inflater;

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public DashboardBestsellerAdapter(Context ctx, ArrayList<JSONObject> datasource) {
        // With a null context every field stays null, so the adapter can neither count nor draw
        // rows.
        if (ctx != null) {
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.ctx = ctx;
            this.datasource = datasource;

        }
    }

    @Override
    public int getCount() {
        return datasource.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        try {

            try {
                // A recycled row view is reused, and only its texts are replaced.
                if (view == null) {
                    view = inflater.inflate(R.layout.cella_dashboard_bestseller, viewGroup, false);
                }

                TextView codice = (TextView) view.findViewById(R.id.codice);
                codice.setText(datasource.get(i).getString("codice"));

                TextView descrizione = (TextView) view.findViewById(R.id.descrizione);
                descrizione.setText(datasource.get(i).getString("descrizione"));

                TextView fatturato = (TextView) view.findViewById(R.id.fatturato);
                fatturato.setText(datasource.get(i).getString("fatturato"));

                TextView qty = (TextView) view.findViewById(R.id.qty);
                // qty is optional: the fragment adds it only when the statistics table has a Qty
                // column.
                if (datasource.get(i).has("qty")) {
                    qty.setText(datasource.get(i).getString("qty"));
                }

            } catch (Exception e) {
                // A missing key stops filling the row; the error is printed and the partly filled
                // view is still returned.
                e.printStackTrace();
            }

        } catch (Throwable e) {

        }

        return view;
    }

}
