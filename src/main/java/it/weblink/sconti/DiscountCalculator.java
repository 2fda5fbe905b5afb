/*
 * Computes a line total, price times quantity, after a chain of percentage discounts. The advanced
 * path builds the list from resource flags, reading some percentages straight from the params JSON
 * and looking others up through DiscountCanale, DiscountCanvass and DiscountPallet. It keeps those
 * helper instances so the getters can report current and next-tier values afterwards. The standard
 * path takes a ready list from the params. Both end in calculateDiscountFromTotal, which applies
 * each percentage to what is left after the previous ones.
 */
package it.weblink.sconti;

import android.content.Context;

import it.weblink.Utils.Procedure;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountCalculator {

    private Context context;
    private JSONObject params;

    public static final String SLProductId = "SLProductId";
    public static final String SLQty = "SLQty";
    public static final String SLCatStat = "SLCatStat";
    public static final String SLPrice = "SLPrice";
    public static final String SLCodProvince = "SLCodProvince";
    public static final String SLCodgm = "SLCodgm";
    public static final String SLDiscount1 = "SLDiscount1";
    public static final String SLDiscount2 = "SLDiscount2";
    public static final String SLDiscount3 = "SLDiscount3";
    public static final String SLDiscountsArray = "SLDiscountsArray";
    public static final String SLPromoDiscount = "SLPromoDiscount";
    public DiscountCanale discountCanale;
    public DiscountCanvass discountCanvass;
    public DiscountPallet discountPallet;

    public DiscountCalculator(Context context, JSONObject params) {
        this.context = context;
        this.params = params;
    }


    /**
     * Each enabled discount adds one entry, in this order: promo, channel, canvass, customer (read
     * from SLDiscount1), the visible SLDiscount fields, pallet. getString throws JSONException
     * when SLPrice, SLQty or a key needed by an enabled step is missing, while absent SLDiscount
     * keys count as 0.
     */
    public double getAdvancedDiscountsFromParams() throws JSONException {

        double prezzo = Procedure.doubleValueOf(params.getString(SLPrice));
        double quantita = Procedure.doubleValueOf(params.getString(SLQty));

        ArrayList<Double> discounts = new ArrayList<>();

        if (context.getResources().getBoolean(R.bool.seScontoPromo)) {
            double discPromo = Procedure.doubleValueOf(params.getString(SLPromoDiscount));
            discounts.add(discPromo);
        }

        if (context.getResources().getBoolean(R.bool.seScontoCanale)) {
            discountCanale = new DiscountCanale(context, params.getString(SLCatStat), params.getString(SLCodgm));
            double discCanale = discountCanale.getDiscount();
            discounts.add(discCanale);
        }

        if (context.getResources().getBoolean(R.bool.seScontoCanvass)) {
            discountCanvass = new DiscountCanvass(context, params.getString(SLCatStat), params.getString(SLCodProvince), params.getString(SLProductId), quantita);
            double discCanvass = discountCanvass.getDiscount();
            discounts.add(discCanvass);
        }

        if (context.getResources().getBoolean(R.bool.seScontoCliente)) {
            discounts.add(params.has(SLDiscount1) ? Procedure.doubleValueOf(params.getString(SLDiscount1)) : 0);
        }

        // A resource value of 0 means the field is visible and its percentage is applied; any
        // other value skips it.
        if (context.getResources().getInteger(R.integer.sconto1_invisibile) == 0) {
            discounts.add(params.has(SLDiscount1) ? Procedure.doubleValueOf(params.getString(SLDiscount1)) : 0);
        }

        if (context.getResources().getInteger(R.integer.sconto2_invisibile) == 0) {
            discounts.add(params.has(SLDiscount2) ? Procedure.doubleValueOf(params.getString(SLDiscount2)) : 0);
        }

        if (context.getResources().getInteger(R.integer.sconto3_invisibile) == 0) {
            discounts.add(params.has(SLDiscount3) ? Procedure.doubleValueOf(params.getString(SLDiscount3)) : 0);
        }

        if (context.getResources().getBoolean(R.bool.seScontoPallet)) {
            discountPallet = new DiscountPallet(context, params.getString(SLProductId), quantita);
            double discPallet = discountPallet.getDiscount();
            discounts.add(discPallet);
        }

        double totale = (prezzo * quantita);
        return calculateDiscountFromTotal(totale, discounts);
    }

    public double getStandardDiscountsFromParams() throws JSONException {
        double quantita = Procedure.doubleValueOf(params.getString(SLQty));
        double prezzo = Procedure.doubleValueOf(params.getString(SLPrice));
        double totale = (prezzo * quantita);
        // Precondition: the params must hold a Java ArrayList of Double under SLDiscountsArray,
        // not a JSONArray, or the cast fails with ClassCastException.
        return calculateDiscountFromTotal(totale, (ArrayList<Double>) params.get(SLDiscountsArray));
    }

    /**
     * Discounts compound rather than add: total 100 with [10, 20] gives 100 - 10 = 90, then 90 -
     * 18 = 72, a 28% cut, and the order of the list does not change the result. An empty list
     * returns the total unchanged, and a 100 entry brings it to zero.
     */
    public double calculateDiscountFromTotal(double prezzo, ArrayList<Double> discounts) {
        for (Double discount : discounts) {
            prezzo -= ((discount / 100) * prezzo);
        }
        return prezzo;
    }

    /**
     * Each getter reports 0 until getAdvancedDiscountsFromParams has built the matching helper,
     * which happens only when its resource flag is on.
     */
    public float getDiscountCanale() {

        return discountCanale == null ? 0 : discountCanale.getDiscount();
    }

    public float getDiscountCanvass() {

        return discountCanvass == null ? 0 : discountCanvass.getDiscount();
    }

    public float getNextDiscountCanvass() {

        return discountCanvass == null ? 0 : discountCanvass.getNextDiscount();
    }

    public float getQtaNextDiscountCanvass() {

        return discountCanvass == null ? 0 : discountCanvass.getQtaNextDiscount();
    }

    public float getDiscountPallet() {

        return discountPallet == null ? 0 : discountPallet.getDiscount();
    }

    public float getNextDiscountPallet() {

        return discountPallet == null ? 0 : discountPallet.getNextDiscount();
    }

    public float getQtaNextDiscountPallet() {

        return discountPallet == null ? 0 : discountPallet.getQtaNextDiscount();
    }
}
