/*
 * setUrlDrawable finds an image for a URL in three places in turn. It looks first in mLiveCache
 * keyed by URL, then in a cache-dir file named from the URL's hash, and last downloads through
 * mHttpDownloader into that file. File and network work run in an AsyncTask on the thread pool.
 * onPostExecute caches the drawable and sets it only while mPendingViews still maps the view to
 * that URL. The callback is told whether the image came from memory.
 */
package melnorio.urlimageviewhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sets an image from a URL into an ImageView: from memory when it was loaded before, else from
 * the file cache, else downloaded (off the UI thread) into the file cache first. A view that asked
 * for another URL meanwhile keeps the newer one.
 */
public final class UrlImageViewHelper implements Constants {

    /**
     * Keyed by URL; a miss falls through to the file cache.
     */
    private static final SoftReferenceHashTable<String, Drawable> mLiveCache = new SoftReferenceHashTable<String, Drawable>();
    /**
     * Holds the latest URL asked for each view; weak keys let views that are gone drop out.
     */
    private static final Map<ImageView, String> mPendingViews = new WeakHashMap<ImageView, String>();

    /** Plain HTTP(S) download of the URL, handing its stream to the callback. */
    private static final UrlDownloader mHttpDownloader = new UrlDownloader() {
        @Override
        public boolean allowCache() {
            // True lets an existing cache file skip the download.
            return true;
        }

        @Override
        public void download(Context context, String url, String filename, UrlDownloaderCallback callback, Runnable download) {
            try {
                // Only spaces are encoded, as %20; other characters go through as given.
                HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceAll(" ", "%20")).openConnection();
                // Up to 10 s to connect and 30 s for each read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                // Any status other than 200 writes no file, so the load yields null and the view
                // is left unchanged.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream input = connection.getInputStream();
                    // The callback copies the whole stream before it is closed here.
                    callback.onDownloadComplete(this, input, connection.getContentType());
                    input.close();
                }
                connection.disconnect();
            } catch (Exception e) {
                if (LOG_ENABLED)
                    Log.e(LOGTAG, "Download failed: " + url, e);
            } finally {
                // Runs whether the download succeeded or threw; setUrlDrawable passes null.
                if (download != null)
                    download.run();
            }
        }

        @Override
        public boolean canDownloadUrl(String url) {
            // Only http and https; other URLs can be served only from an existing cache file.
            return url.startsWith("http://") || url.startsWith("https://");
        }
    };

    private UrlImageViewHelper() {
    }

    public static void setUrlDrawable(ImageView imageView, String url) {
        setUrlDrawable(imageView, url, null);
    }

    public static void setUrlDrawable(final ImageView imageView, final String url, final UrlImageViewCallback callback) {
        // Clearing the pending entry keeps a load still running for this view from setting its
        // image later.
        if (url == null || url.equals("")) {
            mPendingViews.remove(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        Drawable cached = mLiveCache.get(url);
        // A memory hit is set at once and reported to the callback with true.
        if (cached != null) {
            mPendingViews.remove(imageView);
            imageView.setImageDrawable(cached);
            if (callback != null)
                callback.onLoaded(imageView, cached, url, true);
            return;
        }
        // The newest request for a view replaces an older one, which onPostExecute then finds
        // mismatched.
        mPendingViews.put(imageView, url);
        final Context context = imageView.getContext().getApplicationContext();
        // The same URL always maps to the same file: a hashCode of 255 gives "urlimage_ff.img".
        final String filename = new File(context.getCacheDir(), "urlimage_" + Integer.toHexString(url.hashCode()) + ".img").getAbsolutePath();

        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                File file = new File(filename);
                // The download runs synchronously on this background thread when there is no cache
                // file, or caching is off, and the URL has a downloadable scheme.
                if (!(mHttpDownloader.allowCache() && file.exists()) && mHttpDownloader.canDownloadUrl(url)) {
                    mHttpDownloader.download(context, url, filename, new UrlDownloader.UrlDownloaderCallback() {
                        @Override
                        public void onDownloadComplete(UrlDownloader downloader, InputStream in, String contentType) {
                            // Writing to a .tmp file and renaming afterwards means the final name
                            // appears only after the whole body is written; a failed copy deletes
                            // the temporary file.
                            File temp = new File(filename + ".tmp");
                            try {
                                OutputStream out = new FileOutputStream(temp);
                                byte[] buffer = new byte[8192];
                                int n;
                                while ((n = in.read(buffer)) != -1)
                                    out.write(buffer, 0, n);
                                out.close();
                                temp.renameTo(new File(filename));
                            } catch (Exception e) {
                                temp.delete();
                            }
                        }
                    }, null);
                }
                // Checked again on disk because the download may just have created the file.
                if (!file.exists())
                    return null;
                // decodeFile returns null for data it cannot decode, and nothing is then set.
                Bitmap bitmap = BitmapFactory.decodeFile(filename);
                return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                // A failed load leaves both the view and its pending entry as they were.
                if (drawable == null)
                    return;
                // Cached even when the view has moved on, so a later request for this URL hits
                // memory.
                mLiveCache.put(url, drawable);
                if (url.equals(mPendingViews.get(imageView))) {
                    mPendingViews.remove(imageView);
                    imageView.setImageDrawable(drawable);
                }
                // Called even when the view was not updated, with false since the image did not
                // come from memory.
                if (callback != null)
                    callback.onLoaded(imageView, drawable, url, false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
