/*
 * Creates and opens the local settings database through Android's SQLiteOpenHelper. On first
 * creation it builds four tables (testiPDF, login, settings, bookmarks) and seeds login and
 * settings with default rows. Upgrade and downgrade hooks do nothing.
 */
package it.weblink.dbmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDBManager extends SQLiteOpenHelper{
	
	private final static String DATABASE_NAME = "upp_ordini_db";
	/**
	 * onCreate runs only when no database file exists yet; since onUpgrade is empty, raising this
	 * number alters no existing schema.
	 */
	private final static int DATABASE_VER = 1;
	public SettingsDBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE_PER_DESCRIZIONE;
		
		// Creo le tabelle
		CREATE_TABLE_PER_DESCRIZIONE = "CREATE TABLE testiPDF (num_pagina integer, testo text, catalogo text);";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		// -----------------------------
		
		CREATE_TABLE_PER_DESCRIZIONE = "CREATE TABLE login (id integer, username text, password text, livello integer);";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
		// Seeds exactly one login row: id 1, empty username and password, level 0.
		CREATE_TABLE_PER_DESCRIZIONE = "INSERT INTO login (id, username, password, livello) values(1, '', '', 0);";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		// -----------------------------
		
		CREATE_TABLE_PER_DESCRIZIONE = "CREATE TABLE settings (chiave text, valore text);";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
		// settings holds text key/value pairs, so numbers such as 84 are stored as the text '84'.
		CREATE_TABLE_PER_DESCRIZIONE = "INSERT INTO settings (chiave, valore) values('red', '84');";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
		CREATE_TABLE_PER_DESCRIZIONE = "INSERT INTO settings (chiave, valore) values('green', '84');";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
		CREATE_TABLE_PER_DESCRIZIONE = "INSERT INTO settings (chiave, valore) values('blue', '84');";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
		// The three date keys start as rows holding empty strings, not as missing rows.
		CREATE_TABLE_PER_DESCRIZIONE = "INSERT INTO settings (chiave, valore) values('json_date', '');";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
		CREATE_TABLE_PER_DESCRIZIONE = "INSERT INTO settings (chiave, valore) values('db_product_date', '');";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
		CREATE_TABLE_PER_DESCRIZIONE = "INSERT INTO settings (chiave, valore) values('db_customer_date', '');";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		// -----------------------------
		
		CREATE_TABLE_PER_DESCRIZIONE = "CREATE TABLE bookmarks (id integer PRIMARY KEY, title text, note text, pagenr integer, path text, firstpage integer, lastpage integer, pagetot integer, padre text);";
		db.execSQL(CREATE_TABLE_PER_DESCRIZIONE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * This empty override replaces the base behaviour, which throws when the stored version is
	 * newer than DATABASE_VER.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
