package it.weblink.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.weblink.Utils.SharedData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a SQLite file copied from the assets into appDir/databases, optionally with a second file
 * attached to it. All data methods use myDataBase, so open() must be called before any of them.
 */
public class DataBaseHelper extends SQLiteOpenHelper{	 
	private String DB_PATH;
	private String DB_PATH_TWO = null;
 
    private String DB_NAME;
    private String DB_NAME_TWO = null;
    
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;
    
    public DataBaseHelper(Context context, String db_name) {
 
    	super(context, db_name, null, 1);
        this.myContext = context;
        // mkdir creates only the last directory, so SharedData.appDir must already exist.
        File db = new File(SharedData.appDir + File.separator + "databases");
        db.mkdir();
        this.DB_PATH = db.getPath();
        this.DB_NAME = db_name;
        
        try {      		
        	// On first use this copies the same-named asset into place.
        	checkDataBase(DB_PATH, DB_NAME);
        	
        	/*
			 * Esegue questa verifica solo sul DB degli ordini.
			 */
    		if (DB_NAME.equals("Ordini.sqlite")) {
    			// The two-name constructor used inside upgradeDB does not call upgradeDB, so this
    			// does not recurse.
    			upgradeDB(context, "Ordini.sqlite", "Ordini_new.sqlite");
    		}
        }
        catch (Exception e) {
        	// Copy and upgrade errors are only printed. The object is still built, and a missing
        	// file shows up later when open() runs.
        	e.printStackTrace();
        }
    }
    
    /**
	 * Costruttore che crea un punto di riferimento a due database: il secondo
	 * viene collegato al primo all'apertura, senza farne il merge
	 */
    public DataBaseHelper(Context context, String db_name, String db_name_two) {
 
    	super(context, db_name, null, 1);
        this.myContext = context;
        File db = new File(SharedData.appDir + File.separator + "databases");
        // Both files live in the same directory. Only db_name is given to the superclass.
        File db_2 = new File(SharedData.appDir + File.separator + "databases");
        db.mkdir();
        db_2.mkdir();
        this.DB_PATH = db.getPath();
        this.DB_NAME = db_name;
        this.DB_PATH_TWO = db_2.getPath();
        this.DB_NAME_TWO = db_name_two;
        
        try {        		
        	checkDataBase(DB_PATH, DB_NAME);
        	// The second file also needs a same-named asset to be copied from on first use.
        	checkDataBase(DB_PATH_TWO, DB_NAME_TWO);
        }
        catch (Exception e) {
        	
        }
    }
 
  /* Apre il database e, se presente, collega il secondo come 'secondDB'.*/
    public void open() throws SQLException{
    	
		String myPath = DB_PATH + File.separator + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		myDataBase.toString();
		
		if (DB_PATH_TWO != null && DB_NAME_TWO != null) {
			String myPathTwo = DB_PATH_TWO + File.separator + DB_NAME_TWO;
			// The path goes inside a quoted SQL literal, so it must not contain a single quote.
			// upgradeDB refers to the alias 'secondDB'.
			myDataBase.execSQL("ATTACH DATABASE '" + myPathTwo + "' AS 'secondDB'");
		}
		
		// Migliora le prestazioni a scapito della sicurezza
		myDataBase.rawQuery("PRAGMA synchronous = OFF ", null).close();
		
		/*
		*     Le tabelle e gli indici temporanei vengono mantenuti in memoria
		*     invece che su file.
		*/
		myDataBase.rawQuery("PRAGMA default_temp_store = MEMORY", null).close();
	
		
		/*
		 *   Disabilita l'auto vacuum: il db file può crescere ma non si riduce
		 *   automaticamente.
		 */ 
		myDataBase.rawQuery("PRAGMA auto_vacuum = 0", null).close();
		
		/*
		 * Disabilita il journal di rollback
		 */ 
		myDataBase.rawQuery("PRAGMA journal_mode = OFF", null).close();
		
		myDataBase.rawQuery("PRAGMA secure_delete = OFF", null).close();
    }
 
	@Override
	public void close() {
		// myDataBase is null if open() was never called.
		if (myDataBase != null) {
			myDataBase.close();
	    }
		// Also closes the helper's own connection opened by getReadableDatabase in createDataBase.
		super.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}	
		
	// Inserisce un record nella tabella specificata, torna l'id del record inserito
	public int insert(String table, String nullColumnHack, ContentValues values) {
		// insert returns a long row id, or -1 on error. The cast truncates ids above the int
		// range.
		return (int)myDataBase.insert(table, nullColumnHack, values);
	}
	
	// Esegue l'update dei record della tabella che soddisfano il where clause
	public void update(ContentValues values, String table, String whereClause) {
		// No arguments are bound, so values must be written into whereClause. A null clause
		// updates every row.
		myDataBase.update(table, values, whereClause, null );
	}
	
	// Cancella i record
	public int deleteRecords(String tableName, String queryWhere) {
		// A null queryWhere deletes every row. Returns the number of rows removed.
		return myDataBase.delete(tableName , queryWhere, null);
	}
	
	/*
	 * Torna un cursore come ritorno di una query 
	 */	
	
	//** SELECT NORMALE //
	public Cursor select (String tableName, String[] nameColumnsList, String queryWhere, String groupBy, String having, String orderBy){
		  	 
		Cursor c = myDataBase.query(tableName, nameColumnsList, queryWhere, null, groupBy, having, orderBy);
		// The cursor is already on the first row, so read it before calling moveToNext. The caller
		// closes the cursor.
		c.moveToFirst();
 
		return c;
	}
	
	//** SELECT CON DISTINCT //
	public Cursor select (boolean distinct, String tableName, String[] nameColumnsList, String queryWhere, String groupBy, String having, String orderBy){
		  	 
		Cursor c = myDataBase.query(distinct, tableName, nameColumnsList, queryWhere, null, groupBy, having, orderBy, null);
		c.moveToFirst();
 
		return c;
	}
	
	//** SELECT CON JOIN //
	public Cursor getFieldsUsingJoin(String tableName, String nameColumnsList, String typeJoin, String tableJoin, String queryWhere, String orderBy) {
		// "ON " is added unless tableJoin already contains the case-sensitive substring "ON". For
		// example, typeJoin "INNER JOIN b" with tableJoin "a.id = b.id" gives "INNER JOIN b ON
		// a.id = b.id". WHERE is always emitted, so queryWhere must be non-empty.
		String query = "SELECT " + nameColumnsList + " FROM " + tableName + " " + typeJoin + " " + ((tableJoin != null && !tableJoin.equals("") && !tableJoin.contains("ON"))?"ON "+tableJoin:tableJoin) + " WHERE " + queryWhere;
		//Controllo il parametro orderBy e lo aggiungo nel caso in cui esso esista.
		if(orderBy!=null && !orderBy.equals("")) {query+=(" ORDER BY " + orderBy);}
				
		Cursor c = myDataBase.rawQuery(query, null);
		c.moveToFirst();
		 
		return c;
	}
	
	// Esegue una query (senza ritorno dati)
	public void executeQuery(String query) {
		myDataBase.execSQL(query);
	}
	
	// Esegue una query di select
	public Cursor executeSelect(String query) {
		// Unlike select, the cursor is not moved to the first row.
		return myDataBase.rawQuery(query, null);
	}
	
	// Crea una tabella a partire dal risultato di una select
	public void executeCreateTable(String tableName, String queryColumns, String queryTables, String queryWhere) {
		// WHERE is always emitted, so queryWhere must be non-empty.
		String query = "CREATE TABLE " + tableName + " AS SELECT " + queryColumns + " FROM " + queryTables  + " WHERE " + queryWhere;
		myDataBase.execSQL(query);
	}
	
	// Avvia una transazione
	public void beginTransaction() {
		myDataBase.beginTransaction();
	}
		
	// Termina una transazione
	public void endTransaction() {
		// The transaction is marked successful before ending, so every call commits the changes
		// made since beginTransaction.
		myDataBase.setTransactionSuccessful();
		myDataBase.endTransaction();
	}
	
	public boolean fieldExists(String tableName, String field) {
		boolean trovato=false;
		
		Cursor res = myDataBase.rawQuery("PRAGMA table_info("+tableName+")", null);
		
		if(res.moveToFirst()) {
			do {
				int colIdx = res.getColumnIndex("name");
				String name = res.getString(colIdx);  
				
				if(name.equals(field)) {
					trovato = true;
					break;
				}
			}while (res.moveToNext());
		}
		
		return trovato;
	}
	
	// Funzione che serve per compattare il database
	public void compact() {
		// SQLite refuses VACUUM inside an open transaction.
		myDataBase.execSQL("VACUUM");
	}
 
    /**
     * Verifica se il db locale esiste o meno. Se il db non esiste viene
     * creato
     */
    private boolean checkDataBase(String dbPath, String dbName) {

    	SQLiteDatabase checkDB = null;
 
    	String myPath = dbPath + File.separator + dbName;
    	try {
    		// Any failure to open counts as a missing file, and the asset is then copied over it.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    	}
    	catch(Exception e) {
    		try {
    			createDataBase(dbPath, dbName);
    			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    		}
    		catch (Exception e2) {}
    	}
    			
    	if (checkDB != null) {
    		checkDB.close();
    	}
 
    	// True only if the file could be opened, either directly or after the copy.
    	return checkDB != null;
    }
 
    /**
     * Crea un database vuoto, così poi possiamo sostituirlo
     * col nostro.
     * */
    private void createDataBase(String dbPath, String dbName) throws Exception {
 
        // Creates the helper's database first; the asset copy below then writes dbPath/dbName.
        this.getReadableDatabase();
        copyDataBase("", dbPath, dbName);
    }
 
    /**
     * Copia il database dagli asset alla cartella dei database, dove possiamo
     * accedervi. Questo è fatto trasferendo il bytestream.
     * */
    private void copyDataBase(String addName, String dbPath, String dbName) throws Exception {
 
       	// The asset must have exactly dbName as its name. A missing asset throws, and
       	// checkDataBase catches it.
       	InputStream myInput = myContext.getAssets().open(dbName);
        String outFileName = dbPath + File.separator + dbName + addName;
 
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
        // trasferisco i byte al db vuoto
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
 
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
 
    /**
     * Aggiorna un vecchio database verificandone la versione del database in 
     * uso rispetto a quella del database di default installato con l'applicazione.
     * */
    private void upgradeDB(Context context, String name_old, String name_new) {
    	// Attaches the freshly copied "_new" asset as secondDB to the existing orders file.
    	DataBaseHelper db = new DataBaseHelper(context, name_old, name_new);
    	
		db.open();
		Cursor c = db.executeSelect("PRAGMA user_version");
		c.moveToFirst();
		int versionOld = c.getInt(0);
		
		c = db.executeSelect("PRAGMA secondDB.user_version");
		c.moveToFirst();
		int versionNew = c.getInt(0);
		
		// Data is moved only when the bundled user_version is higher, for example 3 in use and 4
		// bundled.
		if (versionNew > versionOld) {
			
			// Each old table is copied by column name into the same-named table of the new file.
			// Every old column must exist there, or the INSERT throws.
			c = db.executeSelect("SELECT name FROM sqlite_master WHERE type='table'");
			if (c.moveToFirst()) {
				
				do {
					String tableName = c.getString(0);
					
					Cursor cTable = db.executeSelect("PRAGMA table_info("+tableName+")");
					String colonne = "";
					
					if(cTable.moveToFirst()) {
						colonne = cTable.getString(cTable.getColumnIndex("name"));
						
						while(cTable.moveToNext()) {
							colonne += ", " + cTable.getString(cTable.getColumnIndex("name"));
						}
					}
					
					// A table with no columns read is skipped.
					if (!colonne.equals(""))
						db.executeQuery("INSERT INTO secondDB."+tableName+" ("+colonne+") SELECT "+colonne+" FROM "+tableName);
					
				} while (c.moveToNext());
			}
			
			// Closed before the files are replaced on disk.
			db.close();
			
			// Paths are fixed to the orders file names whatever name_old and name_new are.
			new File(SharedData.appDir + File.separator + "databases" + File.separator + "Ordini.sqlite").delete();
			new File(SharedData.appDir + File.separator + "databases" + File.separator + "Ordini_new.sqlite").renameTo(new File(SharedData.appDir + File.separator + "databases" + File.separator + "Ordini.sqlite"));
		} else {
			db.close();
			// With no newer version, the fresh copy is dropped. The next start copies it again
			// from the assets and compares.
			new File(SharedData.appDir + File.separator + "databases" + File.separator + "Ordini_new.sqlite").delete();
		}   	
    }
}
