package it.weblink.catalogo.stampa;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import it.weblink.Utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a PDF file, as it is, to the print framework.
 */
public class PrintDocument extends PrintDocumentAdapter {

	private File file;

	public PrintDocument(File file) {
		this.file = file;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
			return;
		}
		PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.build();
		callback.onLayoutFinished(info, true);
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(file);
			output = new FileOutputStream(destination.getFileDescriptor());
			byte[] buf = new byte[8192];
			int n;
			while ((n = input.read(buf)) > 0 && !cancellationSignal.isCanceled())
				output.write(buf, 0, n);
			if (cancellationSignal.isCanceled())
				callback.onWriteCancelled();
			else
				callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
		} catch (Exception e) {
			callback.onWriteFailed(e.toString());
		} finally {
			FileUtils.closeQuietly(input, output);
		}
	}
}
