/*
 * Draws a customer detail list from JSON objects that can't be selected. Each object is either a
 * header with a text, or a data row with a label and a value.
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

public class DettaglioClienteAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<JSONObject> datasource;
    private LayoutInflater inflater;

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public DettaglioClienteAdapter(Context ctx, ArrayList<JSONObject> datasource) {
        // A null context leaves every field null.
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
                // The tipo key picks the layout: "header" uses the heading cell with testo only,
                // and any other value uses the data cell with testo and valore.
                if (datasource.get(i).getString("tipo").equals("header")) {

                    // Inflating a fresh view on each call means a recycled view from the other
                    // layout is never filled with the wrong fields.
                    view = inflater.inflate(R.layout.cella_intestazione_dettaglio_cliente, viewGroup, false);
                    TextView text = (TextView) view.findViewById(R.id.text);
                    text.setText(datasource.get(i).getString("testo"));

                } else {

                    view = inflater.inflate(R.layout.cella_dato_dettaglio_cliente, viewGroup, false);
                    TextView text = (TextView) view.findViewById(R.id.text);
                    text.setText(datasource.get(i).getString("testo"));

                    TextView val = (TextView) view.findViewById(R.id.val);
                    val.setText(datasource.get(i).getString("valore"));

                }

            } catch (Exception e) {
                // If tipo itself is missing, nothing is inflated and the view passed in is
                // returned unchanged; a later missing key leaves the new view partly filled.
                e.printStackTrace();
            }

        } catch (Throwable e) {

        }

        return view;
    }

}
