/*
 * Posts a local notification titled with the app name and carrying the given text; tapping it
 * opens ActivityNotificationDetail with that text as the "testo" extra.
 */
package it.weblink.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import it.weblink.uppordinilibreria.R;

public class NotificaPushLocaleDettaglio {

    public static void sendPush(Context applicationContext, int idIcona, String text) {

        try {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(applicationContext)
                            .setSmallIcon(idIcona)
                            .setContentTitle(applicationContext.getString(R.string.app_name))
                            .setContentText(text)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);


            Intent notificationIntent = new Intent(applicationContext, ActivityNotificationDetail.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("testo", text);
            // Request code 0 always addresses the same pending intent, and FLAG_UPDATE_CURRENT
            // replaces its extras, so a tap shows the text of the latest call.
            PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);
            // Gets an instance of the NotificationManager service
            NotificationManager mNotificationManager =
                    (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id means each call replaces the notification already shown instead of adding
            // another.
            int mNotificationId = 1;
            // Builds the notification and issues it.
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        } catch (SecurityException se) {
            // A SecurityException raised while building or posting is only printed; the
            // notification is then not shown and the caller is not told.
            se.printStackTrace();
        }
    }
}
