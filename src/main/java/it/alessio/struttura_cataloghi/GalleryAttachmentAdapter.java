/*
 * List adapter that shows each Gallery as one text row holding its title, using the
 * cella_only_text layout.
 */
package it.alessio.struttura_cataloghi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

public class GalleryAttachmentAdapter extends ArrayAdapter<Gallery> {

	private Context ctx;
	private ArrayList<Gallery> gallery;
	
	public GalleryAttachmentAdapter(Context context, ArrayList<Gallery> gallery) {
		super(context, 1, gallery);
		this.ctx = context;
		this.gallery = gallery;
	}
	/**
	 * Inflates a fresh row on every call rather than reusing convertView, and reads the title from
	 * the same list handed to the superclass.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.cella_only_text, null);
		TextView txt = (TextView)view.findViewById(R.id.cellaOnlyTextTesto);
		txt.setText(this.gallery.get(position).getTitle());
		return view;
	}

}
