/*
 * Adapts JSON rows to a non-clickable ListView where rows with tipo titolo become single-text
 * headers filled from testo and every other row becomes a three-column cell filled from colonna1
 * to colonna3. Each getView call inflates a fresh cell rather than reusing convertView.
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

public class ScadenzarioSintesiAdapter extends BaseAdapter{

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<JSONObject> datasource;

	public ScadenzarioSintesiAdapter(Context ctx, ArrayList<JSONObject> datasource) {
		// A null ctx leaves inflater and datasource null.
		if(ctx != null){
			inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
			this.ctx = ctx;
			this.datasource = datasource;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return this.datasource.size();
	}

	@Override
	public Object getItem(int arg0) {
		// getItem returns null and getItemId 0, so callers cannot look rows up through the
		// adapter.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			// A missing key makes getString throw JSONException; it is logged and the view built
			// so far, or the incoming convertView if none was inflated, is returned.
			try{
				// Recupero il layout xml
				if(datasource.get(position).getString("tipo").equals("titolo")){
					convertView = inflater.inflate(R.layout.cella_intestazione_dettaglio_cliente, parent, false);
					TextView text = (TextView)convertView.findViewById(R.id.text);
					text.setText(datasource.get(position).getString("testo"));
				}
				else{
					convertView = inflater.inflate(R.layout.cella_scadenzario_sintesi, parent, false);
					TextView colonna1 = (TextView)convertView.findViewById(R.id.colonna1);
					colonna1.setText(datasource.get(position).getString("colonna1"));
					TextView colonna2 = (TextView)convertView.findViewById(R.id.colonna2);
					colonna2.setText(datasource.get(position).getString("colonna2"));
					TextView colonna3 = (TextView)convertView.findViewById(R.id.colonna3);
					colonna3.setText(datasource.get(position).getString("colonna3"));
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		catch(Throwable th){

		}

		return convertView;
	}
}
