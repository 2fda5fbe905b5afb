/*
 * Drives CenterView the way a user does after a logged-in start, then checks which fragment sits
 * in the ContentMenuSlider container. Rows of the left menu and of the agent list are tapped
 * through MenuClicks, and toolbar items through the Robolectric activity shadow. The default
 * configuration shows the new menu rows. Tests run with the mcc971 qualifier and the RealTabHost
 * shadows get the old rows, where the cart and orders actions switch tabs of the right drawer.
 * Each test starts the activity itself, because the before-method only prepares the server, the
 * process and the login.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.weblink.Utils.SharedData;
import it.weblink.Utils.WebViewFragment;
import it.weblink.carrello.CartViewFragment;
import it.weblink.catalogo.DocViewFragment;
import it.weblink.clienti.CustomersViewFragment;
import it.weblink.fragments.BackupRestoreFragment;
import it.weblink.fragments.DeviceDetailsFragment;
import it.weblink.fragments.NewsFragment;
import it.weblink.fragments.StartupFragment;
import it.weblink.indice.PDFListFragment;
import it.weblink.info_azienda.ContattiFragment;
import it.weblink.ordini.OrdersViewFragment;
import it.weblink.statistiche.StatisticsViewFragment;
import it.weblink.uppordinilibreria.R;
import start.AppHarness;
import start.RealTabHost;

/** The rows of both menus and the toolbar actions. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private CenterView cv;

    @Before
    public void loggedInStart() throws Exception {
        AppHarness.server();
        AppHarness.freshProcess();
        AppHarness.loggedInAs("mrossi", "rossi2024");
    }

    private Fragment centre() {
        // Idling first lets the fragment transaction that a tap queued commit; otherwise
        // findFragmentById could still return the previous screen.
        AppHarness.idle();
        return cv.getSupportFragmentManager().findFragmentById(R.id.ContentMenuSlider);
    }

    /**
     * The row key doubles as the assertion message, so a failure names the row that opened the
     * wrong screen.
     */
    private void assertRowOpens(String tipo, Class<?> screen) {
        MenuClicks.clickRow(cv, tipo);
        assertEquals(tipo, screen, centre().getClass());
    }

    /**
     * Web-page screens carry their URL in the fragment arguments under "link"; this reads it from
     * whatever fragment is in the centre now.
     */
    private String link() {
        return centre().getArguments().getString("link");
    }

    @Test
    public void everyRowOfTheNewMenuOpensItsScreen() {
        cv = AppHarness.start().get();
        assertRowOpens("scegli_cataloghi", PDFListFragment.class);
        assertRowOpens("home_new", StartupFragment.class);
        assertRowOpens("contatti", ContattiFragment.class);
        assertRowOpens("pagina_web", WebViewFragment.class);
        assertEquals(cv.getString(R.string.web_page_link), link());
        assertRowOpens("news", NewsFragment.class);
        // The agent rows live in the separate listaAgente list, so they are tapped through
        // clickAgentRow rather than clickRow.
        MenuClicks.clickAgentRow(cv, "customers");
        assertEquals(CustomersViewFragment.class, centre().getClass());
        MenuClicks.clickAgentRow(cv, "backup_restore");
        assertEquals(BackupRestoreFragment.class, centre().getClass());

        // The scarica_tutti row leaves the centre alone and opens a confirmation dialog, which is
        // checked by its body text.
        MenuClicks.clickRow(cv, "scarica_tutti");
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals(cv.getString(R.string.downloadall_catalog_body),
                ((TextView) choice.findViewById(R.id.textDeleteCatalog)).getText().toString());
    }

    @Test
    @Config(qualifiers = "mcc971", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void everyRowOfTheOldMenuOpensItsScreenAndTheToolbarTheRightTabs() {
        cv = AppHarness.start().get();
        assertRowOpens("device_info", DeviceDetailsFragment.class);
        assertRowOpens("home", StartupFragment.class);
        assertRowOpens("facebook", WebViewFragment.class);
        assertEquals(SharedData.catalogRoot.Facebook, link());
        assertRowOpens("twitter", WebViewFragment.class);
        assertEquals(SharedData.catalogRoot.Twitter, link());
        assertRowOpens("youtube", WebViewFragment.class);
        assertRowOpens("backup_restore", BackupRestoreFragment.class);
        // The catalogue row is found by its displayed title in testi rather than by a key in tipi;
        // "catalogo" is only the label used in the failure message when the title is missing.
        MenuClicks.click(cv.leftFragment.lista, cv.leftFragment.testi.indexOf("Listino Autunno"), "catalogo");
        assertEquals(DocViewFragment.class, centre().getClass());

        // With the old menu the cart action selects tab 1 of the right drawer's tab host and adds
        // the cart fragment there, instead of replacing the centre.
        shadowOf(cv).clickMenuItem(R.id.action_open_cart);
        AppHarness.idle();
        assertEquals(1, cv.rightFragment.tab.getCurrentTab());
        assertTrue(cv.rightFragment.cartFragment.isAdded());
        shadowOf(cv).clickMenuItem(R.id.action_open_orders);
        AppHarness.idle();
        assertTrue(cv.rightFragment.orderFragment.isAdded());
    }

    @Test
    @Config(qualifiers = "mcc971", shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void turningTheScreenKeepsNoTabOfTheOldRightDrawer() {
        ActivityController<CenterView> c = AppHarness.start();
        shadowOf(c.get()).clickMenuItem(R.id.action_open_cart);
        AppHarness.idle();

        c.recreate();
        AppHarness.idle();
        // A fragment whose view exists but is not attached to the window would be a tab fragment
        // kept through the recreation without being shown; fragments with no view pass.
        for (Fragment f : c.get().getSupportFragmentManager().getFragments())
            assertTrue(f.getClass().getSimpleName() + " is off screen", f.getView() == null || f.getView().isAttachedToWindow());
    }

    @Test
    public void theToolbarActionsOpenTheirScreens() {
        cv = AppHarness.start().get();
        shadowOf(cv).clickMenuItem(R.id.action_open_cart);
        assertEquals(CartViewFragment.class, centre().getClass());
        shadowOf(cv).clickMenuItem(R.id.action_open_orders);
        assertEquals(OrdersViewFragment.class, centre().getClass());
        shadowOf(cv).clickMenuItem(R.id.action_open_statistics);
        assertEquals(StatisticsViewFragment.class, centre().getClass());

        // Without an open catalogue, catalogButton only shows a toast. Without a chosen customer,
        // articlesButton shows a toast and then opens the customer list.
        cv.indexButton.performClick();
        assertEquals(PDFListFragment.class, centre().getClass());
        cv.catalogButton.performClick();
        assertEquals(cv.getString(R.string.nessun_catalogo_aperto), ShadowToast.getTextOfLatestToast());
        cv.articlesButton.performClick();
        assertEquals(cv.getString(R.string.seleziona_cliente), ShadowToast.getTextOfLatestToast());
        assertEquals(CustomersViewFragment.class, centre().getClass());
    }
}
