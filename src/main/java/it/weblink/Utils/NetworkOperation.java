/*
 * Uploads a file as a multipart POST on a background thread and passes the outcome code and
 * response text to a HttpRequestResult callback on the main thread. Static helpers probe
 * connectivity: whether the active network is Wi-Fi, whether the cellular type counts as fast, and
 * whether the configured home URL answers. doInBackground uploads only when the connection is
 * fast. postToHttp stores the response text in a field that onPostExecute reads afterwards.
 */
package it.weblink.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import it.alessio.JSON.JSON;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkOperation extends AsyncTask<Void, Void, Integer> {
	/**
	 * Holds the response text or exception message from the last postToHttp call; onPostExecute
	 * reads it.
	 */
	private String response;
	private Context ctx;
	private String httpReceiverUrl;
	private String fileName;
	/**
	 * Only HTTP_POST triggers a request; HTTP_GET falls through to a result of 0.
	 */
	private int httpRequestType;
	private HttpRequestResult callback;
	
	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;
	
	public NetworkOperation(String httpReceiverUrl, String fileName, int httpRequestType, HttpRequestResult callback, Context ctx) {
		this.httpRequestType = httpRequestType;
		this.httpReceiverUrl = httpReceiverUrl;
		this.fileName = fileName;
		this.callback = callback;
		this.ctx = ctx;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		// On a slow or missing connection, or for any type other than HTTP_POST, the callback gets
		// 0 and a null response.
		if(isFastConnectionAvailable(this.ctx)){
			if(httpRequestType == HTTP_POST)
				return postToHttp();
		}
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		this.callback.onHttpRequestResult(result, response);
	}

	/**
	 * Returns 0 if nothing was confirmed, 1 if the server answered "OK", 2 on an HTTP or transport error.
	 */
	public int postToHttp() {
		int flag = 0;
		String responseLabel = "";

		HttpResponse response = null;

		HttpClient httpClient = null;
		try {

			httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(httpReceiverUrl);
			File file = new File(fileName);
			FileBody fileBody = new FileBody(file);

			MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();

			reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The file is sent under the form field name "file".
			reqEntity.addPart("file", fileBody);
			httpPost.setEntity(reqEntity.build());

			response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();

			// The status line is kept as the label for non-200 answers; a 200 answer with a body
			// replaces it with the trimmed body.
			responseLabel = response.getStatusLine().toString();

			switch (response.getStatusLine().getStatusCode()) {
			case HttpURLConnection.HTTP_OK:
				if (resEntity != null) {
					responseLabel = EntityUtils.toString(resEntity).trim();
					// Only a body of exactly "OK" after trimming yields 1; any other 200 body
					// leaves the flag at 0.
					if (responseLabel.equals("OK")) {
						flag = 1;
					}
				}
				break;
			default:
				flag = 2;
				break;
			}
			resEntity.consumeContent();

		} catch (NullPointerException e) {
			e.printStackTrace();
			responseLabel = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			responseLabel = e.getMessage();
			flag = 2;
		} catch (Throwable e) {
			e.printStackTrace();
			responseLabel = e.getMessage();
		} finally {
			// Runs on every path, so the client's connections are released and the label always
			// reaches the response field.
			httpClient.getConnectionManager().shutdown();
			this.response = responseLabel;
		}

		return flag;
	}
	
	/**
	 * Questo metodo deve essere invocato mai sul main thread
	 */
	public static boolean isJsonResourceAvailable(String jsonUri){
		boolean result = false;
		try{
			// get() blocks the calling thread until the background task finishes; an interruption,
			// a failure or a null JSON object all yield false.
			result = new getJsonResource().execute(jsonUri).get();
		}catch(Exception e){
			result = false;
		}
		return result;
	}
	
	/**
	 * Reports whether JSON.getJSONobject returns a non-null object for the given URI, and turns
	 * any exception into false.
	 */
	private static class getJsonResource extends AsyncTask<String, String, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {
			final String jsonUri = params[0];
			try{
				if(JSON.getJSONobject(jsonUri)!=null){
					return true;
				}else{
					return false;
				}
			}catch(Exception e){
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	public static boolean isNetworkConnected(Context ctx){
		try {
            // Only an unknown host counts as offline; any other IOException, such as a timeout or
            // an HTTP error status, still returns true.
            URL url = new URL(ctx.getString(R.string.httpHome));
		    HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();
		    urlConnect.setDoOutput(false);
		    urlConnect.getContent();
		} catch (UnknownHostException e) {
		    e.printStackTrace();
		    return false;
		    
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return true;
	}
	
	public static boolean isFastNetworkConnected(Context ctx){
		boolean result = false;
		try {
			// True needs both a fast connection and a response code from the home URL; any
			// IOException leaves the result false.
			if(NetworkOperation.isFastConnectionAvailable(ctx)){
				URL url = new URL(ctx.getString(R.string.httpHome));
				HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();
				urlConnect.setDoOutput(false);
				urlConnect.getResponseCode();
				result = true;
			}
		} catch (UnknownHostException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public static boolean isFastConnectionAvailable(Context ctx){
		boolean result = true;
		// Wi-Fi counts as fast without checking the cellular type.
		if(!isWiFiConnected(ctx)){
			TelephonyManager mTelephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			int networkType = mTelephonyManager.getNetworkType();
			// Example: LTE or HSPA gives true, EDGE or GPRS gives false, and any type not listed,
			// including an unknown type, gives false.
			switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_GPRS :
				case TelephonyManager.NETWORK_TYPE_EDGE :
				case TelephonyManager.NETWORK_TYPE_CDMA :
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					result = false;
				break;
				
				case TelephonyManager.NETWORK_TYPE_UMTS :
				case TelephonyManager.NETWORK_TYPE_EVDO_0 :
				case TelephonyManager.NETWORK_TYPE_EVDO_A :
				case TelephonyManager.NETWORK_TYPE_HSDPA :
				case TelephonyManager.NETWORK_TYPE_HSUPA :
				case TelephonyManager.NETWORK_TYPE_HSPA :
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_LTE:
					result = true;
				break;
				
			default:
				result = false;
			}
		}
		return result;
	}
	
	public static boolean isWiFiConnected(Context ctx){
		boolean result = true;
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		// False both when no network is active and when the active network is not Wi-Fi.
		if(activeNetwork != null){
			if(activeNetwork.getType() != ConnectivityManager.TYPE_WIFI){
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
}
