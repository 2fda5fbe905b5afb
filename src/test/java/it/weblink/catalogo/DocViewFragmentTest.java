/*
 * Drives the catalogue viewer end to end under Robolectric, starting from CenterView and opening
 * catalogues or sections from the index through helpers of CatalogueTestSupport. Each test opens a
 * viewer, keeps it in the shared doc field, and acts on it through the menu, touches, popovers and
 * the activities it starts, then checks pages, files on disk, toasts and intents. The small
 * helpers read the current page from the viewer's loaded file, click menu items, answer the go-to
 * dialog and find the popover. Most steps are followed by a wait, since page fetches and searches
 * finish after the call returns.
 */
package it.weblink.catalogo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdf.PageView;

import it.alessio.struttura_cataloghi.GalleryView;
import it.alessio.struttura_cataloghi.PDFAttachment;
import it.weblink.Utils.SharedData;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.indice.PDFListFragment;
import it.weblink.inserimento_articoli.ContentPanelActivity;
import it.weblink.uppordinilibreria.R;
import menu.CenterView;

import java.io.File;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import start.AppHarness;

/** The catalogue viewer as CenterView shows it, and the jobs of its menu and buttons. */
public class DocViewFragmentTest extends CatalogueTestSupport {

    /**
     * The viewer under test; open, openFromIndex and waitForViewer set it, and page(), goTo,
     * popover and linkPoint all read it, so it must point at the current viewer after any step
     * that replaces the fragment.
     */
    private DocViewFragment doc;

    /**
     * Starts CenterView and opens the titled entry from the index; a null parent is passed
     * straight to openFromIndex, as the tests do for catalogues at the top level.
     */
    private DocViewFragment open(String parent, String title) {
        startCenterView();
        doc = openFromIndex(parent, title);
        return doc;
    }

    /** The 1-based page at the centre of the viewer, from the file it loads. */
    private int page() {
        // The page number is taken from the file name of the centre page, so this only works once
        // that file has been chosen.
        String p = doc.paginaCentrale;
        // Takes the digits after the last dash and drops a four-character extension; for a file
        // named aut-3.pdf this gives 3. Parsing throws if the name has no number in that place.
        return Integer.parseInt(p.substring(p.lastIndexOf('-') + 1, p.length() - 4));
    }

    /**
     * Menu clicks go through the CenterView shadow, and idle lets the posted work run before the
     * caller looks at dialogs or popovers.
     */
    private void menu(int id) {
        shadowOf(center).clickMenuItem(id);
        idle();
    }

    private void goTo(String page) {
        menu(R.id.action_goto);
        // The go-to item opens an AlertDialog whose only view is the EditText for the page number.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(page);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int n = Integer.parseInt(page);
        // The wait also ends when the number is past the page count, because then the page does
        // not change; with three pages, goTo("9") returns at once. inDownload == 0 makes sure the
        // fetches started by the jump have finished.
        waitFor("page " + page, () -> (n > doc.documentView.getPageCount() || page() == n) && doc.inDownload == 0);
    }

    /**
     * Sends a horizontal drag across the middle of the view: a down, five evenly spaced moves 40
     * ms apart, and an up at 240 ms. From 0.8 to 0.2 of width w the moves land at 0.68w, 0.56w,
     * 0.44w, 0.32w and 0.2w, a right-to-left swipe.
     */
    private void swipe(View v, float fromX, float toX) {
        long t = System.currentTimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /**
     * Takes the next intent the application started and removes it from the queue, so each call
     * sees a different one.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Counts the bookmark ids stored in the database, reading null as zero, and closes the manager
     * before returning.
     */
    private int bookmarks() {
        BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(app);
        ArrayList<Integer> ids = db.getIDsBookmarks();
        db.close();
        return ids == null ? 0 : ids.size();
    }

    @Test
    public void opensASectionAndReopensTheLastCatalogue() {
        // The Utensili section of Catalogo Primavera has four pages, opens on page 1, and its
        // first page file is saved under the primavera folder with the pri- prefix.
        open("Catalogo Primavera", "Utensili");
        assertEquals("primavera", doc.catalogo.getUri());
        assertEquals(4, doc.documentView.getPageCount());
        assertEquals(1, page());
        assertTrue(pageFile("primavera", "pri-", 1).exists());

        // back to the index, then "last catalogue" shows the same viewer again
        center.indexButton.performClick();
        // The catalogue button must bring back the same fragment object with its view, not a new
        // viewer.
        waitFor("index shown", () -> centerFragment() instanceof PDFListFragment);
        center.catalogButton.performClick();
        waitFor("viewer back", () -> centerFragment() == doc && doc.getView() != null);
    }

    @Test
    public void pagesTurnBySwipeThumbnailAndGoTo() {
        open(null, "Listino Autunno");
        // A swipe from right to left turns to page 2; the wait also covers the page fetches that
        // the turn starts.
        swipe(doc.documentView, doc.documentView.getWidth() * 0.8f, doc.documentView.getWidth() * 0.2f);
        waitFor("page 2", () -> page() == 2 && doc.inDownload == 0);

        // a tap shows the thumbnail strip; its third thumbnail opens page 3
        tap(doc.documentView, 100, 100);
        assertTrue(doc.layoutPreview.isShown());
        // Gives the strip time to lay out its thumbnails before they are looked up.
        settle(300);
        melnorio.hlistview.widget.HListView strip = (melnorio.hlistview.widget.HListView) doc.getView().findViewById(R.id.listPreviewImmagini);
        View third = null;
        // The thumbnail is found by its label text, not by position; if none is labelled 3, third
        // stays null and the click fails the test.
        for (int i = 0; i < strip.getChildCount(); i++)
            if ("3".equals(((TextView) strip.getChildAt(i).findViewById(R.id.TextViewCellaPreview)).getText().toString()))
                third = strip.getChildAt(i);
        third.findViewById(R.id.ImageViewCellaPreview).performClick();
        waitFor("page 3", () -> page() == 3);

        goTo("1");
        assertEquals(1, page());
        // Listino Autunno has three pages, so page 9 is refused with a toast that names the page
        // count, and the viewer stays on page 1.
        goTo("9");
        assertEquals(app.getString(R.string.page_not_exist) + " 3", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page());
    }

    @Test
    public void openingAPageFetchesItsNeighboursOnly() {
        open("Catalogo Primavera", "Utensili");
        // Opening page 1 fetches pages 2 and 3 as well; the test waits for page 3, then checks
        // that page 4 stays on the server until the jump to it.
        waitFor("window fetched", () -> pageFile("primavera", "pri-", 3).exists());
        assertTrue(pageFile("primavera", "pri-", 2).exists());
        assertFalse(pageFile("primavera", "pri-", 4).exists());
        goTo("4");
        assertTrue(pageFile("primavera", "pri-", 4).exists());
    }

    @Test
    public void offlineTheViewerUsesLocalPagesAndBlankOnesForTheRest() throws Exception {
        startCenterView();
        // Page 2 is copied from the server's upload folder into the local page path before the app
        // goes offline, so only that page exists locally.
        File page2 = pageFile("autunno", "aut-", 2);
        page2.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(server.workDir(), "upload/autunno/aut-2.pdf").toPath(), page2.toPath());
        setOnline(false);
        doc = openFromIndex(null, "Listino Autunno");
        // The three cores of the first window must all be open before their links can be read;
        // page 1 has no local file, so its core is a blank page.
        waitFor("cores open", () -> doc.coreArray.get(0) != null && doc.coreArray.get(1) != null && doc.coreArray.get(2) != null);
        assertFalse(pageFile("autunno", "aut-", 1).exists());
        // the local page keeps its product link, the blank page has none
        assertEquals(2, doc.coreArray.get(1).getPageLinks(0).length);
        assertEquals(0, doc.coreArray.get(0).getPageLinks(0).length);
    }

    /** The popover shown last over the pages. */
    private View popover() {
        // Popovers are added on top of the page views, so the last child of documentView is the
        // one opened most recently.
        android.view.ViewGroup pages = (android.view.ViewGroup) doc.getView().findViewById(R.id.documentView);
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    private ListView searchFor(String text) {
        menu(R.id.action_find);
        ListView results = (ListView) popover().findViewById(R.id.listaPopover);
        // The adapter from an earlier search is kept, so the wait below ends only when a new
        // result adapter has been set.
        Object before = results.getAdapter();
        ((EditText) popover().findViewById(R.id.editTextSearchPopover)).setText(text);
        waitFor("results", () -> results.getAdapter() != null && results.getAdapter() != before);
        return results;
    }

    @Test
    public void searchFindsThePageOnlineAndOfflineAndOpensIt() {
        open("Catalogo Primavera", "Utensili");
        waitFor("window fetched", () -> pageFile("primavera", "pri-", 3).exists());
        ListView results = searchFor("tosaerba");
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        // the page's section among the catalogue's children (video and attachment nodes skipped)
        assertEquals("Pag. 3 - Giardino", ((TextView) row.findViewById(R.id.TextViewTitoloCellaRicercaPopover)).getText().toString());
        results.performItemClick(row, 0, 0);
        waitFor("page 3", () -> page() == 3);

        // without the server, the page texts saved with the pages answer
        SharedData.httpHome = "http://localhost:1";
        results = searchFor("potatura");
        // The offline result is read through the popover's own adapter type, whose getPagina gives
        // page 3 for this hit.
        assertEquals(3, ((it.weblink.catalogo.Ricerca.RicercaCatalogoCella) results.getAdapter()).getPagina(0));
    }

    /** The it.weblink.dami package's CenterView: its application context reports that package. */
    public static class DamiCenterView extends CenterView {
        /**
         * Wraps the real application context and overrides only getPackageName; every other call
         * goes to the wrapped context.
         */
        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public String getPackageName() {
                    return "it.weblink.dami";
                }
            };
        }
    }

    /** Types text in the open search popover and waits until its search has answered. */
    private ListView searchDone(String text) {
        ((EditText) popover().findViewById(R.id.editTextSearchPopover)).setText(text);
        // A search counts as answered when its progress bar is no longer VISIBLE; the popover is
        // looked up again on each check.
        waitFor("search done", () -> popover().findViewById(R.id.progressBarListaPopover).getVisibility() != View.VISIBLE);
        return (ListView) popover().findViewById(R.id.listaPopover);
    }

    @Test
    public void theDamiPackageSearchesTheCosmosCatalogueInItsIndex() {
        // Built by hand and not through startCenterView, so that the package name reported by
        // DamiCenterView is used from the start.
        ActivityController<DamiCenterView> dami = Robolectric.buildActivity(DamiCenterView.class);
        // Not in the manifest: it gets CenterView's theme by hand.
        dami.get().setTheme(R.style.AppTheme_NoActionBar);
        center = dami.setup().get();
        waitFor("catalogue loaded", () -> SharedData.jsonScaricato);
        // as the index opens a catalogue row titled "Dami Cosmos"
        center.createPDFViewer(1, 3, 3, 1, "Dami Cosmos", "/upload/autunno/aut-", SharedData.listaCataloghi.getCatalogo("autunno"));
        doc = waitForViewer();
        menu(R.id.action_find);
        // the first search copies the shipped index, which is empty
        assertNull(searchDone("quaderno").getAdapter());

        // Rows go straight into the DAMIINDEX table of the copied index, which the next search
        // reads.
        SQLiteDatabase index = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/dami.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
        String insert = "INSERT INTO DAMIINDEX (CODICE, CLASSE, DESCRIZIONE, PAGINA, SOTTOCLASSE) VALUES (?, ?, ?, ?, ?)";
        index.execSQL(insert, new Object[] {"Q100", "CARTA", "Quaderno a righe A4", "3", "SCUOLA"});
        index.execSQL(insert, new Object[] {"Q200", "CARTA", "Quaderno a quadretti A5", "1", "SCUOLA"});
        index.execSQL(insert, new Object[] {"P300", "PENNE", "Penna a sfera blu", "2", "UFFICIO"});
        index.close();

        // Two of the three rows match; the one for page 1 comes first, and each snippet is the
        // code in brackets followed by the description.
        ListView results = searchDone("quaderno");
        assertEquals(2, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertTrue(((TextView) row.findViewById(R.id.TextViewTitoloCellaRicercaPopover)).getText().toString().startsWith("Pag. 1"));
        assertEquals("(Q200) Quaderno a quadretti A5", ((TextView) row.findViewById(R.id.TextViewSnippetCellaRicercaPopover)).getText().toString());
        row = results.getAdapter().getView(1, null, results);
        assertEquals("(Q100) Quaderno a righe A4", ((TextView) row.findViewById(R.id.TextViewSnippetCellaRicercaPopover)).getText().toString());
        // A search with no match leaves the list without an adapter, as with the empty index
        // before.
        assertNull(searchDone("matita").getAdapter());

        // a large catalogue: the results fill more than one cursor window
        index = SQLiteDatabase.openDatabase(SharedData.appDir + "/databases/dami.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
        // The 8000 inserts are made in one transaction and commit together when it ends.
        index.beginTransaction();
        for (int i = 0; i < 8000; i++)
            index.execSQL(insert, new Object[] {"Q" + i, "CARTA", "Quaderno " + i + " " + "con copertina rigida, carta da 80 grammi e righe. ".repeat(5), String.valueOf(1 + i % 3), "SCUOLA"});
        index.setTransactionSuccessful();
        index.endTransaction();
        index.close();
        // 8000 new rows plus the two quaderno rows inserted earlier give 8002; the P300 row does
        // not match.
        assertEquals(8002, searchDone("quaderno").getAdapter().getCount());
    }

    @Test
    public void bookmarksAreAddedEditedOpenedAndDeletedFromThePopover() {
        open(null, "Listino Autunno");
        goTo("2");
        menu(R.id.action_bookmarks);
        popover().findViewById(R.id.btnAddBookmarks).performClick();
        // The new bookmark's title defaults to the catalogue title, the page label and the current
        // page, here page 2.
        assertEquals("Listino Autunno - " + app.getString(R.string.n_page) + " 2",
                ((EditText) popover().findViewById(R.id.editTextTitleAddBookmarks)).getText().toString());
        ((EditText) popover().findViewById(R.id.editTextNotesAddBookmarks)).setText("guanti");
        popover().findViewById(R.id.btnSaveAddBookmarks).performClick();
        ListView list = (ListView) popover().findViewById(R.id.listaPopoverBookmarks);
        assertEquals(1, list.getAdapter().getCount());

        // edit mode: a tap on the title edits it
        popover().findViewById(R.id.btnModifyBookmarks).performClick();
        // In edit mode, a tap on a row's title opens that bookmark in the same add form; saving
        // replaces its title.
        list.getAdapter().getView(0, null, list).findViewById(R.id.textViewTitleModificaCellaBookmarks).performClick();
        ((EditText) popover().findViewById(R.id.editTextTitleAddBookmarks)).setText("Guanti da lavoro");
        popover().findViewById(R.id.btnSaveAddBookmarks).performClick();
        // Edit mode is left again, so the row taken next carries the plain title field that opens
        // the bookmark.
        popover().findViewById(R.id.btnModifyBookmarks).performClick();
        list = (ListView) popover().findViewById(R.id.listaPopoverBookmarks);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Guanti da lavoro", ((TextView) row.findViewById(R.id.textViewTitleCellaBookmarks)).getText().toString());

        // opening it, from another page and after the tree gave the catalogue another uri, shows its
        // page in a new viewer: the bookmark keeps the catalogue's folder and prefix
        goTo("3");
        // Each catalogue node's uri gets a suffix and the catalogue list is rebuilt from the tree,
        // so the bookmark cannot be found by its old uri.
        for (java.util.HashMap<String, Object> node : SharedData.catalogRoot.Children)
            node.put("uri", node.get("uri") + "-2027");
        SharedData.listaCataloghi = new it.alessio.struttura_cataloghi.ListaCataloghi(SharedData.catalogRoot.Children);
        // The row view taken before the jump to page 3 still opens its bookmark, and the viewer
        // that opens must show page 2.
        row.findViewById(R.id.textViewTitleCellaBookmarks).performClick();
        DocViewFragment old = doc;
        waitFor("bookmark opened", () -> centerFragment() != old && centerFragment() instanceof DocViewFragment
                && ((DocViewFragment) centerFragment()).paginaCentrale != null);
        doc = waitForViewer();
        assertEquals(2, page());

        menu(R.id.action_bookmarks);
        popover().findViewById(R.id.btnModifyBookmarks).performClick();
        list = (ListView) popover().findViewById(R.id.listaPopoverBookmarks);
        // Deleting takes two taps, one to show the delete button and one on it; both the list and
        // the database must then be empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnActiveDeleteBookmarks).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteBookmarks).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, bookmarks());
    }

    @Test
    public void aBookmarkWhoseCatalogueIsGoneOpensNothing() {
        open(null, "Listino Autunno");
        melnorio.hlistview.widget.HListView strip = (melnorio.hlistview.widget.HListView) doc.getView().findViewById(R.id.listPreviewImmagini);
        // A long press on the first thumbnail adds a bookmark for page 1, which this test then
        // opens.
        strip.getChildAt(0).findViewById(R.id.ImageViewCellaPreview).performLongClick();
        // the tree downloaded next no longer has the catalogue
        SharedData.listaCataloghi = new it.alessio.struttura_cataloghi.ListaCataloghi(new ArrayList<java.util.HashMap<String, Object>>());
        menu(R.id.action_bookmarks);
        ListView list = (ListView) popover().findViewById(R.id.listaPopoverBookmarks);
        list.getAdapter().getView(0, null, list).findViewById(R.id.textViewTitleCellaBookmarks).performClick();
        idle();
        // With no catalogue left to match, opening the bookmark shows a toast and the current
        // viewer stays in place.
        assertEquals(app.getString(R.string.nessun_catalogo_aperto), ShadowToast.getTextOfLatestToast());
        assertTrue(centerFragment() == doc);
    }

    @Test
    public void aLongPressOnAThumbnailTogglesItsBookmark() {
        open(null, "Listino Autunno");
        melnorio.hlistview.widget.HListView strip = (melnorio.hlistview.widget.HListView) doc.getView().findViewById(R.id.listPreviewImmagini);
        View first = strip.getChildAt(0);
        // The bookmark mark is INVISIBLE until the long press adds a bookmark, and a second long
        // press removes it.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.bookmark).getVisibility());
        first.findViewById(R.id.ImageViewCellaPreview).performLongClick();
        idle();
        assertEquals(1, bookmarks());
        // The strip child is looked up again after the press, as the mark is read from the strip
        // after it has been updated.
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.bookmark).getVisibility());
        strip.getChildAt(0).findViewById(R.id.ImageViewCellaPreview).performLongClick();
        idle();
        assertEquals(0, bookmarks());
    }

    @Test
    public void shareMailsTheShownPagesWatermarked() throws Exception {
        open(null, "Listino Autunno");
        menu(R.id.action_share);
        // Share starts a chooser whose EXTRA_INTENT is the mail intent with the page files
        // attached.
        Intent chooser = nextActivity();
        AppHarness.leaveTheApp(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> pages = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // landscape: this page and the next, each a watermarked copy
        assertEquals(2, pages.size());
        File copy = new File(pages.get(0).getPath());
        // The attachment is a copy in the upload folder, not the page file itself.
        assertTrue(copy.getPath().endsWith("/upload/attached01.pdf"));
        PDDocument original = PDDocument.load(pageFile("autunno", "aut-", 1));
        PDDocument stamped = PDDocument.load(copy);
        // The saved page has no XObjects in its resources, and the copy has at least one; this is
        // how the watermark is detected.
        assertFalse(original.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        assertTrue(stamped.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        original.close();
        stamped.close();
    }

    /** Stands for the system's print spooler: keeps the adapter that the app hands over. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static, so it keeps the adapter from the last print call until another print replaces
         * it.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No print job is returned; the test drives the adapter by itself.
            return null;
        }
    }

    @Test
    @Config(shadows = PrintSpooler.class)
    public void printHandsTheShownPageToThePrintService() throws Exception {
        open(null, "Listino Autunno");
        goTo("3");
        menu(R.id.action_print);
        // A one-element array, as the anonymous callback can only change a local through an
        // effectively final reference.
        final boolean[] written = new boolean[1];
        // The layout is run first with null old attributes and extras, and a callback that does
        // nothing.
        PrintSpooler.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {}, null);
        File out = tmp.newFile("printed.pdf");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
        PrintSpooler.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        // The flag shows onWriteFinished ran before onWrite returned, and the printed file must
        // match page 3 byte for byte.
        assertTrue(written[0]);
        assertArrayEquals(java.nio.file.Files.readAllBytes(pageFile("autunno", "aut-", 3).toPath()), java.nio.file.Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aPageVideoPlaysAtOnceOrFromTheChooser() {
        open("Catalogo Primavera", "Utensili");
        goTo("2");
        // Page 2 of Utensili has one video, so the button starts PlayerActivity at once with the
        // video address in the file extra.
        assertEquals(View.VISIBLE, doc.imgBtnVideo.getVisibility());
        doc.imgBtnVideo.performClick();
        Intent play = nextActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/upload/media/trapano.mp4", play.getStringExtra("file"));
        // The player activity is built from that intent to check that its VideoView gets the same
        // address.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals(server.baseUrl() + "/upload/media/trapano.mp4",
                shadowOf((android.widget.VideoView) player.findViewById(R.id.videoViewPlayer)).getVideoURIString());

        center.indexButton.performClick();
        doc = openFromIndex(null, "Listino Autunno");
        goTo("3");
        // Page 3 of Listino Autunno has two videos, so the button opens a grid to choose from, and
        // item 1 plays the second one.
        doc.imgBtnVideo.performClick();
        GridView grid = (GridView) popover().findViewById(R.id.gridViewAttachment);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(server.baseUrl() + "/upload/media/guanti.mp4", nextActivity().getStringExtra("file"));
    }

    @Test
    public void aPageAttachmentOpensInItsOwnViewer() {
        open("Catalogo Primavera", "Utensili");
        goTo("3");
        // The attachment opens in PDFAttachment, whose first page is saved under the schede folder
        // with the sch- prefix.
        doc.imgBtnOtherDocs.performClick();
        Intent attachment = nextActivity();
        assertEquals(PDFAttachment.class.getName(), attachment.getComponent().getClassName());
        PDFAttachment viewer = Robolectric.buildActivity(PDFAttachment.class, attachment).setup().get();
        waitFor("attachment page", () -> pageFile("schede", "sch-", 1).exists());
        // The activity shows the attachment through its own DocViewFragment, which must load both
        // pages of the attachment.
        DocViewFragment inside = (DocViewFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutPDFAttachment);
        waitFor("attachment shown", () -> inside.documentView != null && inside.documentView.getAdapter() != null);
        assertEquals(2, inside.documentView.getPageCount());
    }

    @Test
    public void aPageGalleryShowsItsImages() {
        open("Catalogo Primavera", "Utensili");
        goTo("3");
        // The gallery activity gets one pager page for each of the page's two images.
        doc.imgBtnGallery.performClick();
        Intent gallery = nextActivity();
        assertEquals(GalleryView.class.getName(), gallery.getComponent().getClassName());
        GalleryView view = Robolectric.buildActivity(GalleryView.class, gallery).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view.findViewById(R.id.galleryPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The image counts as loaded when the progress bar exists and is INVISIBLE; only then is
        // its drawable checked.
        waitFor("image loaded", () -> view.findViewById(R.id.progressBar1) != null
                && view.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
        assertNotNull(((android.widget.ImageView) view.findViewById(R.id.imageViewGallery)).getDrawable());
    }

    /** A point of the shown page that lies on a product link, once the page is drawn. */
    private float[] linkPoint() {
        // Scans the shown page every 8 pixels across and 4 down for a link, and turns the point
        // into documentView coordinates by adding the page's left and top.
        PageView page = (PageView) doc.documentView.getSelectedView();
        for (int y = 0; y < page.getHeight(); y += 4)
            for (int x = 0; x < page.getWidth(); x += 8)
                if (page.getLinkAt(x, y) != null)
                    return new float[] {x + page.getLeft(), y + page.getTop()};
        // Null means no link was found, for instance while the page is not drawn yet; the test
        // waits on this.
        return null;
    }

    @Test
    public void aProductLinkOpensThePricesOrAsksForACustomer() {
        startCenterView();
        // The tap needs the login flag set, and the customer code decides whether the prices open
        // or the customer list is shown.
        SharedData.seLogin1 = true;
        doc = openFromIndex(null, "Listino Autunno");
        waitFor("page drawn", () -> linkPoint() != null);
        float[] at = linkPoint();
        SelectedCustomerInfo.CODE = "C1";
        tap(doc.documentView, at[0], at[1]);
        Intent prices = nextActivity();
        assertEquals(ContentPanelActivity.class.getName(), prices.getComponent().getClassName());
        // With a customer selected, the link opens ContentPanelActivity with the link's codes and
        // the fromPDF flag.
        assertEquals("PCODE:C001;C002", prices.getStringExtra("codice"));
        assertTrue(prices.getBooleanExtra("fromPDF", false));

        // With an empty customer code, the same tap shows a toast and then the customers screen.
        SelectedCustomerInfo.CODE = "";
        tap(doc.documentView, at[0], at[1]);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.seleziona_cliente)));
        waitFor("customers shown", () -> centerFragment() instanceof it.weblink.clienti.CustomersViewFragment);
    }

    @Test
    public void anotherScreenWaitsForThePagesBeingDrawn() {
        open(null, "Listino Autunno");
        // Marks a page as still being drawn, so the index button is held back with a toast.
        PageView.renderingPages++;
        center.indexButton.performClick();
        idle();
        assertEquals(app.getString(R.string.chiusura_pdf_in_corso), ShadowToast.getTextOfLatestToast());
        assertTrue(centerFragment() instanceof DocViewFragment);
        // Taking the count back lets the held switch go on; without it, the index would never be
        // shown and later tests would see the raised counter.
        PageView.renderingPages--;
        waitFor("index shown", () -> centerFragment() instanceof PDFListFragment);
    }

    @Test
    @Config(qualifiers = "mcc981")
    public void onAPhoneBookmarksAndSearchHaveTheirOwnScreens() {
        open(null, "Listino Autunno");
        menu(R.id.action_bookmarks);
        Intent intent = nextActivity();
        assertEquals(BookmarkCatalogoActivity.class.getName(), intent.getComponent().getClassName());
        BookmarkCatalogoActivity bookmarks = Robolectric.buildActivity(BookmarkCatalogoActivity.class, intent).setup().get();
        // The bookmark is saved with its default title, from page 1 where the viewer opened.
        bookmarks.findViewById(R.id.btnAddBookmarks).performClick();
        bookmarks.findViewById(R.id.btnSaveAddBookmarks).performClick();
        ListView list = (ListView) bookmarks.findViewById(R.id.listaPopoverBookmarks);
        assertEquals(1, list.getAdapter().getCount());
        goTo("3");
        // After the jump to page 3, the bookmark closes its activity and opens a new viewer on
        // page 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.textViewTitleCellaBookmarks).performClick();
        assertTrue(bookmarks.isFinishing());
        DocViewFragment old = doc;
        waitFor("bookmark opened", () -> centerFragment() != old && centerFragment() instanceof DocViewFragment);
        doc = waitForViewer();
        assertEquals(1, page());

        menu(R.id.action_find);
        intent = nextActivity();
        assertEquals(it.weblink.catalogo.Ricerca.RicercaCatalogoActivity.class.getName(), intent.getComponent().getClassName());
        // The search activity is built from the intent and answers the typed text; choosing the
        // first result turns the viewer to page 3 and closes the activity.
        android.app.Activity search = Robolectric.buildActivity(it.weblink.catalogo.Ricerca.RicercaCatalogoActivity.class, intent).setup().get();
        ListView results = (ListView) search.findViewById(R.id.listaPopover);
        ((EditText) search.findViewById(R.id.editTextSearchPopover)).setText("cantiere");
        waitFor("results", () -> results.getAdapter() != null);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        waitFor("page 3", () -> page() == 3);
        assertTrue(search.isFinishing());
    }

    private void waitForDownload() {
        // Toasts are cleared first, so a completion toast from an earlier download cannot end the
        // wait.
        ShadowToast.reset();
        waitFor("download completed", () -> app.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theViewerDownloadsItsSectionOrTheWholeCatalogue() {
        open("Catalogo Primavera", "Utensili");
        menu(R.id.action_download);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The section button counts the section's two pages, and downloading them still leaves
        // page 4 on the server.
        assertEquals(app.getString(R.string.download_section) + " (2)", ((TextView) dialog.findViewById(R.id.btnDownloadSection)).getText().toString());
        dialog.findViewById(R.id.btnDownloadSection).performClick();
        waitForDownload();
        assertFalse(pageFile("primavera", "pri-", 4).exists());

        menu(R.id.action_download);
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The catalogue button counts all four pages; after that download, page 4 and its
        // thumbnail file are saved too.
        assertEquals(app.getString(R.string.download_catalog) + " (4)", ((TextView) dialog.findViewById(R.id.btnDownloadCatalog)).getText().toString());
        dialog.findViewById(R.id.btnDownloadCatalog).performClick();
        waitForDownload();
        assertTrue(pageFile("primavera", "pri-", 4).exists());
        assertTrue(new File(SharedData.filesDir + SharedData.appName + "/Thumb/primavera/pri-4.wlk").exists());
    }
}
