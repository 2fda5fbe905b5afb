/*
 * Uploads one local file to the server's backup endpoint as a multipart POST, off the UI thread,
 * optionally behind a progress dialog that cannot be cancelled. onPreExecute shows the dialog,
 * doInBackground runs uploadFile and turns any exception into false, and onPostExecute closes the
 * dialog. The success or failure toast appears only when the dialog was used and is still showing.
 * A successful upload stores the current time under "backupDate" in the "BackupData" preferences.
 */
package it.weblink.ordini.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncTaskBackupUpload  extends AsyncTask<Void, Void, Boolean> {
	private ProgressDialog dialog;
	private Context ctx;
	private boolean useDialog;
	private String pathFile;
	private String mimeType;
	
	public AsyncTaskBackupUpload(Context ctx, boolean useDialog, String pathFile, String mimeType) {
		this.ctx = ctx;
		this.useDialog = useDialog;
		this.pathFile = pathFile;
		this.mimeType = mimeType;
	}
	protected void onPreExecute() {
		if(useDialog) {
			dialog = new ProgressDialog(ctx);
			dialog.setMessage(ctx.getString(R.string.upload_in_corso));
			dialog.setCancelable(false);
			dialog.show();
		}
	} 
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean ret;
		try {
			ret = uploadFile();
		} catch(Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}
	
	private boolean uploadFile() throws Exception {
		int status;
		String URL = ctx.getString(R.string.httpHome)+ctx.getString(R.string.urlUploadBackupDatabaseOrdini);
		// Only spaces are escaped; any other character in the configured URL is passed through
		// unchanged.
		URL = URL.replace(" ", "%20");
		StringBuilder out = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL);
		MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
		mpEntity.addPart("agent", new StringBody(AgentInfo.ID,ContentType.DEFAULT_TEXT));
		// The part's file name keeps the leading separator: "/a/b/42_Ordini_bck.gz" gives
		// "/42_Ordini_bck.gz". A path with no separator makes substring(-1) throw, which
		// doInBackground reports as false.
		mpEntity.addBinaryBody("db",new File(pathFile),ContentType.create(mimeType),pathFile.substring(pathFile.lastIndexOf(File.separator)));
		httpPost.setEntity(mpEntity.build());
		HttpResponse response = client.execute(httpPost);
		StatusLine statusLine = response.getStatusLine();
		status = statusLine.getStatusCode();
		// Only status 200 counts as success; the response body is never read.
		return status==HttpStatus.SC_OK;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (dialog != null) {
		    if (dialog.isShowing()) {
		        dialog.dismiss();
				if(result)
					Toast.makeText(ctx, R.string.upload_successo, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(ctx, R.string.upload_fallito, Toast.LENGTH_LONG).show();
		    }
		}
		// The timestamp is saved whether or not a dialog was used. commit writes synchronously on
		// the UI thread.
		if(result) {
			SharedPreferences backupDate = ctx.getSharedPreferences("BackupData", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = backupDate.edit();
			editor.putLong("backupDate", new Date().getTime());
			editor.commit();
		}
	}
}
