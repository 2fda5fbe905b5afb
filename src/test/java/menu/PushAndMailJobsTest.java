package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.AppHarness.app;
import static start.AppHarness.until;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import it.weblink.Utils.SharedData;
import it.weblink.email.EmailSettings;
import it.weblink.push.ActivityNotificationDetail;
import it.weblink.uppordinilibreria.UppFirebaseInstanceIdService;
import it.weblink.uppordinilibreria.UppFirebaseMessagingService;
import menu.splash.ActivitySplashScreen;
import server.StandInServer;
import start.AppHarness;

/** Push notifications and the e-mail queue. */
@RunWith(RobolectricTestRunner.class)
public class PushAndMailJobsTest {

    private StandInServer server;

    @Before
    public void freshStart() throws Exception {
        server = AppHarness.server();
        server.reset();
        AppHarness.freshProcess();
    }

    @After
    public void serverData() throws Exception {
        server.reset();
    }

    /**
     * Wraps the checked exceptions of pushTokens into an AssertionError so the check fits the
     * plain boolean condition that until polls.
     */
    private boolean registered() {
        try {
            return server.pushTokens().contains(FirebaseInstanceId.getInstance().getToken());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theTokenIsRegisteredAndAMessageOpensItsDetail() throws Exception {
        AppHarness.start();
        until("the start registers the token", this::registered);
        // Clearing the server after the first registration means only the refresh service started
        // next can make registered true again.
        server.reset();
        Robolectric.buildService(UppFirebaseInstanceIdService.class).create().startCommand(0, 1);
        until("the refresh registers the token", this::registered);

        Robolectric.buildService(UppFirebaseMessagingService.class,
                new Intent().putExtra("message", "Nuovo listino disponibile")).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the service to post under notification id 1; the saved intent behind
        // its pending intent shows which activity a tap would open.
        Notification n = shadowOf(nm).getNotification(1);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityNotificationDetail.class.getName(), open.getComponent().getClassName());

        ActivityNotificationDetail detail = Robolectric.buildActivity(ActivityNotificationDetail.class, open).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nuovo listino disponibile", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog must send the user to the splash screen, read back as the detail
        // activity's next started activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals(ActivitySplashScreen.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsTheOneRegistered() throws Exception {
        AppHarness.start();
        until("the start registers the token", this::registered);
        // The push service replaces the token and tells the app.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(UppFirebaseInstanceIdService.class).create().startCommand(0, 1);
        until("the refresh registers the new token", this::registered);
    }

    @Test
    public void aQueuedMessageIsSentWithTheEmailSettingsAndLeavesTheQueue() throws Exception {
        // Port 0 lets the system pick a free port, which is later handed to the app through
        // EmailSettings.port.
        final ServerSocket smtp = new ServerSocket(0);
        final StringBuilder received = new StringBuilder();
        // Records every client line and replies in SMTP order: 220 as greeting, 354 after DATA,
        // 250 once the lone "." ends the body, 221 after QUIT, and 250 for any other command. A
        // failure is appended to the record so it shows in the assertion messages.
        Thread mailServer = new Thread(() -> {
            try (Socket s = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                OutputStream out = s.getOutputStream();
                out.write("220 test\r\n".getBytes());
                String line;
                boolean data = false;
                while ((line = in.readLine()) != null) {
                    received.append(line).append('\n');
                    if (data) {
                        if (line.equals(".")) {
                            data = false;
                            out.write("250 queued\r\n".getBytes());
                        }
                    } else if (line.startsWith("DATA")) {
                        data = true;
                        out.write("354 go\r\n".getBytes());
                    } else if (line.startsWith("QUIT")) {
                        out.write("221 bye\r\n".getBytes());
                        break;
                    } else {
                        out.write("250 ok\r\n".getBytes());
                    }
                }
            } catch (Exception e) {
                received.append(e);
            }
        });
        mailServer.start();

        Intent next = AppHarness.splashUntilDone();
        // The port and the queued file are set after the splash has finished and before the centre
        // view starts, the point from which the test expects the queue to be sent.
        EmailSettings.port = String.valueOf(smtp.getLocalPort());
        File queue = new File(SharedData.appDir, "coda_email");
        queue.mkdirs();
        File message = new File(queue, "1.txt");
        Files.write(message.toPath(), "Ordine 41 da evadere".getBytes("UTF-8"));
        AppHarness.centerView(next);

        until("the message leaves the queue", () -> !message.exists());
        // join waits at most five seconds for the QUIT exchange, so in the normal case received is
        // read only after the thread has stopped writing.
        mailServer.join(5000);
        smtp.close();
        String mail = received.toString();
        // The three checks cover the recipient, a subject equal to the app name, and the queued
        // file's text as the message body.
        assertTrue(mail, mail.contains("RCPT TO:<ordini@localhost>"));
        assertTrue(mail, mail.contains("Subject: " + app().getString(it.weblink.uppordinilibreria.R.string.app_name)));
        assertTrue(mail, mail.contains("Ordine 41 da evadere"));
    }
}
