/*
 * Logs in by sending URL-encoded credentials as query parameters in a GET request, then reads a
 * one-line JSON reply. Any status other than "NOUSER" counts as success. On success the
 * credentials are stored in the local login database and SharedData.seLogin1 is set. The network
 * I/O blocks the calling thread. Returns false when offline, and rethrows request or parse errors
 * as RuntimeException.
 */
package calvavo.abctools;

import android.annotation.SuppressLint;
import android.content.Context;

import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformLoginABCTools {
    @SuppressLint("DefaultLocale")
    public static boolean executeLogin(String username, String password, Context ctx, boolean isCheckingAuthorization){
        String UriForLogin = "";
        boolean isLoginOk = false;
        try{
            // A null username or password is kept as null, which the concatenation below turns
            // into the text "null" in the query string.
            String encodedUser = username == null ? null : URLEncoder.encode(username, "UTF-8");
            String encodedPassword = password == null ? null : URLEncoder.encode(password, "UTF-8");
            UriForLogin = "http://catalog.example/Home/NewLoginForApp?us="+encodedUser+"&pa="+encodedPassword;

            // When offline, no request is made and the method returns false without throwing.
            if(NetworkOperation.isNetworkConnected(ctx)){
                URL url = new URL(UriForLogin);
                URLConnection urlConnection = url.openConnection();
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line of the response is parsed, so the whole JSON reply must fit
                // on that line.
                JSONObject object = new JSONObject(rd.readLine());

                String loginStatus;
                try {
                    loginStatus = object.getString("status");
                } catch(JSONException e) {
                    // no status field: accepted only when just checking an existing authorization
                    if(isCheckingAuthorization)
                        loginStatus = "ok";
                    else
                        loginStatus = "NOUSER";
                }

                // Only the exact string "NOUSER" means failure; every other status value counts as
                // success.
                if(loginStatus.equals("NOUSER"))
                    isLoginOk = false;
                else
                    isLoginOk = true;


                // The credentials are persisted only after a successful login.
                if(isLoginOk){
                    BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
                    db.salvaLogin(username, password, 1);
                    db.close();

                    SharedData.seLogin1 = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            // A request that failed got no answer: the caller decides what it means.
            throw new RuntimeException(e);
        }

         return isLoginOk;
    }
}
