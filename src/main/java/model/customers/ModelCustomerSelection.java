/*
 * Loads one customer into the static fields of SelectedCustomerInfo, making it the selected
 * customer for the rest of the app. The String overload queries Customers by Code and passes the
 * cursor to the Cursor overload, which copies columns into fields and then derives CUSTOMERID,
 * DEPOSIT and CART_TYPE. getDeposit and getCartType both filter on
 * SelectedCustomerInfo.CUSTOMERID, so CUSTOMERID must be assigned before they run; this state is
 * shared through those static fields rather than through parameters.
 */
package model.customers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

public class ModelCustomerSelection {
	public static void selectCustomer(Context ctx, String customerID, String cartType) {
		DataBaseHelper dbC;
		Cursor c;

		dbC	= new DataBaseHelper(ctx, "customers");
		dbC.open();
		String condition = "Code = " + DatabaseUtils.sqlEscapeString(String.valueOf(customerID));
		String[] select =  new String[] {"*"};
		c = dbC.select("Customers", select, condition, null, null, condition);
		dbC.close();
		selectCustomer(ctx, c, cartType);
	}
	/**
	 * Reads the row the cursor is currently on, so the caller must have positioned it on the
	 * customer.
	 */
	public static void selectCustomer(Context ctx, Cursor c, String cartType) {
		SelectedCustomerInfo.NAME        = c.getString(c.getColumnIndex("FirmName"));
		SelectedCustomerInfo.CODE        = c.getString(c.getColumnIndex("Code"));
		SelectedCustomerInfo.ADDRESS     = c.getString(c.getColumnIndex("Address"));
		// Tables differ in column names: getColumnIndex returns -1 when Cap is absent, and ZipCode
		// is read instead; the same fallback picks CodFiscale or FiscalCode and State or Country
		// below.
		SelectedCustomerInfo.CAP 	     = c.getColumnIndex("Cap") != -1 ? c.getString(c.getColumnIndex("Cap")) : c.getString(c.getColumnIndex("ZipCode"));
		SelectedCustomerInfo.PROV        = c.getString(c.getColumnIndex("Province"));
		SelectedCustomerInfo.VAT_NUMBER  = c.getString(c.getColumnIndex("VatNumber"));
		SelectedCustomerInfo.FISCAL_CODE = c.getColumnIndex("CodFiscale") != -1 ? c.getString(c.getColumnIndex("CodFiscale")) : c.getString(c.getColumnIndex("FiscalCode"));
		SelectedCustomerInfo.CITY        = c.getString(c.getColumnIndex("City"));
		SelectedCustomerInfo.COUNTRY     = c.getColumnIndex("State") != -1 ? c.getString(c.getColumnIndex("State")) : c.getString(c.getColumnIndex("Country"));
		SelectedCustomerInfo.TEL         = c.getString(c.getColumnIndex("Telephone"));
		SelectedCustomerInfo.E_MAIL      = c.getString(c.getColumnIndex("Email"));
		SelectedCustomerInfo.FAX         = c.getString(c.getColumnIndex("Fax"));
		SelectedCustomerInfo.IBAN        = c.getString(c.getColumnIndex("Iban"));
		SelectedCustomerInfo.DISCOUNT1   = c.getFloat(c.getColumnIndex("Discount1"));
		SelectedCustomerInfo.DISCOUNT2   = c.getFloat(c.getColumnIndex("Discount2"));
		SelectedCustomerInfo.DISCOUNT3   = c.getFloat(c.getColumnIndex("Discount3"));
		// These optional columns default to an empty string when the table lacks them.
		SelectedCustomerInfo.CODPROV     = c.getColumnIndex("codprov") != -1 ? c.getString(c.getColumnIndex("codprov")) : "";
		SelectedCustomerInfo.CATSTAT     = c.getColumnIndex("CatStat") != -1 ? c.getString(c.getColumnIndex("CatStat")) : "";
		SelectedCustomerInfo.CODGM       = c.getColumnIndex("CODGM") != -1 ? c.getString(c.getColumnIndex("CODGM")) : "";
		SelectedCustomerInfo.PRICE_LIST  = c.getString(c.getColumnIndex("PriceList"));
		// The useVatNumberAsCustomerId resource decides the key used for this customer from here
		// on: the VAT number when true, otherwise the customer code.
		SelectedCustomerInfo.CUSTOMERID  = ctx.getResources().getBoolean(R.bool.useVatNumberAsCustomerId) ? SelectedCustomerInfo.VAT_NUMBER : SelectedCustomerInfo.CODE;
        // Must follow the CUSTOMERID assignment, because getDeposit filters Destinations on it.
        SelectedCustomerInfo.DEPOSIT     = getDeposit(ctx);
        SelectedCustomerInfo.BLOCKED     = c.getString(c.getColumnIndex("Blocked"));
        // An explicit cartType wins; only null triggers the lookup in the orders database.
        SelectedCustomerInfo.CART_TYPE   = cartType == null ? getCartType(ctx) : cartType;
	}

	/**
	 * Returns the CartType of the first TestataCarrello row for the current CUSTOMERID, or the
	 * first id in the cart_type_id resource array when the customer has no cart header.
	 */
	private static String getCartType(Context ctx) {
		DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
		db.open();
		String condition = "CustomerId = " + DatabaseUtils.sqlEscapeString(String.valueOf(SelectedCustomerInfo.CUSTOMERID));
		String[] select =  new String[] {"CartType"};
		Cursor c = db.select("TestataCarrello", select, condition, null, null, null);
		db.close();
		String cartTypeId;
		if(c.moveToFirst()) {
			cartTypeId = c.getString(0);
		} else {
			String[] arrID = ctx.getResources().getStringArray(R.array.cart_type_id);
			cartTypeId = arrID[0];
		}
		return cartTypeId;
	}
	/**
	 * A customer with more than one destination gets the marker "modello" instead of a single
	 * DestinationId, and one with none an empty string.
	 */
	private static String getDeposit(Context ctx) {
		DataBaseHelper db = new DataBaseHelper(ctx, "customers");
		db.open();
		String deposit;
		String condition = "CustomerId = " + DatabaseUtils.sqlEscapeString(String.valueOf(SelectedCustomerInfo.CUSTOMERID));
		String[] select =  new String[] {"DestinationId"};
		Cursor c = db.select("Destinations", select, condition, null, null, null);
		int numDep = c.getCount();
		db.close();
		if(numDep > 1) {
      deposit = "modello";
		} else {
			deposit = c.moveToFirst() ? c.getString(0) : "";
		}
		return deposit;
	}
}
