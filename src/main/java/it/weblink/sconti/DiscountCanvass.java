/*
 * Works out the canvass discount for one product, catstat and province at a given quantity, plus
 * the next tier's percentage and starting quantity, all once in the constructor. The first
 * matching Canvass row holds three tiers, each with a date range, a quantity range and a
 * percentage. setDiscount first decides which tiers are in date today. It then tries tiers 1, 2
 * and 3 in that order and keeps the first whose quantity range fits. When none fits, or no row
 * exists, all three results are 0.
 */
package it.weblink.sconti;

import android.content.Context;
import android.database.Cursor;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.WorkingDayCalendar;
import it.weblink.dbmanager.DataBaseHelper;

import java.util.Date;

public class DiscountCanvass {
    private float field_discount;
    private float field_next_discount;
    /**
     * Quantity at which the next tier starts; 0 when there is no next tier in date.
     */
    private float field_next_qta;
    private String field_catstat;
    private String field_codprov;
    private String field_codart;
    private double field_qta;
    private Context context;

    public DiscountCanvass(Context context, String catstat, String codprov, String codart, double qta){
        this.context=context;
        this.field_catstat=catstat;
        this.field_codprov=codprov;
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

    private void setDiscount(){
        final DataBaseHelper mDbHelper=new DataBaseHelper(context, "products");
        mDbHelper.open();
        // quotes in the values are doubled so they stay inside the SQL literals
        final Cursor c = mDbHelper.select(
                "Canvass", new String[]{
                        "Dadata1", "Adata1", "Daqta1", "Aqta1", "Sconto1",
                        "Dadata2", "Adata2", "Daqta2", "Aqta2", "Sconto2",
                        "Dadata3", "Adata3", "Daqta3", "Aqta3", "Sconto3"
                },
                "catstat='"+String.valueOf(field_catstat).replace("'", "''")+"' AND codart='"+String.valueOf(field_codart).replace("'", "''")+"' AND codprov='"+String.valueOf(field_codprov).replace("'", "''")+"'", null, null,null);
        // Stays false until one of the three checks sets the fields.
        boolean ris=false;

        if (c.moveToFirst()){
            //imposta le variabili di verificare se le fasce sono valide
            boolean data1Valida = WorkingDayCalendar.dateIsBetween(
                    Procedure.getDateFromString(
                            Procedure.getStringFromDate(new Date(), "dd-MM-yyyy"), "dd-MM-yyyy"),
                    Procedure.getDateFromString(
                            Procedure.convertFormatDate(c.getString(c.getColumnIndex("Dadata1")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"), "dd-MM-yyyy"),
                    Procedure.getDateFromString(
                            Procedure.convertFormatDate(c.getString(c.getColumnIndex("Adata1")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"), "dd-MM-yyyy"),
                    true);
            boolean data2Valida = WorkingDayCalendar.dateIsBetween(
                    Procedure.getDateFromString(
                            Procedure.getStringFromDate(new Date(), "dd-MM-yyyy"), "dd-MM-yyyy"),
                    Procedure.getDateFromString(
                            Procedure.convertFormatDate(c.getString(c.getColumnIndex("Dadata2")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"), "dd-MM-yyyy"),
                    Procedure.getDateFromString(
                            Procedure.convertFormatDate(c.getString(c.getColumnIndex("Adata2")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"), "dd-MM-yyyy"),
                    true);
            boolean data3Valida = WorkingDayCalendar.dateIsBetween(
                    Procedure.getDateFromString(
                            Procedure.getStringFromDate(new Date(), "dd-MM-yyyy"), "dd-MM-yyyy"),
                    Procedure.getDateFromString(
                            Procedure.convertFormatDate(c.getString(c.getColumnIndex("Dadata3")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"), "dd-MM-yyyy"),
                    Procedure.getDateFromString(
                            Procedure.convertFormatDate(c.getString(c.getColumnIndex("Adata3")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"), "dd-MM-yyyy"),
                    true);
            //se tutte non sono valide le date, assicurarsi che non ci sia sconto
            if (data1Valida || data2Valida || data3Valida) {
                //cerca lo sconto valido
                if (!ris) ris = checkDiscount1(c, data1Valida, data2Valida);
                // Tier 2 and then tier 3 are tried only while the earlier checks have matched
                // nothing; each check returns true only after setting the fields.
                if (!ris) ris = checkDiscount2(c, data2Valida, data3Valida);
                if (!ris) ris = checkDiscount3(c, data3Valida);
                //se tutti nulli, setta gli sconti a zero
                if (!ris) {
                    field_discount = 0;
                    field_next_discount = 0;
                    field_next_qta = 0;
                }
            } else {
                //imposta tutti gli sconti a zero
                field_discount=0;
                field_next_discount = 0;
                field_next_qta = 0;
            }
        } else {
            field_discount=0;
            field_next_discount = 0;
            field_next_qta = 0;
        }
        mDbHelper.close();
    }

    /**
     * Tier 1 also covers quantities below its start: no discount yet, with tier 1 offered as the
     * next step. Example with tier 1 at 10 to 19 for 5% and tier 2 in date at 20 to 49 for 8%:
     * quantity 5 gives 0 now and 5% from 10; quantity 15 gives 5% now and 8% from 20. Quantity 25
     * matches neither branch and falls to checkDiscount2.
     */
    private boolean checkDiscount1(Cursor c, boolean data1Valida, boolean data2Valida) {
        //imposta lo sconto1
        boolean trovato = false;
        // An out-of-date tier sets nothing, whatever the quantity.
        if (data1Valida) {
            float sconto1 = c.getFloat(c.getColumnIndex("Sconto1"));
            float sconto2 = c.getFloat(c.getColumnIndex("Sconto2"));
            float daqta1 = c.getFloat(c.getColumnIndex("Daqta1"));
            float daqta2 = c.getFloat(c.getColumnIndex("Daqta2"));
            float aqta1 = c.getFloat(c.getColumnIndex("Aqta1"));
            if (this.field_qta < daqta1) {
                field_discount = 0;
                field_next_discount = sconto1;
                field_next_qta = daqta1;
                trovato = true;
            } else if (daqta1 <= this.field_qta && this.field_qta <= aqta1) {
                field_discount = sconto1;
                // The hint points at tier 2 only if tier 2 is in date today.
                if (data2Valida) {
                    field_next_discount = sconto2;
                    field_next_qta = daqta2;
                } else {
                    field_next_discount = 0;
                    field_next_qta = 0;
                }
                trovato = true;
            }
        }
        return trovato;
    }

    /**
     * Unlike tier 1, a quantity below tier 2's start is not handled here, so when tier 1 is out of
     * date such a quantity ends with no discount and no next-tier hint.
     */
    private boolean checkDiscount2(Cursor c, boolean data2Valida, boolean data3Valida) {
        //imposta lo sconto2
        boolean trovato = false;
        if (data2Valida) {
            float sconto2 = c.getFloat(c.getColumnIndex("Sconto2"));
            float sconto3 = c.getFloat(c.getColumnIndex("Sconto3"));
            float daqta2 = c.getFloat(c.getColumnIndex("Daqta2"));
            float daqta3 = c.getFloat(c.getColumnIndex("Daqta3"));
            float aqta2 = c.getFloat(c.getColumnIndex("Aqta2"));
            if (daqta2 <= this.field_qta && this.field_qta <= aqta2) {
                field_discount = sconto2;
                // The next tier is offered only if tier 3 is itself in date; otherwise the next
                // values are reset to 0.
                if (data3Valida) {
                    field_next_discount = sconto3;
                    field_next_qta = daqta3;
                } else {
                    field_next_discount = 0;
                    field_next_qta = 0;
                }
                trovato = true;
            }
        }
        return trovato;
    }

    /**
     * The last tier never has a next step, so a match clears both next values; a quantity above
     * its upper bound matches nothing and the results end at 0.
     */
    private boolean checkDiscount3(Cursor c, boolean data3Valida) {
        //imposta lo sconto3
        boolean trovato = false;
        if (data3Valida) {
            float sconto3 = c.getFloat(c.getColumnIndex("Sconto3"));
            float daqta3 = c.getFloat(c.getColumnIndex("Daqta3"));
            float aqta3 = c.getFloat(c.getColumnIndex("Aqta3"));
            if (daqta3 <= this.field_qta && this.field_qta <= aqta3) {
                field_discount = sconto3;
                field_next_discount = 0;
                field_next_qta = 0;
                trovato = true;
            }
        }
        return trovato;
    }

}
