/*
 * List adapter that shows each PDF as a text cell with its title.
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

public class PDFAttachmentAdapter extends ArrayAdapter<PDF>{
	
	private Context ctx;
	private ArrayList<PDF> pdf;

	public PDFAttachmentAdapter(Context context,ArrayList<PDF> pdf) {
		super(context,1,pdf);
		ctx=context;
		this.pdf=pdf;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh cell is inflated for every row and convertView is not reused, so the position
		// alone picks the PDF from the list given to the constructor.
		View view=mInflater.inflate(R.layout.cella_only_text, null);
		TextView txt=(TextView)view.findViewById(R.id.cellaOnlyTextTesto);
		txt.setText(pdf.get(position).getTitle());
		return view;
	}

}
