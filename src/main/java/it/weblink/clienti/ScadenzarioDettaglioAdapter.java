/*
 * Adapts a list of JSON rows to a non-clickable ListView of five-column cells, using a header
 * layout for rows whose tipo is titolo and a data layout for all others. Each getView call
 * inflates a new cell and fills colonna1 to colonna5 from the row's keys of the same name.
 */
package it.weblink.clienti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScadenzarioDettaglioAdapter extends BaseAdapter{

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<JSONObject> datasource;

	public ScadenzarioDettaglioAdapter(Context ctx, ArrayList<JSONObject> datasource) {
		// With a null ctx no field is set, so inflater and datasource stay null.
		if(ctx != null){
			inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
			this.ctx = ctx;
			this.datasource = datasource;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes no row clickable or selectable.
		return false;
	}

	@Override
	public int getCount() {
		return this.datasource.size();
	}

	@Override
	public Object getItem(int arg0) {
		// getItem and getItemId carry no data; rows are read straight from datasource in getView.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// getString throws JSONException when tipo or any colonna key is missing; the inner
			// catch logs it and the cell is returned partly filled or, if inflation had not
			// happened yet, as the incoming convertView.
			try{
				// Recupero il layout xml
				if(datasource.get(position).getString("tipo").equals("titolo")){
					// convertView is not recycled: a fresh cell is inflated on every call,
					// replacing whatever view was passed in.
					convertView = inflater.inflate(R.layout.cella_scadenzario_dettaglio_intestazione, parent, false);
					TextView colonna1 = (TextView)convertView.findViewById(R.id.colonna1);
					colonna1.setText(datasource.get(position).getString("colonna1"));
					TextView colonna2 = (TextView)convertView.findViewById(R.id.colonna2);
					colonna2.setText(datasource.get(position).getString("colonna2"));
					TextView colonna3 = (TextView)convertView.findViewById(R.id.colonna3);
					colonna3.setText(datasource.get(position).getString("colonna3"));
					TextView colonna4 = (TextView)convertView.findViewById(R.id.colonna4);
					colonna4.setText(datasource.get(position).getString("colonna4"));
					TextView colonna5 = (TextView)convertView.findViewById(R.id.colonna5);
					colonna5.setText(datasource.get(position).getString("colonna5"));
				}
				else{
					convertView = inflater.inflate(R.layout.cella_scadenzario_dettaglio_dato, parent, false);
					TextView colonna1 = (TextView)convertView.findViewById(R.id.colonna1);
					colonna1.setText(datasource.get(position).getString("colonna1"));
					TextView colonna2 = (TextView)convertView.findViewById(R.id.colonna2);
					colonna2.setText(datasource.get(position).getString("colonna2"));
					TextView colonna3 = (TextView)convertView.findViewById(R.id.colonna3);
					colonna3.setText(datasource.get(position).getString("colonna3"));
					TextView colonna4 = (TextView)convertView.findViewById(R.id.colonna4);
					colonna4.setText(datasource.get(position).getString("colonna4"));
					TextView colonna5 = (TextView)convertView.findViewById(R.id.colonna5);
					colonna5.setText(datasource.get(position).getString("colonna5"));
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		catch(Throwable th)
		{

		}

		return convertView;
	}
}
