/*
 * Exercises the catalogue index and left menu of the CenterView started by CatalogueTestSupport
 * against the local HTTP server. It covers loading the tree on resume, online or from the saved
 * copy, and which index rows show for each login and agent category. It also covers opening,
 * downloading, updating and deleting a catalogue's pages and mailing a catalogue link. Tests set
 * static state in SharedData, AgentInfo and PDFListFragment directly and drive the screen by
 * clicking rows and dialog buttons. They wait on toasts or flags for the background work.
 */
package it.weblink.catalogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.indice.PDFListFragment;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.RealTabHost;

/** The catalogue tree and the index: loading, browsing, downloading, deleting, sharing. */
public class CatalogueIndexTest extends CatalogueTestSupport {

    /**
     * Reads each title from the R.id.nome view of a freshly built row view, so the result follows
     * the adapter's current data in list order.
     */
    private List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nome)).getText().toString());
        return titles;
    }

    @Test
    public void catalogueLoadsOnResumeAndFromTheSavedCopyWhenOffline() {
        startCenterView();
        assertEquals("Cataloghi Demo", SharedData.catalogRoot.Title);
        assertNotNull(SharedData.listaCataloghi.getCatalogo("autunno"));

        // a day later, offline: the resume reloads the tree from the copy saved on the device
        SharedData.catalogRoot = null;
        SharedData.jsonScaricato = false;
        setOnline(false);
        // Cleared before pause and resume; the test then waits for jsonScaricato, which the reload
        // sets again.
        app.getSharedPreferences("TimeElapsedForAutoUpdate", Context.MODE_PRIVATE).edit().clear().commit();
        // Pause then resume runs onResume again, which is where CenterView loads the catalogue.
        controller.pause().resume();
        waitFor("tree reloaded offline", () -> SharedData.jsonScaricato);
        // The saved copy gives the same tree: two top-level children, with the spring catalogue
        // first.
        assertEquals(2, SharedData.catalogRoot.Children.size());
        assertEquals("Catalogo Primavera", SharedData.catalogRoot.Children.get(0).get("Title"));
    }

    @Test
    public void indexExpandsAndCollapsesOnlyTheVisibleNodes() {
        startCenterView();
        // A plain seller type without login, so the expanded node shows only Utensili.
        AgentInfo.AGENTTYPE = "venditore";
        ListView list = openIndex();
        assertEquals(List.of("Catalogo Primavera", "Listino Autunno"), rows(list));

        // "Giardino" is private (login needed) and "Promozioni capi area" is for the capoarea category
        clickRow(list, "Catalogo Primavera");
        assertEquals(List.of("Catalogo Primavera", "Utensili", "Listino Autunno"), rows(list));
        // Clicking the expanded row again collapses it back to the two top rows.
        clickRow(list, "Catalogo Primavera");
        assertEquals(List.of("Catalogo Primavera", "Listino Autunno"), rows(list));
    }

    @Test
    public void catalogVisibleFollowsLoginAndAgentCategory() {
        startCenterView();
        // Logged in, with Capoarea among the ';'-separated types, so all four children show.
        SharedData.seLogin1 = true;
        AgentInfo.AGENTTYPE = "Capoarea;venditore";
        ListView list = openIndex();
        clickRow(list, "Catalogo Primavera");
        assertEquals(List.of("Catalogo Primavera", "Utensili", "Giardino", "Promozioni capi area", "Listino Autunno"), rows(list));

        // agent 999 sees every category; without a login the private node stays hidden
        clickRow(list, "Catalogo Primavera");
        SharedData.seLogin1 = false;
        AgentInfo.AGENTTYPE = "venditore";
        AgentInfo.CODE = "999";
        clickRow(list, "Catalogo Primavera");
        assertEquals(List.of("Catalogo Primavera", "Utensili", "Promozioni capi area", "Listino Autunno"), rows(list));
    }

    @Test
    public void aLeafWithoutItsPageTotalOpensFromTheIndex() {
        startCenterView();
        // the index takes a missing CfolderLast as 0 pages to download
        SharedData.catalogRoot.Children.get(1).remove("CfolderLast");
        DocViewFragment doc = openFromIndex(null, "Listino Autunno");
        // Autunno has three pages, and its first page is on disk once the viewer is ready.
        assertEquals(3, doc.documentView.getPageCount());
        assertTrue(pageFile("autunno", "aut-", 1).exists());
    }

    @Test
    public void aLeftIndexStopsListeningOnceTheRefreshDropsIt() throws Exception {
        startCenterView();
        openIndex();
        PDFListFragment index = (PDFListFragment) centerFragment();
        clickRow((ListView) index.getView().findViewById(R.id.lista), "Listino Autunno");
        waitForViewer();
        // Opening a catalogue from the index leaves that index fragment recorded in
        // SharedData.indiceTemp.
        assertSame(index, SharedData.indiceTemp);

        // a logout refreshes the list: the index left behind is dropped, not kept listening
        PDFListFragment.refreshAdapter = true;
        // With refreshAdapter set, this broadcast makes the index rebuild its list; afterwards
        // indiceTemp is null.
        LocalBroadcastManager.getInstance(center).sendBroadcast(new Intent("refresh-catalogs-list"));
        idle();
        assertNull(SharedData.indiceTemp);
        // Reflection reads the fragment's private receiver and LocalBroadcastManager's receiver
        // map, to check that the left index is no longer registered.
        Field receiver = PDFListFragment.class.getDeclaredField("mRefreshList");
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receiver.setAccessible(true);
        receivers.setAccessible(true);
        assertFalse(((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(center))).containsKey(receiver.get(index)));
    }

    @Test
    public void anAgentWithoutTypeSeesNoCategoryCatalogueAndSpacedTypesMatch() {
        startCenterView();
        ListView list = openIndex();
        clickRow(list, "Catalogo Primavera");
        // With an empty AGENTTYPE, neither category catalogue shows.
        assertEquals(List.of("Catalogo Primavera", "Utensili", "Listino Autunno"), rows(list));

        // a space after the separator, as the types are often written
        clickRow(list, "Catalogo Primavera");
        AgentInfo.AGENTTYPE = "venditore; capoarea";
        clickRow(list, "Catalogo Primavera");
        assertEquals(List.of("Catalogo Primavera", "Utensili", "Promozioni capi area", "Listino Autunno"), rows(list));
    }

    /**
     * Finds a row whose view holds a text equal to title, without clicking it; the test fails if
     * there is none.
     */
    private View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, title) != null)
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Clicks a button in the most recent dialog and runs the main looper so the work of its click
     * handler is done.
     */
    private void clickInLatestDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    private void waitForDownload() {
        // Clears the toast record first, so only a toast shown after this call can satisfy the
        // wait.
        ShadowToast.reset();
        waitFor("download completed", () -> app.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Asks the search database which pages of a section hold a word; the results are page numbers
     * as text, as "3" below shows.
     */
    private String[] pagesWithText(String word, String section) {
        BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(app);
        String[] pages = db.ricercaNellePagine(word, section);
        db.close();
        return pages;
    }

    @Test
    public void indexRowDownloadsTheCatalogueThenUpdatesOnlyWhatChangedAndDeletesIt() throws Exception {
        startCenterView();
        ListView list = openIndex();
        row(list, "Listino Autunno").findViewById(R.id.downloadCatalogButton).performClick();
        // btnDownloadCatalog in the catalogue's dialog fetches all its pages.
        clickInLatestDialog(R.id.btnDownloadCatalog);
        waitForDownload();
        for (int page = 1; page <= 3; page++) {
            assertTrue(pageFile("autunno", "aut-", page).exists());
            // Each page gets both a PDF and a .wlk thumbnail under Thumb.
            assertTrue(new File(SharedData.filesDir + SharedData.appName + "/Thumb/autunno/aut-" + page + ".wlk").exists());
        }
        // Page texts are indexed as well: "cantiere" is found on page 3 of the autunno section.
        assertEquals("3", pagesWithText("cantiere", "/upload/autunno/aut-")[0]);

        // update only: a page kept on the device stays as it is, a missing one comes back
        java.nio.file.Files.write(pageFile("autunno", "aut-", 2).toPath(), "kept".getBytes());
        pageFile("autunno", "aut-", 3).delete();
        row(list, "Listino Autunno").findViewById(R.id.downloadCatalogButton).performClick();
        // btnDownloadSection is the update-only choice, run after page 2 was replaced and page 3
        // removed.
        clickInLatestDialog(R.id.btnDownloadSection);
        waitForDownload();
        // 4 bytes is the length of "kept", so the update left the existing page 2 as it was.
        assertEquals(4, pageFile("autunno", "aut-", 2).length());

        View downloaded = row(list, "Listino Autunno");
        View delete = downloaded.findViewById(R.id.deleteCatalogButton);
        // The delete button shows only for a downloaded catalogue. Afterwards its pages are gone
        // and the button is GONE again.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        clickInLatestDialog(R.id.deleteCatalogButtonDelete);
        for (int page = 1; page <= 3; page++)
            assertFalse(pageFile("autunno", "aut-", page).exists());
        assertEquals(View.GONE, row(list, "Listino Autunno").findViewById(R.id.deleteCatalogButton).getVisibility());
    }

    /**
     * After the error toast appears, work runs 300 ms more and the latest toast must still be the
     * error, so no later toast replaced it.
     */
    private void waitForDownloadError() {
        waitFor("download error", () -> app.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
        settle(300);
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsWithoutTheServerEndInAnError() {
        startCenterView();
        ListView list = openIndex();
        // A server address where the test expects no answer, so every download request fails.
        SharedData.httpHome = "http://localhost:1";
        // a catalogue's pages fail every attempt
        row(list, "Listino Autunno").findViewById(R.id.downloadCatalogButton).performClick();
        clickInLatestDialog(R.id.btnDownloadCatalog);
        waitForDownloadError();
        // all catalogues: the list of their files does not come
        ShadowToast.reset();
        clickLeftMenuRow(app.getString(R.string.scarica_tutti));
        clickInLatestDialog(R.id.btnDownloadCatalog);
        waitForDownloadError();
    }

    @Test
    public void downloadAllFetchesEveryCatalogueWithThumbnailsAndTexts() {
        startCenterView();
        // The left menu's download-all row opens the same dialog as a single catalogue.
        clickLeftMenuRow(app.getString(R.string.scarica_tutti));
        clickInLatestDialog(R.id.btnDownloadCatalog);
        waitForDownload();
        // One thumbnail from each of three catalogues proves that every catalogue was fetched.
        for (String page : new String[] {"primavera/pri-4", "autunno/aut-1", "schede/sch-1"})
            assertTrue(page, new File(SharedData.filesDir + SharedData.appName + "/Thumb/" + page + ".wlk").exists());
        // Texts are indexed here too: "Potenza" is on page 1 of the schede section.
        assertEquals("1", pagesWithText("Potenza", "/upload/schede/sch-")[0]);
    }

    @Test
    public void shareButtonMailsTheCatalogueLink() throws Exception {
        startCenterView();
        ListView list = openIndex();
        row(list, "Listino Autunno").findViewById(R.id.shareCatalogButton).performClick();
        // The share button starts a chooser, and the mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listino Autunno", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The link carries the catalogue's uri as a query parameter to the server's
        // catalogbookmark address.
        assertEquals("http://localhost:18089/catalogbookmark?uri=autunno", link);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
        // Redirects are not followed, so the Location header is readable; the bookmark points at
        // the first page's PDF.
        c.setInstanceFollowRedirects(false);
        assertTrue(c.getHeaderField("Location").endsWith("/upload/autunno/aut-1.pdf"));
    }

    @Test
    @Config(qualifiers = "mcc971", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void theOldMenuOpensACatalogueAndReloadsTheTree() {
        startCenterView();
        // a leaf without its page total opens all the same
        SharedData.catalogRoot.Children.get(1).remove("CfolderLast");
        clickLeftMenuRow("Listino Autunno");
        DocViewFragment doc = waitForViewer();
        // The viewer holds the autunno catalogue, and its first page was downloaded to open it.
        assertEquals("autunno", doc.catalogo.getUri());
        assertTrue(pageFile("autunno", "aut-", 1).exists());

        SharedData.catalogRoot = null;
        SharedData.jsonScaricato = false;
        // The sync row of the left menu reloads the tree after the tree was cleared above.
        clickLeftMenuRow(app.getString(R.string.sincronizza));
        waitFor("tree reloaded", () -> SharedData.jsonScaricato);
        assertEquals("Cataloghi Demo", SharedData.catalogRoot.Title);
    }
}
