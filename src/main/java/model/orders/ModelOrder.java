package model.orders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import it.weblink.dbmanager.DataBaseHelper;

public class ModelOrder {
	/**
	 * Marks the order as sent, then sets New to 0 on its customer and its destination.
	 */
	public static void setOrderSent(Context ctx, String idOrder) {
		DataBaseHelper db2 = new DataBaseHelper(ctx, "Ordini.sqlite");
		String[] from1 = {"CustomerId", "DestinationId"};
		db2.open();
		Cursor c2 = db2.select("TestataOrdini", from1, "OrderId = " + DatabaseUtils.sqlEscapeString(String.valueOf(idOrder)), null, null, null);
		// The order row is expected to exist. Its customer and destination ids are read before the
		// update so the second database can be updated.
		c2.moveToFirst();
		String customerID  = c2.getString(0);
		String destinationID  = c2.getString(1);
		ContentValues values = new ContentValues();
		values.put("Sent", 1);
		db2.update(values, "TestataOrdini", "OrderId = " + DatabaseUtils.sqlEscapeString(String.valueOf(idOrder)));
		db2.close();

		// setto il campo NEW a falso nella tabella del cliente e destination
		values = new ContentValues();
		values.put("New", 0);
		db2 = new DataBaseHelper(ctx, "customers");
		db2.open();
		db2.update(values, "Customers", "Code = " + DatabaseUtils.sqlEscapeString(String.valueOf(customerID)));
		db2.update(values, "Destinations", "DestinationId = " + DatabaseUtils.sqlEscapeString(String.valueOf(destinationID)));
		db2.close();
	}
}
