/*
 * Downloads catalog PDF pages from the server into the app's files folder on a background
 * AsyncTask. The first constructor fetches a numbered page range; the second lets the user choose
 * a full download or an update-only download and then fetches the pages listed in the server's
 * catalog index. Each page is written to a temp file and renamed into place, then a thumbnail is
 * built and the page's text is fetched. Both tasks share this instance's fields: the progress
 * dialog, the cancel and connected flags, and the retry counter. Progress reaches the UI through
 * publishProgress, where -1 means error.
 */
package it.weblink.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.alessio.JSON.JSON;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;

/**
 * Classe che gestisce il download del catalogo per intero
 */
public class CatalogDownloader {
    
    private Context ctx;
    /**
     * cancel is set on the UI thread by the dialog's cancel button and read by the background loop
     * between pages and chunks.
     * When verificaData is true, a page is skipped if its local copy exists and is at least as new
     * as the server date.
     */
    private boolean connected, cancel, verificaData;
    private ProgressDialog mProgressDialog;
    /**
     * Catalog index fetched by downloadCatalogs; each element is read only for its "path" string.
     */
    private JSONArray json;
    /**
     * Counts consecutive failed attempts across pages; it is reset to 0 after each successful
     * page, and reaching 5 with one more failure aborts the task.
     */
    private int prove;
    /**
     * In downloadPages this is a prefix: the page number and ".pdf" are appended to it, so a
     * prefix ending in "pag-" with page 3 gives a name ending in "pag-3.pdf".
     */
    private String path;
    /**
     * firstPage and lastPage bound an inclusive range, so 3 and 10 download eight pages.
     */
    private int firstPage;
    private long lastPage;

    /**
     * Costruisce un catalog downloader
     * @param path percorso comprensivo del nome del file
     * @param firstPage prima pagina da scaricare
     * @param lastPage ultima pagina da scaricare
     * @param ctx {@link Context}
     * @param onlyUpdate true per scaricare solo ciò che è stato modificato, false per scaricare tutto
     */
    public CatalogDownloader(String path, int firstPage, long lastPage, Context ctx, Boolean onlyUpdate) {
        // The download starts as soon as the object is built, and AsyncTask.execute requires this
        // constructor to run on the UI thread.
        this.path = path;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.ctx = ctx;
        this.verificaData = onlyUpdate;
        new downloadPages().execute();
    }

    /**
     * Only shows the choice dialog; nothing is downloaded until one of its download buttons calls
     * startDownloadAll.
     */
    public CatalogDownloader(Context ctx) {
        this.ctx = ctx;
        showDownloadAllDialog();
    }

    /**
     * Mostra il dialog di scelta tipo di download
     */
    private void showDownloadAllDialog() {
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.layout_download_catalog);
        dialog.setTitle(ctx.getResources().getString(R.string.Attention));
        dialog.setCanceledOnTouchOutside(false);
        //COLORI
        int selectedColor = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
        // getIdentifier returns 0 when the platform has no such view, and the null checks then
        // leave the dialog uncoloured.
        int dividerId = dialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(selectedColor);
        }
        int textViewId = dialog.getContext().getResources()
                .getIdentifier("android:id/title", null, null);
        TextView tv = (TextView) dialog.findViewById(textViewId);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
        TextView text = (TextView) dialog.findViewById(R.id.textDeleteCatalog);
        text.setText(ctx.getResources().getString(R.string.downloadall_catalog_body));
        Button dialDownloadCatalog = (Button) dialog.findViewById(R.id.btnDownloadCatalog);
        dialDownloadCatalog.setText(ctx.getResources().getString(R.string.download_catalogs));
        dialDownloadCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false makes the task replace every listed page, whatever its local date.
                startDownloadAll(false);
                dialog.dismiss();
            }
        });
        Button dialDownloadSection = (Button) dialog.findViewById(R.id.btnDownloadSection);
        dialDownloadSection.setText(ctx.getResources().getString(R.string.download_update));
        dialDownloadSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true keeps local pages that are at least as new as the server copy.
                startDownloadAll(true);
                dialog.dismiss();
            }
        });
        Button dialCancel = (Button) dialog.findViewById(R.id.btnDownloadCancel);
        dialCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Avvia il download di tutti i cataloghi
     * @param verificaVersione true per scaricare solo ciò che è stato modificato, false per scaricare tutto
     */
    private void startDownloadAll(boolean verificaVersione) {
        // cancel is reset here and not in downloadCatalogs.onPreExecute, so a cancelled run does
        // not stop the next one started from the dialog.
        verificaData = verificaVersione;
        cancel = false;
        new downloadCatalogs().execute();
    }

    /**
     * Verifica che il file indicato si trovi all'interno della cartella base
     */
    private static boolean isInsideFolder(String baseFolder, String fileName) {
        // Canonical paths resolve ".." and symbolic links before the comparison. Any IOException
        // counts as outside the folder.
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = new File(fileName).getCanonicalPath();
            // The target must lie strictly below the base. For a base of "/a/b", "/a/b/c.pdf"
            // passes, "/a/bc.pdf" and "/a/b" itself fail, and "/a/b/../c.pdf" fails because it
            // resolves to "/a/c.pdf".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Downloads every page named in the server's catalog index, keeping the index's relative paths
     * under the app folder.
     */
    private class downloadCatalogs extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            Log.d("DownloadCatalogo", "Inizio download in corso..");
            mProgressDialog = new ProgressDialog(ctx);
            mProgressDialog.setMessage(ctx.getResources().getString(R.string.download_in_corso));
            // The maximum stays 0 until the index is loaded and its length is known.
            mProgressDialog.setMax(0);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is only read between pages and between 1 KB chunks, so cancelling
                    // takes effect at the next check.
                    cancel = true;
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            // Without a fast connection nothing is fetched and connected stays false, which makes
            // onPostExecute show the not-connected message.
            if (NetworkOperation.isFastNetworkConnected(ctx)) {
                connected = true;
                //recupero l'elenco dei cataloghi
                json = JSON.getJSONarray(SharedData.httpHome+SharedData.jsonAllCatalogs);
                // Senza l'elenco dal server il download finisce con errore
                if (json == null) {
                    // -1 shows the error toast; "error" then keeps onPostExecute from reporting
                    // completion.
                    publishProgress(-1);
                    return "error";
                }
                prove = 0;
                mProgressDialog.setMax(json.length());
                // The loop also stops on cancel. Because i is decremented on a failure, the same
                // entry is retried.
                for (int i = 0; i < json.length() && !cancel; i++) {
                    // If an entry has no "path", the empty string makes fileNameOnDevice equal to
                    // the base folder plus "/", which resolves to the base itself and is skipped
                    // as invalid.
                    String path = "";
                    try {
                        path = json.getJSONObject(i).getString("path");
                    }catch(Exception e) { }
                    String fileNameOnDevice = SharedData.filesDir+SharedData.appName+"/"+path;
                    // String.replace changes every ".pdf" in the path, not only the extension.
                    String fileNameOnDeviceTemp = fileNameOnDevice.replace(".pdf", "_temp.pdf");
                    String baseFolder = SharedData.filesDir+SharedData.appName;
                    // Invalid entries still advance the progress bar so that it can reach the
                    // total.
                    if (!isInsideFolder(baseFolder, fileNameOnDevice) || !isInsideFolder(baseFolder, fileNameOnDeviceTemp)) {
                        Log.d("DownloadCatalogo", "Pagina "+(i)+" con percorso non valido.");
                        publishProgress(i+1);
                        continue;
                    }
                    // Strips the local base-folder prefix, leaving "/" plus the relative path,
                    // which is appended to the server root.
                    String fileNameOnRemote = SharedData.httpHome + fileNameOnDevice.replaceAll(SharedData.filesDir+SharedData.appName, "");
                    //Creo cartelle x il catalogo
                    new File(fileNameOnDevice.subSequence(0, fileNameOnDevice.lastIndexOf("/"))+"").mkdirs();
                    //mi calcolo la data del file locale e quella online
                    long timeLocale = new File(fileNameOnDevice).lastModified();
                    // Server-side date of the page as GetPdfDate reports it, compared in
                    // milliseconds with the local file's last-modified time.
                    long timeOnline = new GetPdfDate(fileNameOnDevice).dataPDFMillisecondi();
                    //scarico solo se non c'è o se la data del file su server è successiva 
                    if (verificaData && new File(fileNameOnDevice).exists() && timeLocale >= timeOnline) {
                        Log.d("DownloadCatalogo", "Pagina "+(i)+" gi\ufffd presente in locale.");
                    } else {
                        System.gc();
                        Log.d("DownloadCatalogo", "Scarico la pagina "+(i)+"..");
                        //Se esistono, vado a cancellare il file pdf in locale, e anche quello temporaneo
                        new File(fileNameOnDevice).delete();
                        new File(fileNameOnDeviceTemp).delete();
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            //Scarico la nuova pagina
                            URL url = new URL(fileNameOnRemote.replaceAll(" ", "%20"));
                            // Spaces in the URL were encoded as %20 on the line above; other
                            // characters are sent as they are.
                            input = new BufferedInputStream(url.openStream());
                            output = new FileOutputStream(fileNameOnDeviceTemp);
                            byte data[] = new byte[1024];
                            int count;
                            // Cancelling here stops mid-file; the partial temp file is then not
                            // renamed.
                            while ((count = input.read(data)) != -1 && !cancel) {
                                output.write(data, 0, count);
                            }
                            output.flush();
                            output.close();
                            input.close();
                            // Post-processing runs only for pages read to the end without a
                            // cancel.
                            if (!cancel) {
                                //Rinomino temp in pdf definitivo
                                new File(fileNameOnDeviceTemp).renameTo(new File(fileNameOnDevice));
                                Log.d("DownloadCatalogo", ".. pagina "+(i)+" scaricata!");
                                // The page number comes from the last "-" segment. For
                                // "cat/pag-12.pdf" it is 12, and the text folder passed below is
                                // "/cat/pag-".
                                String [] pag = path.split("-");
                                // A segment that is not a number throws here and goes to the
                                // catch, which counts it as a failed attempt and deletes the page
                                // already renamed into place.
                                int pagina = Integer.valueOf(pag[pag.length-1].replace(".pdf", ""));
                                //Creo l'anteprima
                                Thumbnail.creaThumbPDF(fileNameOnDevice);
                                //scarico file di testo relativo alla pagina
                                new TestoPDFDownloader(ctx, "/"+path.replace(pag[pag.length-1], ""), pagina).download();
                                prove = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Chiudo i flussi rimasti aperti dal tentativo fallito
                            FileUtils.closeQuietly(output, input);
                            Log.d("DownloadCatalogo", "Pagina "+(i)+" non scaricata.");
                            //Se avevo già scaricato il precedente file pdf, cancello
                            File file = new File(fileNameOnDevice);
                            if (file.exists()) {
                                file.delete();
                            }        
                            // Trace: failures with prove 0 to 4 each increment it and retry, and a
                            // sixth consecutive failure (prove already 5) ends the task with
                            // "error".
                            if (prove == 5) {
                                publishProgress(-1);
                                return "error";
                            } else {
                                // The loop's i++ brings i back to the same entry. Meanwhile
                                // publishProgress(i+1) below reports the count before this entry.
                                i--;
                                prove++;
                            }
                        }
                    }
                    // The value is the number of entries handled so far, matching the maximum of
                    // json.length().
                    publishProgress(i+1);
                } 
            } else {
                connected = false;
            }
            // null means the run finished; onPostExecute then decides between cancelled and
            // completed.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // -1 significa "errore di download"
            if (values[0] == -1) {
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.download_error), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // The dialog is first shown here, on the first progress value, not in
                // onPreExecute.
                mProgressDialog.show();
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("DownloadCatalogo", ".. fine download.");
            mProgressDialog.dismiss();
            // Cancel is checked first, so a cancelled run never reports no connection or
            // completion.
            if (cancel) {
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.download_cancel), Toast.LENGTH_SHORT);
                toast.show();
            } else if (!connected) {
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT);
                toast.show();
            } else if (result == null) {
                // A failed download ("error") has already shown its message.
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.download_completed), Toast.LENGTH_SHORT);
                toast.show();   
            }
        }
    }

    /**
     * Downloads pages firstPage to lastPage, which the constructor set, naming each file from the
     * path prefix and the page number.
     */
    private class downloadPages extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            Log.d("DownloadCatalogo", "Inizio download in corso..");
            mProgressDialog = new ProgressDialog(ctx);
            mProgressDialog.setMessage(ctx.getResources().getString(R.string.download_in_corso));
            // For pages 3 to 10 the maximum is 10 - 3 + 1 = 8.
            mProgressDialog.setMax((int) (lastPage - firstPage + 1));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel = true;
                }
            });
            // Reset here because this task is started straight from the constructor.
            cancel = false;
        }

        @Override
        protected String doInBackground(String... params) {
            if (NetworkOperation.isFastNetworkConnected(ctx)) {
                connected = true;
                prove = 0;
                for (int i = firstPage; i <= lastPage && !cancel; i++) {
                    String fileNameOnDevice = path + i + ".pdf";
                    String fileNameOnDeviceTemp = path + i + "_temp.pdf";
                    // The local base prefix is removed as in downloadCatalogs, so path must lie
                    // under the app folder for the URL to be relative.
                    String fileNameOnRemote = SharedData.httpHome + fileNameOnDevice.replaceAll(SharedData.filesDir+SharedData.appName, "");
                    //Creo cartelle x il catalogo
                    new File(path.subSequence(0, path.lastIndexOf("/"))+"").mkdirs();
                    //mi calcolo la data del file locale e quella online
                    long timeLocale = new File(fileNameOnDevice).lastModified();
                    long timeOnline = new GetPdfDate(fileNameOnDevice).dataPDFMillisecondi();
                    //scarico solo se non c'è o se la data del file su server è successiva
                    if (verificaData && new File(fileNameOnDevice).exists() && timeLocale >= timeOnline) {
                        Log.d("DownloadCatalogo", "Pagina "+(i)+" gi\ufffd presente in locale.");
                    } else {
                        System.gc();
                        Log.d("DownloadCatalogo", "Scarico la pagina "+(i)+"..");
                        //Se esistono, vado a cancellare il file pdf in locale, e anche quello temporaneo
                        new File(fileNameOnDevice).delete();
                        new File(fileNameOnDeviceTemp).delete();
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            //Scarico la nuova pagina
                            URL url = new URL(fileNameOnRemote.replaceAll(" ", "%20"));
                            input = new BufferedInputStream(url.openStream());
                            output = new FileOutputStream(fileNameOnDeviceTemp);
                            byte data[] = new byte[1024];
                            int count;
                            // This copy loop has no cancel check, so a page already started is
                            // always fetched in full and a cancel stops the next page.
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                            output.flush();
                            output.close();
                            input.close();
                            //Rinomino temp in pdf definitivo
                            new File(fileNameOnDeviceTemp).renameTo(new File(fileNameOnDevice));
                            Log.d("DownloadCatalogo", ".. pagina "+(i)+" scaricata!");
                            //Creo l'anteprima
                            Thumbnail.creaThumbPDF(fileNameOnDevice);
                            //scarico file di testo relativo alla pagina
                            new TestoPDFDownloader(ctx, path.replaceAll(SharedData.filesDir+SharedData.appName, ""), i).download();
                            prove = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Chiudo i flussi rimasti aperti dal tentativo fallito
                            FileUtils.closeQuietly(output, input);
                            Log.d("DownloadCatalogo", "Pagina "+(i)+" non scaricata.");
                            //Se avevo già scaricato il precedente file pdf, cancello
                            File file = new File(fileNameOnDevice);
                            if (file.exists()) {
                                file.delete();
                            }   
                            // Same retry rule as in downloadCatalogs: six consecutive failures end
                            // the task.
                            if (prove == 5) {
                                publishProgress(-1);
                                return "error";
                            } else {
                                i--;
                                prove++;
                            }
                        }
                    }
                    // The value is the position within the range, so page 3 of a range starting at
                    // 3 reports 1.
                    publishProgress(i-firstPage+1);
                } 
            } else {
                connected = false;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // -1 significa "errore di download"
            if (values[0] == -1) {
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.download_error), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                mProgressDialog.show();
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("DownloadCatalogo", ".. fine download.");
            mProgressDialog.dismiss();
            if (cancel) {
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.download_cancel), Toast.LENGTH_SHORT);
                toast.show();
            } else if (!connected) {
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT);
                toast.show();
            } else if (result == null) {
                // A failed download ("error") has already shown its message.
                Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.download_completed), Toast.LENGTH_SHORT);
                toast.show();   
            }
        }
    }
    
}
