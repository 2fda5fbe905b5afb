/*
 * Loads one order's header record and its detail records from the orders SQLite database, plus any
 * customer and destination flagged New=1 from the customers database, and writes them as a
 * semicolon-separated file named after the order id. generate picks the column layout from the
 * application's package name. There are two fixed package cases and a default, and each is built
 * by its own builder. The builders double embedded quotes, collect fields in positional lists and
 * hand them to generateCsv. generateCsv emits lines tagged "header", "row", "customer" and
 * "destination", calling format on every field, and then passes the text to FileUtils. The boolean
 * result only reports whether that write returned a non-empty path.
 */
package it.weblink.ordini.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.weblink.Utils.FileUtils;
import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.AgentInfo;

import java.util.ArrayList;

public class CsvGenerator {
	
	/**
	 * Both databases are opened, read and closed here before any text is built, so the builders
	 * work only on ContentValues copies of the rows. The result is whatever the chosen builder
	 * returns, which in turn is generateCsv's write outcome.
	 */
	public static boolean generate(Context context, String orderId)
	{
		boolean result = false;
		
		DataBaseHelper dbOrders = new DataBaseHelper(context, "Ordini.sqlite");
		dbOrders.open();
		
		// The order id is spliced into a single-quoted SQL literal after sqlEscape doubles its
		// apostrophes, so an id like O'1 becomes the literal 'O''1'. The detail query below uses
		// the same pattern.
		Cursor orderHead = dbOrders.select("TestataOrdini", new String[] { "*" }, "OrderId = '"+sqlEscape(orderId)+"'", null, null, null);
		ContentValues testata = Procedure.cursorToContentValues(orderHead); //testata ordine
		
		Cursor orderDetail = dbOrders.select("DettaglioOrdini", new String[] { "*" }, "OrderId = '"+sqlEscape(orderId)+"'", null, null, null);
		ArrayList<ContentValues> dettaglio = Procedure.cursorToContentValuesArray(orderDetail); //dettaglio ordine
		
		// The orders helper is closed before the customers helper is opened, so only one database
		// is open at a time.
		dbOrders.close();
		
		ContentValues newCustomer = null;
		ContentValues newDestination = null;
		
		DataBaseHelper dbCustomers = new DataBaseHelper(context, "customers");
		dbCustomers.open();
		
		// Only customers still flagged New=1 are exported. If no row matches, newCustomer stays
		// null and no customer line is written. The CustomerId taken from the header must be
		// present for the lookup to target that customer.
		Cursor c = dbCustomers.select("Customers", new String[] { "*" }, "Code ='"+sqlEscape(testata.getAsString("CustomerId"))+"' AND New=1", null, null, null);
		if (c.moveToFirst())
		{	
			newCustomer = Procedure.cursorToContentValues(c); //nuovo cliente
		}
		
		// A destination counts only when both CustomerId and DestinationId match and it is flagged
		// New=1. The cursor variable is reused from the customer query.
		c = dbCustomers.select("Destinations", new String[] { "*" }, "CustomerId ='"+sqlEscape(testata.getAsString("CustomerId"))+"' AND DestinationId='"+sqlEscape(testata.getAsString("DestinationId"))+"' AND New=1", null, null, null);
		if (c.moveToFirst())
		{	
			newDestination = Procedure.cursorToContentValues(c); //nuova destinazione
		}
		
		dbCustomers.close();
	
		// The same code produces different file layouts depending on the installed package name.
		// Any package other than the two listed cases falls to the default layout.
		switch(context.getPackageName())
		{
			case "it.weblink.editricesanpaolo":		
				result = generaCSVSanPaolo(context, testata, dettaglio);
				break;
			case "it.weblink.ferribiella":
				result = generaCSVFerribiella(context, testata, dettaglio, newCustomer, newDestination);
				break;
			default:
				result = generaCSVDefault(context, testata, dettaglio, newCustomer, newDestination);
				break;
		}
		

		return result;
	}
	
	//raddoppia gli apici per l'uso in un letterale SQL
	private static String sqlEscape(String value)
	{
		// Only apostrophes are doubled here. A null value comes back as null, and when it is
		// concatenated into the WHERE text it appears as the word null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	private static boolean generaCSVSanPaolo(Context context, ContentValues testata, ArrayList<ContentValues> dettaglio)
	{
		// Header fields are positional, so adding, removing or reordering one shifts every later
		// column for whoever reads the file. This layout has 14 fields. Each column read through
		// getAsString(...).replaceAll must be non-null, because replaceAll is called on the
		// result.
		ArrayList<String> headerRecords = new ArrayList<String>();
		
		//parametri testata ordine
		headerRecords.add(testata.getAsString("OrderId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("CustomerId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("DestinationId").replaceAll("\"", "\"\""));
		headerRecords.add(AgentInfo.CODE.replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("CurrencyId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("PriceListId").replaceAll("\"", "\"\""));
		// The empty strings hold fixed column slots. Through format each one is written as two
		// adjacent quote characters.
		headerRecords.add("");
		// Date is copied exactly as stored, with no quote doubling or format change. DeliveryDate
		// and DataReso are reparsed from dd-MM-yyyy into yyyy-MM-dd with a fixed 00:00:00 time
		// appended.
		headerRecords.add(testata.getAsString("Date"));
		headerRecords.add(Procedure.convertFormatDate(testata.getAsString("DeliveryDate"), "dd-MM-yyyy", "yyyy-MM-dd 00:00:00"));
		headerRecords.add(testata.getAsString("CartType").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("Note").replaceAll("\"", "\"\""));
		headerRecords.add("");
		
		headerRecords.add(testata.getAsString("NrRifOrder").replaceAll("\"", "\"\""));
		headerRecords.add(Procedure.convertFormatDate(testata.getAsString("DataReso"), "dd-MM-yyyy", "yyyy-MM-dd 00:00:00"));
			
		// Detail values are held as Object so the numeric columns keep whatever type doubleValueOf
		// returns. format writes Double values bare and strings quoted. Each row here has 10
		// columns, including Discount3 and CanaleDiscount.
		ArrayList<ArrayList<Object>> detailRecords = new ArrayList<>();
		
		for (int i =0; i<dettaglio.size() ;i++)
		{
			ArrayList<Object> riga = new ArrayList<>();
			
			//parametri dettaglio ordine
			riga.add(dettaglio.get(i).getAsString("OrderId").replaceAll("\"", "\"\""));
			riga.add(dettaglio.get(i).getAsString("ProductId").replaceAll("\"", "\"\""));		
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Qty")));
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Price")));
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Discount1")));	
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("DiscountPromo")));		
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Discount3")));						
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("CanaleDiscount")));	
			riga.add(dettaglio.get(i).getAsString("Note").replaceAll("\"", "\"\""));	
			riga.add(dettaglio.get(i).getAsString("GiftId").replaceAll("\"", "\"\""));	
			
			detailRecords.add(riga);
		}	
		
		// This layout passes null for both extra records, so no customer or destination line is
		// written even when new ones were found.
		return generateCsv(context, testata.getAsString("OrderId"), headerRecords, detailRecords, null, null);
	}
	
	private static boolean generaCSVFerribiella(Context context, ContentValues testata, ArrayList<ContentValues> dettaglio, ContentValues newCustomer, ContentValues newDestination)
	{
		// This header has 13 fields and no DataReso column. Date is written twice from the same
		// stored yyyy-MM-dd HH:mm:ss value, first as dd-MM-yyyy HH:mm:ss and then as the short
		// dd-MM-yy form.
		ArrayList<String> headerRecords = new ArrayList<String>();
		
		//parametri testata ordine
		headerRecords.add(testata.getAsString("OrderId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("CustomerId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("DestinationId").replaceAll("\"", "\"\""));
		headerRecords.add(AgentInfo.CODE.replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("CurrencyId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("PriceListId").replaceAll("\"", "\"\""));
		headerRecords.add("");
		headerRecords.add(Procedure.convertFormatDate(testata.getAsString("Date"), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss"));
		headerRecords.add(Procedure.convertFormatDate(testata.getAsString("Date"), "yyyy-MM-dd HH:mm:ss", "dd-MM-yy"));
		headerRecords.add(testata.getAsString("CartType").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("Note").replaceAll("\"", "\"\""));
		headerRecords.add("");
		headerRecords.add(testata.getAsString("NrRifOrder").replaceAll("\"", "\"\""));
			
		ArrayList<ArrayList<Object>> detailRecords = new ArrayList<>();
		
		// Each detail row here has 9 columns. It has no Discount3 or CanaleDiscount, and it ends
		// with the row's own PriceListId.
		for (int i =0; i<dettaglio.size() ;i++)
		{
			ArrayList<Object> riga = new ArrayList<>();
			
			//parametri dettaglio ordine
			riga.add(dettaglio.get(i).getAsString("OrderId").replaceAll("\"", "\"\""));
			riga.add(dettaglio.get(i).getAsString("ProductId").replaceAll("\"", "\"\""));		
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Qty")));
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Price")));
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Discount1")));	
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("DiscountPromo")));			
			riga.add(dettaglio.get(i).getAsString("Note").replaceAll("\"", "\"\""));	
			riga.add(dettaglio.get(i).getAsString("GiftId").replaceAll("\"", "\"\""));		
			riga.add(dettaglio.get(i).getAsString("PriceListId").replaceAll("\"", "\"\""));	
			
			detailRecords.add(riga);
		}	
		
		ArrayList<String> newCustomerRecords = null;
		ArrayList<String> newDestinationRecords = null;
		
		// The customer record has 17 fields. The agent's CODE goes in the 14th slot and the
		// agent's ID goes last. Every customer column listed must be non-null for replaceAll to
		// run.
		if (newCustomer != null)
		{
			newCustomerRecords = new ArrayList<String>();
			newCustomerRecords.add(newCustomer.getAsString("Code").replaceAll("\"", "\"\"")); //id cliente
			newCustomerRecords.add(newCustomer.getAsString("VatNumber").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("FiscalCode").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Iban").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("FirmName").replaceAll("\"", "\"\"")); //ragione sociale
			newCustomerRecords.add(newCustomer.getAsString("Address").replaceAll("\"", "\"\"")); //indirizzo
			newCustomerRecords.add(newCustomer.getAsString("ZipCode").replaceAll("\"", "\"\"")); //cap
			newCustomerRecords.add(newCustomer.getAsString("City").replaceAll("\"", "\"\"")); //città
			newCustomerRecords.add(newCustomer.getAsString("Province").replaceAll("\"", "\"\"")); //provincia
			newCustomerRecords.add(newCustomer.getAsString("Country").replaceAll("\"", "\"\"")); //nazione
			newCustomerRecords.add(newCustomer.getAsString("Telephone").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Fax").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Email").replaceAll("\"", "\"\""));
			newCustomerRecords.add(AgentInfo.CODE.replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("PriceList").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("PaymentConditions").replaceAll("\"", "\"\""));
			newCustomerRecords.add(AgentInfo.ID.replaceAll("\"", "\"\""));
		}	

		// The destination record has 9 fields, with Province placed last after Telephone. This
		// differs from the customer record, where Province comes before Country.
		if (newDestination != null)
		{
			newDestinationRecords = new ArrayList<String>();
			newDestinationRecords.add(newDestination.getAsString("CustomerId").replaceAll("\"", "\"\"")); //id cliente
			newDestinationRecords.add(newDestination.getAsString("DestinationId").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Name").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Address").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("City").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("ZipCode").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Country").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Telephone").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Province").replaceAll("\"", "\"\""));
		}	
		
		return generateCsv(context, testata.getAsString("OrderId"), headerRecords, detailRecords, newCustomerRecords, newDestinationRecords);
	}
	
	private static boolean generaCSVDefault(Context context, ContentValues testata, ArrayList<ContentValues> dettaglio, ContentValues newCustomer, ContentValues newDestination)
	{
		// The extra records are built before the header here, but the order of construction has no
		// effect on the output. generateCsv always writes header, then rows, then customer, then
		// destination.
		ArrayList<String> newCustomerRecords = null;
		ArrayList<String> newDestinationRecords = null;
		
				
		if (newCustomer != null)
		{
			newCustomerRecords = new ArrayList<String>();
			newCustomerRecords.add(newCustomer.getAsString("Code").replaceAll("\"", "\"\"")); //id cliente
			newCustomerRecords.add(newCustomer.getAsString("VatNumber").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("FiscalCode").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Iban").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("FirmName").replaceAll("\"", "\"\"")); //ragione sociale
			newCustomerRecords.add(newCustomer.getAsString("Address").replaceAll("\"", "\"\"")); //indirizzo
			newCustomerRecords.add(newCustomer.getAsString("ZipCode").replaceAll("\"", "\"\"")); //cap
			newCustomerRecords.add(newCustomer.getAsString("City").replaceAll("\"", "\"\"")); //città
			newCustomerRecords.add(newCustomer.getAsString("Province").replaceAll("\"", "\"\"")); //provincia
			newCustomerRecords.add(newCustomer.getAsString("Country").replaceAll("\"", "\"\"")); //nazione
			newCustomerRecords.add(newCustomer.getAsString("Telephone").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Fax").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Email").replaceAll("\"", "\"\""));
			newCustomerRecords.add(AgentInfo.CODE.replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("PriceList").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("PaymentConditions").replaceAll("\"", "\"\""));
			// This layout's customer record has 20 fields. The three customer discounts are
			// inserted between PaymentConditions and the agent ID, so ID moves from the 17th slot
			// to the 20th.
			newCustomerRecords.add(newCustomer.getAsString("Discount1").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Discount2").replaceAll("\"", "\"\""));
			newCustomerRecords.add(newCustomer.getAsString("Discount3").replaceAll("\"", "\"\""));
			newCustomerRecords.add(AgentInfo.ID.replaceAll("\"", "\"\""));
		}	

		if (newDestination != null)
		{
			newDestinationRecords = new ArrayList<String>();
			newDestinationRecords.add(newDestination.getAsString("CustomerId").replaceAll("\"", "\"\"")); //id cliente
			newDestinationRecords.add(newDestination.getAsString("DestinationId").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Name").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Address").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("City").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("ZipCode").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Country").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Telephone").replaceAll("\"", "\"\""));
			newDestinationRecords.add(newDestination.getAsString("Province").replaceAll("\"", "\"\""));
		}	
		
		ArrayList<String> headerRecords = new ArrayList<String>();
		
		// StockNote is the only header column checked for null. A missing value becomes an empty
		// field instead of reaching replaceAll.
		String stockNote = "";
		if (testata.getAsString("StockNote") != null)
		{
			stockNote = testata.getAsString("StockNote").replaceAll("\"", "\"\""); 
		}

		//parametri testata ordine
		headerRecords.add(testata.getAsString("OrderId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("CustomerId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("DestinationId").replaceAll("\"", "\"\""));
		headerRecords.add(AgentInfo.CODE.replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("CurrencyId").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("PriceListId").replaceAll("\"", "\"\""));
		headerRecords.add("");
		// Date is converted from yyyy-MM-dd HH:mm:ss to dd-MM-yyyy HH:mm:ss. DeliveryDate, unlike
		// in the first layout, is written as stored with only its quotes doubled.
		headerRecords.add(Procedure.convertFormatDate(testata.getAsString("Date"), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss"));
		headerRecords.add(testata.getAsString("DeliveryDate").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("CartType").replaceAll("\"", "\"\""));
		headerRecords.add(testata.getAsString("Note").replaceAll("\"", "\"\""));
		headerRecords.add(stockNote);
		headerRecords.add(testata.getAsString("NrRifOrder").replaceAll("\"", "\"\""));
			
		// Each detail row here has 9 columns with all three discounts, Discount1 to Discount3, and
		// no price-list column.
		ArrayList<ArrayList<Object>> detailRecords = new ArrayList<ArrayList<Object>>();
		
		for (int i =0; i<dettaglio.size() ;i++)
		{
			ArrayList<Object> riga = new ArrayList<>();
			
			//parametri dettaglio ordine
			riga.add(dettaglio.get(i).getAsString("OrderId").replaceAll("\"", "\"\""));
			riga.add(dettaglio.get(i).getAsString("ProductId").replaceAll("\"", "\"\""));		
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Qty")));
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Price")));
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Discount1")));
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Discount2")));		
			riga.add(Procedure.doubleValueOf(dettaglio.get(i).getAsString("Discount3")));			
			riga.add(dettaglio.get(i).getAsString("Note").replaceAll("\"", "\"\""));	
			riga.add(dettaglio.get(i).getAsString("GiftId").replaceAll("\"", "\"\""));	
			
			detailRecords.add(riga);
		}	
		
		return generateCsv(context, testata.getAsString("OrderId"), headerRecords, detailRecords, newCustomerRecords, newDestinationRecords);
	}
	
	/**
	 * The text is built by repeated concatenation in a fixed order: one header line, one line per
	 * detail row, a blank line, then the customer and destination lines if present. For example, a
	 * header list of A and B becomes "header";"A";"B" followed by a newline.
	 */
	private static boolean generateCsv(Context context, String orderId, ArrayList<String> headerRows, ArrayList<ArrayList<Object>> detailRows, ArrayList<String> newCustomer, ArrayList<String> newDestination)
	{
		String csvString = "\"header\";";
		
		for (int i =0; i<headerRows.size() ;i++)
		{
			// Each field passes through format, which wraps strings in quotes but does not escape
			// them. The callers must already have doubled any inner quotes.
			csvString = csvString.concat(format(headerRows.get(i)));
			
			// The separator goes only between fields, so no line ends with a semicolon. An empty
			// list leaves just the tag and its trailing separator.
			if (i < headerRows.size()-1)
			{
				csvString = csvString.concat(";");
			}

		}
		csvString = csvString.concat("\n");
		
		for (int i =0; i<detailRows.size() ;i++)
		{
			ArrayList<Object> array =  detailRows.get(i);
			
			// The tag literal carries its own quotes and separator, so the first field follows it
			// directly.
			csvString = csvString.concat("\"row\";");
			
			for (int j =0; j<array.size() ;j++)
			{
				csvString = csvString.concat(format(array.get(j)));
				
				if (j < array.size()-1)
				{
					csvString = csvString.concat(";");
				}
			}
			csvString = csvString.concat("\n");
		}
		
		// This blank line is written even when there are no detail rows. It separates the order
		// block from the optional customer and destination lines.
		csvString = csvString.concat("\n");
		
		// A null list means no new customer, and the whole line is skipped. A non-null but empty
		// list would still write the tag.
		if (newCustomer != null)
		{
			csvString = csvString.concat("\"customer\";");
			
			for (int i =0; i<newCustomer.size() ;i++)
			{
				csvString = csvString.concat(format(newCustomer.get(i)));
				
				if (i < newCustomer.size()-1)
				{
					csvString = csvString.concat(";");
				}

			}
			csvString = csvString.concat("\n");
		}
				
		// The destination line, when present, always comes after the customer line. It is written
		// whether or not a customer line exists.
		if (newDestination != null)
		{			
			csvString = csvString.concat("\"destination\";");
			
			for (int i =0; i<newDestination.size() ;i++)
			{
				csvString = csvString.concat(format(newDestination.get(i)));
				
				if (i < newDestination.size()-1)
				{
					csvString = csvString.concat(";");
				}

			}
			csvString = csvString.concat("\n");
		}
		
		// The file name depends only on the order id, so the same order always maps to the same
		// name.
		String csvFileName = orderId+".csv";
		String filePath = FileUtils.writeStringToFile(csvString, csvFileName, context);
		
		// Success is judged only by FileUtils returning a non-empty path. An empty string is
		// treated as a failed write and reported as false.
		if (!filePath.equals(""))
		{
			return true;
		}
		else
		{			
			return false;
		}
		
	}

	/**
	 * Strings are wrapped in double quotes; the field builders have already doubled inner quotes,
	 * so a"b arrives as a""b and is written "a""b". Double,
	 * Float, Integer and Long are written unquoted via String.valueOf, e.g. 2.5 becomes 2.5. Any
	 * other type, null included, becomes an empty field.
	 */
	private static String format(final Object value) {
		String csvString;
		if (value instanceof String) {
			csvString = "\"" + value.toString() + "\"";
		} else if (value instanceof Double) {
			csvString = String.valueOf((Double) value);
		} else if (value instanceof Float) {
			csvString = String.valueOf((Float) value);
		} else if (value instanceof Integer) {
			csvString = String.valueOf((Integer) value);
		} else if (value instanceof Long) {
			csvString = String.valueOf((Long) value);
		} else {
			csvString = "";
		}
		return csvString;
	}
}
