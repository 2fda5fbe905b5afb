/*
 * Adapter that draws one thumbnail cell per document page, where list position p stands for page
 * p+1. Each cell picks a landscape or portrait layout from its stored thumbnail, shifts image and
 * marker by page parity, and shows the marker when the database holds a bookmark for that page. A
 * tap sends the fragment to the page; a long press adds or removes the bookmark.
 */
package it.weblink.catalogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.weblink.Utils.SharedData;
import it.weblink.Utils.Thumbnail;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.util.List;

public class CellaPreview extends ArrayAdapter<String>{

	private Context ctx;

	private String path;
	private float density;
	private DocViewFragment doc;

	private String padre;
	private int firstPage;
	private int lastPage;
	private long totPagine;
	private String pathGenerico;
	
	public CellaPreview(Context context, List<String> objects, String path, float density, String padre, int firstPage, int lastPage, long totPagine, String pathGenerico, DocViewFragment doc) {
		super(context, 1, objects);
		ctx = context;
		this.density = density;
		this.doc = doc;
		this.padre = padre;
		this.firstPage = firstPage;
		this.lastPage = lastPage;
		this.totPagine = totPagine;
		this.pathGenerico = pathGenerico;
		
		String pathFile = path.replaceAll("/upload/", "");
		// Each thumbnail file is this prefix plus the 1-based page number and ".wlk", with
		// "/upload/" removed from the document path, e.g. position 0 reads
		// ".../Thumb/<path>1.wlk".
		this.path = SharedData.filesDir + SharedData.appName + "/Thumb/" + pathFile;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated every call, since the layout depends on each page's thumbnail
		// shape and a reused view could have the wrong one.
		convertView = null;

		Bitmap bmp = null;
		if(new File(this.path + (position+1) + ".wlk").exists()){
			bmp = BitmapFactory.decodeFile(this.path + (position+1) + ".wlk");
		}
		// The bitmap is decoded only to compare its sides: width at least height picks the
		// horizontal cell; a taller, missing or unreadable image picks the vertical one. It is
		// recycled at once because loadThumbPDF loads the image for display.
		if(bmp != null && bmp.getWidth() >= bmp.getHeight())convertView = LayoutInflater.from(ctx).inflate(R.layout.cella_preview_horizontal, parent, false);
		else convertView = LayoutInflater.from(ctx).inflate(R.layout.cella_preview_vertical, parent, false);
		if(bmp != null)bmp.recycle();

		TextView text = (TextView)convertView.findViewById(R.id.TextViewCellaPreview);
		text.setText((position+1)+"");

		ImageView imgI = (ImageView)convertView.findViewById(R.id.ImageViewCellaPreview);
		ImageView imgB = (ImageView)convertView.findViewById(R.id.bookmark);
		RelativeLayout.LayoutParams paramsI = (RelativeLayout.LayoutParams) imgI.getLayoutParams();
		RelativeLayout.LayoutParams paramsB = (RelativeLayout.LayoutParams) imgB.getLayoutParams();

		// At density 2, page 2 gets margins of 18 px for the image and 108 px for the marker, page
		// 1 gets 2 px and 92 px.
		if((position+1) % 2 == 0){
			paramsI.leftMargin = Math.round(9 * density);
			paramsB.leftMargin = Math.round(54 * density);
		}else{
			paramsI.leftMargin = Math.round(1 * density);
			paramsB.leftMargin = Math.round(46 * density);
		}
		imgI.setLayoutParams(paramsI);
		Thumbnail.loadThumbPDF(ctx, imgI, this.path + (position+1) + ".wlk");
		setClick(imgI, position+1);
		setLongClick(imgI, position+1);

		imgB.setLayoutParams(paramsB);
		imgB.setVisibility(isBookmarkVisible(position+1));

		return convertView;
	}

	private void setClick(ImageView img, final int position){
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// goToPage takes a 0-based index, so the 1-based page number drops by one.
				doc.goToPage(position-1);
			}
		});
	}
	
	private void setLongClick(ImageView img, final int position){
		img.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
				// A long press toggles the bookmark: it adds one when bookmarkExist returns -1,
				// otherwise it deletes it. notifyDataSetChanged redraws the marker, and returning
				// true consumes the long click, so the release does not also open the page.
				int id = db.bookmarkExist(padre, pathGenerico, position);
				if(id == -1){
					db.addBookmark(padre + " - " + ctx.getString(R.string.n_page) + " " + position, 
							"", 
							padre, 
							firstPage, 
							lastPage, 
							position, 
							totPagine, 
							pathGenerico);
				}else{
					db.deleteBookmark(id);
				}
				db.close();
				notifyDataSetChanged();
				return true;
			}
		});
	}
	
	private int isBookmarkVisible(int position){
		BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
		int id = db.bookmarkExist(padre, pathGenerico, position);
		db.close();
		// Opens and closes the database for every cell drawn; -1 means this page has no bookmark.
		return (id == -1 ? View.INVISIBLE : View.VISIBLE);
	}
}
