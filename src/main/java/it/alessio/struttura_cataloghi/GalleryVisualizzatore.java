/*
 * Fragment that shows one gallery image. onCreateView inflates layout_gallery_image and asks
 * UrlImageViewHelper to load SharedData.httpHome plus the url set through setURL into the
 * ScaleImageView; when loading finishes, the callback hides the progress bar and sets the image as
 * a bitmap. setURL must be called before the view is created, because url is read only there.
 */
package it.alessio.struttura_cataloghi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;

import melnorio.urlimageviewhelper.UrlImageViewCallback;
import melnorio.urlimageviewhelper.UrlImageViewHelper;
import melnorio.urlimageviewhelper.scaleimageview.ScaleImageView;

public class GalleryVisualizzatore extends Fragment {

	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_gallery_image, container, false);
		ScaleImageView imag = (ScaleImageView)view.findViewById(R.id.imageViewGallery);
		// The stored url is relative and is appended to httpHome, for example "/upload/a.jpg"
		// becomes httpHome followed by "/upload/a.jpg".
		UrlImageViewHelper.setUrlDrawable(imag, SharedData.httpHome + url, new UrlImageViewCallback() {
			@Override
			public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache) {
				ProgressBar progress = (ProgressBar)view.findViewById(R.id.progressBar1);
				progress.setVisibility(View.INVISIBLE);
				// A BitmapDrawable already carries its bitmap; any other drawable is drawn into a
				// new ARGB_8888 bitmap of its intrinsic size, and Bitmap.createBitmap throws if
				// that width or height is not positive.
				if (loadedDrawable instanceof BitmapDrawable){
					imageView.setImageBitmap(((BitmapDrawable)loadedDrawable).getBitmap());
				} else {
					// set bounds so that it draws in the right place
					// Need to create a bitmap, since the drawing methods with width/height take a Bitmap
					// and not a Drawable
					Bitmap bitmap = Bitmap.createBitmap(loadedDrawable.getIntrinsicWidth(), loadedDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					// Bounds must cover the whole canvas, or the drawable would draw at its old
					// bounds instead of filling the new bitmap.
					loadedDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					loadedDrawable.draw(canvas);                 
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		return view;
	}
	public void setURL(String url){
		this.url = url;
	}



}
