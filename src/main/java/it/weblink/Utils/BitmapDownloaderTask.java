/*
 * Downloads an image to a local file in the background and then shows it in an ImageView.
 * doInBackground takes the URL and target path, and downloadBitmap writes through a temporary file
 * and decodes the result. onPostExecute displays it only if the view still points to this task
 * through a DownloadedDrawable.
 */
package it.weblink.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	private String fileName;
	public String url;
	private int orientation;
	private final WeakReference<ImageView> imageViewReference;
	private static final int LANDSCAPE = 2;
	private float imgHeight;

	public BitmapDownloaderTask(ImageView imageView, int orientation,float height) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.orientation = orientation;
        imgHeight=height;
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		// params[0] is the URL, with spaces encoded, and params[1] is the destination path; both
		// are required.
		url = params[0].replaceAll(" ", "%20");
		fileName = params[1];

		return downloadBitmap();
	}

	private Bitmap downloadBitmap() {

		// The path must contain a slash and have at least four characters, or these substrings
		// throw; its parent folders are created first.
		new File((String) fileName.subSequence(0,
				fileName.lastIndexOf("/"))).mkdirs();
		String estensione = fileName.substring(fileName.length() - 4,
				fileName.length());
		// The last four characters are kept as the extension, so "/a/img.jpg" downloads into
		// "/a/img_temp.jpg".
		String nameTemp = fileName.substring(0, fileName.length() - 4)
				+ "_temp" + estensione;

		new File(fileName).delete();
		new File(nameTemp).delete();

		InputStream input = null;
		OutputStream output = null;
		try {
			URL imageUrl;
			imageUrl = new URL(url);
			input = new BufferedInputStream(imageUrl.openStream());
			output = new FileOutputStream(nameTemp);
			byte data[] = new byte[1024];
			int count;

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();

			// Writing to the temporary name first keeps a partial download away from the final
			// name, which was deleted above.
			new File(nameTemp).renameTo(new File(fileName));

			return BitmapFactory.decodeFile(fileName);
		} catch (Exception e) {
			if (new File(fileName).exists())
				new File(fileName).delete();
		} finally {
			FileUtils.closeQuietly(input, output);
		}
		return null;
	}

	// shows the downloaded bitmap, cropped unless in landscape
	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			if (imageViewReference != null)
			{
				ImageView imageView = imageViewReference.get();
				// If the view was collected this lookup returns null and nothing is set; a view
				// reused for a newer task also fails the check.
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				if (this == bitmapDownloaderTask)
				{
					if (orientation == LANDSCAPE)
					{
						imageView.setImageBitmap(bitmap);
					}
					else
					{	int height= Math.round(imgHeight);
						// Crops from the top-left corner to SharedData.dimensioneCrop wide and the
						// rounded height; createBitmap throws if these exceed the bitmap.
						Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, SharedData.dimensioneCrop, height);
						imageView.setImageBitmap(resizedBitmap);

					}
				}
			}	
			System.gc();

		}
	}
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {

			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}
}
