package calvavo.gimatic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.uppordinilibreria.R;

import org.json.JSONArray;
import org.json.JSONException;

public class GimaticPrezziAdapter extends BaseAdapter{
	private Context ctx;
	private JSONArray arr;

	public GimaticPrezziAdapter(Context ctx, JSONArray arr){
		this.ctx = ctx;
		this.arr = arr;
	}

	@Override
	public int getCount() {
		return arr.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.cella_prezzi_gimatic, null);

		TextView txt1 = (TextView) v.findViewById(R.id.textViewPrezziCode);
		TextView txt2 = (TextView) v.findViewById(R.id.textViewPrezziDescription);
		TextView txt3 = (TextView) v.findViewById(R.id.textViewPrezziPrice);

		try {
			txt1.setText(arr.getJSONObject(position).getString("code"));
			txt2.setText(arr.getJSONObject(position).getString("description"));
			float prezzo = Float.parseFloat(arr.getJSONObject(position).getString("price"));
			txt3.setText(Procedure.formatNumberDecimalAndThousand(prezzo,true));
		} catch (JSONException e) {
			txt1.setText("");
			txt2.setText("");
			txt3.setText("");
		}

		return v;
	}
}
