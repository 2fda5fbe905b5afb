package it.weblink.Utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

/**
 * Oggetto immagine di default che si vuole sostituire con l'immagine vera e propria non appena scaricata
 */
public class DownloadedDrawable extends ColorDrawable {
    /**
     * A weak reference, so the placeholder does not keep the task alive; it can return null once
     * the task has been collected.
     */
    private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

    public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
        // The placeholder is fully transparent until the real image replaces it.
        super(Color.TRANSPARENT);
        bitmapDownloaderTaskReference =
            new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
    }

    public BitmapDownloaderTask getBitmapDownloaderTask() {
        return bitmapDownloaderTaskReference.get();
    }
}
