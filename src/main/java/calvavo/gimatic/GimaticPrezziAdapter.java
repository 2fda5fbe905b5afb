/*
 * Turns a JSONArray of product objects, each holding "code", "description" and "price" strings,
 * into rows of a price list. Each row shows the code, the description and the price, which is
 * parsed as a float and formatted with Procedure.formatNumberDecimalAndThousand.
 */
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
		// The array must not be null, since its length gives the row count.
		return arr.length();
	}

	@Override
	public Object getItem(int position) {
		// No item data or ids are exposed, so click listeners get null and 0 for every row.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is never reused.
		View v = mInflater.inflate(R.layout.cella_prezzi_gimatic, null);

		TextView txtCode = (TextView) v.findViewById(R.id.textViewPrezziCode);
		TextView txtDescription = (TextView) v.findViewById(R.id.textViewPrezziDescription);
		TextView txtPrice = (TextView) v.findViewById(R.id.textViewPrezziPrice);

		try {
			txtCode.setText(arr.getJSONObject(position).getString("code"));
			txtDescription.setText(arr.getJSONObject(position).getString("description"));
			// The price string goes through float. Example: "1234.5" becomes 1234.5 before
			// formatting.
			float prezzo = Float.parseFloat(arr.getJSONObject(position).getString("price"));
			txtPrice.setText(Procedure.formatNumberDecimalAndThousand(prezzo,true));
		} catch (JSONException e) {
			txtCode.setText("");
			txtDescription.setText("");
			txtPrice.setText("");
		}

		return v;
	}
}
