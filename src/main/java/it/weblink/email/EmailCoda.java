package it.weblink.email;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import it.weblink.Utils.SharedData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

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
	 * Sends one message by SMTP ("smtps": over SSL), with AUTH LOGIN when EmailSettings.auth is
	 * "true". Throws when the server refuses a step.
	 */
	private static void invia(String corpo) throws Exception {
		int porta = Integer.parseInt(EmailSettings.port.trim());
		Socket socket = "smtps".equalsIgnoreCase(EmailSettings.protocollo)
				? SSLSocketFactory.getDefault().createSocket(EmailSettings.host, porta)
				: new Socket(EmailSettings.host, porta);
		socket.setSoTimeout(30000);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			OutputStream out = socket.getOutputStream();
			risposta(in, 220);
			comando(out, in, "EHLO localhost", 250);
			if ("true".equalsIgnoreCase(EmailSettings.auth)) {
				comando(out, in, "AUTH LOGIN", 334);
				comando(out, in, base64(EmailSettings.username), 334);
				comando(out, in, base64(EmailSettings.password), 235);
			}
			comando(out, in, "MAIL FROM:<" + EmailSettings.from + ">", 250);
			StringBuilder a = new StringBuilder();
			for (String to : EmailSettings.to) {
				comando(out, in, "RCPT TO:<" + to.trim() + ">", 250);
				a.append(a.length() > 0 ? ", " : "").append(to.trim());
			}
			comando(out, in, "DATA", 354);
			StringBuilder msg = new StringBuilder();
			msg.append("From: ").append(EmailSettings.from).append("\r\n");
			msg.append("To: ").append(a).append("\r\n");
			msg.append("Subject: ").append(EmailSettings.subject).append("\r\n");
			msg.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
			// A line starting with a dot gets a second one, so it can't end the message early.
			msg.append(corpo.replace("\r\n.", "\r\n.."));
			msg.append("\r\n.");
			comando(out, in, msg.toString(), 250);
			comando(out, in, "QUIT", 221);
		} finally {
			socket.close();
		}
	}

	private static String base64(String s) throws Exception {
		return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	private static void comando(OutputStream out, BufferedReader in, String linea, int atteso) throws Exception {
		out.write((linea + "\r\n").getBytes("UTF-8"));
		out.flush();
		risposta(in, atteso);
	}

	/**
	 * Reads a reply, continuation lines included, and checks its code.
	 */
	private static void risposta(BufferedReader in, int atteso) throws Exception {
		String line;
		do {
			line = in.readLine();
			if (line == null)
				throw new Exception("SMTP: connection closed");
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(String.valueOf(atteso)))
			throw new Exception("SMTP: " + line);
	}
}
