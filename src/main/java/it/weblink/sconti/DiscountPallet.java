/*
 * Finds the pallet discount for one product at a given quantity, together with the next tier's
 * percentage and starting quantity, once in the constructor. The first Pallet row for the product
 * holds two quantity tiers. The code picks the tier the quantity falls in, and a quantity past
 * tier 2's upper bound still gets tier 2.
 */
package it.weblink.sconti;

import android.content.Context;
import android.database.Cursor;

import it.weblink.dbmanager.DataBaseHelper;

public class DiscountPallet {
    private float field_discount;
    private float field_next_discount;
    private float field_next_qta;
    private String field_codart;
    private double field_qta;
    private Context context;

    public DiscountPallet(Context context, String codart, double qta){
        this.context=context;
        this.field_codart=codart;
        this.field_qta=qta;
        setDiscount();
    }

    public float getDiscount(){
        return field_discount;
    }
    public float getNextDiscount(){
        return field_next_discount;
    }
    public float getQtaNextDiscount(){
        return field_next_qta;
    }

    private void setDiscount() {

        final DataBaseHelper mDbHelper = new DataBaseHelper(context, "products");
        mDbHelper.open();

        // quotes in the value are doubled so it stays inside the SQL literal
        final Cursor c = mDbHelper.select("Pallet", new String[]{"Daqta1", "Aqta1", "Sconto1", "Daqta2", "Aqta2", "Sconto2"},
                "codart='" + String.valueOf(field_codart).replace("'", "''") + "'", null, null, null);
        if (c.moveToFirst()) {
            // Bounds are read as whole numbers while the quantity may be fractional. With tier 1
            // at 10 to 19 for 3% and tier 2 at 20 to 49 for 5%: quantity 8 gives 0 now and 3% from
            // 10; quantity 60 gives 5% with no next. Quantity 19.5 fits no branch, so all three
            // values keep their default 0.
            int daqta1 = c.getInt(c.getColumnIndex("Daqta1"));
            int aqta1 = c.getInt(c.getColumnIndex("Aqta1"));
            int daqta2 = c.getInt(c.getColumnIndex("Daqta2"));
            int aqta2 = c.getInt(c.getColumnIndex("Aqta2"));
            if (field_qta < daqta1) {
                field_discount = 0;
                field_next_discount = c.getFloat(c.getColumnIndex("Sconto1"));
                field_next_qta = daqta1;
            } else if (daqta1 <= field_qta && field_qta <= aqta1) {
                field_discount = c.getFloat(c.getColumnIndex("Sconto1"));
                field_next_discount = c.getFloat(c.getColumnIndex("Sconto2"));
                field_next_qta = daqta2;
            } else if ((daqta2 <= field_qta && field_qta <= aqta2) || field_qta > aqta2) {
                field_discount = c.getFloat(c.getColumnIndex("Sconto2"));
                field_next_discount = 0;
                field_next_qta = 0;
            }
        } else {
            field_discount = 0;
            field_next_discount = 0;
            field_next_qta = 0;
        }
        mDbHelper.close();
    }

}
