/*
 * Runs one catalogue text search off the UI thread and builds a RicercaCatalogoCella from the
 * hits, or returns null when the query is under two characters, nothing is found or the response
 * can't be parsed. By default it asks the online search service when a network is available, and
 * searches the local database when offline or when the service returns null. After setDamiSearch
 * it queries a separate local table instead. onPostExecute hands the result to the callback.
 */
package it.weblink.catalogo.Ricerca;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import it.alessio.JSON.JSON;
import it.alessio.struttura_cataloghi.Catalogo;
import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RicercaTestoPDF extends AsyncTask<String, Void, RicercaCatalogoCella>
{

    private Context ctx;
    private RicercaCatalogoListener callback;
    private float density;
    private Catalogo catalogo;

    public RicercaTestoPDF(Context ctx, float density, RicercaCatalogoListener callback, Catalogo catalogo)
    {
        this.ctx = ctx;
        this.density = density;
        this.callback = callback;
        this.catalogo = catalogo;
    }

    /**
     * Set only by setDamiSearch, which must run before execute to take effect.
     */
    private boolean isDamiResearch = false;

    public void setDamiSearch()
    {
        isDamiResearch = true;
        // Opens and at once closes the "dami.sqlite" helper; no handle is kept.
        DataBaseHelper db = new DataBaseHelper(this.ctx, "dami.sqlite");
        db.open();
        db.close();
    }

    @Override
    protected RicercaCatalogoCella doInBackground(String... params)
    {
        BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
        RicercaCatalogoCella adapter;
        // params[0] is the search text and params[1] the catalogue path; both are required.
        String testo = params[0];
        String pathGenerico = params[1];
        if (!testo.equals("") && testo.length() >= 2)
        {
            String[] listaPagine = null;
            String[] snippet = null;

            if (this.isDamiResearch)
            {
                // One trailing a, e, i or o in either case is dropped before querying, e.g.
                // "rosso" becomes "ross".
                if (testo.endsWith("a") || testo.endsWith("A") || testo.endsWith("e") || testo.endsWith("E") || testo.endsWith("i") || testo.endsWith("I") || testo.endsWith("o") || testo.endsWith("O"))
                {
                    testo = String.valueOf(testo.subSequence(0, testo.length() - 1));
                }

                Cursor c = db.ricercaNellePagineDami(testo, pathGenerico);
                if (c.getCount() > 0)
                {
                    listaPagine = new String[c.getCount()];
                    snippet = new String[c.getCount()];
                    for (int i = 0; i < listaPagine.length; i++)
                    {
                        listaPagine[i] = c.getString(c.getColumnIndex("PAGINA"));
                        // Snippets read "(CODICE) DESCRIZIONE" from the row's columns.
                        snippet[i] = "(" + c.getString(c.getColumnIndex("CODICE")) + ") " + c.getString(c.getColumnIndex("DESCRIZIONE"));
                        c.moveToNext();
                    }
                }
                c.close();
            }
            else
            {
                if (NetworkOperation.isNetworkConnected(ctx))
                {

                    /*
                     * RICERCA ONLINE JSON { "d" : [{ "PageN" : "8", "Snippet" :
                     * "<b>...</b> ..." }, { "PageN" : "10", "Snippet" :
                     * "<b>...</b> ..." }]
                     */

                    String path = pathGenerico.replaceAll("/upload/", "");
                    // With "/upload/" removed the path needs at least two segments: e.g.
                    // "/upload/c1/p1/" gives scope=c1 and prefix=p1; the text is URL-encoded.
                    String[] scopePrefix = path.split("/");
                    String URL = SharedData.httpHome + ctx.getString(R.string.urlRicercaOnline) + "?scope=" + scopePrefix[0] + "&prefix=" + scopePrefix[1] + "&text=" + Uri.encode(testo);

                    JSONObject json = JSON.getJSONobject(URL);
                    // A null response is handled like being offline: the local database is
                    // searched.
                    if (json == null)
                    {
                        listaPagine = db.ricercaNellePagine(testo, pathGenerico);
                        snippet = db.snippetNellePagine(testo, pathGenerico);
                    }
                    else
                    {

                        try
                        {
                            JSONArray arr = json.getJSONArray("d");
                            listaPagine = new String[arr.length()];
                            snippet = new String[arr.length()];

                            for (int i = 0; i < arr.length(); i++)
                            {
                                JSONObject tmp = arr.getJSONObject(i);

                                listaPagine[i] = tmp.getString("PageN");
                                snippet[i] = tmp.getString("Snippet");
                            }
                        }
                        catch (Exception e)
                        {
                            // Any JSON error discards the whole response, so the result is a null
                            // adapter rather than a partial list.
                            listaPagine = null;
                            snippet = null;
                        }
                    }
                }
                else
                {
                    listaPagine = db.ricercaNellePagine(testo, pathGenerico);
                    snippet = db.snippetNellePagine(testo, pathGenerico);
                }
            }
            // Null and empty page lists both yield a null adapter, which the activity shows as an
            // empty list.
            if (listaPagine != null)
            {
                if (listaPagine.length != 0)
                {

                    adapter = new RicercaCatalogoCella(ctx, R.layout.cella_popover_ricerca, listaPagine, pathGenerico, density, snippet, catalogo);
                }
                else
                {
                    adapter = null;
                }
            }
            else
            {
                adapter = null;
            }
        }
        else
        {
            adapter = null;
        }
        // Closed before returning, also for short queries where it was never queried.
        db.close();
        return adapter;
    }

    @Override
    protected void onPostExecute(RicercaCatalogoCella result)
    {

        // Runs on the UI thread; result may be null.
        callback.ricercaCatalogoCompletata(result);
        super.onPostExecute(result);
    }

}
