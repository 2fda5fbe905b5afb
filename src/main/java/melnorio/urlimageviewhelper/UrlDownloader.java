/*
 * Contract for a URL fetcher: it says which URLs it handles and whether results may be cached, and
 * reports each stream and its content type to a callback.
 */
package melnorio.urlimageviewhelper;

import android.content.Context;

import java.io.InputStream;

public interface UrlDownloader {
    public interface UrlDownloaderCallback {
        void onDownloadComplete(UrlDownloader downloader, InputStream inputStream, String contentType);
    }

    boolean allowCache();

    void download(Context context, String url, String filename, UrlDownloaderCallback callback, Runnable download);

    boolean canDownloadUrl(String url);
}
