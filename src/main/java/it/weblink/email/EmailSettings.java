package it.weblink.email;

import android.content.Context;

import it.weblink.uppordinilibreria.R;

/**
 * The outgoing mail server and addresses, copied from the resources by ConfigurazioneApplicazione
 * and read by EmailCoda when it sends the queued messages.
 */
public class EmailSettings {

	public static String host;
	public static String port;
	/** "true" when the server wants a user name and password. */
	public static String auth;
	/** "smtp" for a plain connection, "smtps" for SSL. */
	public static String protocollo;
	public static String username;
	public static String password;
	public static String from;
	public static String[] to;
	public static String subject;

	/**
	 * The subject of the app's messages: the app's name.
	 */
	public static String getSubject(Context ctx) {
		return ctx.getString(R.string.app_name);
	}
}
