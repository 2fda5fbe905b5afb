/*
 * Wraps one writable database opened through SettingsDBManager and reads or writes its tables:
 * per-page PDF text in testiPDF, a single login row with id 1, key/value pairs in settings, and
 * bookmarks. The text searches split the query on spaces and join one LIKE test per word with OR.
 * ricercaNellePagineDami instead searches a separate dami.sqlite database and returns a cursor
 * that owns that database. The constructor opens the shared database and close releases it and
 * nulls the field, so every other method must be called between the two.
 */
package it.weblink.dbmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

import it.weblink.Utils.Procedure;

import java.util.ArrayList;

public class BookmarkTextSearchLoginDBManager {
	
	/**
	 * Opened once in the constructor and shared by all methods; set to null by close.
	 */
	SQLiteDatabase db;
	Context ctx;
	
	public BookmarkTextSearchLoginDBManager(Context c)
	{
		SettingsDBManager dbA = new SettingsDBManager(c);
		this.db = dbA.getWritableDatabase();
		this.ctx = c;
	}
	
	public void close()
	{
		db.close();
		db = null;
	}
	
	/**
	 * Upserts one page's text. It looks for rows with the same page number and catalog and updates
	 * the text when exactly one exists; with any other count, including zero, it inserts a new
	 * row.
	 */
	public void inserisciTesto(int numPagina, String catalogo, String testo)
	{
		Cursor k = db.query(false, "testiPDF", new String[] {"num_pagina"}, "num_pagina = " + numPagina + " AND catalogo = ?", new String[] {catalogo}, null, null, null, null);
		String sql = "";
		Object[] args;
		if (k.getCount() == 1)
		{
			sql = "UPDATE testiPDF SET testo = ? WHERE num_pagina = " + numPagina + " AND catalogo = ?";
			args = new Object[] {testo, catalogo};
		}
		else
		{
			sql = "INSERT INTO testiPDF (num_pagina, catalogo, testo) VALUES (" + numPagina + ", ?, ?)";
			args = new Object[] {catalogo, testo};
		}
		db.execSQL(sql, args);
		k.close();
	}
	
	public String[] ricercaNellePagine(String testo, String catalogo)
	{
		// Single quotes are doubled so each word can sit inside a quoted LIKE pattern. Splitting
		// is on single spaces, so two spaces in a row yield an empty word whose pattern %% matches
		// any non-null text.
		String[] spl = testo.replaceAll("'", "''").split(" ");
		String where = "";
		// Example: the text "rosso blu" in catalog X builds (testo LIKE '%rosso%' OR testo LIKE
		// '%blu%') AND catalogo = 'X'.
		for (int i = 0; i < spl.length; i++)
		{
			if (i == 0)
			{
				where = where + "(testo LIKE '%" + spl[i] + "%'";
			}
			else
			{
				where = where + " OR testo LIKE '%" + spl[i] + "%'";
			}
		}
		where = where + ") AND catalogo = '" + catalogo + "'";	
		
		// Matching page numbers come back sorted by num_pagina and are read as strings.
		Cursor k = db.query(false, "testiPDF", new String[] {"num_pagina"}, where, null, null, null, "num_pagina", null);
		// Stays null when nothing matches, so callers get null rather than an empty array.
		String[] res = null;
		
		if (k.moveToFirst())
		{
			res = new String[k.getCount()];
			int i = 0;
			do
			{
				res[i++] = k.getString(0);
			}while(k.moveToNext());
		}
		k.close();
		while(!k.isClosed()){}
		
		return res;
	}
	
	/**
	 * Uses the same word splitting as ricercaNellePagine, but matches each word against both
	 * CODICE and DESCRIZIONE in DAMIINDEX; the catalogo argument is not used.
	 */
	public Cursor ricercaNellePagineDami(String testo, String catalogo)
	{
		String[] spl = testo.replaceAll("'", "''").split(" ");
		String where = "";
		for (int i = 0; i < spl.length; i++)
		{
			if (i == 0)
			{
				where = where + "(CODICE LIKE '%" + spl[i] + "%' OR DESCRIZIONE LIKE '%" + spl[i] + "%'";
			}
			else
			{
				where = where + " OR CODICE LIKE '%" + spl[i] + "%' OR DESCRIZIONE LIKE '%" + spl[i] + "%'";
			}
		}
		where = where + ")";	
		
		final DataBaseHelper dbHelper = new DataBaseHelper(ctx, "dami.sqlite");
		dbHelper.open();
		
		// The SQLite full-text snippet function marks matched terms with square brackets and
		// elided text with three dots. Rows are ordered by PAGINA cast to an integer, so page 10
		// comes after page 9 rather than after page 1.
		String[] columns = {"CODICE", "CLASSE", "snippet(DAMIINDEX, '[', ']', '...' )", "DESCRIZIONE", "PAGINA", "SOTTOCLASSE"};
		Cursor results = dbHelper.select("DAMIINDEX", columns, where, null, null, "CAST (PAGINA AS int)");
		// Il database resta aperto finche' il chiamante legge il cursore: chiuderlo chiude anche il database
		return new CursorWrapper(results) {
			@Override
			public void close() {
				super.close();
				dbHelper.close();
			}
		};
	}
	
	/**
	 * Returns, for each matching page in page order, a short excerpt around the whole search text,
	 * with that text wrapped in square brackets.
	 */
	public String[] snippetNellePagine(String testo, String catalogo)
	{
		String[] spl = testo.replaceAll("'", "''").split(" ");
		String where = "";
		for (int i = 0; i < spl.length; i++)
		{
			if (i == 0)
			{
				where = where + "(testo LIKE '%" + spl[i] + "%'";
			}
			else
			{
				where = where + " OR testo LIKE '%" + spl[i] + "%'";
			}
		}
		where = where + ") AND catalogo = '" + catalogo + "'";	
		
		Cursor k = db.query(false, "testiPDF", new String[] {"testo"}, where, null, null, null, "num_pagina", null);
		String[] res = null;
		
		if (k.moveToFirst())
		{
			res = new String[k.getCount()];
			int i = 0;
			do
			{
				res[i] = k.getString(0);
				// The excerpt is centred on the full search string, not on the single words the
				// query matched.
				int inizio = res[i].indexOf(testo);
				// Fino a 20 caratteri di contesto prima e dopo il testo trovato
				int min;
		    	if (inizio - 20 < 0)
		    		min = 0;
		    	else
		    		min = inizio - 20;
		    	
		    	int fine = 0;
		    	if (inizio + 20 + testo.length() > res[i].length())
		    		fine = res[i].length();
		    	else
		    		fine = inizio + 20 + testo.length();
		    	
		    	// Example: text of length 5 found at index 50 in a 200-character page gives min 30
		    	// and fine 75, so characters 30 to 74 are kept. Both ellipses are then added.
		    	res[i] = res[i].substring(min, fine);
		    	res[i] = res[i].replace(testo, "[" + testo + "]");
		    	
		    	if (min > 0)
		    		res[i] = "... " + res[i];
		    	// The trailing ellipsis is added only when the excerpt stops before the end of the
		    	// page; the leading one only when it starts after index 0.
		    	if (fine == inizio + 20 + testo.length())
		    		res[i] += " ...";
		    	i++;
			}while(k.moveToNext());
		}
		k.close();
		while(!k.isClosed()){}
		
		return res;
	}
		
	/**
	 * Overwrites the single login row with id 1, doubling quotes so the strings fit the quoted
	 * literals. The row must already exist, because an UPDATE creates nothing.
	 */
	public void salvaLogin(String username, String password, int livello)
	{
		username = username.replaceAll("'", "''");
		password = password.replaceAll("'", "''");
		String sql = "UPDATE login SET username = '" + username + "', password = '" + password + "', livello = " + livello + " WHERE id = 1";
		db.execSQL(sql);
	}
	
	/**
	 * Blanks the login row instead of deleting it, so the getters below still find row 1.
	 */
	public void cancellaLogin()
	{
		String sql = "UPDATE login SET username = '', password = '', livello = 0 WHERE id = 1";
		db.execSQL(sql);
	}
	
	/**
	 * The login getters read row 1 and assume it exists.
	 */
	public String getUsername()
	{
		Cursor k = db.query(false, "login", new String[] {"username"}, "id=1", null, null, null, null, null);
		k.moveToFirst();
		String app = k.getString(0);
		k.close();
		return app;
	}
	
	public String getPassword()
	{
		Cursor k = db.query(false, "login", new String[] {"password"}, "id=1", null, null, null, null, null);
		k.moveToFirst();
		String app = k.getString(0);
		k.close();
		return app;
	}
	
	public int getLivelloLogin()
	{
		Cursor k = db.query(false, "login", new String[] {"livello"}, "id=1", null, null, null, null, null);
		k.moveToFirst();
		int app = k.getInt(0);
		k.close();
		return app;
	}
	
	/**
	 * Returns the stored date string of the products database. DBDownloader treats an empty value
	 * as a reason to download.
	 */
	public String getDateDBProducts()
	{
		Cursor k = db.query(false, "settings", new String[] {"valore"}, "chiave='db_product_date'", null, null, null, null, null);
		// Leggo la data
		k.moveToFirst();
		String app = k.getString(0);
		k.close();
		return app;
	}
	
	public String getDateDBCustomers()
	{
		Cursor k = db.query(false, "settings", new String[] {"valore"}, "chiave='db_customer_date'", null, null, null, null, null);
		// Leggo la data
		k.moveToFirst();
		String app = k.getString(0);
		k.close();
		return app;
	}
	
	public String getDateJSON()
	{
		Cursor k = db.query(false, "settings", new String[] {"valore"}, "chiave='json_date'", null, null, null, null, null);
		// Leggo la data
		k.moveToFirst();
		String app = k.getString(0);
		k.close();
		return app;
	}
	
	/**
	 * Reads a settings value by key and parses it as an int; setColors stores the components under
	 * the keys red, green and blue.
	 */
	public int getColor(String chiave)
	{
		Cursor k = db.query(false, "settings", new String[] {"valore"}, "chiave = ?", new String[] {chiave}, null, null, null, null);
		k.moveToFirst();
		int app = Integer.valueOf(k.getString(0));
		k.close();
		return app;
	}
	
	/**
	 * Writes each colour component as text into its own settings row. Only after all three are
	 * written is Procedure.updateApplicationColors called, so it reads the new values.
	 */
	public void setColors(int R, int G, int B)
	{
		String sql = "UPDATE settings SET valore = '" + R + "' WHERE chiave = 'red'";
		db.execSQL(sql);
		sql = "UPDATE settings SET valore = '" + G + "' WHERE chiave = 'green'";
		db.execSQL(sql);
		sql = "UPDATE settings SET valore = '" + B + "' WHERE chiave = 'blue'";
		db.execSQL(sql);
		Procedure.updateApplicationColors(this.ctx);
	}
	
	/**
	 * Stores the date string unchanged. DBDownloader writes the server's date here after a
	 * download and compares against it on the next check.
	 */
	public void setDateDBProducts(String date)
	{
		String sql = "UPDATE settings SET valore = ? WHERE chiave = 'db_product_date'";
		db.execSQL(sql, new Object[] {date});
	}
	
	public void setDateDBCustomers(String date)
	{
		String sql = "UPDATE settings SET valore = ? WHERE chiave = 'db_customer_date'";
		db.execSQL(sql, new Object[] {date});
	}
	
	public void setDateJSON(String date)
	{
		String sql = "UPDATE settings SET valore = ? WHERE chiave = 'json_date'";
		db.execSQL(sql, new Object[] {date});
	}
	
	/**
	 * Inserts a bookmark. Text fields have their quotes doubled, while the numeric fields are
	 * concatenated as they are.
	 */
	public void addBookmark(String titolo, String note, String padre, int firstPage, int lastPage, int pageNr, long pageTot, String path)
	{
		
		titolo = titolo.replaceAll("'", "''");
		note = note.replaceAll("'", "''");
		padre = padre.replaceAll("'", "''");
		path = path.replaceAll("'", "''");
		
		String sql = "INSERT INTO bookmarks (title, note, pagenr, path, firstpage, lastpage, pagetot, padre)" +
				" VALUES('" + titolo + "', '" + note + "', " + pageNr + ", '" + path + "', " +
						firstPage + ", " + lastPage + ", " + pageTot + ", '" + padre + "');";
		
		db.execSQL(sql);
	}
	
	public void modificaBookmark(int id, String titolo, String note)
	{
		titolo = titolo.replaceAll("'", "''");
		note = note.replaceAll("'", "''");
		
		String sql = "UPDATE bookmarks SET title = '" + titolo + "', note = '" + note + "' WHERE id = " + id;
		db.execSQL(sql);	
	}
	
	public void deleteBookmark(int id)
	{
		String sql = "DELETE FROM bookmarks WHERE id = " + id;
		db.execSQL(sql);
	}	
	
	/**
	 * Returns the id of the first bookmark that matches parent, path and page, or -1 when there is
	 * none.
	 */
	public int  bookmarkExist(String padre, String pathGenerico, int pagina)
	{
		padre = padre.replaceAll("'", "''");
		pathGenerico = pathGenerico.replaceAll("'", "''");
		
		Cursor k = db.query("bookmarks", new String[]{"id"}, "padre = '" + padre + "' AND path ='" + pathGenerico +"' AND pagenr = " + pagina, null, null, null, null);
		if(k.moveToFirst())
			return k.getInt(0);
		else return -1;
	}
	
	/**
	 * Collects every bookmark id; returns null, not an empty list, when the table is empty.
	 */
	public ArrayList<Integer> getIDsBookmarks()
	{
		ArrayList<Integer> ids = null;
		ArrayList<Integer> tmp = new ArrayList<Integer>();
		Cursor c = db.query(false, "bookmarks", new String[] {"id"}, null, null, null, null, null, null);
		if (c.getCount() != 0)
		{
			c.moveToFirst();
			do
			{
				tmp.add(c.getInt(0));
			}while(c.moveToNext());
			c.close();
			ids = tmp;
		}
		return ids;
	}
	
	/**
	 * Reads the column named by param for the bookmark with this id, or returns null when no such
	 * bookmark exists.
	 */
	public String getParametroBookmarkString(int id, String param)
	{
		String str = null;
		Cursor c = db.query(false, "bookmarks", new String[] {param}, "id =" + id, null, null, null, null, null);
		if (c.getCount() != 0)
		{
			c.moveToFirst();
			str = c.getString(0);
		}
		return str;
	}
	
	/**
	 * Integer variant of the previous method; returns -1 when the bookmark does not exist.
	 */
	public int getParametroBookmarkInteger(int id, String param)
	{
		int i = -1;
		Cursor c = db.query(false, "bookmarks", new String[] {param}, "id =" + id, null, null, null, null, null);
		if (c.getCount() == 0)
			i = -1;
		else{
			c.moveToFirst();
			i = c.getInt(0);
		}
		return i;
	}
}
