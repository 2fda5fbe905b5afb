/*
 * Callback that receives the drawable loaded for a view and URL, and whether it came from cache.
 */
package melnorio.urlimageviewhelper;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface UrlImageViewCallback {
    void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache);
}
