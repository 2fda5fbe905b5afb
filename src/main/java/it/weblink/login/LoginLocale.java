/*
 * Offline login that checks the typed credentials against the two username and password pairs
 * stored in the catalog root. doInBackground returns access level 1 or 2 for a match and 0
 * otherwise. onPostExecute then, on the UI thread, either shows an error or saves the login, sets
 * the matching static login flag and refreshes the catalog screen. The task also acts as the
 * backup download callback and unzips the downloaded orders database in onTaskComplete.
 */
package it.weblink.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.weblink.Utils.FileDownloaderCallback;
import it.weblink.Utils.GZip;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.alert.ErrorAlert;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.indice.PDFListFragment;
import it.weblink.ordini.backup.BackupController;
import it.weblink.uppordinilibreria.R;

import java.io.File;

import menu.CenterView;

public class LoginLocale extends AsyncTask<Void, Void, Integer> implements FileDownloaderCallback {

    private String username;
    private String password;
    private CenterView centerView;

    public LoginLocale(String username, String password, CenterView centerView) {

        this.username = username;
        this.password = password;
        this.centerView = centerView;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Stays 0 unless a pair matches. Pair 1 is checked first, so credentials matching both
        // pairs get level 1.
        Integer livello = 0;

        try {
            //Check if username and password are equals
            if (SharedData.catalogRoot.pUsername.equals(this.username) && SharedData.catalogRoot.pPassword.equals(this.password)) {
                livello = 1;
            }
            else if (SharedData.catalogRoot.pUsername2.equals(this.username) && SharedData.catalogRoot.pPassword2.equals(this.password)) {
                livello = 2;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return livello;
    }

    @Override
    protected void onPostExecute(Integer livello) {

        //Se il login è andato a buon fine
        if(livello != 0) {

            //Salvo il login nel database
            BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(this.centerView);
            // The level is stored along with the credentials.
            db.salvaLogin(this.username, this.password, livello);
            db.close();

            //Imposto il flag che mi segna dove sono loggato
            if(livello == 1)
                SharedData.seLogin1 = true;
            // Flags are only set here, never cleared, so logging in at both levels leaves both
            // true.
            if(livello == 2)
                SharedData.seLogin2 = true;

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
        else {
            new ErrorAlert(this.centerView.getString(R.string.login_error), this.centerView);
        }
    }

    @Override
    public void onTaskComplete(String result) {

        //Se ho scaricato qualcosa
        if(result != null) {

            //Decomprimo il database
            String startPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini_gz_.sqlite";
            // A non-null result means the gzip copy was downloaded; it is decompressed over the
            // plain Ordini.sqlite path.
            String destPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini.sqlite";
            GZip.decompressFile(startPath, destPath);
        }
    }
}
