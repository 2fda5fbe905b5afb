/*
 * Callback that receives an upload's result code and the server's response text.
 */
package it.weblink.Utils;

public interface HttpRequestResult {
	
	void onHttpRequestResult(int result, String responseString);
}
