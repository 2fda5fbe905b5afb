/*
 * Creates and shows thumbnails for PDF page files. creaThumbPDF opens the file with MuPDF, renders
 * its first page and writes it as PNG into a Thumb tree that mirrors the upload folders.
 * loadThumbPDF later decodes such a file into an ImageView, or shows a placeholder until it
 * exists. creaThumbPDFThread runs creation on a new thread.
 */
package it.weblink.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.OutlineActivityData;

import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnail {

    public static void loadThumbPDF(Context ctx, ImageView imageView, String path) {
        File mCachedBitmapFile = new File(path);
        if (mCachedBitmapFile.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bmp);
        } else {
            // Thumbnail does not exist. Just render a blank placeholder image for now.
            imageView.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.blank_placeholder));
        }
    }

    public static void creaThumbPDF(String path) {
        MuPDFCore core = openFile(path);
        // il file non si apre: nessuna thumbnail
        if (core == null)
            return;
        // Removes the files root and "/upload/" segment, then keeps every part but the last (the
        // file name), so the folders created under Thumb match the source folders.
        String pathFile = path.replaceAll(SharedData.filesDir + SharedData.appName, "");
        pathFile = pathFile.replaceAll("/upload/", "");
        String[] arr = pathFile.split("/");
        pathFile = "";
        for (int i = 0; i < arr.length - 1; i++)
            pathFile = pathFile + arr[i] + "/";
        pathFile = SharedData.filesDir + SharedData.appName + "/Thumb/" + pathFile;
        File mCartelle = new File(pathFile);
        mCartelle.mkdirs();
        // The page number is the text after the last "-" with ".pdf" removed: "cat-12.pdf" gives
        // 12 and a thumbnail path ending "cat-12.wlk" under Thumb.
        String[] pag = path.split("-");
        int pagina = Integer.valueOf(pag[pag.length - 1].replace(".pdf", ""));
        String thumbPath = path.replace(pag[pag.length - 1], pagina + ".wlk");
        thumbPath = thumbPath.replace("/upload/", "/Thumb/");
        File mCachedBitmapFile = new File(thumbPath);
        Bitmap bmp;
        // Pagina verticale o orizzontale
        if (core.getPageSize(0).x < core.getPageSize(0).y)
            bmp = core.drawPage(0, 200, 240, 0, 0, 200, 240);
        else
            bmp = core.drawPage(0, 240, 200, 0, 0, 240, 200);


        try {
            FileOutputStream out = new FileOutputStream(mCachedBitmapFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Log.d("Thumbnail", "Creazione thumbnail avvenuta con successo: pagina " + pagina);
        } catch (IOException e) {
            Log.d("Thumbnail", "Creazione thumbnail fallita.");
        }
        // Recycle the bitmap.
        bmp.recycle();
        core.onDestroy();
    }

    public static void creaThumbPDFThread(final String path) {
        new Thread() {
            @Override
            public void run() {
                creaThumbPDF(path);
            }

        }.start();
    }

    /**
     * Returns null when MuPDFCore cannot open the file or count its pages, which creaThumbPDF
     * treats as no thumbnail; it also clears the shared outline data for the new file.
     */
    private static MuPDFCore openFile(String path) {
        System.out.println("Trying to open " + path);
        MuPDFCore core;
        try {
            core = new MuPDFCore(path);
            // New file: drop the old outline data
            OutlineActivityData.set(null);
            core.countPages();
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }

        return core;
    }

}
