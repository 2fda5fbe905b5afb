/*
 * Turns each incoming Firebase data message into a local notification with the app's status-bar
 * icon. The text comes from the message's data value under "message", which is null when that key
 * is missing.
 */
package it.weblink.uppordinilibreria;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.weblink.push.NotificaPushLocaleDettaglio;

public class UppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        NotificaPushLocaleDettaglio.sendPush(getApplicationContext(), R.drawable.ic_stat_name, message);
    }
}
