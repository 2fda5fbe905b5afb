/*
 * Downloads the products or customers database file only when the server's date for it differs
 * from the date stored locally, or when no local copy exists. doInBackground checks for a fast
 * connection and compares the dates off the main thread. onPostExecute then either starts a
 * FileDownloader, whose completion arrives in onTaskComplete, or tells the listener at once that
 * nothing was needed. onTaskComplete saves the server date, runs follow-up work for the type and
 * then notifies the listener.
 */
package it.weblink.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.weblink.Utils.FileDownloader;
import it.weblink.Utils.FileDownloaderCallback;
import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import menu.CenterView;

public class DBDownloader extends AsyncTask<Void, Void, Boolean> implements FileDownloaderCallback<String>{

    private Context ctx;
    private String urlFile;
    private String urlDate;
    /**
     * Selects the local path, the download label and the follow-up work; only product and customer
     * are handled.
     */
    private tipologia tipo;
    private DBDownloaderListener dbl;
    private String localFile;
    /**
     * Read in serveAggiornamento and written locally in onTaskComplete, so it carries the server
     * date across the two calls.
     */
    private String dateOnline;

    public DBDownloader(Context ctx, String urlFile, String urlDate, tipologia tipo, DBDownloaderListener dbl) {
        this.ctx = ctx;
        this.dbl = dbl;

        // Path relative to SharedData.appDir; both types live in the same databases folder.
        if (tipo == tipologia.product)
            this.localFile = File.separator + "databases" + File.separator + "products";
        else if (tipo == tipologia.customer)
            this.localFile = File.separator + "databases" + File.separator + "customers";

        // When the app is set to download per-agent databases, the agent code is appended to both
        // URLs before the test-mode parameter is added. For a super agent, the super_agent string
        // is appended instead.
        if (ctx.getResources().getBoolean(R.bool.downloadDbForAgent)) {
            urlFile += AgentInfo.SUPERAGENT ? ctx.getString(R.string.super_agent) : AgentInfo.CODE;
            urlDate += AgentInfo.SUPERAGENT ? ctx.getString(R.string.super_agent) : AgentInfo.CODE;
        }

        // Both URLs stay relative; SharedData.httpHome is prefixed when they are opened.
        this.urlFile = urlFile + "&istestmode=" + ctx.getString(R.string.is_test_mode);
        this.urlDate = urlDate + "&istestmode=" + ctx.getString(R.string.is_test_mode);
        this.tipo = tipo;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Downloads only on a fast connection and only when serveAggiornamento asks for an update;
        // any failure inside it counts as no update.
        if (NetworkOperation.isFastNetworkConnected(ctx) && serveAggiornamento())
            return true;
        else
            return false;
    }

    @Override
    protected void onPostExecute(Boolean seDownload)
    {
        // Runs on the main thread. When a download starts, the listener is called later from
        // onTaskComplete instead of here.
        if (seDownload)
        {
            if (tipo == tipologia.product)
                new FileDownloader(ctx, this, SharedData.httpHome + urlFile, SharedData.appDir + localFile, true, false, ctx.getString(R.string.download_prodotti)).execute();
            else if (tipo == tipologia.customer)
                new FileDownloader(ctx, this, SharedData.httpHome + urlFile, SharedData.appDir + localFile, true, false, ctx.getString(R.string.download_clienti)).execute();
        }
        else
        {
            if (dbl != null)
                dbl.DBDownloaderFinished();
        }
    }

    /**
     * Returns true when the local file is missing, the stored date is empty, or the two dates
     * parse to different instants. Equal dates, and any network or parse exception, return false.
     */
    private boolean serveAggiornamento()
    {
        try
        {
            URL url = new URL(SharedData.httpHome + urlDate);
            URLConnection urlConn = url.openConnection();
            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

            // Stored by onTaskComplete, once the file has been downloaded.
            dateOnline = rd.readLine();

            File f = new File(SharedData.appDir + localFile);
            if (!f.exists())
            {
                return true;
            }
            else
            {
                // Recupero dal db offline, poi confronto le date
        		BookmarkTextSearchLoginDBManager bkTxtSrcLginDBMngr = new BookmarkTextSearchLoginDBManager(ctx);
        		String dateOffline;
                if (tipo == tipologia.product)
                    dateOffline = bkTxtSrcLginDBMngr.getDateDBProducts();
                else
                    dateOffline = bkTxtSrcLginDBMngr.getDateDBCustomers();
        		bkTxtSrcLginDBMngr.close();
        		
        		if (dateOffline.equals(""))
        		{
        			return true;
        		}
        		else
        		{
        			// Both date strings must match this pattern, or parse throws and the method
        			// returns false.
        			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ITALY);
        			long timeOnline = format.parse(dateOnline).getTime();
                    long timeOffline = format.parse(dateOffline).getTime();
        			if (timeOnline != timeOffline)
        			{
        				return true;
        			}
        			else
        				return false;
        		}
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Records the server date for the current type, opening the settings manager and closing it
     * around the write.
     */
    private void salvaData(String date)
    {
        BookmarkTextSearchLoginDBManager bkTxtSrcLginDBMngr = new BookmarkTextSearchLoginDBManager(ctx);
        if (tipo == tipologia.product)
            bkTxtSrcLginDBMngr.setDateDBProducts(date);
        else
            bkTxtSrcLginDBMngr.setDateDBCustomers(date);
        bkTxtSrcLginDBMngr.close();
    }

    public enum tipologia
    {
        customer, product
    }

    /**
     * Called by FileDownloader when the download finishes. It saves dateOnline first so that the
     * next check finds equal dates.
     */
    @Override
    public void onTaskComplete(String result) {
        salvaData(dateOnline);

        if (tipo == tipologia.product)
        {
            // In builds with the orders feature, product data in SharedData is rebuilt as soon as
            // the new products file arrives.
            if (ctx.getResources().getBoolean(R.bool.appOrdini))
                downloadProductsInfo(ctx);
        }
        if (tipo == tipologia.customer) {
            // Customer codes are remapped in the orders database before the mSetDatabaseVersions
            // local broadcast is sent.
            updateTBLCustomers();
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("mSetDatabaseVersions"));

            // Only in the it.weblink.uppordini package, a demo customer is selected and, when the
            // context is a CenterView, its right menu is rebuilt.
            if (ctx.getPackageName().equals("it.weblink.uppordini")) {
                Procedure.selectDemoCustomer(ctx);
                if (ctx != null && ctx instanceof CenterView)
                    ((CenterView)ctx).createRightMenu();
            }
        }
        if (dbl != null)
            dbl.DBDownloaderFinished();

    }

    /**
     * For each customer with a non-empty CreationCode, rewrites CustomerId in the cart and order
     * header tables from that CreationCode to the customer's Code. Example: a row whose CustomerId
     * is N1 for a customer with CreationCode N1 and Code C1 becomes C1. Any exception is
     * swallowed, and updates already made stay in place.
     */
    private void updateTBLCustomers() {
        DataBaseHelper db = new DataBaseHelper(ctx, "customers");
        db.open();

        try {
            Cursor c;

            // A distinct select, so a repeated Code/CreationCode pair is applied only once.
            c = db.select(true, "Customers", new String[] {"Code", "CreationCode"}, "CreationCode <> ''", null, null, null);
            if (c.moveToFirst()) {
                DataBaseHelper ordini = new DataBaseHelper(ctx, "Ordini.sqlite");
                ordini.open();
                do {
                    ContentValues cv = new ContentValues();
                    cv.put("CustomerId", c.getString(0));

                    ordini.update(cv, "TestataCarrello", "CustomerId = '" + c.getString(1) + "'");
                    ordini.update(cv, "TestataOrdini", "CustomerId = '" + c.getString(1) + "'");
                } while (c.moveToNext());
                ordini.close();
            }

        } catch (Exception e) {}

        db.close();
    }

    /**
     * Builds a map from each product Code to a map holding its Semaforo value, reading products in
     * Code order. The result is published in SharedData.productsData; on any exception the
     * previous map stays in place.
     */
    public static void downloadProductsInfo(Context ctx) {

        try {

            HashMap<String, HashMap> products = new HashMap<>();

            String[] col = new String[]{"Code", "Semaforo"};
            String table = "Products";
            String orderBy = "Code";

            DataBaseHelper db = new DataBaseHelper(ctx, "products");
            db.open();

            Cursor c = db.select(table, col, null, null, null, orderBy);

            if (c.moveToFirst()) {

                do {

                    HashMap<String, Object> productData = new HashMap<>();

                    productData.put("Semaforo", c.getString(c.getColumnIndexOrThrow("semaforo")));
                    products.put(c.getString(c.getColumnIndexOrThrow("Code")), productData);

                } while (c.moveToNext());
            }

            // A freshly built map replaces the old one only after every row has been read, so
            // readers never see a partly filled map.
            SharedData.productsData = products;

            db.close();

        } catch (Exception e) {}
    }
}
