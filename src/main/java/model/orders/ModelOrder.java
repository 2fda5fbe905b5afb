/*
 * Marks an order as sent and clears the New flag on its customer and destination. The customer and
 * destination ids are read from the order header first, because the updates in the customers
 * database need them.
 */
package model.orders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import it.weblink.dbmanager.DataBaseHelper;

public class ModelOrder {
	public static void setOrderSent(Context ctx, String idOrder) {
		DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
		String[] columns = {"CustomerId", "DestinationId"};
		db.open();
		Cursor c = db.select("TestataOrdini", columns, "OrderId = " + DatabaseUtils.sqlEscapeString(String.valueOf(idOrder)), null, null, null);
		// Expects a TestataOrdini row for idOrder; with none, the getString calls below have no
		// row to read.
		c.moveToFirst();
		String customerID  = c.getString(0);
		String destinationID  = c.getString(1);
		ContentValues values = new ContentValues();
		values.put("Sent", 1);
		db.update(values, "TestataOrdini", "OrderId = " + DatabaseUtils.sqlEscapeString(String.valueOf(idOrder)));
		db.close();

		// setto il campo NEW a falso nella tabella del cliente e destination
		values = new ContentValues();
		values.put("New", 0);
		db = new DataBaseHelper(ctx, "customers");
		db.open();
		db.update(values, "Customers", "Code = " + DatabaseUtils.sqlEscapeString(String.valueOf(customerID)));
		db.update(values, "Destinations", "DestinationId = " + DatabaseUtils.sqlEscapeString(String.valueOf(destinationID)));
		db.close();
	}
}
