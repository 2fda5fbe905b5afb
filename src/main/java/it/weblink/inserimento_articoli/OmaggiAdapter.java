/*
 * Lists the gifts from the "Gifts" table of the products database, so the user can pick one and
 * enter its quantity. Gift text is read from the column named after the device language; an empty
 * result falls back to "en", then to "it". The row whose code equals the given GiftId starts
 * selected with the given quantity, and every other row starts unselected with "0". Each cell
 * shows a checkbox, and the quantity field is visible only on the selected row.
 */
package it.weblink.inserimento_articoli;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class OmaggiAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Kept for creaDatiOmaggi, so it must be assigned before that method runs in the constructor.
     */
    private Context ctx;
    private ArrayList<JSONObject> datasource;

    public OmaggiAdapter(Context context, String GiftId, String Qty){
        if(context != null) {


            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ctx = context;
            datasource = creaDatiOmaggi(GiftId, Qty);
        }
    }

    private ArrayList<JSONObject> creaDatiOmaggi(String GiftId, String Qty) {

        ArrayList<JSONObject> tmp = new ArrayList<>();


        // The database is opened on each build and closed after the try block, so it is closed
        // even when reading fails.
        DataBaseHelper db = new DataBaseHelper(ctx,"products");
        db.open();


        try{


            String language = Procedure.getLanguage();
            // The language code is used as a column name, so the text comes from the column for
            // the current language.
            Cursor c = db.select("Gifts", new String[]{"Code", language}, null, null, null, null);

            // Fallback only happens when the query returns no rows.
            if (!c.moveToFirst()) {
                //se non trovo niente con la lingua che ho, la cerco in inglese

                language = "en";
                c.close();
                c = db.select("Gifts", new String[]{"Code", language}, null, null, null, null);

                if (!c.moveToFirst()) {
                    //se non trovo niente in inglese, la cerco in italiano

                    language = "it";
                    c.close();
                    c = db.select("Gifts", new String[]{"Code", language}, null, null, null, null);

                    c.moveToFirst();
                }
            }

            // The rows come from whichever cursor the fallback left open; if that cursor is empty,
            // the list stays empty.
            if(c.moveToFirst()){

                do{
                    JSONObject o = new JSONObject();
                    o.put("code",c.getString(0));
                    o.put("text",c.getString(1));
                    // Only a row whose code equals GiftId is selected and gets Qty. For example,
                    // if GiftId matches the second row's code, that row gets Qty and every other
                    // row gets "0".
                    o.put("selezionato",c.getString(0).equals(GiftId));
                    o.put("qty",c.getString(0).equals(GiftId) ? Qty : "0");

                    tmp.add(o);

                }while (c.moveToNext());
            }
            c.close();

        }catch (Exception e){e.printStackTrace();}

        db.close();


        return tmp;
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

    /**
     * Returns an empty string when the index or key is invalid, and the exception is silently
     * dropped.
     */
    public String getCode(int i){
        String ret = "";
        try{

            ret =  datasource.get(i).getString("code");

        }catch (Exception e){}

        return ret;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        try{
            // Cells are rebuilt from the datasource every time, and checkbox or quantity edits are
            // never written back to it by this adapter.
            view = inflater.inflate(R.layout.cella_omaggi, viewGroup, false);

            TextView txt = (TextView) view.findViewById(R.id.text);
            txt.setText(datasource.get(i).getString("text"));

            EditText edtOmaggi = (EditText) view.findViewById(R.id.edtOmaggi);
            edtOmaggi.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(datasource.get(i).getString("qty")),false));


            // INVISIBLE rather than GONE keeps the field's space, so selected and unselected rows
            // keep the same layout.
            if(datasource.get(i).getBoolean("selezionato"))//mostro il campo
                edtOmaggi.setVisibility(View.VISIBLE);
            else
                edtOmaggi.setVisibility(View.INVISIBLE);


            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            check.setChecked(datasource.get(i).getBoolean("selezionato"));


        }catch (Exception e){e.printStackTrace();}


        return view;
    }



}
