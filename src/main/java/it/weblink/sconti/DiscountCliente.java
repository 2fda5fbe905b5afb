/*
 * Loads a customer's three discount percentages once, in the constructor, from the first Customers
 * row whose Code equals the given code in the customers database; each getter returns one of the
 * stored values.
 */
package it.weblink.sconti;

import android.content.Context;
import android.database.Cursor;

import it.weblink.dbmanager.DataBaseHelper;

public class DiscountCliente {
    private float field_discount1;
    private float field_discount2;
    private float field_discount3;
    private String field_cod_cliente;
    private Context context;

    public DiscountCliente(Context context,String cod_cliente){
        this.field_cod_cliente=cod_cliente;
        this.context=context;
        setDiscount();
    }


    public float getDiscount1(){
        return field_discount1;
    }

    public float getDiscount2(){
        return field_discount2;
    }

    public float getDiscount3(){
        return field_discount3;
    }

    private void setDiscount(){
        final DataBaseHelper mDbHelper=new DataBaseHelper(context, "customers");
        mDbHelper.open();

        // quotes in the value are doubled so it stays inside the SQL literal
        final Cursor c = mDbHelper.select("Customers", new String[]{"Discount1","Discount2","Discount3"},
                "Code='"+String.valueOf(field_cod_cliente).replace("'", "''")+"'", null, null,null);

        if (c.moveToFirst()){

            field_discount1=c.getFloat(c.getColumnIndex("Discount1"));
            field_discount2=c.getFloat(c.getColumnIndex("Discount2"));
            field_discount3=c.getFloat(c.getColumnIndex("Discount3"));

        } else {
            // No matching customer means no discount at all: each of the three stays 0.
            field_discount1=0;
            field_discount2=0;
            field_discount3=0;
        }

        mDbHelper.close();
    }
}
