package it.weblink.dbmanager;

/**
 * Told when a DBDownloader has finished, whether the download succeeded or not.
 */
public interface DBDownloaderListener {

	void DBDownloaderFinished();
}
