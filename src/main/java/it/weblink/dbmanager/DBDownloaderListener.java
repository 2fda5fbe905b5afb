package it.weblink.dbmanager;

/**
 * Told when a DBDownloader has finished: no new file was needed, or the new file is in place.
 * A file download that fails doesn't call it.
 */
public interface DBDownloaderListener {

	void DBDownloaderFinished();
}
