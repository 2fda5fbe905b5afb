/*
 * Spinner adapter over price-list rows given as JSON objects with "Price", "Name" and
 * "PriceListId" keys. The base adapter gets no items, and the count and display strings come from
 * the overridden methods reading the datasource. Callers can map a position to its price or list
 * id, and find the position for an id and price pair.
 */
package it.weblink.inserimento_articoli;

import android.content.Context;
import android.widget.ArrayAdapter;

import it.weblink.Utils.Procedure;

import java.util.ArrayList;

import org.json.JSONObject;

public class ListiniAdapter extends ArrayAdapter<String> {

    private ArrayList<JSONObject> datasource;

    public ListiniAdapter(Context ctx, ArrayList<JSONObject> dati){
        super(ctx, android.R.layout.simple_spinner_item);
        if(ctx != null) {

            // With a null context the list is not stored, and getCount cannot read it.
            datasource = dati;
        }
    }


    @Override
    public int getCount() {
        return datasource.size();
    }



    @Override
    public String getItem(int i) {
        String ret = "";

        try{

            // The shown text is the formatted price, a dash and the list name. A missing key or a
            // bad index gives an empty string.
            ret = Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(datasource.get(i).getString("Price")),true)+" - "+datasource.get(i).getString("Name");

        }catch (Exception e){e.printStackTrace();}

        return ret;
    }

    /**
     * Linear scan that returns the first row matching both values, or -1. Prices are compared as
     * strings, so "10.00" does not match "10.0".
     */
    public int getItemPosition(String listinoId,String prezzo){

        int ret = -1;

        try{

            if(datasource != null){

                for(int i=0; i<datasource.size(); i++){

                    if(datasource.get(i).getString("PriceListId").equals(listinoId) && datasource.get(i).getString("Price").equals(prezzo)){

                        ret = i;
                        break;
                    }
                }
            }

        }catch (Exception e){e.printStackTrace();}

        return ret;

    }

    /**
     * Returns an empty string for a bad index or a missing key, since the exception is caught.
     */
    public String getPrice(int i){
        String ret = "";

        try{

            ret = datasource.get(i).getString("Price");

        }catch (Exception e){e.printStackTrace();}

        return ret;
    }

    public String getPriceListId(int i){
        String ret = "";

        try{

            ret = datasource.get(i).getString("PriceListId");

        }catch (Exception e){e.printStackTrace();}

        return ret;
    }


    @Override
    public long getItemId(int i) {
        return 0;
    }


}
