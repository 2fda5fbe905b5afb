/*
 * Builds starting values for a new customer: a fresh customer code for the current agent, and a
 * default price list and payment condition read from local databases. The defaults are looked up
 * only when the running application package matches one hard-coded package name, and come back
 * empty for any other package.
 */
package model.customers;

import android.content.Context;
import android.database.Cursor;

import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.AgentInfo;

import java.util.ArrayList;

public class ModelCustomerCreation {

    /**
     * The numeric part after the prefix "TBL" plus AgentInfo.ID is read from two places: the
     * newest stored code for this agent and the code saved in the agent's parameters. The larger
     * of the two is incremented and zero-padded to at least three digits. With ID "07", a stored
     * "TBL07012" and a saved "TBL07015", the numbers are 12 and 15, so the result is 16 and the
     * code is "TBL07016".
     */
    public static String getNewCustomerId(Context ctx) {
        int currentCustomerIDTable = 0;
        int currentCustomerIDSetting = 0;

        DataBaseHelper dbCustomers= new DataBaseHelper(ctx, "customers");
        dbCustomers.open();
        // quotes in the agent code are doubled so they can't break the SQL literal
        Cursor cursorCustomers= dbCustomers.select("Customers", new String[]{"Code"}, "Code like 'TBL%' AND Agent = '"+String.valueOf(AgentInfo.CODE).replace("'", "''")+"'", null, null, "Code DESC LIMIT 1");
        dbCustomers.close();
        if (cursorCustomers.moveToFirst()) {
            String lastCode=cursorCustomers.getString(0);

            currentCustomerIDTable = Integer.parseInt(lastCode.substring(AgentInfo.ID.length()+3));
        }

        String valID=AgentInfo.LASTNEWCUSTOMERID;
        // A missing, empty or literal "null" saved value counts as zero, and a bare number without
        // the prefix is parsed as it is.
        if(valID!=null && !valID.equals("null") && !valID.equals(""))
        {
            if(valID.contains("TBL")) valID=valID.substring(AgentInfo.ID.length()+3);
            currentCustomerIDSetting = Integer.parseInt(valID);
        }

        int newCustomerID=Math.max(currentCustomerIDTable, currentCustomerIDSetting);
        newCustomerID++;

        String strNewCustomerID="TBL"+AgentInfo.ID+String.format("%03d", newCustomerID);
        // The new code is saved before it is returned, so a second call made before the customer
        // is stored yields the next number rather than the same one.
        AgentInfo.LASTNEWCUSTOMERID=strNewCustomerID;
        AgentInfo.saveParameters(ctx);

        return strNewCustomerID;
    }

    public static String getBasePriceListId(Context ctx)
    {
        String priceListId="";
        DataBaseHelper db= new DataBaseHelper(ctx, "products");
        db.open();

        // Other packages skip the query and get an empty string.
        if(ctx.getPackageName().equals("it.weblink.ferribiella")) {

            Cursor c=db.select(true, "PriceLists", new String[]{"PriceListId"},null,null,null,"PriceListId");
            if (c.moveToFirst()) {
                priceListId = c.getString(0);
            }
        }

        db.close();

        return priceListId;
    }

    /**
     * Returns every PriceListId the query yields, or an empty list for any other package.
     */
    public static ArrayList<String> getAllPriceListsId(Context ctx) {
        ArrayList<String> pl = new ArrayList<String>();
        DataBaseHelper db = new DataBaseHelper(ctx, "products");
        db.open();

        if(ctx.getPackageName().equals("it.weblink.ferribiella")) {
            Cursor c = db.select(true, "PriceLists", new String[]{"PriceListId"}, null, null, null, "PriceListId");
            if (c.moveToFirst())
                do {
                    pl.add(c.getString(0));
                } while (c.moveToNext());
        }

        db.close();

        return pl;
    }

    public static String getBasePaymentCondition(Context ctx) {
        String payCond = "";
        DataBaseHelper db = new DataBaseHelper(ctx, "customers");
        db.open();

        if(ctx.getPackageName().equals("it.weblink.ferribiella")) {
            // Takes the first row flagged IsDefault=1. If no row is flagged, the result stays
            // empty.
            Cursor cp=db.select("PaymentConditions", new String[]{"Code"}, "IsDefault=1",null,null,null);
            if (cp.moveToFirst())
                payCond = cp.getString(0);
        }

        db.close();

        return payCond;
    }

    /**
     * Always returns an empty string.
     */
    public static String getBasePaymentMethod(Context ctx) {
        String payMethod = "";
        // not available
        return payMethod;
    }

}
