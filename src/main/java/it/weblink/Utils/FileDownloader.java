/*
 * Downloads one URL over HTTP into a file on an AsyncTask, writing it first to a temp name. The
 * file replaces any existing one only when the download succeeds. It optionally shows a spinner
 * dialog whose cancel stops the copy, and on success passes the final file name to a callback on
 * the UI thread.
 */
package it.weblink.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends AsyncTask<Void, Integer, String> {

	private ProgressDialog mProgressDialog;
	private String fileName;
	private FileDownloaderCallback<String> callback;
	private Context ctx;
	private String urlFile;
	private String nameTemp;
	/**
	 * Set by the dialog's cancel listener on the UI thread and checked after each 4 KB chunk in
	 * doInBackground.
	 */
	private boolean cancelDownload;
	private boolean useDialog;
	private boolean isCancelable;
	private String titolo;

	public FileDownloader(Context ctx, FileDownloaderCallback<String> cb, String urlFile, 
			String nameOndevice, boolean useDialog, boolean isCancelable, String titolo) {
		this.callback = cb;
		this.fileName = nameOndevice;
		this.urlFile = urlFile;
		this.useDialog = useDialog;
		this.ctx = ctx;
		this.isCancelable = isCancelable;
		this.titolo = titolo;
	}

	@Override
	protected void onPreExecute() {
		cancelDownload = false;
		if (useDialog) {
			mProgressDialog = new ProgressDialog(ctx);
			mProgressDialog.setMessage(titolo);
			mProgressDialog.setCancelable(isCancelable);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelDownload = true;
				}
			});
			// Showing the dialog can fail, for example with a context that can no longer display
			// windows, and the download then goes on without it.
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				//se il dialog non può essere mostrato si prosegue senza
			}
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		new File(fileName.subSequence(0, fileName.lastIndexOf("/")) + "").mkdirs();
		// Drops the last four characters and adds "_temp", so "/x/cat.pdf" gives "/x/cat_temp".
		nameTemp = fileName.substring(0, fileName.length() - 4) + "_temp";
		new File(nameTemp).delete();
		InputStream input = null;
		OutputStream output = null;
		try { 
			URL url = new URL(urlFile); 
			URLConnection connection = url.openConnection(); 
			connection.setConnectTimeout(5000);
			// The connect timeout is 5 s and the read timeout 50 s; either one throws into the
			// catch and yields null.
			connection.setReadTimeout(50000);
			connection.connect(); 
			// The cast assumes an HTTP(S) URL; any status other than 200 returns null and no file
			// is written.
			if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) { 
				if (useDialog) {
					// getContentLength is -1 when the server sends no length.
					mProgressDialog.setMax(connection.getContentLength());
				}
				input = connection.getInputStream(); 
				output = new FileOutputStream(nameTemp); 
				byte data[] = new byte[4096]; 
				int total = 0;
				int count; 
				while ((count = input.read(data)) != -1 && !cancelDownload) { 
					output.write(data, 0, count);
					total += count;
					if (useDialog) {
						publishProgress(total);
					}
				} 
				output.flush(); 
				output.close(); 
				input.close(); 
				System.gc();
				// A cancelled copy returns null, so onPostExecute deletes the partial temp file.
				return cancelDownload ? null : fileName;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		} finally {
			// This also closes the streams after an exception in the middle of the copy.
			FileUtils.closeQuietly(input, output);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mProgressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (useDialog) {
			mProgressDialog.dismiss();
		}
		// null covers cancellation, a non-200 status and exceptions; the temp file is removed and
		// the callback is not called.
		if (result == null) {
			File file = new File(nameTemp);
			if (file.exists()) {
				file.delete();
			}
		} else {
			// The old file is deleted before the rename, because File.renameTo may fail when the
			// target already exists.
			new File(fileName).delete();
			new File(nameTemp).renameTo(new File(fileName));
			if (callback != null) {
				callback.onTaskComplete(result); 
			}
		}
	}

}
