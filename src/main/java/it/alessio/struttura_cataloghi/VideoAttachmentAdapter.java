/*
 * List adapter that shows each video as an image cell whose thumbnail is loaded from a URL.
 */
package it.alessio.struttura_cataloghi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import melnorio.urlimageviewhelper.UrlImageViewHelper;

public class VideoAttachmentAdapter extends ArrayAdapter<Video>{
	
	private Context ctx;
	private ArrayList<Video> video;

	public VideoAttachmentAdapter(Context context,ArrayList<Video> video) {
		super(context,1,video);
		ctx=context;
		this.video=video;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new cell is inflated for every row; convertView is not reused.
		View view=mInflater.inflate(R.layout.cella_attachment, null);
		ImageView img=(ImageView)view.findViewById(R.id.imageViewCellaAttachment);
		
		// The thumbnail is a path relative to SharedData.httpHome, so a thumbnail of "v/1.jpg" is
		// fetched from httpHome followed by "v/1.jpg", with the loading left to
		// UrlImageViewHelper.
		String link=SharedData.httpHome+video.get(position).getThumbnail();
		UrlImageViewHelper.setUrlDrawable(img, link );
		return view;
	}

}
