/*
 * Builds the rows of a customer's payment-deadline table as a list of JSONObjects.
 * getScadenzarioDettaglio queries ScadenziarioDetails for one customer and passes the cursor,
 * already on its first row, to creaStruttura, or calls creaStrutturaVuota when nothing matches.
 * Both start the list with a header object whose tipo is titolo and whose colonna1 to colonna5
 * hold localized labels. creaStruttura then appends one object with tipo dato per row. The running
 * package name decides the date format read and what goes in colonna3 and colonna5.
 */
package model.customers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ModelCustomerScadenzarioDettaglio {
	public static ArrayList<JSONObject> getScadenzarioDettaglio(Context ctx, String customerID) {
		String[] select  = {"DeadLine",
				            "Total",
				            "IST_STATO_PAG",
				            "Type",
				            "DocNumber",
				            "DTT_DOC"};
		String from      = "ScadenziarioDetails";
		// sqlEscapeString wraps the ID in quotes and doubles any single quote inside it; a null ID
		// becomes the text null through String.valueOf.
		String where     = "CustomerId = " + DatabaseUtils.sqlEscapeString(String.valueOf(customerID));
		ArrayList<JSONObject> data;
		
		DataBaseHelper db    = new DataBaseHelper(ctx, "customers");
		db.open();
		Cursor c = db.select(from, select, where, null, null, null);
		// moveToFirst both tests for rows and leaves the cursor on the first one, which
		// creaStruttura's do-while reads before advancing.
		if(c.moveToFirst()) {
			data = creaStruttura(ctx, c);
		} else {
			data = creaStrutturaVuota(ctx);
		}
		db.close();
		return data;
	}
	/**
	 * Returns null if any put or cursor read throws, so callers get null rather than a partial
	 * list.
	 */
	private static ArrayList<JSONObject> creaStruttura(Context ctx, Cursor c) {
		try {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			JSONObject tmp;

			tmp = new JSONObject();
			tmp.put("tipo", "titolo");
			tmp.put("colonna1", ctx.getString(R.string.ScadenziarioScadenza)); //Scadenza
			tmp.put("colonna2", ctx.getString(R.string.ScadenziarioImporto)); //Importo
			tmp.put("colonna3", ctx.getString(R.string.ScadenziarioTipo)); //Tipo
			tmp.put("colonna4", ctx.getString(R.string.ScadenziarioDTTDoc)); //DTT_DOC
			tmp.put("colonna5", ctx.getString(R.string.ScadenziarioNumDoc)); //Num Doc
			list.add(tmp);

			do {
				tmp = new JSONObject();
				tmp.put("tipo", "dato");
				// The total is formatted by Procedure and suffixed with a space and the euro sign,
				// the same in every package branch.
				tmp.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("Total")), true) + " \u20AC");
				if(ctx.getPackageName().equals("it.weblink.croci")) {
					// Dates as for every other package; a null payment status is shown as an empty string.
					tmp.put("colonna1", Procedure.convertFormatDate(c.getString(c.getColumnIndex("DeadLine")), "yyyy-MM-dd HH:mm:ss","dd-MM-yyyy")); //Scadenza
					tmp.put("colonna4", Procedure.convertFormatDate(c.getString(c.getColumnIndex("DTT_DOC")), "yyyy-MM-dd HH:mm:ss","dd-MM-yyyy"));
					tmp.put("colonna3", c.getString(c.getColumnIndex("IST_STATO_PAG")) == null ? "" : c.getString(c.getColumnIndex("IST_STATO_PAG")));
					// Type and document number are joined with a slash, e.g. Type FT and DocNumber
					// 12 give FT/12.
					tmp.put("colonna5", c.getString(c.getColumnIndex("Type")) + "/" + c.getString(c.getColumnIndex("DocNumber")));
				}
                else if(ctx.getPackageName().equals("it.weblink.ferribiella")) {
                    // Here the stored dates are read as plain yyyyMMdd strings instead of the
                    // yyyy-MM-dd HH:mm:ss form the other branches parse; output is dd-MM-yyyy
                    // either way.
                    tmp.put("colonna1", Procedure.convertFormatDate(c.getString(c.getColumnIndex("DeadLine")), "yyyyMMdd","dd-MM-yyyy")); //Scadenza
                    tmp.put("colonna4", Procedure.convertFormatDate(c.getString(c.getColumnIndex("DTT_DOC")), "yyyyMMdd","dd-MM-yyyy"));
                    tmp.put("colonna3", c.getString(c.getColumnIndex("IST_STATO_PAG")) == null ? "" : c.getString(c.getColumnIndex("IST_STATO_PAG")));
                    tmp.put("colonna5", c.getString(c.getColumnIndex("Type")) + "/" + c.getString(c.getColumnIndex("DocNumber")));
                } else {
                    // Any other package shows Type and DocNumber in separate columns and never
                    // reads IST_STATO_PAG.
                    tmp.put("colonna1", Procedure.convertFormatDate(c.getString(c.getColumnIndex("DeadLine")), "yyyy-MM-dd HH:mm:ss","dd-MM-yyyy")); //Scadenza
                    tmp.put("colonna4", Procedure.convertFormatDate(c.getString(c.getColumnIndex("DTT_DOC")), "yyyy-MM-dd HH:mm:ss","dd-MM-yyyy"));
                    tmp.put("colonna3", c.getString(c.getColumnIndex("Type")));
                    tmp.put("colonna5", c.getString(c.getColumnIndex("DocNumber")));
                } 
				list.add(tmp);
			}while(c.moveToNext());
			return list;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Header-only list used when the customer has no rows, so the table still shows its column
	 * titles; null on exception.
	 */
	private static ArrayList<JSONObject> creaStrutturaVuota(Context ctx) {
		ArrayList<JSONObject> list;
		try {
			list = new ArrayList<JSONObject>();
			JSONObject tmp;

			tmp = new JSONObject();
			tmp.put("tipo", "titolo");
			tmp.put("colonna1", ctx.getString(R.string.ScadenziarioScadenza)); //Scadenza
			tmp.put("colonna2", ctx.getString(R.string.ScadenziarioImporto)); //Importo
			tmp.put("colonna3", ctx.getString(R.string.ScadenziarioTipo)); //Tipo
			tmp.put("colonna4", ctx.getString(R.string.ScadenziarioDTTDoc)); //DTT_DOC
			tmp.put("colonna5", ctx.getString(R.string.ScadenziarioNumDoc)); //Num Doc
			list.add(tmp);
		}catch(Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
}
