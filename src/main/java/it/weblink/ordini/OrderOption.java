/*
 * Static pricing helpers for orders. They compute line totals, apply percentage discounts either
 * summed or chained, read a customer's header discount from the cart database, and check a
 * product's discountable flag. Results depend on SharedData flags and boolean resources read at
 * each call.
 */
package it.weblink.ordini;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import it.weblink.Utils.SharedData;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

public class OrderOption {

	/**
	 * Built once when the class loads, from the value httpHome has at that moment.
	 */
	public static String uriWhereUploadOrder = SharedData.httpHome + "/";

	public static class WLKRequestResultType {
		public static final int WLK_NOT_SENT = 0;
		public static final int WLK_DONE = 1;
		public static final int WLK_CONNECTION_ERROR = 2;

	}

	//attribute initialized
	public static boolean useMultiple = false;
	public static boolean usePriceList = false;

	//calcola il prezzo totale; le quantità negative contano come zero
	public static float calculateTotalPrice(final int qta, final float price)
	{
		// Example: qta -3 with price 2.5 gives 0; qta 4 gives 10.0.
		final int quantita = ( qta <= 0 ? 0 : qta);
		return quantita * price;
	}

	
	
	/**
	 * Returns the discounted price, not the amount of the discount; prezzo_partenza is a local
	 * copy that is reduced step by step.
	 */
	public static float calculateDiscount(float prezzo_partenza, final float scontoTestata, final float discounts[])
	{
		float percDiscount = 0;
		float totalDiscount = 0;

		//se lo sconto testata non sostituisce (replace) gli altri lo aggiungo in scontoArray
		float []scontoArray;
		
		// With replace set, the header discount is ignored and discounts is used as given.
		// Otherwise only the first three entries plus the header discount are applied, so
		// discounts needs at least three elements.
		if (SharedData.se_sconto_testata_replace)
			scontoArray= discounts;
		else
			scontoArray = new float[]{discounts[0], discounts[1], discounts[2], scontoTestata};
		
		// Summed example: price 100, discounts 10, 5, 0 and header 5 give 20%, so 80. Chained, the
		// same inputs give 100 to 90 to 85.5 to 85.5 to 81.225.
		if (SharedData.se_sconti_somma) {
			for (final float f : scontoArray)
			{
				percDiscount += f;
			}

			totalDiscount = percDiscount;

			prezzo_partenza -= prezzo_partenza * totalDiscount / 100 ;

		}
		else
		{
			for (final float f : scontoArray)
			{
				prezzo_partenza -= prezzo_partenza * f / 100 ;
			}
		}


		return prezzo_partenza;
	}


	public static float getGlobalDiscount(final Context context)
	{
		final float sconto;
		final String idCliente;
		// The useVatNumberAsCustomerId resource chooses whether carts are keyed by VAT number or
		// by customer code; the value is SQL-escaped before use.
		if(context.getResources().getBoolean(R.bool.useVatNumberAsCustomerId))
			idCliente = "CustomerId = " + DatabaseUtils.sqlEscapeString(String.valueOf(SelectedCustomerInfo.VAT_NUMBER)); 
		else
			idCliente = "CustomerId = " + DatabaseUtils.sqlEscapeString(String.valueOf(SelectedCustomerInfo.CODE));
		
		final DataBaseHelper cartDb = new DataBaseHelper (context, "Ordini.sqlite");
		cartDb.open();
		final Cursor c = cartDb.select("TestataCarrello", null, idCliente, null, null, null);
		// With no cart header for this customer the discount is 0; otherwise GlobalDiscount comes
		// from the first matching row.
		sconto = c.moveToFirst() ? c.getFloat(c.getColumnIndex("GlobalDiscount")) : 0 ;
		cartDb.close();
		return sconto;
	}

	/**@param idProd - codice del prodotto interessato
	 * 
	 * @return - true se il prodotto stesso è scontabile,
	 * altrimenti false (anche se il prodotto non esiste)*/
	public static boolean isDiscountable(final Context ctx, final String idProd){
		
		DataBaseHelper db = new DataBaseHelper(ctx, "products");
		db.open();
		
		
		final Cursor c = db.select("Products", new String[]{"Code", "Discountable"}, "Code == " + DatabaseUtils.sqlEscapeString(String.valueOf(idProd)), 
			null, null, null);
	
		boolean disc=false;
		
		// Returns true only when Discountable is exactly 1; any other value, or no matching
		// product, gives false.
		if(c.moveToFirst()){
			if(c.getInt(1) == 1)
				disc = true;
			else
				disc = false;
		}
		
		db.close();
		
		return disc;
		
		
	}

}
