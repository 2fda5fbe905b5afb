/*
 * Fetches a server timestamp for a PDF and returns it as epoch milliseconds, or 0 when the fetch
 * or the parse fails; it runs as an AsyncTask or by calling the public method directly.
 */
package it.weblink.Utils;

import android.os.AsyncTask;

import it.alessio.JSON.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetPdfDate extends AsyncTask<Void, Void, Long> {
	
	private String path;
	
	public GetPdfDate(String path) {
		// replaceAll treats filesDir and appName as regular expressions, and the relative path
		// that remains is appended to the server URL.
		this.path = path.replaceAll(SharedData.filesDir, "").replaceAll(SharedData.appName, "");
	}

	@Override
	protected Long doInBackground(Void... params) {
		return dataPDFMillisecondi();
	}
	
	public Long dataPDFMillisecondi(){
		try {
			
			// Spaces become %20 so that the path can be used in the URL.
			String data = JSON.readFeed((SharedData.httpHome + SharedData.pdfdate + path).replaceAll(" ","%20"));
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d = f.parse(data);
			return d.getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return 0L;
		}
	}

}
