/*
 * Looks up the channel discount percentage for a catstat and codgm pair once, in the constructor.
 * It reads the first matching row of the Canale table in the products database and stores 0 when
 * none exists; getDiscount then returns the stored value.
 */
package it.weblink.sconti;

import android.content.Context;
import android.database.Cursor;

import it.weblink.dbmanager.DataBaseHelper;

public class DiscountCanale {
    private float field_discount;
    private String field_catstat;
    private String field_codgm;
    private Context context;

    public DiscountCanale(Context context,String catstat, String codgm){
        this.context=context;
        this.field_catstat=catstat;
        this.field_codgm=codgm;
        setDiscount();
    }


    public float getDiscount(){
        return field_discount;
    }

    private void setDiscount(){

        final DataBaseHelper mDbHelper=new DataBaseHelper(context, "products");
        mDbHelper.open();

        // quotes in the values are doubled so they stay inside the SQL literals
        final Cursor c = mDbHelper.select("Canale", new String[]{"Sconto"},
                "catstat='"+String.valueOf(field_catstat).replace("'", "''")+"' AND codgm='"+String.valueOf(field_codgm).replace("'", "''")+"'", null, null,null);

        if (c.moveToFirst()){

            field_discount=c.getFloat(0);

        } else {
            field_discount=0;
        }

        mDbHelper.close();
    }
}
