/*
 * Builds a per-customer summary list of expired amounts, expiring amounts and credit figures from
 * one database row. onCreateView inflates the layout and reads the customerID argument. When that
 * ID is non-empty it calls creaDati, which queries the Scadenziario table. creaDati passes the
 * first matching row to creaAdapter, or calls creaAdapterVuoto when nothing matches. Both builders
 * emit the same 17 JSONObject rows in the same order and install a ScadenzarioSintesiAdapter on
 * the ListView. They differ only in whether amounts come from the cursor or are fixed zero
 * strings.
 */
package it.weblink.clienti;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScadenzarioSintesiFragment extends Fragment {
	/**
	 * Assigned in onCreateView before creaDati runs, so both adapter builders can rely on it being
	 * set.
	 */
	private ListView lista;
	/**
	 * Replaced with a new instance on every build; the ListView holds the only other reference.
	 */
	private ScadenzarioSintesiAdapter adapter;
	private String customerID;

	public ScadenzarioSintesiFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.scadenzario_sintesi_fragment, container, false);
		lista = (ListView) rootView.findViewById(R.id.lista);

		// Requires the fragment to have been given an arguments Bundle; a missing key yields ""
		// and skips the query entirely.
		customerID = getArguments().getString("customerID", "");
		// With an empty ID no adapter is set, so the list stays empty instead of showing zero
		// rows.
		if (!customerID.equals("")) {
			creaDati();
		}
		return rootView;
	}

	/**
	 * Opens the customers database, runs one select and closes both the cursor and the database
	 * before returning. The adapter is therefore built entirely while the cursor is still open.
	 */
	private void creaDati() {
		String[] select = {"ExpiredUP30","ExpiredUP60","ExpiredUP90","ExpiredOver90",
				"ExpiringUP30","ExpiringUP60","ExpiringUP90","ExpiringOver90",
				"Fido",
				"Affidamento_Massimo",
				"Affidamento_Minimo"};
		String from = "Scadenziario";
		// sqlEscapeString wraps the ID in single quotes and doubles any embedded quote, so the ID
		// is compared as a string literal.
		String where = "CustomerId = " + DatabaseUtils.sqlEscapeString(customerID);
		DataBaseHelper db = new DataBaseHelper(getActivity(), "customers");
		db.open();
		Cursor c = db.select(from, select, where, null, null, null);
		// Only the first row is read; any further rows for the same customer are ignored.
		if (c.moveToFirst()) {
			creaAdapter(c);
		} else {
			creaAdapterVuoto();
		}
		c.close();
		db.close();		
	}
	
	/**
	 * Reads each column by name, so the order of the select array does not matter. A "titolo" row
	 * carries "testo", while a "dato" row fills colonna1 to colonna3. Bucket amounts go in
	 * colonna2; totals and credit figures go in colonna3. Any exception, including a JSONException
	 * from put, is printed and leaves the list without the new adapter.
	 */
	private void creaAdapter(Cursor c) {
		try {
			ArrayList<JSONObject> datasource = new ArrayList<JSONObject>();

			// Bucket rows are listed from the oldest band down to the 30-day band.
			JSONObject elemento = new JSONObject();
			elemento.put("tipo", "titolo");
			elemento.put("testo", getString(R.string.ScadenziarioScaduto));
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioOltre90));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiredOver90")),true) + " €");						
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino90));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiredUP90")),true) + " €");			
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino60));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiredUP60")),true) + " €");					
			elemento.put("colonna3", "");
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino30));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiredUP30")),true) + " €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			// The total row moves its label into colonna2 so that the figure lands in colonna3,
			// below the bucket amounts.
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", "");
			elemento.put("colonna2", getString(R.string.ScadenziarioTotaleScaduto));
			// The four Expired columns are added as doubles before formatting. For example, 100 +
			// 50 + 0 + 25 gives 175, formatted once with " €" appended.
			elemento.put("colonna3", Procedure.formatNumberDecimalAndThousand(
					c.getDouble(c.getColumnIndex("ExpiredOver90")) +
					c.getDouble(c.getColumnIndex("ExpiredUP90")) +
					c.getDouble(c.getColumnIndex("ExpiredUP60")) +
					c.getDouble(c.getColumnIndex("ExpiredUP30")),true) + " €");
			datasource.add(elemento);
			

			// Same four bands and total as above, read from the Expiring columns instead.
			elemento = new JSONObject();
			elemento.put("tipo", "titolo");
			elemento.put("testo", getString(R.string.ScadenziarioInscadenza));
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioOltre90));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiringOver90")),true) + " €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino90));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiringUP90")),true) + " €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino60));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiringUP60")),true) + " €");			
			elemento.put("colonna3", "");
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino30));
			elemento.put("colonna2", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("ExpiringUP30")),true) + " €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", "");
			elemento.put("colonna2", getString(R.string.ScadenziarioTotaleInScadenza));
			// Sums the four Expiring columns the same way, so for example 10 + 0 + 5 + 0 gives 15.
			elemento.put("colonna3", Procedure.formatNumberDecimalAndThousand(
					c.getDouble(c.getColumnIndex("ExpiringOver90")) +
					c.getDouble(c.getColumnIndex("ExpiringUP90")) +
					c.getDouble(c.getColumnIndex("ExpiringUP60")) +
					c.getDouble(c.getColumnIndex("ExpiringUP30")),true) + " €");
			datasource.add(elemento);
			
			
			// The credit rows read stored columns directly; no arithmetic is done here, and the
			// letter formulas are only label text.
			elemento = new JSONObject();
			elemento.put("tipo", "titolo");
			elemento.put("testo", getString(R.string.ScadenziarioRiepilogo));
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", "(C) " + getString(R.string.ScadenziarioFidoCliente));
			elemento.put("colonna2", "");
			elemento.put("colonna3", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("Fido")),true) + " €");			
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFidoMassimo) + " (C-A)");
			elemento.put("colonna2", "");
			elemento.put("colonna3", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("Affidamento_Massimo")),true) + " €");
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFidoMinimo) + " (C-(A+B))");
			elemento.put("colonna2", "");
			elemento.put("colonna3", Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("Affidamento_Minimo")),true) + " €");
			datasource.add(elemento);			

			// Built inside the try, so a failure while building any row means no adapter is
			// installed at all.
			adapter = new ScadenzarioSintesiAdapter(getActivity(), datasource);
			lista.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors creaAdapter row for row, so the list has an identical layout whether or not a record
	 * exists. Every amount is the fixed text "0,00 €" rather than a formatted number.
	 */
	private void creaAdapterVuoto() {
		try {
			ArrayList<JSONObject> datasource = new ArrayList<JSONObject>();

			JSONObject elemento = new JSONObject();
			elemento.put("tipo", "titolo");
			elemento.put("testo", getString(R.string.ScadenziarioScaduto));
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioOltre90));
			elemento.put("colonna2","0,00 €");						
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino90));
			elemento.put("colonna2","0,00 €");			
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino60));
			elemento.put("colonna2","0,00 €");					
			elemento.put("colonna3", "");
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino30));
			elemento.put("colonna2","0,00 €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", "");
			elemento.put("colonna2", getString(R.string.ScadenziarioTotaleScaduto));
			elemento.put("colonna3", "0,00 €");
			datasource.add(elemento);
			

			elemento = new JSONObject();
			elemento.put("tipo", "titolo");
			elemento.put("testo", getString(R.string.ScadenziarioInscadenza));
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioOltre90));
			elemento.put("colonna2","0,00 €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino90));
			elemento.put("colonna2","0,00 €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino60));
			elemento.put("colonna2","0,00 €");			
			elemento.put("colonna3", "");
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFino30));
			elemento.put("colonna2","0,00 €");
			elemento.put("colonna3", "");
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", "");
			elemento.put("colonna2", getString(R.string.ScadenziarioTotaleInScadenza));
			elemento.put("colonna3", "0,00 €");
			datasource.add(elemento);
			
			
			elemento = new JSONObject();
			elemento.put("tipo", "titolo");
			elemento.put("testo", getString(R.string.ScadenziarioRiepilogo));
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", "(C) " + getString(R.string.ScadenziarioFidoCliente));
			elemento.put("colonna2", "");
			elemento.put("colonna3", "0,00 €");			
			datasource.add(elemento);

			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFidoMassimo) + " (C-A)");
			elemento.put("colonna2", "");
			elemento.put("colonna3", "0,00 €");
			datasource.add(elemento);
			
			elemento = new JSONObject();
			elemento.put("tipo", "dato");
			elemento.put("colonna1", getString(R.string.ScadenziarioFidoMinimo) + " (C-(A+B))");
			elemento.put("colonna2", "");
			elemento.put("colonna3", "0,00 €");
			datasource.add(elemento);			

			// Set on the same ListView as creaAdapter uses; the adapter cannot tell which path
			// produced its rows.
			adapter = new ScadenzarioSintesiAdapter(getActivity(), datasource);
			lista.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
