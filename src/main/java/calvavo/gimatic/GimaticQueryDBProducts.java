/*
 * Wraps one SQLite file, opened at construction, and returns rows of its Products table as a
 * JSONArray of {code, description, price} string objects, the shape GimaticPrezziAdapter reads.
 * Callers query, then call close. close sets db to null, so any query after it fails with a
 * NullPointerException.
 */
package calvavo.gimatic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GimaticQueryDBProducts {
	SQLiteDatabase db;
	Context ctx;
	
	public GimaticQueryDBProducts(Context ctx, String path){
		// openOrCreateDatabase creates an empty file when none exists at path. Querying Products
		// in that file then throws, because the table is absent.
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		this.ctx = ctx;
	}
	
	public void close(){
		db.close();
		db = null;
	}

	public JSONArray getProduct(String code){
		JSONArray arr = new JSONArray();

		String tbl = "Products";
		String[] cols = {"Code","Description","Price"};
		String wc = "Code=?";
		// The code is passed as a bound argument and compared for exact equality.
		String[] args = {String.valueOf(code)};

		Cursor cursor = db.query(false, tbl, cols, wc, args, null, null, null, null);
		
		// No matching rows gives an empty array, not null.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			do{
				try{
					JSONObject tmp = new JSONObject();
					tmp.accumulate("code",cursor.getString(0));
					tmp.accumulate("description",cursor.getString(1));
					tmp.accumulate("price",cursor.getString(2));
					arr.put(tmp);
				} catch (JSONException e) {
					// A JSONException ends the loop and returns null instead of the partial array.
					return null;
				}
			}while(cursor.moveToNext());
		}
		cursor.close();

		return arr;
	}
	
	public JSONArray getProducts(String text){
		JSONArray arr = new JSONArray();

		String tbl = "Products";
		String[] cols = {"Code","Description","Price"};
		String wc = "Description" + " LIKE ? OR " + "Code" + " LIKE ?";
		// Matches the text anywhere in Description or Code. Example: "vite" becomes "%vite%". A %
		// or _ typed by the user also acts as a wildcard.
		String pattern = "%" + text + "%";
		String[] args = {pattern, pattern};
		
		Cursor cursor = db.query(false, tbl, cols, wc, args, null, null, null, null);
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			do{
				try{
					JSONObject tmp = new JSONObject();
					tmp.accumulate("code",cursor.getString(0));
					tmp.accumulate("description",cursor.getString(1));
					tmp.accumulate("price",cursor.getString(2));
					arr.put(tmp);
				} catch (JSONException e) {
					return null;
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return arr;
	}	
}
