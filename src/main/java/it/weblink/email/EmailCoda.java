package it.weblink.email;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import it.weblink.Utils.SharedData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The queue of e-mails waiting to be sent: one text file per message in SharedData.appDir +
 * "/coda_email", its content being the body. avviaVerificaCodaEmail checks the queue at once and
 * then every period; each message goes to EmailSettings.to with EmailSettings.subject through the
 * EmailSettings server, and leaves the queue only once the server has taken it.
 */
public class EmailCoda {

	private static Handler handler;
	private static long periodo;
	private static boolean inVerifica = false;

	private static final Runnable verifica = new Runnable() {
		@Override
		public void run() {
			verificaCoda();
			handler.postDelayed(this, periodo);
		}
	};

	/**
	 * Checks the queue now and then every periodoMs. A second call restarts the cycle instead of
	 * adding another one.
	 */
	public static synchronized void avviaVerificaCodaEmail(Context ctx, long periodoMs) {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		periodo = periodoMs;
		handler.removeCallbacks(verifica);
		handler.post(verifica);
	}

	private static File getCartellaCoda() {
		return new File(SharedData.appDir + File.separator + "coda_email");
	}

	private static synchronized void verificaCoda() {
		final File[] messaggi = getCartellaCoda().listFiles();
		// A check still sending skips this turn.
		if (messaggi == null || messaggi.length == 0 || inVerifica)
			return;
		inVerifica = true;
		new Thread() {
			@Override
			public void run() {
				try {
					for (File messaggio : messaggi) {
						try {
							invia(leggi(messaggio));
							messaggio.delete();
						} catch (Exception e) {
							// Left in the queue for the next check.
							e.printStackTrace();
						}
					}
				} finally {
					inVerifica = false;
				}
			}
		}.start();
	}

	private static String leggi(File file) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null)
			sb.append(line).append("\r\n");
		in.close();
		return sb.toString();
	}

	/**
	 * Sends one message with JavaMail through the EmailSettings server ("smtps": over SSL),
	 * authenticating when EmailSettings.auth is "true". Throws when the server refuses it.
	 */
	private static void invia(String corpo) throws Exception {
		String protocollo = EmailSettings.protocollo;
		Properties props = new Properties();
		props.put("mail.transport.protocol.rfc822", protocollo);
		props.put("mail." + protocollo + ".host", EmailSettings.host);
		props.put("mail." + protocollo + ".port", EmailSettings.port.trim());
		props.put("mail." + protocollo + ".auth", EmailSettings.auth);
		props.put("mail." + protocollo + ".timeout", "30000");
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(EmailSettings.from));
		for (String to : EmailSettings.to)
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to.trim()));
		msg.setSubject(EmailSettings.subject, "UTF-8");
		msg.setText(corpo, "UTF-8");
		if ("true".equalsIgnoreCase(EmailSettings.auth))
			Transport.send(msg, EmailSettings.username, EmailSettings.password);
		else
			Transport.send(msg);
	}
}
