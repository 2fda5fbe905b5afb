package it.weblink.Utils;

/**
 * Called on the UI thread by FileDownloader, only after a successful download.
 */
public interface FileDownloaderCallback<T> {
	
	/**
	 * Chiamata quando il download è completo.
	 * @param filename oggetto risultante (solitamente filename scaricato) da usare x eventuali modifiche
	 */
    void onTaskComplete(String filename);

}
