/*
 * Background task that loads the pages around the one on screen into the viewer fragment, each
 * page being its own PDF named by prefix and page number. It visits the central page, then
 * alternately later and earlier pages, up to SharedData.maxPageToDownload slots. With a fast
 * connection it opens a local copy not older than the date GetPdfDate reports and otherwise starts
 * a download; without one it opens the local file or a blank PDF. Cores are handed to the
 * fragment's adapter on the worker thread, while showing pages and starting downloads happen on
 * the UI thread through publishProgress. Afterwards the cores ten positions away on each side are
 * released.
 */
package it.weblink.catalogo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.OutlineActivityData;

import it.weblink.Utils.FileDownloader;
import it.weblink.Utils.GetPdfDate;
import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.SharedData;
import it.weblink.Utils.TestoPDFDownloader;
import it.weblink.uppordinilibreria.R;

import java.io.File;

public class UseOnlineOfflineDocument extends AsyncTask<Void, String, Void> {

	private DocViewFragment doc;
	private Context ctx;
	private String filePrefix;
	private String[] fileNameOnDevice;
	private String[] fileOnRemote;
	/**
	 * These arrays are indexed by visit slot, not by page number; slots of skipped pages keep
	 * their default values.
	 */
	private boolean[] showDownloading;

	private int PaginaCentrale;
	private int indicePaginaCentrale;
	private int offset;
	private int currentPage;
	private long totPagine;
	private int[] page;
	private int lastPage;
	
	public UseOnlineOfflineDocument(Context ctx, String filePrefix, int currentPage, int lastPage, long totPagine, DocViewFragment doc) {
		this.currentPage = currentPage;
		this.filePrefix = filePrefix;
		PaginaCentrale = this.currentPage;
		indicePaginaCentrale = PaginaCentrale - 1;
		offset = 1;
		this.totPagine = totPagine;
		this.doc = doc;
		this.ctx = ctx;
		showDownloading = new boolean[SharedData.maxPageToDownload];
		fileNameOnDevice = new String[SharedData.maxPageToDownload];
		fileOnRemote = new String[SharedData.maxPageToDownload];
		page = new int[SharedData.maxPageToDownload];
		this.lastPage = lastPage;
	}
	
	@Override
	protected void onPreExecute() {
		//cerco la cartella specifica di questo pdf
		String fileDir = SharedData.filesDir + SharedData.appName + filePrefix.substring(0, filePrefix.lastIndexOf("/"));
		//creo la cartella
		File pdfPath = new File(fileDir);
		pdfPath.mkdirs();
		
		//nasconde o mostra video e allegati
		if(doc.catalogo.hasVideo(PaginaCentrale))doc.imgBtnVideo.setVisibility(View.VISIBLE);
		else doc.imgBtnVideo.setVisibility(View.INVISIBLE);
		if(doc.catalogo.hasPDF(PaginaCentrale))doc.imgBtnOtherDocs.setVisibility(View.VISIBLE);
		else doc.imgBtnOtherDocs.setVisibility(View.INVISIBLE);
		if(doc.catalogo.hasGallery(PaginaCentrale))doc.imgBtnGallery.setVisibility(View.VISIBLE);
		else doc.imgBtnGallery.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			for(int i = 0; i < SharedData.maxPageToDownload; i++)
			{
				if( i == 0 )
				{
					fileNameOnDevice[i] = SharedData.filesDir + SharedData.appName + filePrefix + PaginaCentrale + ".pdf";
					fileOnRemote[i] = filePrefix + PaginaCentrale + ".pdf";
					// The fragment keeps the local path of the central page.
					doc.paginaCentrale = fileNameOnDevice[i];
					page[i] = PaginaCentrale;
				}
				else
				{
					// Odd slots step forward, even slots step back and then widen the step, e.g.
					// central page 5 visits 5, 6, 4, 7, 3, 8; pages below 1 or past totPagine are
					// skipped but still use up a slot.
					if( i % 2 == 0 )
					{
						page[i] = PaginaCentrale - offset;
						offset++;
						if( page[i] <= 0 )continue;
					}
					else
					{
						page[i] = PaginaCentrale + offset;
						if( page[i] > totPagine )continue;
					}
					
					fileNameOnDevice[i] = SharedData.filesDir + SharedData.appName + filePrefix + page[i] + ".pdf";
					fileOnRemote[i] = filePrefix + page[i] + ".pdf";
				}
				
				if(NetworkOperation.isFastNetworkConnected(ctx))
				{
					// lastModified gives 0 for a missing file, so the exists check decides that
					// case; a present copy is used only when it is at least as new as the
					// GetPdfDate value.
					long timeLocale = new File(fileNameOnDevice[i]).lastModified();
					long timeOnline = new GetPdfDate(fileNameOnDevice[i]).dataPDFMillisecondi();
					if(new File(fileNameOnDevice[i]).exists() && timeLocale >= timeOnline)
					{
						if(doc.coreArray.get(page[i]-1) == null && !doc.sePaginaInDownload(page[i], false))
						{
							MuPDFCore coreProv = openFile(fileNameOnDevice[i]);
							doc.mAdapter.setCore(page[i]-1, coreProv);
							// Type 1 messages carry the 0-based page index to show; type 0
							// messages carry the slot i, so onProgressUpdate can read that slot's
							// paths and page.
							publishProgress(new String[]{"1", (page[i]-1)+""});
						}
					}
					else
					{
						if(!doc.sePaginaInDownload(page[i], true))
						{
							publishProgress(new String[]{"0", i+""});
						}
					}
				}
				else
				{
					if(new File(fileNameOnDevice[i]).exists())
					{
						if(doc.coreArray.get(page[i]-1) == null)
						{
							MuPDFCore coreProv = openFile(fileNameOnDevice[i]);
							doc.mAdapter.setCore(page[i]-1, coreProv);
							publishProgress(new String[]{"1", (page[i]-1)+""});
						}
					}
					else
					{
						if(doc.coreArray.get(page[i]-1) == null)
						{
							// Offline with no local copy, the page gets the app's blank PDF so its
							// slot still receives a core.
							MuPDFCore coreProv = openFile(SharedData.appDir + "/PDFBlank.pdf");
							doc.mAdapter.setCore(page[i]-1, coreProv);
							publishProgress(new String[]{"1", (page[i]-1)+""});
						}
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		int tipo = Integer.valueOf(values[0]);
		int index = Integer.valueOf(values[1]);

		if(tipo == 0)
		{
			// Downloads are started here because AsyncTask.execute must run on the UI thread;
			// inDownload rises by one for each download started, alongside a matching text
			// download for the same page.
			Log.i("Emi", "Inizio a scaricare: " + fileNameOnDevice[index]);
			doc.inDownload++;
			new FileDownloader(ctx, doc, SharedData.httpHome + fileOnRemote[index].replaceAll(" ", "%20"), fileNameOnDevice[index], showDownloading[index], false, ctx.getString(R.string.download_in_corso)).execute();
			new TestoPDFDownloader(ctx, filePrefix, page[index]).execute();
		}
		else if(tipo == 1)
		{
			doc.showDocument(index);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// Only the cores exactly ten positions from the central index are freed, when they
			// exist, e.g. page 15 (index 14) frees indices 4 and 24.
			int pSinistra = (indicePaginaCentrale) -10; 
			int pDestra = (indicePaginaCentrale) +10;
			if(pSinistra >= 0)doc.mAdapter.destroyCore(pSinistra);
			if(pDestra <= doc.coreArray.size()-1)doc.mAdapter.destroyCore(pDestra);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the PDF at the given path.
	 * @param path full path of the PDF file
	 * @return the opened core, or null if it could not be opened
	 */
	private MuPDFCore openFile(String path)
	{
		System.out.println("Trying to open "+path);
		MuPDFCore core;
		try
		{
			// Any exception while opening or counting pages returns null, and that null is passed
			// to setCore as it is.
			core = new MuPDFCore(path);
			// New file: drop the old outline data
			OutlineActivityData.set(null);
			core.countPages(); 
		}
		catch (Exception e)
		{
			System.out.println(e);
			return null;
		}
		return core;
	}
}
