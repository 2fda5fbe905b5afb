/*
 * Fetches the extracted text of one PDF page from the server and stores it in the local
 * text-search database, on an AsyncTask background thread. SharedData.httpHome and
 * SharedData.urlGetTestoPDF must be set before it runs, since download() joins them into the URL.
 */
package it.weblink.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.alessio.JSON.JSON;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;

import org.json.JSONObject;

//Classe che permette di ricevere dal portale le stringhe
public class TestoPDFDownloader extends AsyncTask<Void, Void, Void> {

    private Context ctx;
    private int pagina;
    private String sezione;

    public TestoPDFDownloader(Context ctx, String sezione, int pagina) {
        this.ctx = ctx;
        this.pagina = pagina;
        this.sezione = sezione;
    }

    @Override
    protected Void doInBackground(Void... params) {
        download();
        return null;
    }

    public void download() {
        // The section and page are joined directly, so section "abc" with page 3 requests
        // "abc3.pdf".
        String url = sezione + pagina + ".pdf";
        String urlCompleto = SharedData.httpHome + SharedData.urlGetTestoPDF + url;
        Log.d("DownloadTestoPDF", "Scarico la pagina " + urlCompleto);
        try {

            JSONObject json = JSON.getJSONobject(urlCompleto);
            Log.d("DownloadTestoPDF", "Scaricato " + urlCompleto);
            // A failed request or a missing "d" key goes to the catch, which only logs, so nothing
            // is stored for that page.
            String testo = json.getString("d");
            BookmarkTextSearchLoginDBManager qdb = new BookmarkTextSearchLoginDBManager(ctx);
            qdb.inserisciTesto(pagina, sezione, testo);
            qdb.close();
        } catch (Exception e) {
            Log.d("DownloadTestoPDF", "Errore nello scaricare " + urlCompleto);
            e.printStackTrace();
        }

    }
}
