/*
 * Looks up, once at construction, the maximum discount for a catsotto and codprov pair in the
 * Promo table of the products database, and caches it for getMaxDiscount.
 */
package it.weblink.sconti;

import android.content.Context;
import android.database.Cursor;

import it.weblink.dbmanager.DataBaseHelper;

public class DiscountPromo
{
	private Context context;
	private String codprov;
	private String catsotto;
	private float tettoMax;

	public DiscountPromo(Context ctx, String catsotto, String codprov)
	{
		this.context = ctx;

		this.catsotto = catsotto;
		this.codprov = codprov;

		setMaxDiscount();

	}

	public float getMaxDiscount()
	{
		return tettoMax;
	}



	private void setMaxDiscount()
	{
		DataBaseHelper db = new DataBaseHelper(context, "products");
		db.open();
		Cursor c = db.select("Promo", new String[] { "Tettomax" }, "catsotto='" + escape(catsotto) + "' AND codprov='" + escape(codprov) + "'", null, null, null);
	 	// If no row matches, the cap is 0. If several rows match, only the first row's Tettomax is
	 	// used.
	 	if(c.moveToFirst())
		{
			tettoMax = c.getFloat(c.getColumnIndex("Tettomax"));
		}
	 	else tettoMax = 0;

		db.close();
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}



}
