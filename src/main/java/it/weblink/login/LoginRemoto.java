/*
 * Online login run in the background, choosing the login routine from the app's package name. The
 * result separates three cases: no network gives a short toast, a refused or failed request gives
 * an error alert, and success marks login level 1. The success path refreshes the catalog screen,
 * starts the backup download and the catalog database downloads, and sends the catalog-refresh
 * broadcast. The orders backup arrives through onTaskComplete, which unzips it.
 */
package it.weblink.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import it.weblink.Utils.FileDownloaderCallback;
import it.weblink.Utils.GZip;
import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.alert.ErrorAlert;
import it.weblink.indice.PDFListFragment;
import it.weblink.ordini.backup.BackupController;
import it.weblink.uppordinilibreria.R;

import java.io.File;

import menu.CenterView;

import calvavo.abctools.PerformLoginABCTools;

public class LoginRemoto extends AsyncTask<Void, Void, Boolean> implements FileDownloaderCallback {

    private String username;
    private String password;
    private String token;
    /**
     * Set in doInBackground and read in onPostExecute to tell no network apart from a refused
     * login.
     */
    private boolean connected;
    private CenterView centerView;

    public LoginRemoto(String username, String password, String token, CenterView centerView) {

        this.username = username;
        this.password = password;
        this.token = token;
        this.centerView = centerView;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Effettuo il login
        if(NetworkOperation.isNetworkConnected(this.centerView)) {
            this.connected = true;

            try {
                // One specific package name selects the alternative login class, which does not
                // receive the token.
                if (this.centerView.getApplicationContext().getPackageName().equals("it.weblink.catalogoabc"))
                    return PerformLoginABCTools.executeLogin(this.username, this.password, this.centerView, false);
                else
                    return PerformLogin.executeLogin(this.username, this.password, this.token, this.centerView);
            } catch (RuntimeException e) {
                // A failed request shows the login error too.
                return false;
            }
        } else {

            this.connected = false;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loginState) {

        // False with no connection shows a toast; false while connected shows the login error
        // alert.
        if(!loginState) {
            //Se non sono connesso lo notifico
            if (!this.connected) {
                Toast.makeText(this.centerView, this.centerView.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            } else
                new ErrorAlert(this.centerView.getString(R.string.login_error), this.centerView);
        }
        else {

            // Remote login always counts as level 1.
            SharedData.seLogin1 = true;

            PDFListFragment.refreshAdapter = true;

            //Carico il backup di quel login
            BackupController.getBackupFromServer(this.centerView, this, false);

            //Download database catalogs
            Procedure.downloadDatabases(this.centerView, null);

            this.centerView.creaAdapter();

            this.centerView.prepareToolBar();

            this.centerView.showAgent();

            //Send broadcast
            LocalBroadcastManager.getInstance(this.centerView).sendBroadcast(new Intent("refresh-catalogs-list"));
        }
    }

    @Override
    public void onTaskComplete(String result) {

        //Se ho scaricato qualcosa
        if(result != null) {

            //Decomprimo il database
            String startPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini_gz_.sqlite";
            // Runs only when the backup download produced a result; the gzip file is decompressed
            // into Ordini.sqlite.
            String destPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini.sqlite";
            GZip.decompressFile(startPath, destPath);
        }
    }
}
