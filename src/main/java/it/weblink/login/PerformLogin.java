/*
 * Logs an agent in over HTTP by requesting httpHome plus "/Agenti/login" with the credentials and
 * token as query parameters, then reading one line of JSON back. When the user is found, the agent
 * fields are copied into the static AgentInfo, saved, and the login is stored at level 1. It
 * returns false with no network or a "NOUSER" status, true on success, and throws RuntimeException
 * for any other failure.
 */
package it.weblink.login;

import android.annotation.SuppressLint;
import android.content.Context;

import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformLogin {

    @SuppressLint("DefaultLocale")
    public static boolean executeLogin(String username, String password, String token, Context ctx) {

        boolean isLoginOk = false;

        try {

            // costruiamo l'uri per il login
            String usrVal = "username=" + URLEncoder.encode(username, "UTF-8");
            String pswVal = "&password=" + URLEncoder.encode(password, "UTF-8");
            // The token is sent only when the useTokenLogin resource is true; otherwise the
            // parameter is empty.
            String tknVal = "&token="+ (ctx.getResources().getBoolean(R.bool.useTokenLogin) ? token : "");
            String uriForLogin = SharedData.httpHome + "/Agenti/login?" + usrVal + pswVal + tknVal;

            // With no network the method returns false without making a request.
            if (NetworkOperation.isNetworkConnected(ctx)) {
                URL url = new URL(uriForLogin);

                // read the login result
                URLConnection urlConnection = url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line is read, so the whole JSON object must arrive on one line.
                JSONObject jsnObj = new JSONObject(reader.readLine());

                // A missing status counts as "ok"; only "NOUSER" is treated as an unknown user.
                String loginStatus = "ok";
                try {
                    loginStatus = jsnObj.getString("status");
                } catch (JSONException ignored) {
                }

                boolean userFound = !loginStatus.equals("NOUSER");

                if (userFound) {
                    // get agent info
                    AgentInfo.ID = String.format("%03d", Integer.valueOf(jsnObj.getString("Id")));
                    AgentInfo.CODE = jsnObj.getString("CODE");
                    AgentInfo.NAME = jsnObj.getString("NAME");
                    AgentInfo.SURNAME = jsnObj.getString("SURNAME");
                    AgentInfo.EMAIL = jsnObj.getString("EMAIL");
                    AgentInfo.AGENTTYPE = jsnObj.getString("AGENTTYPE");
                    // A JSON null, the text "null" or an empty value all become "0".
                    if ((jsnObj.getString("LASTORDERID") == null) || (jsnObj.getString("LASTORDERID").equals("null")) || (jsnObj.getString("LASTORDERID").equals("")))
                        AgentInfo.LASTORDERID = "0";
                    else
                        AgentInfo.LASTORDERID = jsnObj.getString("LASTORDERID");

                    AgentInfo.LASTNEWCUSTOMERID = jsnObj.getString("LASTNEWCUSTOMERID");

                    // The SuperAgent field wins when present; otherwise the agent is super only if
                    // its code equals the super_agent string resource.
                    if (jsnObj.has("SuperAgent"))
                        AgentInfo.SUPERAGENT = jsnObj.getBoolean("SuperAgent");
                    else AgentInfo.SUPERAGENT = AgentInfo.CODE.equals(ctx.getString(R.string.super_agent));

                    isLoginOk = true;

                    AgentInfo.saveParameters(ctx);

                    // save login for catalog
                    BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
                    // Remote logins are always saved at level 1.
                    db.salvaLogin(username, password, 1);
                    db.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A request that failed got no answer: it tells nothing of the agent, so the caller
            // decides what it means.
            throw new RuntimeException(e);
        }
        return isLoginOk;
    }
}
