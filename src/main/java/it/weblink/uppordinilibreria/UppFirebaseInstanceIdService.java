/*
 * Sends this device's Firebase messaging token to the app's server. onTokenRefresh is called by
 * Firebase and refreshToken by the app. Each one starts a new thread, sets the shared tokenID, and
 * then requests a URL built from SharedData.httpHome that carries the token, the device language
 * and the package name.
 */
package it.weblink.uppordinilibreria;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import it.alessio.JSON.JSON;
import it.weblink.Utils.SharedData;

import java.util.Locale;

public class UppFirebaseInstanceIdService extends FirebaseInstanceIdService {


    /**
     * Shared by both entry points. refreshToken reuses a non-empty cached token and fetches one
     * only when none is held; onTokenRefresh always takes the new one.
     */
    private static String tokenID = "";

    @Override
    public void onTokenRefresh() {

        // A separate thread keeps the token fetch and the server request off the calling thread.
        new Thread() {

            @Override
            public void run() {

                tokenID = FirebaseInstanceId.getInstance().getToken();
                System.out.println("TOKEN: " + (tokenID == null ? "null" : "received"));
                sendToken(UppFirebaseInstanceIdService.this.getApplicationContext());

            }
        }.start();
    }

    public static void refreshToken(final Context ctx) {
        new Thread() {

            @Override
            public void run() {

                if (tokenID == null || tokenID.equals("")) tokenID = FirebaseInstanceId.getInstance().getToken();
                System.out.println("TOKEN: " + (tokenID == null ? "null" : "received"));
                sendToken(ctx);

            }
        }.start();

    }

    private static void sendToken(Context ctx) {
        try {

            // A null token is joined into the query as the text null.
            String URL = SharedData.httpHome + "/GCM/register?token=" + tokenID + "&locale=" + Locale.getDefault().getLanguage() + "&packegename=" + ctx.getPackageName();

            String resp = JSON.getJSONobject(URL).toString();
            System.out.println("GCM SEND TO SERVER: " + resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
