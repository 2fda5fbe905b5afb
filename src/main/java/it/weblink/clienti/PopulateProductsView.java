/*
 * Rebuilds the ProductsView table of the products database off the main thread, joining products
 * with the selected customer's price list. doInBackground picks the columns, joins and filter by
 * the app's package name, reading PRICE_LIST and CODE from SelectedCustomerInfo, then drops,
 * recreates and indexes the table in one transaction. onPreExecute and onPostExecute show and
 * dismiss an optional spinner around that work.
 */
package it.weblink.clienti;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

public class PopulateProductsView extends AsyncTask<Void, Void, Void>{

	private Context context;
	private ProgressDialog progress;

	/**
	 * When false, no dialog is created and progress stays null.
	 */
	private boolean showProgress;
	
	public PopulateProductsView(Context context, boolean showProgress) {
		this.context = context;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			this.progress = new ProgressDialog(this.context);
			this.progress.setMessage(this.context.getString(R.string.aggiornamento_dati));
			// Not cancelable, so the spinner stays until the rebuild finishes.
			this.progress.setCancelable(false);
			this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progress.show();
		}
	}

	// Raddoppia gli apici per usare il valore dentro una stringa SQL
	private static String escapeSql(Object value) {
		// String.valueOf turns null into the text null; a code like AB'1 becomes AB''1, which SQL
		// reads back as one quote inside the literal.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	protected Void doInBackground(Void... params) {
		String projection = "";
		String table = "";
		// Keeps only rows with an empty SeasonId; every branch except the first keeps this default
		// as written.
		String selection = "Products.SeasonId = ''";

		////// Modifica in base all'applicazione
		if(context.getPackageName().equals("it.weblink.croci")){
			// Customer-specific prices win: the LEFT JOIN keeps products without a Particolarita
			// row, leaving prezzo null so the CASE falls back to the list price; prezzo 9.50
			// against list price 12.00 gives Price 9.50, and no row gives 12.00.
			projection = "DISTINCT p.Code AS Code, p.Description AS Description, p.UM AS UM, p.ColorsLine AS ColorsLine, p.SizesLine AS SizesLine, p.MinQty AS MinQty, p.BoxQty AS BoxQty, " +
					"p.CategoryId AS CategoryId, p.SubCategoryId AS SubCategoryId, p.SeasonId AS SeasonId, p.DataDisp AS DataDisp, p.Disponibile AS Disponibile, p.Semaforo AS Semaforo, p.InPromotion AS InPromotion, " +
					"p.NonVendibile AS NonVendibile, p.Tipo AS Tipo, p.CSG_IVA AS LetIva, p.NGB_IVA AS CodIva, p.Price AS Price2, " +
					"pl.PriceListId AS PriceListId, pl.CurrencyId AS CurrencyId, " +
					"p.Stato_Articolo AS StatoArticolo, p.Nr_Abbinati AS NrAbbinati, p.Nr_Ricambi AS NrRicambi, " +
					"CASE WHEN prezzo IS NOT NULL THEN prezzo ELSE pl.Price END AS Price";
			table =
					"Products p " +
					"JOIN PriceLists pl ON pl.ProductId = p.Code AND pl.PriceListId = '" + escapeSql(SelectedCustomerInfo.PRICE_LIST) + "' " +
					"LEFT JOIN Particolarita ON p.Code = codeArticolo AND codeCliente = '"+escapeSql(SelectedCustomerInfo.CODE)+"'";
			// Products is aliased as p here, so the filter names the alias.
			selection = "p.SeasonId = ''";
			
		} else if(context.getPackageName().equals("it.weblink.ferribiella")) {
			// When par.Prezzo is present both Price and Discountable come from par, otherwise both
			// come from pl.
			projection = "DISTINCT products.Code,products.Description,products.UM,products.ColorsLine,products.SizesLine,"
					+ "products.MinQty,products.BoxQty,products.CategoryId,products.SubCategoryId,products.SeasonId,products.DataDisp,products.CurrentAvailab AS Disponibile,products.Semaforo,"
					+ " pl.PriceListId,pl.CurrencyId,products.VendorId, CASE WHEN par.Prezzo IS NOT NULL THEN par.Prezzo ELSE pl.Price END as Price, CASE WHEN par.Prezzo IS NOT NULL THEN par.Discountable ELSE pl.Discountable END AS Discountable";
			
			table = "Products "
					+ "JOIN PriceLists pl ON pl.ProductId = products.Code AND pl.PriceListId = '" + escapeSql(SelectedCustomerInfo.PRICE_LIST) + "' " +
							"LEFT JOIN Particolarita par ON products.Code = codeArticolo "
							+ "AND codeCliente = '"+escapeSql(SelectedCustomerInfo.CODE)+"'";
			
		} else if(context.getPackageName().equals("it.weblink.editricesanpaolo")) {
			// Price is the list price with no customer override, and Discountable comes from the
			// product.
			projection = "DISTINCT products.Code,products.Description,products.UM,products.ColorsLine,products.SizesLine,"
					+ "products.MinQty,products.BoxQty,products.CategoryId,products.SubCategoryId,products.SeasonId,products.DataDisp,products.TotalAvailab AS Disponibile,products.Semaforo,"
					+ " pl.PriceListId,pl.CurrencyId,products.VendorId, pl.Price as Price, products.Discountable AS Discountable,products.Stato_Articolo AS StatoArticolo";
			
			table = "Products "
					+ "JOIN PriceLists pl ON pl.ProductId = products.Code AND pl.PriceListId = '" + escapeSql(SelectedCustomerInfo.PRICE_LIST) + "'";
		}
		else {
			//Altre applicazioni
			projection = "DISTINCT products.Code,products.Description,products.UM,products.ColorsLine,products.SizesLine," +
					"products.MinQty,products.BoxQty,products.CategoryId,products.SubCategoryId,products.SeasonId," +
					"products.VendorId,products.DataDisp,products.Disponibile,products.Semaforo,products.Stato_Articolo AS StatoArticolo," +
					"pl.PriceListId,pl.CurrencyId,pl.Price AS Price, Discountable";
			// As in every branch, the inner JOIN drops products lacking a row for PRICE_LIST, so
			// an unknown price list leaves ProductsView empty.
			table = "Products "
					+ "JOIN PriceLists pl ON pl.ProductId = products.Code AND pl.PriceListId = '" + escapeSql(SelectedCustomerInfo.PRICE_LIST) + "'";
		}



		DataBaseHelper dh = new DataBaseHelper(context, "products");
		dh.open();
		Log.i("uppOrdini", "Creo ProductsView");
		dh.beginTransaction();
		// Dropping first lets each run replace the previous ProductsView rather than meet an
		// existing table.
		dh.executeQuery("DROP TABLE IF EXISTS ProductsView");
		dh.executeCreateTable("ProductsView", projection, table, selection);
		//Crea indici
		dh.executeQuery("CREATE INDEX [idx1_ProductsView] ON [ProductsView] ([Code] ASC)");
		dh.executeQuery("CREATE INDEX [idx2_ProductsView] ON [ProductsView] ([Description] ASC)");
		dh.endTransaction();
		dh.close();

		return null;
	} 

	@Override
	protected void onPostExecute(Void result) {
		// progress is null when showProgress was false, so dismissal is skipped then.
		if (this.progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

}
