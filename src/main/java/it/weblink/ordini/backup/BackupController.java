/*
 * Creates the server backup of the Ordini.sqlite database and restores it. sendBackupToServer
 * gzips the database into a file named after AgentInfo.ID and hands it to AsyncTaskBackupUpload.
 * getBackupFromServer asks the server for a backup URL on a worker thread. If one exists, it
 * starts a FileDownloader on the UI thread; if not, it creates an empty local database. The
 * download path needs ctx to be an Activity.
 */
package it.weblink.ordini.backup;

import android.app.Activity;
import android.content.Context;

import it.alessio.JSON.JSON;
import it.weblink.Utils.FileDownloader;
import it.weblink.Utils.FileDownloaderCallback;
import it.weblink.Utils.GZip;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.File;

import org.json.JSONObject;

public class BackupController {
	public static void sendBackupToServer(Context ctx, boolean showUploadMessage) {
		String dbOrdiniPath = SharedData.appDir+File.separator+"databases"+File.separator+"Ordini.sqlite";
		String gzipDBOrdiniPath = SharedData.appDir+File.separator+"databases"+File.separator+AgentInfo.ID+"_Ordini_bck.gz";
		boolean compressResult = GZip.compressFile(dbOrdiniPath, gzipDBOrdiniPath);
		// If compression fails, the upload is skipped with no message to the caller.
		if(compressResult) 
			new AsyncTaskBackupUpload(ctx,showUploadMessage,gzipDBOrdiniPath,"application/x-gzip").execute();
	}
	
	public static void getBackupFromServer(Context ctx, FileDownloaderCallback callback, boolean forceDownload) {
		// Without forceDownload, a restore happens only when no local database exists, so existing
		// data is not overwritten.
		if(forceDownload ||
		   !(new File(SharedData.appDir+File.separator+"databases"+File.separator+"Ordini.sqlite").exists())) {
			downloadBackup(ctx, callback);
		}
	}
	
	private static void downloadBackup(final Context ctx, final FileDownloaderCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					final JSONObject reply = JSON.getJSONobject(ctx.getString(R.string.httpHome)+ctx.getString(R.string.urlRestoreBackupDatabaseOrdini)+AgentInfo.ID);
					// A reply without Status counts as no backup. A missing CompressedURL throws;
					// the catch below only logs it.
					if(reply!=null && reply.optString("Status").equals("OK")) {
						final String fileURL = reply.getString("CompressedURL");
						// A Context that is not an Activity throws ClassCastException here; the
						// catch below only logs it, and no download starts.
						Activity activity = (Activity)ctx;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The archive goes to a separate file, so the live Ordini.sqlite
								// is not touched by the download itself.
								String localPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini_gz_.sqlite";
								FileDownloader fileDownloader = new FileDownloader(ctx, callback, fileURL, localPath, true, false, ctx.getString(R.string.download_backup_ordini));
								fileDownloader.execute();
							}
						});
					} else {
						// no backup available: open and close the local database so it gets created
						DataBaseHelper db = new DataBaseHelper(ctx, "Ordini.sqlite");
						// In this branch the callback is never invoked.
						db.open();
						db.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
