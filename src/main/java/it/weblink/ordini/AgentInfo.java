/*
 * Holds the current agent's profile in process-wide static fields and moves it to and from the
 * private "AgentData" preferences. loadLastParameters first checks for a legacy Settings.sqlite
 * database. If that file exists, it copies the file's values into those preferences and deletes
 * it. It then fills the fields from the preferences. saveParameters writes the fields back under
 * the same keys. Until loadLastParameters runs, readers see only the empty defaults set in the
 * static block.
 */
package it.weblink.ordini;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.io.File;

public class AgentInfo {

	// attributi
	public static String ID, CODE, NAME, SURNAME, EMAIL, LASTNEWCUSTOMERID, AGENTTYPE, LASTORDERID;
	/**
	 * Not a column of the legacy table: during migration it is derived by comparing the agent code
	 * with the super_agent string resource.
	 */
	public static boolean SUPERAGENT;

	static{
		// Every string starts empty rather than null, so callers can concatenate or compare before
		// anything is loaded.
		ID = "";
		CODE = "";
		NAME = "";
		SURNAME = "";
		EMAIL = "";
		AGENTTYPE = "";
		LASTNEWCUSTOMERID = "";
		LASTORDERID = "";
		SUPERAGENT = false;
	}


	/**
	 * carica gli ultimi parametri salvati, migrando prima nelle preferenze
	 * quelli dell'eventuale vecchio db Settings.sqlite
	 */
	public static void loadLastParameters(Context context)
	{
		// controlla se devo caricare lo shared dal db
		if (new File(SharedData.appDir + File.separator + "databases" + File.separator + "Settings.sqlite").exists())
		{
			// Order matters: the cursor is read by index 0 to 7 below, so reordering this array
			// changes which value lands under which preference key.
			String []columns = {"AgentId", "AgentCode", "AgentName","AgentSurname", "AgentEmail", "LastOrderId", "AgentType", "LastNewCustomerId" };
			DataBaseHelper dbSettings = new DataBaseHelper(context, "Settings.sqlite");
			dbSettings.open();
			Cursor cursor = dbSettings.select("Settings", columns, null, null, null, null);
			dbSettings.close();
			SharedPreferences agentPreferences = context.getSharedPreferences("AgentData", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = agentPreferences.edit();
			// Only the first Settings row is copied into the preferences.
			cursor.moveToFirst();
			editor.putString("AgentId", cursor.getString(0));
			editor.putString("AgentCode", cursor.getString(1));
			editor.putString("AgentName", cursor.getString(2));
			editor.putString("AgentSurname", cursor.getString(3));
			editor.putString("AgentEmail", cursor.getString(4));
			editor.putString("LastOrderId", cursor.getString(5));
			editor.putString("AgentType", cursor.getString(6));
			editor.putString("LastNewCustomerId", cursor.getString(7));
			// For example, if AgentCode equals the super_agent resource text, SuperAgent is stored
			// as true; any other code stores false.
			editor.putBoolean("SuperAgent", cursor.getString(1).equals(context.getString(R.string.super_agent)));
			// commit writes synchronously, so the migrated values are persisted before the legacy
			// file is deleted below.
			editor.commit();
			cursor.close();
			// Removing the file makes the migration happen once; later calls go straight to
			// reading the preferences.
			new File(SharedData.appDir + File.separator + "databases" + File.separator + "Settings.sqlite").delete();
		}

		// LOAD DEI PARAMETRI DI CONFIGURAZIONE
		SharedPreferences agentPreferences = context.getSharedPreferences("AgentData", Context.MODE_PRIVATE);
		// Missing keys fall back to "" and false, the same values as the static defaults.
		ID = agentPreferences.getString("AgentId", "");
		CODE = agentPreferences.getString("AgentCode", "");
		NAME = agentPreferences.getString("AgentName", "");
		SURNAME = agentPreferences.getString("AgentSurname", "");
		EMAIL = agentPreferences.getString("AgentEmail", "");
		LASTORDERID = agentPreferences.getString("LastOrderId", "");
		AGENTTYPE = agentPreferences.getString("AgentType", "");
		LASTNEWCUSTOMERID = agentPreferences.getString("LastNewCustomerId", "");
		SUPERAGENT = agentPreferences.getBoolean("SuperAgent", false);
	}



	/**
	 * Salva i parametri dell'agente nelle preferenze
	 */
	public static void saveParameters(Context context)
	{
		SharedPreferences agentPreferences = context.getSharedPreferences("AgentData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = agentPreferences.edit();
		// Keys must match those read in loadLastParameters so that a later load restores exactly
		// these values.
		editor.putString("AgentId", ID);
		editor.putString("AgentCode", CODE);
		editor.putString("AgentName", NAME);
		editor.putString("AgentSurname", SURNAME);
		editor.putString("AgentEmail", EMAIL);
		editor.putString("LastOrderId", LASTORDERID);
		editor.putString("AgentType", AGENTTYPE);
		editor.putString("LastNewCustomerId", LASTNEWCUSTOMERID);
		editor.putBoolean("SuperAgent", SUPERAGENT);
		editor.commit();
	}


}
