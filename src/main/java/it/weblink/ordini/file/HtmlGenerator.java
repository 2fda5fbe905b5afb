/*
 * Builds an HTML summary of one order from the template asset riepilogo_ordine.htm and writes it
 * as "<orderId>.htm". generate reads the order header and detail rows from the Ordini.sqlite
 * database, then the customer, its payment condition and, when the destination differs from the
 * customer, the destination row from the customers database. elaborate fills the template's
 * placeholders with localized labels and these values, repeats the loop block once per detail row
 * and sums the totals. aggiungiFirmaOrdine runs last and embeds the order's signature image when
 * one exists on disk.
 */
package it.weblink.ordini.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import it.weblink.Utils.FileUtils;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Has only static methods and no fields, so calls share no state apart from the databases, the
 * assets and the static AgentInfo and SharedData values.
 */
public class HtmlGenerator
{
	/**
	 * Returns true once the file is written, and false only on an IOException. The order must
	 * exist: an empty header gives null ids, and the DestinationId check then throws.
	 */
	public static boolean generate(Context context, String orderID)
	{
		// Stays null when the order ships to the customer itself, which makes elaborate leave the
		// destination block commented out.
		Cursor destination = null;

		DataBaseHelper dbHelper = new DataBaseHelper(context, "Ordini.sqlite");
		dbHelper.open();
		Cursor orderHead = dbHelper.select("TestataOrdini", new String[] { "*" }, "OrderId = " + quote(orderID), null, null, null);
		ContentValues testata = Procedure.cursorToContentValues(orderHead);	
		Cursor orderDetail = dbHelper.select("DettaglioOrdini", new String[] { "*" }, "OrderId = " + quote(orderID), null, null, null);
		ArrayList<ContentValues> dettaglio = Procedure.cursorToContentValuesArray(orderDetail);
		dbHelper.close();
		
		// The destination is looked up only when its id differs from the customer id; with both
		// ids equal (for example "C1" and "C1") no query runs.
		if (!testata.getAsString("DestinationId").equals(testata.getAsString("CustomerId")))
		{
			destination = getDestination(context, testata.getAsString("DestinationId"), testata.getAsString("CustomerId"));
		}	
		
		ContentValues customer = getCustomer(context, testata.getAsString("CustomerId"));
		customer.put("PaymentConditions", getPaymentCondition(context, customer.getAsString("PaymentConditions")).getAsString("Description"));
				
		return elaborate(context, testata, dettaglio, customer, destination);
		
	}
	
	/**
	 * The returned cursor is read in elaborate. It is null-checked and closed there.
	 */
	private static Cursor getDestination(Context context, String destinationId, String customerId)
	{
		// Destinations, customers and payment conditions come from the "customers" database, which
		// is separate from the Ordini.sqlite database that holds the orders.
		DataBaseHelper dbHelper = new DataBaseHelper(context, "customers");
		dbHelper.open();
		// The query matches on both the customer id and the destination id, so a destination id
		// that belongs to another customer yields no row.
		Cursor destination  = dbHelper.select("Destinations", new String[] { "DestinationId", "Name", "Address", "ZipCode", "City", "Province", "Country", "Telephone", "VatNumber", "Email", "FiscalCode" }, "CustomerId = " + quote(customerId) + " AND DestinationId = " + quote(destinationId), null, null, null);
		dbHelper.close();
		
		return destination;
	}
	
	private static ContentValues getCustomer(Context context, String customerId)
	{
		DataBaseHelper dbHelper = new DataBaseHelper(context, "customers");
		dbHelper.open();
		// The customer's Code column holds the same value as the header's CustomerId.
		Cursor customer  = dbHelper.select("Customers", new String[] { "*" }, "Code = " + quote(customerId), null, null, null);
		dbHelper.close();
		
		return Procedure.cursorToContentValues(customer);
	}
	
	private static ContentValues getPaymentCondition(Context context, String paymentCondition)
	{
		DataBaseHelper dbHelper = new DataBaseHelper(context, "customers");
		dbHelper.open();
		Cursor paymentConditions = dbHelper.select("PaymentConditions", new String[] { "Description" }, "Code = " + quote(paymentCondition), null, null, null);
		dbHelper.close();
		
		ContentValues cv = Procedure.cursorToContentValues(paymentConditions);
		// With no matching row the code itself is used as the description, so a code "X" that is
		// missing from PaymentConditions is shown as "X".
		if (cv.size() == 0)
			cv.put("Description", paymentCondition);
		
		return cv;
	}

	private static String quote(String value)
	{
		// String.valueOf turns a null id into the text "null", which is then quoted like any other
		// value instead of throwing; sqlEscapeString wraps the value in single quotes and doubles
		// inner ones, so O'Neil becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	
	/**
	 * Returns false only when an IOException is thrown, from reading the assets or from writing
	 * the file. Every other exception reaches the caller. Each replace changes every occurrence of
	 * its key in the whole text, including text put in by earlier steps, so the order of the steps
	 * matters.
	 */
	private static boolean elaborate(Context context, ContentValues header, ArrayList<ContentValues> detail, ContentValues customer, Cursor destination)
	{
		try
		{
			String orderId = header.getAsString("OrderId");
			String content = Procedure.getStringFromAsset(context, "riepilogo_ordine.htm", "UTF-8");			
			// The icon is decoded and compressed again as PNG, and the base64 form of those bytes
			// replaces $[imageb64], so the HTML needs no separate image file.
			Bitmap bitmapOrg = BitmapFactory.decodeStream(context.getAssets().open("icona_pdf.png"));
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			
			bitmapOrg.compress(Bitmap.CompressFormat.PNG, 100, bao);

	    	byte[] ba = bao.toByteArray();
	    	// Base64.DEFAULT wraps the output with line breaks.
	    	String strBase64 = Base64.encodeToString(ba, Base64.DEFAULT);
	    	
			content = content.replace("$[imageb64]", strBase64);
			content = content.replace("CustomerInfo", context.getResources().getString(R.string.customer));
			content = content.replace("P.IVA", context.getResources().getString(R.string.vat_number));
			content = content.replace("CodFiscale", context.getResources().getString(R.string.fiscal_code));
						
			// A missing customer field becomes an empty string, and a present one is trimmed
			// before it is inserted.
			content = content.replace("$cust_name_value", customer.getAsString("FirmName") == null ? "" : customer.getAsString("FirmName").trim());
			content = content.replace("$cust_address_value", customer.getAsString("Address") == null ? "" : customer.getAsString("Address").trim());
			content = content.replace("$cust_zip_code_value", customer.getAsString("ZipCode") == null ? "" : customer.getAsString("ZipCode").trim());
			content = content.replace("$cust_town_value", customer.getAsString("City") == null ? "" : customer.getAsString("City").trim());
			content = content.replace("$cust_prov_value", customer.getAsString("Province") == null ? "" : customer.getAsString("Province").trim());
			content = content.replace("$cust_country_value", customer.getAsString("Country") == null ? "" : customer.getAsString("Country").trim());
			content = content.replace("$cust_tel_value", customer.getAsString("Telephone") == null ? "" : customer.getAsString("Telephone").trim());
			content = content.replace("$cust_fax_value", customer.getAsString("Fax") == null ? "" : customer.getAsString("Fax").trim());
			content = content.replace("$cust_mail_value", customer.getAsString("Email") == null ? "" : customer.getAsString("Email").trim());
			content = content.replace("$cust_vat_nr_value", customer.getAsString("VatNumber") == null ? "" : customer.getAsString("VatNumber").trim());
			content = content.replace("$cust_fc_value", customer.getAsString("FiscalCode") == null ? "" : customer.getAsString("FiscalCode").trim());
			
			content = content.replace("BuyerText", context.getResources().getString(R.string.buyer));			
			content = content.replace("BuyerId", customer.getAsString("Code"));
			
			content = content.replace("PaymentCondition", context.getResources().getString(R.string.payment_condition));
			content = content.replace("$cust_payment_cond_value", customer.getAsString("PaymentConditions") == null ? "" : customer.getAsString("PaymentConditions"));
			
			// When the cursor is present, its first row supplies every destination value.
			if (destination != null)
			{			
				destination.moveToFirst();
				content = content.replace("DestTitle", context.getResources().getText(R.string.recipient));
				content = content.replace("DestinationAddress", context.getResources().getText(R.string.indirizzo));
		 		content = content.replace("DestinationVatNumber", context.getResources().getText(R.string.vat_number));
		 		content = content.replace("DestinationcodFiscale", context.getResources().getText(R.string.fiscal_code));
		 		
		 		content = content.replace("$dest_name_value", destination.getString(destination.getColumnIndex("Name")));
		 		// Joins the address parts, so Address A, ZipCode Z, City C, Province P and Country
		 		// N give "A, Z, C (P), N".
		 		content = content.replace("$dest_addr_value", destination.getString(destination.getColumnIndex("Address"))+", "+destination.getString(destination.getColumnIndex("ZipCode"))+", "+destination.getString(destination.getColumnIndex("City"))+" ("+destination.getString(destination.getColumnIndex("Province"))+"), "+destination.getString(destination.getColumnIndex("Country")));
		 		content = content.replace("$dest_tel_value", destination.getString(destination.getColumnIndex("Telephone")));
		 		content = content.replace("$dest_mail_value", destination.getString(destination.getColumnIndex("Email")));
		 		content = content.replace("$dest_vat_nr_value", destination.getString(destination.getColumnIndex("VatNumber")));
		 		content = content.replace("$dest_cod_fisc_value", destination.getString(destination.getColumnIndex("FiscalCode")));		 		
		 		// The cursor is closed here, once its last column has been read.
		 		destination.close();
	 			// Removing both comment markers makes the destination block visible; without a
	 			// destination the markers stay and the browser hides the block.
	 			content = content.replace("<!--START_DESTINATION_ZONE", "");
	 			content = content.replace("END_DESTINATION_ZONE-->", "");
			}
			
			// The resource flag preventivi switches the title between a quotation request and an
			// order request.
			content = content.replace("OrderRequest", context.getResources().getBoolean(R.bool.preventivi) ? context.getResources().getString(R.string.quotation_request) : context.getResources().getString(R.string.order_request) );
			content = content.replace("OrderId", context.getResources().getString(R.string.order_id));
			content = content.replace("$order_id_value", orderId);
			
			content = content.replace("VostroRif", context.getResources().getText(R.string.nr_rif_order));
			content = content.replace("$order_nr_rif", header.getAsString("NrRifOrder"));
			
			content = content.replace("Agente", context.getResources().getText(R.string.agent));
			// The agent is shown as the static id, name and surname, joined by single spaces.
			content = content.replace("$agent_value", AgentInfo.ID + " " + AgentInfo.NAME + " " + AgentInfo.SURNAME);
			
			content = content.replace("OrderDate", context.getResources().getText(R.string.date));
			// Reorders the stored date from year-month-day to day-month-year and leaves the time
			// part unchanged.
			content = content.replace("$date_value", Procedure.convertFormatDate(header.getAsString("Date"), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss"));
			
			content = content.replace("Codice", context.getResources().getText(R.string.code));
			content = content.replace("Articolo", context.getResources().getText(R.string.item));
			content = content.replace("ItemQty", context.getResources().getText(R.string.quantity));
			content = content.replace("PrzUVal", context.getResources().getText(R.string.price));
			content = content.replace("Sconti", context.getResources().getText(R.string.discounts));
			content = content.replace("TotalRowPrice", context.getResources().getText(R.string.total_price));
			
			double tot = 0, tot_qty = 0;
			
			String subContent = "";
			// The template must contain startLoop before endLoop, or substring throws; the text
			// between the two markers, with the markers stripped, is the template for one row.
			String templateDettaglio = content.substring(content.indexOf("<!--startLoop-->"), content.indexOf("<!--endLoop-->"));
			templateDettaglio = templateDettaglio.replace("<!--startLoop-->", "").replace("<!--endLoop-->", "");
			
			// elaborazione row dettaglio 
			for (ContentValues row: detail)
			{		
				// The totals add up the discounted row totals and the quantities as doubles, in
				// the same pass that builds the rows.
				tot += Procedure.doubleValueOf(row.getAsString("TotalPriceDisc"));				
				tot_qty += Procedure.doubleValueOf(row.getAsString("Qty"));
				
				double CanaleDiscount = Procedure.doubleValueOf(row.getAsString("CanaleDiscount"));
				double CanvassDiscount = Procedure.doubleValueOf(row.getAsString("CanvassDiscount"));
				double DiscountPromo = Procedure.doubleValueOf(row.getAsString("DiscountPromo"));
				double PalletDiscount = Procedure.doubleValueOf(row.getAsString("PalletDiscount"));
				double Discount1 = Procedure.doubleValueOf(row.getAsString("Discount1"));
				double Discount2 = Procedure.doubleValueOf(row.getAsString("Discount2"));
				double Discount3 = Procedure.doubleValueOf(row.getAsString("Discount3"));
				
				String rowSale = "";
				
				// A discount is shown when its feature flag is on and either zero discounts are
				// not hidden or the value is above zero; with hideZeroDiscounts true, a value of 0
				// is skipped and 5 appends " " plus the formatted 5 and "%".
				if (context.getResources().getBoolean(R.bool.seScontoCanale) && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(CanaleDiscount <= 0.0)) )
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(CanaleDiscount, false) + "%";	
				
				if (context.getResources().getBoolean(R.bool.seScontoCanvass) && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(CanvassDiscount <= 0.0)) )
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(CanvassDiscount, false) + "%";
				
				if (context.getResources().getBoolean(R.bool.seScontoCliente) && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(Discount1 <= 0.0)) )
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(Discount1, false) + "%";
				
				// The three integer settings hide a discount when they are non-zero, where the
				// flags above show one when they are true.
				if (context.getResources().getInteger(R.integer.sconto1_invisibile) == 0 && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(Discount1 <= 0.0)))
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(Discount1, false) + "%";
				
				if (context.getResources().getInteger(R.integer.sconto2_invisibile) == 0 && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(Discount2 <= 0.0)))
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(Discount2, false) + "%";
				
				if (context.getResources().getInteger(R.integer.sconto3_invisibile) == 0 && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(Discount3 <= 0.0)))
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(Discount3, false) + "%";
				
				if (context.getResources().getBoolean(R.bool.seScontoPromo) && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(DiscountPromo <= 0.0)) )
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(DiscountPromo, false) + "%";	
				
				if (context.getResources().getBoolean(R.bool.seScontoPallet) && (!context.getResources().getBoolean(R.bool.hideZeroDiscounts) || !(PalletDiscount <= 0.0)) )
					rowSale = rowSale + " " + Procedure.formatNumberDecimalAndThousand(PalletDiscount, false) + "%";	
				
				// Each row starts from a fresh copy of the row template, so no placeholder filled
				// for one row carries over to the next.
				String rowValue = templateDettaglio;				
				
				rowValue = rowValue.replace("$item_code_value", row.getAsString("ProductId"));				
				rowValue = rowValue.replace("$item_descr_value", row.getAsString("ProductDescr"));
				rowValue = rowValue.replace("$pcs_value", Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(row.getAsString("Qty")), false));				
				// An empty unit of measure falls back to the localized pieces label.
				rowValue = rowValue.replace("$pcs_text_row", (row.getAsString("UM").equals("") ? context.getResources().getText(R.string.pcs)  : row.getAsString("UM")));			
				rowValue = rowValue.replace("$price_value", Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(row.getAsString("Price")), true));				
				rowValue = rowValue.replace("$Discounts", rowSale );				
				rowValue = rowValue.replace("$total_row_price_value", Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(row.getAsString("TotalPriceDisc")), true));				
				subContent = subContent.concat(rowValue);
			}
			
			// The span from startLoop up to, but not including, endLoop is swapped for the
			// generated rows, so the endLoop marker stays in the output as an HTML comment; with
			// no detail rows the loop block simply disappears.
			content = content.replace(content.substring(content.indexOf("<!--startLoop-->"), content.indexOf("<!--endLoop-->")), subContent);
			
			content = content.replace("$message_text_value", context.getResources().getText(R.string.html_message));
			
			content = content.replace("TotalOrder", context.getResources().getText(R.string.total_order));
			// The order total is formatted with the same flag as the row prices, and the total
			// quantity with the same flag as the row quantities.
			content = content.replace("$total_order_value", Procedure.formatNumberDecimalAndThousand(tot, true));
			
			content = content.replace("TotalQty", context.getResources().getText(R.string.total_qta));
			content = content.replace("$total_qta_value", Procedure.formatNumberDecimalAndThousand(tot_qty, false));
			content = content.replace("$pcs_text_tot", context.getResources().getText(R.string.pcs));

			content = content.replace("Note", context.getResources().getText(R.string.notes));
			content = content.replace("$acc_notes_value", header.getAsString("Note"));

			content = content.replace("EstimatedDelivery", context.getResources().getText(R.string.estimated_delivery));
			content = content.replace("$estimated_delivery_value", header.getAsString("DeliveryDate"));
			
			content = content.replace("CustomerSign", context.getResources().getText(R.string.customer_sign));
						
			// The signature step runs after every label and value has been filled in.
			content = aggiungiFirmaOrdine(content, orderId);
			
			// The output file is named after the order id alone, so generating the same order
			// again targets the same file name.
			FileUtils.writeStringToFile(content, orderId + ".htm", context);
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}	
	
	/**
	 * Returns the HTML unchanged when no signature file exists, which leaves the signature block
	 * commented out; otherwise it uncomments the block and fills $[sign_image_b64] with the image.
	 */
	private static String aggiungiFirmaOrdine(String newHtmlToWrite, String orderId)
	{		
		// The signature image is looked up as sign<orderId>.png under the app's files folder.
		String firmaPathFile = SharedData.filesDir + SharedData.appName + File.separator + "sign" + orderId + ".png";
		
		if(!(new File(firmaPathFile)).exists())
			return newHtmlToWrite;
		
		newHtmlToWrite = newHtmlToWrite.replace("<!--INIT_SIGN", "");
		newHtmlToWrite = newHtmlToWrite.replace("END_SIGN-->", "");

		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 keeps the alpha channel when the signature is decoded, so transparent areas
		// stay transparent in the PNG that is compressed again.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(firmaPathFile, options);
	
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
		byte[] ba = bao.toByteArray();
		// Uses the same base64 encoding as the icon in elaborate, line breaks included.
		String strBase64 = Base64.encodeToString(ba, Base64.DEFAULT);
		
		newHtmlToWrite = newHtmlToWrite.replace("$[sign_image_b64]", strBase64);
		
		return newHtmlToWrite;
	}


}
