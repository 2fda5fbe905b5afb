/*
 * Displays a catalogue as a paged PDF in which every page is its own local PDF file, opened on
 * demand as a separate MuPDF core and fed to a ReaderView through a page adapter. onCreateView
 * fills coreArray with empty slots, builds the thumbnail strip and the reader, and then starts a
 * download task for the current page and its neighbours. Each finished file returns through
 * onTaskComplete, which opens its core, stores it in coreArray, and either attaches the reader or
 * refreshes it. Swiping in the reader updates currentPage and starts the next download, while
 * goToPage jumps directly, recentres the thumbnail strip and releases cores far from the new page.
 * Menu actions cover bookmarks, text search, go-to-page, sharing, printing and bulk download; on
 * tablets they appear as popovers and on phones as separate activities, with several values handed
 * over through static SharedData fields.
 */
package it.weblink.catalogo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageAdapter;
import com.artifex.mupdf.OutlineActivityData;
import com.artifex.mupdf.PageView;
import com.artifex.mupdf.ReaderView;
import com.itextpdf.text.DocumentException;

import it.alessio.struttura_cataloghi.Catalogo;
import it.alessio.struttura_cataloghi.GalleryAttachmentAdapter;
import it.alessio.struttura_cataloghi.GalleryView;
import it.alessio.struttura_cataloghi.PDFAttachment;
import it.alessio.struttura_cataloghi.PDFAttachmentAdapter;
import it.alessio.struttura_cataloghi.Video;
import it.alessio.struttura_cataloghi.VideoAttachmentAdapter;
import it.weblink.Utils.CatalogDownloader;
import it.weblink.Utils.FileDownloaderCallback;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.RoundedCornersUtility;
import it.weblink.Utils.SharedData;
import it.weblink.Utils.Thumbnail;
import it.weblink.Utils.WatermarkOnPdf;
import it.weblink.catalogo.Ricerca.RicercaCatalogoActivity;
import it.weblink.catalogo.Ricerca.RicercaCatalogoCella;
import it.weblink.catalogo.Ricerca.RicercaCatalogoListener;
import it.weblink.catalogo.Ricerca.RicercaTestoPDF;
import it.weblink.catalogo.adapter.BookmarksAdapter;
import it.weblink.catalogo.stampa.PrintDocument;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.inserimento_articoli.ContentPanelActivity;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnorio.hlistview.widget.HListView;
import melnorio.popoverview.PopoverView;

import menu.CenterView;

import calvavo.gimatic.GimaticListinoPrezzi;

/**
 * The host activity is usually CenterView. delayCommandToClosePDF casts it to CenterView without
 * checking, and apriBookmark treats any other host as PDFAttachment.
 */
public class DocViewFragment extends Fragment implements View.OnClickListener, FileDownloaderCallback<String>, RicercaCatalogoListener, BookmarkCatalogoListener {

    /**
     * Read from catalogo in onCreateView and passed on to the phone bookmark screen.
     */
    private String uri;
    /**
     * fatherView and ctx both hold the hosting activity and are set together in onCreateView.
     * fatherView is the one tested against CenterView.
     */
    private Activity fatherView;
    public Activity ctx;
    /**
     * Built in createUI but added to the layout only by showDocument when the first page file
     * arrives, so until then getAdapter() returns null and goToPage does nothing.
     */
    public ReaderView documentView;
    private RelativeLayout docView;
    public RelativeLayout layoutPreview;
    private PopoverView popoverView = null;

    /**
     * Shown in onCreateView, and dismissed on every showDocument call.
     */
    private ProgressDialog startProgressDialog; //PROGRESSBAR CARICAMENTO ALL'APERTURA DEL PDF!
    private ImageView startingImage;
    private ProgressBar startingProgress;

    private HListView mList; //LISTA CELLE IN ALTO, CON TUTTE LE SPLASH SCREEN
    private ListView listaPopover;
    private CellaPreview adapterPreview; //ADAPTER LISTA CELLE
    /**
     * Holds the latest search results. It stays null until ricercaCatalogoCompletata supplies an
     * adapter.
     */
    private RicercaCatalogoCella adapterPopover;

    /**
     * prepareCore creates a new adapter on every call, always over the same coreArray, so cores
     * already opened survive a recreated view.
     */
    public MuPDFPageAdapter mAdapter;

    /**
     * Pending search highlight. Its pageNumber is a 0-based reader index, compared directly with
     * the child index in onMoveToChild and onChildSetup.
     */
    private SearchTaskResult mSearchTaskResult;
    private ImageButton btnOrdini, btnCarrello;
    /**
     * Catalogue title taken from the arguments. It is used in default bookmark titles, passed to
     * the bookmark screen, and checked by the search popover.
     */
    private String padre;
    private AlertDialog goToDialog; //DIALOG GO TO PAGE
    /**
     * Total number of pages in the catalogue. It sets the number of core slots, the number of
     * thumbnails and the range of a full download.
     */
    private long totPagine;
    /**
     * currentPage is 1-based and startPage is 0-based; -1 in either means not yet set. firstPage
     * and lastPage bound the section of the catalogue that was opened.
     */
    private int firstPage, lastPage, currentPage = -1, startPage = -1;
    public String paginaCentrale;
    public RelativeLayout imgBtnVideo, imgBtnOtherDocs, imgBtnGallery;

    /**
     * One slot per page, indexed from 0. A slot stays null until that page's file has been
     * downloaded and opened in onTaskComplete.
     */
    public ArrayList<MuPDFCore> coreArray;
    /**
     * Decremented once for each completed download in onTaskComplete.
     */
    public int inDownload = 0;
    /**
     * 1-based page numbers whose download has been claimed through sePaginaInDownload and not yet
     * finished.
     */
    private ArrayList<Integer> pagineInDownload;
    /**
     * Path fragment shared by the local file path (filesDir + appName + pathGenerico + page +
     * ".pdf") and the remote URL built in getUrlCondivisione.
     */
    protected String pathGenerico;
    private View viewPopover;
    private BookmarksAdapter adapterBookmarks;

    /**
     * The creator must assign this before the view is created, because onCreateView calls
     * catalogo.getUri() at once.
     */
    public Catalogo catalogo;

    /**
     * Set to true by createUI.
     */
    public boolean uiCreated = false;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.data_viewer, container, false); //data_viewer = pdf viewer

        // All of these keys must be present in the arguments bundle. Page numbers in the arguments
        // are 1-based.
        padre = getArguments().getString("padre");
        uri = catalogo.getUri();
        firstPage = getArguments().getInt("firstPage");
        lastPage = getArguments().getInt("lastPage");
        pathGenerico = getArguments().getString("pathgenerico");
        totPagine = getArguments().getLong("pageTot");
        // Reads the start page from the arguments only the first time. When the same fragment
        // instance recreates its view, startPage keeps the last index set by onMoveToChild, so the
        // reader reopens where it left off.
        if (startPage == -1) {
            startPage = getArguments().getInt("pageNr") - 1;
        }

        fatherView = getActivity();
        ctx = getActivity();

        // Removes the host's content margins so the viewer fills the screen; onDestroyView puts
        // back the 55dp top margin.
        if (fatherView instanceof CenterView){
            if (((CenterView)fatherView).contentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ((CenterView)fatherView).contentView.getLayoutParams();
                p.setMargins(0, 0, 0, 0);
                ((CenterView)fatherView).contentView.requestLayout();
            }
        }

        layoutPreview = (RelativeLayout) rootView.findViewById(R.id.layoutPreviewImmagini);
        docView = (RelativeLayout) rootView.findViewById(R.id.documentView);

        imgBtnVideo = (RelativeLayout)rootView.findViewById(R.id.imgBtnVideo);
        imgBtnOtherDocs= (RelativeLayout)rootView.findViewById(R.id.imgBtnOtherDocs);
        imgBtnGallery = (RelativeLayout)rootView.findViewById(R.id.imgBtnGallery);
        viewPopover = rootView.findViewById(R.id.viewPopover);

        imgBtnVideo.setOnClickListener(this);
        imgBtnOtherDocs.setOnClickListener(this);
        imgBtnGallery.setOnClickListener(this);

        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // {20,20,0,0,0,0,20,20} rounds only the two left corners. The three buttons share one
        // drawable instance.
        GradientDrawable shape = new GradientDrawable();
        float[] radii = {20, 20, 0, 0, 0, 0, 20, 20};
        shape.setCornerRadii(radii);
        shape.setColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));
        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            imgBtnVideo.setBackgroundDrawable(shape);
            imgBtnOtherDocs.setBackgroundDrawable(shape);
            imgBtnGallery.setBackgroundDrawable(shape);
        }else{
            imgBtnVideo.setBackground(shape);
            imgBtnOtherDocs.setBackground(shape);
            imgBtnGallery.setBackground(shape);
        }

        startingImage = (ImageView)rootView.findViewById(R.id.BlankImage);
        startingProgress = (ProgressBar)rootView.findViewById(R.id.startingProgress);

        pagineInDownload = new ArrayList<Integer>();

        try {

            // This local shadows the section's lastPage field and holds the previously shown page.
            // On first creation currentPage is still -1, so the download task receives -1 as the
            // previous page.
            int lastPage = currentPage;
            // Converts to 1-based: pageNr 5 gives startPage 4 and currentPage 5.
            currentPage = startPage + 1;
            // The order matters. prepareCore must create mAdapter before sistemaLista and
            // createUI, because scrollPreviewToPage and the reader both use it.
            prepareCore();
            sistemaLista();
            createUI();
            // Indeterminate and not cancellable; it stays up until showDocument dismisses it.
            startProgressDialog = ProgressDialog.show(ctx, null, getString(R.string.download_in_corso), true, false);
            new UseOnlineOfflineDocument(ctx, pathGenerico, currentPage, lastPage, totPagine, this).execute(); //scarica il documento corrente e le sue pagine limitrofe

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Reverses the zero margins set in onCreateView.
        if (fatherView instanceof CenterView){
            if (((CenterView)fatherView).contentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ((CenterView)fatherView).contentView.getLayoutParams();
                p.setMargins(0, Procedure.DPtoPX(getContext(), 55), 0, 0);
                ((CenterView)fatherView).contentView.requestLayout();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        int colore = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
        // Masking with 0xFFFFFF drops the alpha byte, so a colour of 0xFF336699 becomes "#336699".
        String colorHex = String.format("#%06X" ,0xFFFFFF & colore);

        if(getActivity() instanceof CenterView)
            RoundedCornersUtility.setRoundedBackground(((CenterView) getActivity()).catalogButton, colorHex,10);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // This undoes the rounded background set in onStart.
        if (getActivity() instanceof CenterView)
            ((CenterView) getActivity()).catalogButton.setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The catalogue menu is added only while the host's right panel is closed.
        if (fatherView instanceof CenterView)
        {
            if (!((CenterView)fatherView).rightOpen){
                inflater.inflate(R.menu.menu_catalogo, menu);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret = true;
        int ID = item.getItemId();

        if (ID == R.id.action_bookmarks) {
            openBookmarks();
        } else if (ID == R.id.action_goto) {
            alertGoTo();
        } else if (ID == R.id.action_find) {
            avviaRicerca();
        }else if(ID == R.id.action_share) {
            popoverShare();
        } else if (ID == R.id.action_download) {
            showDownloadDialog();
        } else if (ID == R.id.action_print) {
            printPage();
        }else {
            // Any item not handled here goes to the default handling, and its return value is
            // passed back.
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Runs a CenterView navigation command, but first waits for page rendering to stop. Recognised
     * commands open the catalogue list, the article panel, or order tabs 0 to 3; any other string
     * does nothing. The host must be a CenterView.
     */
    public void delayCommandToClosePDF(final String command) {

        // PageView.renderingPages is a shared count of pages that are currently being drawn.
        if (PageView.renderingPages == 0) {

            if (command.equals("listaCataloghi"))
                ((CenterView)fatherView).createListaCataloghi();
            else
            if (command.equals("apriArticoli"))
                ((CenterView)fatherView).openContentPanelFragment();
            else
            if (command.equals("apriClienti"))
                ((CenterView)fatherView).openOrderTab(0);
            else
            if (command.equals("apriCarrello"))
                ((CenterView)fatherView).openOrderTab(1);
            else
            if (command.equals("apriOrdini"))
                ((CenterView)fatherView).openOrderTab(2);
            else
            if (command.equals("apriStatistiche"))
                ((CenterView)fatherView).openOrderTab(3);


        }else {

            // Polls every 100 ms while count runs from 49 down to 1, so the wait lasts at most
            // about 4.9 seconds. After that the command runs whether or not rendering has
            // finished.
            Toast.makeText(getActivity(), getString(R.string.chiusura_pdf_in_corso), Toast.LENGTH_LONG).show();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    int count = 50;
                    while (PageView.renderingPages > 0 && --count > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (command.equals("listaCataloghi"))
                        ((CenterView)fatherView).createListaCataloghi();
                    else
                    if (command.equals("apriArticoli"))
                        ((CenterView)fatherView).openContentPanelFragment();
                    else
                    if (command.equals("apriClienti"))
                        ((CenterView)fatherView).openOrderTab(0);
                    else
                    if (command.equals("apriCarrello"))
                        ((CenterView)fatherView).openOrderTab(1);
                    else
                    if (command.equals("apriOrdini"))
                        ((CenterView)fatherView).openOrderTab(2);
                    else
                    if (command.equals("apriStatistiche"))
                        ((CenterView)fatherView).openOrderTab(3);
                }
            }.execute();
        }


    }


    private void openBookmarks() {

        // Tablets show the bookmarks in a popover over the document. Phones open
        // BookmarkCatalogoActivity and pass this fragment through SharedData.docDaPassare so that
        // screen can call back into it.
        if (Procedure.isTablet(ctx))
            popoverBookmarks(false, true);
        else {
            SharedData.docDaPassare = this;
            Intent i = new Intent(ctx, BookmarkCatalogoActivity.class);
            i.putExtra("padre", padre);
            i.putExtra("firstPage", firstPage);
            i.putExtra("lastPage", lastPage);
            i.putExtra("currentPage", currentPage);
            i.putExtra("totPagine", totPagine);
            i.putExtra("pathGenerico", pathGenerico);
            i.putExtra("uri", uri);
            startActivity(i);
            nascondiAnteprima();
        }
    }


    /**
     * replaceView=false creates a new popover anchored at viewPopover. true swaps the content of
     * the existing popoverView, so a popover must already be open. reloadData=false keeps the
     * current adapter, including its edit state.
     */
    private void popoverBookmarks(boolean replaceView, boolean reloadData) {

        if (!replaceView) {
            nascondiAnteprima();
            RelativeLayout documentLayout = (RelativeLayout) rootView.findViewById(R.id.documentView);
            popoverView = new PopoverView(ctx, R.layout.popover_bookmarks);
            popoverView.setContentSizeForViewInPopover(new Point(Procedure.PXtoDP(400, ctx), Procedure.PXtoDP(500, ctx)));
            popoverView.showPopoverFromRectInViewGroup(documentLayout, PopoverView.getFrameForView(viewPopover), 8, true);
        }else
            popoverView.replacePopoverView(ctx, R.layout.popover_bookmarks);

        // Reads the stored bookmark IDs again. A null result leaves the list without an adapter.
        if(reloadData) {
            BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
            ArrayList<Integer> ids;
            ids = db.getIDsBookmarks();
            db.close();

            if (ids != null)
                adapterBookmarks = new BookmarksAdapter(ctx, ids, this);
            else
                adapterBookmarks = null;
        }

        final ListView listaB = (ListView) popoverView.findViewById(R.id.listaPopoverBookmarks);
        listaB.setAdapter(adapterBookmarks);

        RelativeLayout popColore = (RelativeLayout)popoverView.findViewById(R.id.topBarListaBookmarks);
        popColore.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));

        RelativeLayout popColore1 = (RelativeLayout)popoverView.findViewById(R.id.bottomViewListaBookmarks);
        popColore1.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.CustomerBackground));

        final Button btnAddBookmarks = (Button) popoverView.findViewById(R.id.btnAddBookmarks);

        btnAddBookmarks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popoverAddBookmarks(-1);
            }
        });

        final Button btnModifyBookmarks = (Button) popoverView.findViewById(R.id.btnModifyBookmarks);

        btnModifyBookmarks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button's label doubles as its state: "modifica" means not editing and "done"
                // means editing. Edit mode starts only when there is at least one bookmark, and
                // while it lasts, adding is disabled.
                if(btnModifyBookmarks.getText().toString().equals(getString(R.string.modifica))) {
                    if (adapterBookmarks != null && adapterBookmarks.size() > 0) {
                        adapterBookmarks.iniziaModifica();
                        btnModifyBookmarks.setText(getString(R.string.done));
                        btnAddBookmarks.setEnabled(false);
                    }
                }else
                {
                    adapterBookmarks.terminaModifica();
                    btnModifyBookmarks.setText(getString(R.string.modifica));
                    btnAddBookmarks.setEnabled(true);
                }
            }
        });

        // Restores the button labels from the adapter's edit state, so that returning from the
        // add/edit view keeps an ongoing edit session visible.
        if(adapterBookmarks != null && adapterBookmarks.seInModifica()){
            btnModifyBookmarks.setText(getString(R.string.done));
            btnAddBookmarks.setEnabled(false);
        }else {
            btnModifyBookmarks.setText(getString(R.string.modifica));
            btnAddBookmarks.setEnabled(true);
        }


    }


    /**
     * id == -1 means a new bookmark titled with the current page. Any other value edits that
     * stored bookmark.
     */
    public void popoverAddBookmarks(final int id){

        // This connection is used only to read the stored title and notes when editing an existing
        // bookmark; it is closed at the end of the method. The save handler opens its own
        // connection.
        BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);

        // Replaces the content of the bookmarks popover, so popoverBookmarks must have created
        // popoverView first.
        popoverView.replacePopoverView(ctx,R.layout.popover_add_bookmarks);

        RelativeLayout popColore = (RelativeLayout)popoverView.findViewById(R.id.topBarAddBookmarks);
        popColore.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));

        RelativeLayout popColore1 = (RelativeLayout)popoverView.findViewById(R.id.bottomViewAddBookmarks);
        popColore1.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.CustomerBackground));

        final EditText txtTitle = (EditText)popoverView.findViewById(R.id.editTextTitleAddBookmarks);
        final EditText txtNotes = (EditText)popoverView.findViewById(R.id.editTextNotesAddBookmarks);

        // A new bookmark gets a default title built from the catalogue title and the current
        // 1-based page, for example "<padre> - <n_page> 12".
        if (id == -1)
            txtTitle.setText(padre + " - " + getString(R.string.n_page) + " " + currentPage);
        else {
            txtTitle.setText(db.getParametroBookmarkString(id, "title"));
            txtNotes.setText(db.getParametroBookmarkString(id, "note"));
        }

        final Button btnAddBookmarks = (Button) popoverView.findViewById(R.id.btnSaveAddBookmarks);

        btnAddBookmarks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Procedure.hideKeyboard(ctx,txtNotes);
                Procedure.hideKeyboard(ctx,txtTitle);
                BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
                // New bookmarks store the whole position (section range, page, page total and
                // path) so that apriBookmark can reopen the catalogue later. Editing changes only
                // the title and the notes.
                if(id == -1)
                    db.addBookmark(txtTitle.getText().toString(),txtNotes.getText().toString(),padre,firstPage,lastPage,currentPage,totPagine,pathGenerico);
                else
                    db.modificaBookmark(id,txtTitle.getText().toString(),txtNotes.getText().toString());

                db.close();

                // After adding, the ID list must be read again to include the new row. After
                // editing, the existing adapter is notified and reused without a reload.
                if(id == -1) {
                    popoverBookmarks(true, true);
                }else{
                    adapterBookmarks.notifyDataSetChanged();
                    popoverBookmarks(true, false);
                }
            }
        });

        Button btnCancelBookmarks = (Button) popoverView.findViewById(R.id.btnCancelAddBookmarks);

        btnCancelBookmarks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel returns to the list without reloading or saving anything.
                popoverBookmarks(true, false);
                Procedure.hideKeyboard(ctx,txtNotes);
                Procedure.hideKeyboard(ctx,txtTitle);
            }
        });

        db.close();

    }

    @TargetApi(19)
    private void printPage(){

        // Prints only the single local file of the current page, and does nothing if that page has
        // not been downloaded yet.
        File file = new File(SharedData.filesDir + SharedData.appName + pathGenerico + currentPage + ".pdf");

        if(file.exists()) {
            // Set before handing control to another screen, as every other external launch in this
            // fragment does.
            SharedData.disattivaRefresh = true;

            PrintManager printManager = (PrintManager) getActivity()
                    .getSystemService(Context.PRINT_SERVICE);

            String jobName = getString(R.string.app_name) + " Document";
            String pathPDF = SharedData.filesDir + SharedData.appName + pathGenerico + currentPage + ".pdf";
            PrintDocument pda = new PrintDocument(new File(pathPDF));

            // PrintManager needs API 19, as the TargetApi annotation states. PrintDocument
            // supplies the page file's content to the print job.
            printManager.print(jobName, pda, null);
        }

    }

    /**
     * Returns null instead of throwing when the file cannot be opened or counted, and the caller
     * stores that null in the core slot. Any previously loaded outline data is cleared because a
     * new document is now open.
     */
    private MuPDFCore openFile(String path) {
        System.out.println("Trying to open " + path);
        MuPDFCore core;
        try {
            core = new MuPDFCore(path);
            // New file: drop the old outline data
            OutlineActivityData.set(null);
            // countPages is inside the try block, so a file that opens but cannot be paged also
            // produces null.
            core.countPages();
        } catch (Exception e) {
            System.out.println(e);
            core = null;
        }
        return core;
    }

    private void alertGoTo() {

        AlertDialog.Builder alert = new AlertDialog.Builder(fatherView);
        alert.setTitle(getResources().getString(R.string.goToPage));
        alert.setMessage(getResources().getString(R.string.insert_number_page));
        int colore = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
        final EditText input = new EditText(fatherView);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        //EDITTEXT COLORATO COME IL TEMA PRINCIPALE DELL'APP
        input.getBackground().setColorFilter(colore, PorterDuff.Mode.SRC_ATOP);
        alert.setView(input);
        alert.setPositiveButton(getResources().getString(R.string.go), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // An empty entry just closes the dialog. A typed 1-based page number is converted
                // to a 0-based index, so 12 becomes 11.
                if (!input.getText().toString().equals("")) {
                    int value = Integer.valueOf(input.getText().toString());
                    goToPage(value - 1);
                }
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // The title divider and title are looked up by their framework identifiers, which works
        // only after show() has built the dialog views.
        goToDialog = alert.show();

        //LINEA SOTTO IL TITOLO
        int dividerId = goToDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = goToDialog.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(colore);

        //TITOLO DIALOG
        int textViewId = goToDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) goToDialog.findViewById(textViewId);
        tv.setTextColor(colore);

        // The input's layout parameters are read after show(), because only then has the dialog
        // placed it in its FrameLayout container.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
        params.setMargins(Procedure.DPtoPX(getActivity(), 20), Procedure.DPtoPX(getActivity(), 10), Procedure.DPtoPX(getActivity(), 30), Procedure.DPtoPX(getActivity(), 10));
        input.setLayoutParams(params);

    }

    /**
     * position is the 0-based reader index. It is accepted when position+1 lies between 1 and the
     * page count: with 40 pages, 39 is valid, while 40 shows the "page does not exist" toast that
     * includes the count.
     */
    public void goToPage(int position) {

        if (documentView != null && documentView.getAdapter() != null) {

            if ((position + 1) >= 1 && (position + 1) <= documentView.getPageCount()) {

                // A jump happens at once only when no page is rendering. Otherwise it is delayed
                // by the same polling wait of up to about 4.9 s used in delayCommandToClosePDF.
                if (PageView.renderingPages == 0) {

                    documentView.setDisplayedViewIndex(position); //LASCIO CHE IL SISTEMA GESTISCA IL FLIP DI UNA PAGINA
                    if (layoutPreview.isShown()) {
                        nascondiAnteprima();
                    }

                    // scrollPreviewToPage takes a 1-based page.
                    scrollPreviewToPage(position + 1);

                    // Keeps cores only for position-2 to position+2 and frees the rest to limit
                    // memory use.
                    destroyCoreExceptFiveCurrentPages(position);
                }else {
                    Toast.makeText(getActivity(), getString(R.string.loading), Toast.LENGTH_LONG).show();
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            int count = 50;
                            while (PageView.renderingPages > 0 && --count > 0) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            documentView.setDisplayedViewIndex(position); //LASCIO CHE IL SISTEMA GESTISCA IL FLIP DI UNA PAGINA
                            if (layoutPreview.isShown()) {
                                nascondiAnteprima();
                            }

                            scrollPreviewToPage(position + 1);

                            destroyCoreExceptFiveCurrentPages(position);
                        }
                    }.execute();
                }

            } else {

                Toast.makeText(ctx, getResources().getString(R.string.page_not_exist) + " " + documentView.getPageCount(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Phones open a full search activity, which receives this fragment through
     * SharedData.docDaPassare and the catalogue through a static field.
     */
    private void avviaRicerca() {

        if (Procedure.isTablet(ctx))
            popoverRicerca();
        else {
            Intent i = new Intent(ctx, RicercaCatalogoActivity.class);
            i.putExtra("path", pathGenerico);
            SharedData.docDaPassare = this;
            startActivity(i);
            RicercaCatalogoActivity.catalogo = this.catalogo;
            nascondiAnteprima();
        }

    }

    /**
     * Opens the search popover. Its result list uses adapterPopover, so results from an earlier
     * search reappear when it is reopened.
     */
    private void popoverRicerca() {

        RelativeLayout documentLayout = (RelativeLayout) rootView.findViewById(R.id.documentView);

        popoverView = new PopoverView(ctx, R.layout.popover_lista_ricerca);
        popoverView.setContentSizeForViewInPopover(new Point(Procedure.PXtoDP(400, ctx), Procedure.PXtoDP(500, ctx)));

        nascondiAnteprima();

        popoverView.showPopoverFromRectInViewGroup(documentLayout, PopoverView.getFrameForView(viewPopover), 15, true);
        RelativeLayout layout1 = (RelativeLayout) popoverView.findViewById(R.id.header);

        listaPopover = (ListView) popoverView.findViewById(R.id.listaPopover);
        listaPopover.setAdapter(adapterPopover);
        listaPopover.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { //SCORRO IL DOCUMENTO ALLA PAGINA DA VISIONARE
                int pagina = adapterPopover.getPagina(position);
                goToPage(pagina - 1);
            }
        });

        final EditText txt = (EditText) popoverView.findViewById(R.id.editTextSearchPopover);
        txt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ProgressBar progPopover = (ProgressBar) popoverView.findViewById(R.id.progressBarListaPopover);
                if (progPopover != null) {
                    // A search starts only from three characters onward, and only while the
                    // popover's progress bar still exists. Each further keystroke starts another
                    // RicercaTestoPDF task, and the results arrive in ricercaCatalogoCompletata.
                    if (s.length() > 2) {
                        RicercaTestoPDF rpdf = new RicercaTestoPDF(ctx,
                                Procedure.getScreenDensity(getActivity()),
                                DocViewFragment.this,
                                catalogo);
                        String testo = txt.getText().toString().trim();
                        progPopover.setVisibility(View.VISIBLE);
                        // One specific application package switches to a different search mode,
                        // but only for one specific catalogue title.
                        if (fatherView.getApplicationContext().getPackageName().equals("it.weblink.dami")) {
                            if (padre.equals("Dami Cosmos"))
                                rpdf.setDamiSearch();
                        }

                        rpdf.execute(testo, pathGenerico);
                    }
                }
            }
        });

    }

    private void popoverShare(){

        // Builds the local files for the current page and the following one. The second file may
        // not exist, for example on the last page or before it has been downloaded.
        String filelocation1 = SharedData.filesDir + SharedData.appName + pathGenerico + currentPage + ".pdf";
        String filelocation2 = SharedData.filesDir + SharedData.appName + pathGenerico + (currentPage+1) + ".pdf";

        if(getResources().getBoolean(R.bool.useWaterMark)) {
            //aggiungi logo
            try {
                // Stripping pathGenerico + page + ".pdf" from the path leaves filesDir + appName,
                // so each watermarked copy is written to <filesDir><appName>/upload/attached01.pdf
                // or attached02.pdf. If watermarking throws, the original file paths stay in
                // place.
                filelocation1 = WatermarkOnPdf.watermarkOnPdf(getActivity(), "", R.drawable.watermark, filelocation1, filelocation1.replace(pathGenerico + currentPage + ".pdf", "") + "/upload/attached01.pdf");
                if (new File(filelocation2).exists())
                    filelocation2 = WatermarkOnPdf.watermarkOnPdf(getActivity(), "", R.drawable.watermark, filelocation2, filelocation2.replace(pathGenerico + (currentPage + 1) + ".pdf", "") + "/upload/attached02.pdf");

            } catch (IOException | DocumentException e) {
                e.printStackTrace();
            }
        }


        // nextFile is set only when the second file exists on disk.
        File currentFile = new File(filelocation1);
        File nextFile = null;
        if (new File(filelocation2).exists())
            nextFile = new File(filelocation2);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Uses a directory-style email MIME type with ACTION_SEND_MULTIPLE, so the chooser offers
        // apps that accept several attachments.
        sharingIntent.setType("vnd.android.cursor.dir/email");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.object_email) + " " + getString(R.string.app_name));

        ArrayList<Uri> uris = new ArrayList<Uri>();

        uris.add(Uri.fromFile(currentFile));
        // The next page is attached only in landscape, when two pages are shown side by side.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && nextFile != null)
            uris.add(Uri.fromFile(nextFile));

        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        SharedData.disattivaRefresh = true;
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.send_email_by)));
    }

    /**
     * Builds the remote URL of the current page and encodes spaces as %20; for example, a path "a
     * b/" with page 3 becomes <httpHome>a%20b/3.pdf.
     */
    private String getUrlCondivisione() {
        String ret = SharedData.httpHome + pathGenerico + currentPage + ".pdf";
        ret = ret.replaceAll(" ", "%20");
        return ret;
    }

    /**
     * Same as getUrlCondivisione, but for the page after the current one.
     */
    private String getUrlCondivisionePaginaSuccessiva() {
        String ret = SharedData.httpHome + pathGenerico + (currentPage + 1) + ".pdf";
        ret = ret.replaceAll(" ", "%20");
        return ret;
    }


    /**
     * Offers a download of the whole catalogue (pages 1 to totPagine) or of the current section
     * (firstPage to lastPage), each labelled with its page count.
     */
    private void showDownloadDialog() {

        final Dialog dialog = new Dialog(fatherView);
        dialog.setContentView(R.layout.layout_download_catalog);
        dialog.setTitle(getResources().getString(R.string.download_catalog_title));
        dialog.setCanceledOnTouchOutside(false);
        int colore = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
        //SETTAGGIO COLORE LINEA SOTTO TITOLO
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(colore);
        //SETTAGGIO COLORE DEL TITOLO DEL DIALOG
        int textViewId = dialog.getContext().getResources().getIdentifier("android:id/title", null, null);
        TextView tv = (TextView) dialog.findViewById(textViewId);
        if (tv != null)
            tv.setTextColor(colore);
        final Button dialDownloadCatalog = (Button) dialog.findViewById(R.id.btnDownloadCatalog);
        dialDownloadCatalog.setText(getResources().getString(R.string.download_catalog) + " (" + totPagine + ")");
        dialDownloadCatalog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Constructing CatalogDownloader is all this handler does with it; no reference is
                // kept.
                new CatalogDownloader(SharedData.filesDir + SharedData.appName + pathGenerico, 1, totPagine, ctx, false);
                dialog.dismiss();
            }
        });

        final Button dialDownloadSection = (Button) dialog.findViewById(R.id.btnDownloadSection);

        // The section button appears only when the section is smaller than the catalogue. For
        // example, pages 10 to 19 give 10 pages, which differs from a total of 120, so the button
        // is shown. If the section covers every page, the button is hidden.
        if (totPagine != (lastPage - firstPage + 1)) {

            dialDownloadSection.setText(getResources().getString(R.string.download_section) + " (" + (lastPage - firstPage + 1) + ")");
            dialDownloadSection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new CatalogDownloader(SharedData.filesDir + SharedData.appName + pathGenerico, firstPage, lastPage, ctx, false);
                    dialog.dismiss();
                }
            });
        } else
            dialDownloadSection.setVisibility(View.GONE);

        final Button dialCancel = (Button) dialog.findViewById(R.id.btnDownloadCancel);
        dialCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Builds the thumbnail strip with one entry per page. The strings "0" to totPagine-1 serve
     * only as row keys for CellaPreview.
     */
    private void sistemaLista() {


        mList = (HListView) rootView.findViewById(R.id.listPreviewImmagini); //list of splash screen

        List<String> data = new ArrayList<String>();
        for (int i = 0; i < totPagine; i++) { //lista di celle, numero totPagine
            data.add(String.valueOf(i));
        }

        adapterPreview = new CellaPreview(fatherView, data, pathGenerico, Procedure.getScreenDensity(getActivity()), padre, firstPage, lastPage, totPagine, pathGenerico, this);
        mList.setAdapter(adapterPreview);
        mList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        mList.setOnItemClickListener(new melnorio.hlistview.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(melnorio.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                // The strip position is a 0-based index, the same as the reader's, so it is passed
                // straight to goToPage.
                goToPage(position);
            }

        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // scrollPreviewToPage centres using the strip's child count, which stays 0 until layout.
        // This task therefore polls every 50 ms until the root view has a non-zero width, or until
        // the view is gone, before scrolling.
        AsyncTask<Void, Void, Void> ast = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                while (getView() != null && getView().getWidth() == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The fragment may have been detached during the wait, so the scroll is skipped if
                // there is no activity.
                if (getActivity() != null)
                    scrollPreviewToPage(startPage + 1); //scroll della lista di preview alla pagina centrale
            }
        };
        ast.execute();

    }


    /**
     * Slots are created only once. A fragment instance that is recreated keeps its opened cores,
     * and only the adapter over them is rebuilt.
     */
    private void prepareCore() {

        if (coreArray == null) {
            coreArray = new ArrayList<MuPDFCore>();
            for (int i = 0; i < totPagine; i++)
                coreArray.add(null);
        }
        mAdapter = new MuPDFPageAdapter(fatherView, coreArray, pathGenerico, this);

    }

    @Override
    public void onDestroy() {

        // Releases every opened core before the fragment goes away.
        try {
            destroyAllCore();
            finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Keeps this fragment in SharedData after destruction so other code can reach it.
        SharedData.catalogoTemp = this;
        super.onDestroy();
    }

    /**
     * Calls onDestroy on each non-null core and then drops the list, so a later prepareCore
     * rebuilds empty slots.
     */
    private void destroyAllCore() {

        if (coreArray != null) {

            for (MuPDFCore p : coreArray) {
                if (p != null) {
                    p.onDestroy();
                }
            }
            coreArray = null;
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.imgBtnVideo){

            // Each attachment button follows the same rule by count on the current page: 0 does
            // nothing, 1 opens that item directly, and more than 1 shows a chooser popover.
            switch (catalogo.countVideo(currentPage)){
                case 0:     //NO VIDEO: PULSANTE NON VISIBILE
                    break;
                case 1:     //1 VIDEO: APRO SUBITO IL VIDEO
                    SharedData.disattivaRefresh = true;
                    Intent playerIntent = new Intent(fatherView, PlayerActivity.class);
                    playerIntent.putExtra("file", catalogo.getMovies(currentPage).get(0).getMovie());
                    startActivity(playerIntent);
                    break;
                default://IN ALTRI CASI: APRO POPOVER PER SCEGLIERE QUALE VIDEO APRIRE
                    showVideoAttachments();
                    break;
            }



        }else if (v.getId() == R.id.imgBtnGallery){
            switch (catalogo.countGallery(currentPage)){
                case 0:     //NO GALLERY: PULSANTE NON VISIBILE
                    break;
                case 1:     //1 GALLERY: APRO SUBITO LA GALLERY
                    showGallery(0);
                    break;
                default://IN ALTRI CASI: APRO POPOVER PER SCEGLIERE QUALE GALLERY APRIRE
                    showGalleryAttachments();
                    break;
            }

        }else if (v.getId() == R.id.imgBtnOtherDocs){
            switch (catalogo.countPDF(currentPage)){
                case 0:     //NO PDF: PULSANTE NON VISIBILE
                    break;
                case 1:     //1 PDF: APRO SUBITO IL PDF
                    showPDF(0);
                    break;
                default://IN ALTRI CASI: APRO POPOVER PER SCEGLIERE QUALE PDF APRIRE
                    showPDFAttachments();
                    break;
            }
        }
    }


    /**
     * Lays out the chooser in two columns with rows 200 high, so the height is ceil(count/2)*200
     * with a cap of 600. For example, 3 videos give 2 rows and a height of 400, while 7 videos
     * give 4 rows, 800, which is capped to 600.
     */
    private void showVideoAttachments(){
        // 2 COLONNE Altezza è altezza immagine 200 per altezza totale lista

        int altezza = Math.min(600, (catalogo.countVideo(currentPage) % 2 == 0 ? catalogo.countVideo(currentPage) / 2 : Math.round(catalogo.countVideo(currentPage) / 2 + 1)) * 200);

        RelativeLayout documentLayout = (RelativeLayout)rootView.findViewById(R.id.documentView);
        final PopoverView popoverView = new PopoverView(ctx, R.layout.popover_video_thumb);
        popoverView.setContentSizeForViewInPopover(new Point(Procedure.PXtoDP(400, ctx), Procedure.PXtoDP(altezza,ctx)));
        popoverView.showPopoverFromRectInViewGroup(documentLayout, PopoverView.getFrameForView(imgBtnVideo), 8, true);

        RelativeLayout layout1 = (RelativeLayout) popoverView.findViewById(R.id.layoutPopoverGallery);

        // The grid is looked up through the activity rather than the popover, so the popover's
        // layout must already be attached to the activity's view tree.
        GridView gridview = (GridView) ctx.findViewById(R.id.gridViewAttachment);

        final ArrayList<Video> videos = catalogo.getMovies(currentPage);

        gridview.setAdapter(new VideoAttachmentAdapter(ctx, videos));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                SharedData.disattivaRefresh = true;
                Intent playerIntent = new Intent(fatherView, PlayerActivity.class);
                playerIntent.putExtra("file", videos.get(position).getMovie());
                startActivity(playerIntent);

                // This refers to the local popover and closes only the video chooser, not the
                // bookmark or search popover held in the field.
                popoverView.dissmissPopover(true);
            }
        });
    }

    /**
     * Lays out the chooser as one column with rows 50 high, capped at 250 (five rows). For
     * example, 3 PDFs give a height of 150.
     */
    private void showPDFAttachments(){
        // IN COLONNA Altezza è altezza riga 50 per altezza totale lista

        int altezza = Math.min(250, catalogo.countPDF(currentPage) * 50);

        RelativeLayout documentLayout = (RelativeLayout)rootView.findViewById(R.id.documentView);
        final PopoverView popoverView = new PopoverView(ctx, R.layout.popover_pdf_attachment);
        popoverView.setContentSizeForViewInPopover(new Point(Procedure.PXtoDP(400, ctx), Procedure.PXtoDP(altezza,ctx)));
        popoverView.showPopoverFromRectInViewGroup(documentLayout, PopoverView.getFrameForView(imgBtnOtherDocs), 8, true);

        RelativeLayout layout1 = (RelativeLayout) popoverView.findViewById(R.id.layoutPDFChooseAttachment);

        ListView lista = (ListView) popoverView.findViewById(R.id.listaPopoverPDF);

        lista.setAdapter(new PDFAttachmentAdapter(ctx, catalogo.getPDF(currentPage)));

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPDF(position);
                popoverView.dissmissPopover(true);
            }
        });

    }

    /**
     * The chosen attachment travels to PDFAttachment through SharedData.pdfDaVisualizzare, not as
     * an intent extra. index refers to the current page's list.
     */
    private void showPDF(int index){
        SharedData.disattivaRefresh = true;
        Intent i = new Intent(fatherView, PDFAttachment.class);
        SharedData.pdfDaVisualizzare = catalogo.getPDF(currentPage).get(index);
        startActivity(i);
    }


    /**
     * Reuses the PDF chooser layout and its 50-per-row, 250-maximum height rule for galleries.
     */
    private void showGalleryAttachments(){
        // IN COLONNA Altezza è altezza riga 50 per altezza totale lista

        int altezza = Math.min(250, catalogo.countGallery(currentPage) * 50);

        RelativeLayout documentLayout = (RelativeLayout)rootView.findViewById(R.id.documentView);
        final PopoverView popoverView = new PopoverView(ctx, R.layout.popover_pdf_attachment);
        popoverView.setContentSizeForViewInPopover(new Point(Procedure.PXtoDP(400, ctx), Procedure.PXtoDP(altezza,ctx)));
        popoverView.showPopoverFromRectInViewGroup(documentLayout, PopoverView.getFrameForView(imgBtnGallery), 8, true);

        RelativeLayout layout1 = (RelativeLayout) popoverView.findViewById(R.id.layoutPDFChooseAttachment);

        ListView lista = (ListView) popoverView.findViewById(R.id.listaPopoverPDF);

        lista.setAdapter(new GalleryAttachmentAdapter(ctx, catalogo.getGallery(currentPage)));

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGallery(position);
                popoverView.dissmissPopover(true);
            }
        });

    }

    /**
     * The chosen gallery is passed through SharedData.galleryDaVisualizzare. The activity is
     * started from the host activity rather than from the fragment.
     */
    private void showGallery(int index){
        SharedData.disattivaRefresh = true;
        Intent intent = new Intent(ctx, GalleryView.class);
        SharedData.galleryDaVisualizzare = catalogo.getGallery(currentPage).get(index);
        ctx.startActivity(intent);

    }

    /**
     * Keeps five cores around centralPage (a 0-based index) and destroys all others through the
     * adapter. Centre 10 keeps 8 to 12, while centre 0 keeps only 0 to 2.
     */
    private void destroyCoreExceptFiveCurrentPages(final int centralPage) {

        for (int i = 0; i < totPagine; i++) //libero la memoria dei core, tenendo sempre 5 core aperti
            if (i < (centralPage - 2) || i > (centralPage + 2))
                mAdapter.destroyCore(i);

    }



    /**
     * page is 1-based. The selection is moved back by about half of the visible thumbnails so the
     * page appears near the middle of the strip.
     */
    private void scrollPreviewToPage(int page) {

        int scrollPos = 0;
        // Without the extra -1 in the else branch, the page sits one place off-centre in those
        // layouts. Phone portrait always uses the first formula, whatever the page's orientation.
        // Otherwise the first formula applies only when the page is horizontal on a landscape
        // tablet. Example: page 10 with 7 visible children gives 10-3=7, or 6 in the other case.
        if (!mAdapter.isCoreHorizontal(page) && getResources().getBoolean(R.bool.is_portrait) && getResources().getBoolean(R.bool.isPhone)
                || (mAdapter.isCoreHorizontal(page)) && ((getResources().getBoolean(R.bool.is_portrait) && getResources().getBoolean(R.bool.isPhone))
                || (getResources().getBoolean(R.bool.is_landscape) && getResources().getBoolean(R.bool.isTablet))))
            scrollPos = page - (mList.getChildCount() / 2);
        else
            scrollPos = page - (mList.getChildCount() / 2) - 1;


        // Near the start of the strip the result can be negative, so it is clamped to the first
        // item.
        if (scrollPos < 0)
            scrollPos = 0;
        mList.setSelection(scrollPos);


    }

    /**
     * Shows the action bar and the thumbnail strip together. A host without an action bar only
     * logs the NullPointerException.
     */
    public void mostraAnteprima() {

        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        adapterPreview.notifyDataSetChanged();
        // currentPage is already 1-based, as scrollPreviewToPage expects.
        scrollPreviewToPage(currentPage);

        layoutPreview.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scrollbar_in);
        layoutPreview.startAnimation(anim);

    }

    /**
     * Hides the action bar and the strip. The view is made invisible right after the exit
     * animation starts, so the animation still plays on the view.
     */
    public void nascondiAnteprima() {

        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scrollbar_out);
        // Visibility is set after startAnimation so the exit animation is still drawn.
        layoutPreview.startAnimation(anim);
        layoutPreview.setVisibility(View.INVISIBLE);
    }


    /**
     * Builds the reader with its page-change and gesture hooks but does not attach it;
     * showDocument does that once the first page file is ready.
     */
    public void createUI() {

        uiCreated = true;

        // Now create the ui.
        // First create the document view making use of the ReaderView's internal
        // gesture recognition
        documentView = new ReaderView(fatherView, this) {

            protected void onMoveToChild(int i) {

                // i is the new 0-based child index. The previous 1-based page goes to the download
                // task so it can tell which way the reader moved.
                int lastPage = currentPage;
                currentPage = i + 1;

                startPage = i;

                // Every page change starts a new download task for the new page and its
                // neighbours.
                new UseOnlineOfflineDocument(ctx, pathGenerico, currentPage, lastPage, totPagine, DocViewFragment.this).execute(); //scarica il documento corrente e le sue pagine limitrofe

                // If a search result is pending for a different page, currentPage is set to that
                // page, the result is cleared, and the children are rebuilt.
                if (mSearchTaskResult != null && mSearchTaskResult.pageNumber != i) {
                    currentPage = mSearchTaskResult.pageNumber;
                    mSearchTaskResult = null;
                    documentView.resetupChildren();
                }

            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {

                if (layoutPreview.isShown())
                    nascondiAnteprima();

                // Any scroll of the document first hides the thumbnail strip.
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                return super.onScaleBegin(d);
            }

            @Override
            protected void onChildSetup(int i, View v) {
                // Highlights search boxes only on the page the pending result belongs to, and
                // clears them everywhere else. Link highlighting is refreshed for each page from
                // attivaDisattivaLink.
                if (mSearchTaskResult != null && mSearchTaskResult.pageNumber == i)
                    ((PageView) v).setSearchBoxes(mSearchTaskResult.searchBoxes);
                else
                    ((PageView) v).setSearchBoxes(null);

                ((PageView) v).setLinkHighlighting(attivaDisattivaLink()); //LINK MANAGEMENT

            }

            @Override
            protected void onSettle(View v) {
                // When the page is shown, and if it is a hq page, add HQ
                ((PageView) v).addHq(true);
            }

            @Override
            protected void onUnsettle(View v) {
                // When the page is no longer shown, remove the hq patch, to save memory
                ((PageView) v).removeHq();
            }

        };

        // The placeholder image and spinner are hidden as soon as the reader exists, even before
        // any page has loaded.
        startingImage.setVisibility(View.INVISIBLE);
        startingProgress.setVisibility(View.INVISIBLE);

    }

    /**
     * Enables links to item details only on tablets, only when the vediLinkCatalogo resource is
     * true, and only when either login flag is set. The reader is switched to match, and the same
     * value is returned for page highlighting.
     */
    private boolean attivaDisattivaLink() {

        boolean ret = false;
        if(Procedure.isTablet(ctx) && getResources().getBoolean(R.bool.vediLinkCatalogo) && (SharedData.seLogin1 || SharedData.seLogin2)) {
            documentView.setLinksEnabled(true); //activates the link to the details of an item
            ret = true;
        }else
            documentView.setLinksEnabled(false); //disable the link to the details of an item

        return ret;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The width is recorded before rotation so that the new layout can be detected by a change
        // in width.
        int provWidth = getView().getWidth();

        if(documentView != null)
            documentView.bloccaFlipInvolontarioPagine();

        // Polls every 100 ms until the width differs from the one recorded or the view is gone.
        // Only then does it call update, so the reader re-lays its pages at the new size.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                while (getView() != null && provWidth == getView().getWidth()) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if(documentView != null) {
                    documentView.update();
                }
            }
        }.execute();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 0: //PASSAGGIO PAGINA
                // For request code 0 the result code itself carries a 0-based page index; negative
                // codes leave the page unchanged.
                if (resultCode >= 0)
                    documentView.setDisplayedViewIndex(resultCode);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Reports whether a 1-based page is already being downloaded. When inserimento is true and the
     * page is absent, it is added, so one call both checks and claims the page. onTaskComplete
     * removes the page again.
     */
    public boolean sePaginaInDownload(int pagina, boolean inserimento) {
        boolean ret = false;

        for (int i = 0; i < pagineInDownload.size(); i++) {

            if (pagina == pagineInDownload.get(i)) {
                ret = true;
                break;
            }
        }

        if (!ret && inserimento) {
            pagineInDownload.add(pagina);
        }

        return ret;

    }

    /**
     * The first call attaches the adapter, adds the reader to the layout and jumps to index. Later
     * calls only refresh the reader.
     */
    protected void showDocument(final int index) {

        if (documentView.getAdapter() == null) {

            documentView.setAdapter(mAdapter);
            docView.addView(documentView);

            // The reader is added after the attachment buttons and the strip, so those are brought
            // back on top of it.
            bringToFrontViews();

            documentView.setDisplayedViewIndex(index);

        }else {
            documentView.update();
        }

        // Dismissed on every call; only the first one closes a visible dialog.
        startProgressDialog.dismiss();

    }

    private void bringToFrontViews(){
        imgBtnVideo.bringToFront();
        imgBtnOtherDocs.bringToFront();
        imgBtnGallery.bringToFront();
        layoutPreview.bringToFront();
    }


    /**
     * result is the local path of a downloaded page file, or null if the download failed. On
     * failure, the error toast appears and the overlays are brought back to the front.
     */
    @Override
    public void onTaskComplete(String result) {

        if (result == null) {
            Toast.makeText(ctx, getString(R.string.post_error), Toast.LENGTH_SHORT).show();

            bringToFrontViews();

        } else {
            // The page number lies between the last "-" and the last ".", so a name ending
            // "-12.pdf" gives page 12 and index 11.
            int lastMinusIndex = result.lastIndexOf("-");
            int lastPointIndex = result.lastIndexOf(".");
            int indexInCoreArray = Integer.valueOf(result.substring(lastMinusIndex + 1, lastPointIndex)) - 1;

            // Integer.valueOf selects remove(Object), which removes page 12 from the list instead
            // of the element at position 12.
            pagineInDownload.remove(Integer.valueOf(indexInCoreArray + 1));
            inDownload--;

            // openFile may return null, and that null is stored in the slot.
            MuPDFCore core = this.openFile(result);

            mAdapter.setCore(indexInCoreArray, core);

            // Builds the page thumbnail for the strip from the same file.
            Thumbnail.creaThumbPDFThread(result);

            showDocument(indexInCoreArray);

            if (documentView != null) {

                if (indexInCoreArray + 1 == currentPage) //faccio il refresh solo se è la  pagina corrente
                    documentView.refresh(false); //NON faccio il metodo reset dei links e delle ricerche (degli highlights)
                else
                    documentView.update();
            }

        }
    }

    /**
     * link is the item code found in the page. One specific application package shows a price list
     * dialog. Other apps open the article panel, but only when hosted by CenterView.
     */
    public void visualizzaPopoverPrezzi(String link) {

        String packageName = getActivity().getApplicationContext().getPackageName();
        System.out.println(packageName);

        if (packageName.equals("it.weblink.gimatic"))
            new GimaticListinoPrezzi(ctx, link);
        else {
            if (fatherView instanceof CenterView) {

                // With no customer selected, the user is sent to the customer tab instead. The
                // strip is shown again because that screen uses the action bar.
                if (SelectedCustomerInfo.CODE.equals("")) {
                    Toast.makeText(ctx, ctx.getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
                    mostraAnteprima();
                    CenterView.getInstance().onOrdersTabButtonPressed(R.id.action_open_customers);
                } else {
                    Intent i = new Intent(ctx, ContentPanelActivity.class);
                    i.putExtra("codice", link);
                    i.putExtra("fromPDF", true);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.abc_fade_out);
                }
            }
        }
    }

    @Override
    public void ricercaCatalogoCompletata(RicercaCatalogoCella adapter) {


        // The search popover sits inside rootView, so its progress bar can be found from there. A
        // completed search replaces the stored adapter and the visible list.
        ProgressBar progPopover = (ProgressBar) rootView.findViewById(R.id.progressBarListaPopover);
        progPopover.setVisibility(View.INVISIBLE);
        this.adapterPopover = adapter;
        listaPopover.setAdapter(adapter);

    }

    /**
     * Records the catalogue as the last one opened, then asks the host to open a new viewer at the
     * bookmarked position. Any host other than CenterView is cast to PDFAttachment.
     */
    @Override
    public void apriBookmark(int firstPage, int lastPage, int pageTot, int pageNr, String padre, String path, Catalogo catalogo) {

        SharedData.lastCatalogOpened = catalogo;

        if (fatherView instanceof CenterView){
            ((CenterView) fatherView).createPDFViewer(firstPage, lastPage, pageTot, pageNr, padre, path, catalogo);
        }else {
            ((PDFAttachment) fatherView).createPDFViewer(firstPage, lastPage, pageTot, pageNr, padre, path, catalogo);
        }


    }

    /**
     * Bookmark adapter callback; it reopens the add/edit popover for that stored ID.
     */
    @Override
    public void modificaBookmark(int id) {
        popoverAddBookmarks(id);
    }

    /**
     * A page index and its match rectangles, used by onChildSetup to draw search highlights.
     */
    class SearchTaskResult {
        public final int pageNumber;
        public final RectF searchBoxes[];

        SearchTaskResult(int _pageNumber, RectF _searchBoxes[]) {
            pageNumber = _pageNumber;
            searchBoxes = _searchBoxes;
        }
    }


}
