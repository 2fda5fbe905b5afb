/*
 * Lists a product's stock rows, taken as JSON objects from ModelGiacenze.creaDatiGiacenze. The
 * "tipo" key of each row picks one of three cell layouts: a title, a traffic-light cell, or a
 * label with a value. Cells are inflated fresh on every getView call, and rows are not exposed
 * through getItem.
 */
package it.weblink.inserimento_articoli;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.weblink.Utils.RoundedCornersUtility;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import model.content_panel.ModelGiacenze;

import org.json.JSONObject;

public class GiacenzeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<JSONObject> datasource;

    /**
     * With a null context, both the inflater and the datasource stay null.
     */
    public GiacenzeAdapter(Context ctx, String productID){
        if(ctx != null) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            datasource = ModelGiacenze.creaDatiGiacenze(ctx,productID);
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
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new cell is inflated each time, because rows of different type need different layouts.
        // When a row lacks a key, the exception is printed and the view passed in is returned
        // unchanged.
        try{

            if(datasource.get(i).getString("tipo").equals("title")) {
                view = inflater.inflate(R.layout.cella_giacenze_titolo, viewGroup, false);

                TextView txt = (TextView) view.findViewById(R.id.txt);
                txt.setText(datasource.get(i).getString("label"));
            }else if(datasource.get(i).getString("tipo").equals("semaforo")){

                view = inflater.inflate(R.layout.cella_giacenze_semaforo, viewGroup, false);

                TextView txt = (TextView) view.findViewById(R.id.label);
                txt.setText(datasource.get(i).getString("label"));

                TextView txtDato = (TextView) view.findViewById(R.id.dato);

                // The colour is built from a hex constant, for example 0x00FF00 formatted as
                // "#00FF00". Any value other than V, G or R leaves the cell's default background.
                if(datasource.get(i).getString("dato").equals("V"))//verde
                    RoundedCornersUtility.setRoundedBackground(txtDato,String.format("#%06X",0x00FF00),15);
                else if(datasource.get(i).getString("dato").equals("G"))//giallo
                    RoundedCornersUtility.setRoundedBackground(txtDato,String.format("#%06X",0xFFFF00),15);
                else if(datasource.get(i).getString("dato").equals("R"))//rosso
                    RoundedCornersUtility.setRoundedBackground(txtDato,String.format("#%06X",0xFF0000),15);

            }else {
                // Any "tipo" other than "title" or "semaforo" falls back to the plain label and
                // value cell.
                view = inflater.inflate(R.layout.cella_giacenze_dato, viewGroup, false);

                TextView txt = (TextView) view.findViewById(R.id.label);
                txt.setText(datasource.get(i).getString("label"));

                TextView txtDato = (TextView) view.findViewById(R.id.dato);
                txtDato.setText(datasource.get(i).getString("dato"));

            }
        }catch (Exception e){e.printStackTrace();}

        return view;
    }
}
