/*
 * Runs the app's main screen: a DrawerLayout with a left and an optional right sliding menu around
 * a central area whose fragment is swapped through setFragment by the many create/open methods.
 * The custom toolbar buttons and the options menu items lead to those methods. When a
 * DocViewFragment is showing, they instead hand it a command string through
 * delayCommandToClosePDF. leftOpen and rightOpen mirror the drawers, are updated by the
 * ActionBarDrawerToggle callbacks built in settaListenerMenu, and decide back-button handling and
 * which menu items are dimmed. onTaskComplete stores a downloaded CatalogRoot in SharedData and
 * rebuilds both menus.
 */
package menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.alessio.struttura_cataloghi.Catalogo;
import it.alessio.struttura_cataloghi.ListaCataloghi;
import it.weblink.Utils.AsyncTaskCompleteListener;
import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.Utils.WebViewFragment;
import it.weblink.alert.ErrorAlert;
import it.weblink.carrello.CartViewFragment;
import it.weblink.catalogo.CatalogRoot;
import it.weblink.catalogo.DocViewFragment;
import it.weblink.clienti.CustomersViewFragment;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.email.EmailCoda;
import it.weblink.fragments.BackupRestoreFragment;
import it.weblink.fragments.DeviceDetailsFragment;
import it.weblink.fragments.MappaFragment;
import it.weblink.fragments.NewsFragment;
import it.weblink.fragments.StartupFragment;
import it.weblink.indice.PDFListFragment;
import it.weblink.info_azienda.ContattiFragment;
import it.weblink.inserimento_articoli.ContentPanelFragment;
import it.weblink.ordini.AgentsValidityCheckService;
import it.weblink.ordini.OrdersViewFragment;
import it.weblink.ordini.backup.BackupController;
import it.weblink.statistiche.StatisticsViewFragment;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;
import it.weblink.uppordinilibreria.UppFirebaseInstanceIdService;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import calvavo.abctools.MappaFragmentABCTools;

@SuppressWarnings("serial")
public class CenterView extends AppCompatActivity implements
        AsyncTaskCompleteListener<Integer>, Serializable, ContattiFragment.OnFragmentInteractionListener, PDFListFragment.OnFragmentInteractionListener {

    private static final long serialVersionUID = 1L;
    /**
     * Assigned only as the last step of onCreate, so getInstance returns null until the first
     * instance has finished creating, and afterwards the most recently created one.
     */
    private static CenterView fakeSingleton;

    private RelativeLayout drawerLeft, drawerRight;
    /**
     * Updated by the drawer toggle callbacks rather than by openLeftMenu or openRightMenu. Opening
     * the right drawer also sets leftOpen, and closing it clears both, so leftOpen && !rightOpen
     * means that only the left drawer is open.
     */
    private boolean leftOpen = false;
    public boolean rightOpen = false;

    public RelativeLayout contentView;

    public LeftViewFragment leftFragment;
    public RightViewFragment rightFragment;
    public Toolbar toolbar;

    /**
     * Fragment last handed to setFragment. The instanceof checks on it decide whether toolbar
     * actions go through DocViewFragment and which order icon onCreateOptionsMenu tints.
     */
    private Fragment centerFragment;

    public DrawerLayout mDrawerLayout; //mDrawerLayout non è riferito al menù sul actionbar ma a quelli slide

    /**
     * Created in settaListenerMenu from onCreate, so it already exists when onPostCreate and
     * onConfigurationChanged use it.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Static reference to the activity itself, set in onCreate and returned by getAppContext. It
     * is null before the first onCreate.
     */
    private static Context context;


    private View customView;
    /**
     * Buttons from the custom toolbar view, wired in onCreate. onCreateOptionsMenu switches
     * articlesButton between visible and invisible.
     */
    public Button indexButton, catalogButton, articlesButton;

    public static CenterView getInstance()
    {
        return fakeSingleton;
    }

    /**
     * The order of steps matters here: mDrawerLayout must be found before settaListenerMenu
     * attaches the toggle, and drawerLeft and drawerRight must be found before openLeftMenu and
     * the toggle callbacks compare against them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_slide_menu);
        context = this;

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The custom view is always inflated and its buttons are always wired, but the action bar
        // shows it only when menuVecchio is false.
        if(!getResources().getBoolean(R.bool.menuVecchio))
            getSupportActionBar().setDisplayShowCustomEnabled(true);

        LayoutInflater li = LayoutInflater.from(this);
        customView = li.inflate(R.layout.actionbar_custom_view, null);
        getSupportActionBar().setCustomView(customView);
        getSupportActionBar().setShowHideAnimationEnabled(true);

        indexButton = (Button) customView.findViewById(R.id.indexButton);
        catalogButton = (Button) customView.findViewById(R.id.catalogButton);
        articlesButton = (Button) customView.findViewById(R.id.insertArticlesButton);

        indexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the index was the last view opened, nothing is swapped. Otherwise a visible
                // DocViewFragment receives the listaCataloghi command, and any other fragment is
                // replaced at once by the catalog list. In every case the drawers are closed
                // afterwards.
                if(!PDFListFragment.isIndexLastOpened)
                {
                    if(centerFragment instanceof DocViewFragment)
                    {
                        ((DocViewFragment) centerFragment).delayCommandToClosePDF("listaCataloghi");
                    }
                    else
                        createListaCataloghi();
                }

                closeMenu(null);
            }
        });

        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // openLastPDF shows the stored catalogoTemp fragment instance again, so this null
                // check is what keeps setFragment from receiving null on this path.
                if(SharedData.catalogoTemp!=null)
                    openLastPDF();
                else
                    Toast.makeText(getAppContext(),CenterView.this.getString(R.string.nessun_catalogo_aperto), Toast.LENGTH_SHORT).show();

                closeMenu(null);
            }
        });

        articlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a PDF on screen the panel is opened through the apriArticoli command.
                // Otherwise openContentPanelFragment decides, and it may redirect to the customers
                // tab.
                if(centerFragment instanceof DocViewFragment)
                {
                    ((DocViewFragment) centerFragment).delayCommandToClosePDF("apriArticoli");
                }
                else
                    openContentPanelFragment();

                closeMenu(null);
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLeft = (RelativeLayout) findViewById(R.id.leftMenuSlider);


        drawerRight = (RelativeLayout) findViewById(R.id.rightMenuSlider);

        // The shadow is applied only to the START-side drawer.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The toggle must exist before onPostCreate syncs it. Right after, the right drawer is
        // locked closed unless appOrdini, not isPhone, a logged-in user and menuVecchio all hold.
        // These are the flags under which createRightMenu fills the right drawer, plus the login
        // check.
        settaListenerMenu();

        // all'inizio non far scorrere il pannello OK
        if(!getResources().getBoolean(R.bool.appOrdini) || getResources().getBoolean(R.bool.isPhone) || !Procedure.isLogged() || !getResources().getBoolean(R.bool.menuVecchio))
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.rightMenuSlider));


        contentView = (RelativeLayout) findViewById(R.id.ContentMenuSlider);

        Procedure.updateApplicationColors(CenterView.this);

        // Also set again in onTaskComplete after the catalog's colors have been written to the
        // database.
        toolbar.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));

        // The startup fragment is placed with closeMenu false, so the drawers are not touched
        // before they have been set up.
        createCenterViewLogo();

        // onActivityResult also refreshes the token when a result with
        // REQUEST_CODE_RECOVER_PLAY_SERVICES comes back with RESULT_OK.
        if(Procedure.checkPlayServices(this))
            UppFirebaseInstanceIdService.refreshToken(this);

        // The receiver is registered before the check service starts, so any later local broadcast
        // with the agentNotRegistered action reaches the agentNotRegistered receiver. That
        // receiver logs out and returns to the startup screen.
        if(getResources().getBoolean(R.bool.seLogin) && getResources().getBoolean(R.bool.LoginRemoto))
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(agentNotRegistered,
                    new IntentFilter("agentNotRegistered"));

            new AgentsValidityCheckService(this).execute();
        }

        EmailCoda.avviaVerificaCodaEmail(this, 300000L);

        // Both menus are built before the drawer is opened. openLeftMenu does nothing unless a
        // catalog download has already set jsonScaricato.
        createLeftMenu();
        createRightMenu();

        // leftOpen is set here directly instead of waiting for onDrawerOpened, and only when
        // openLeftMenu opened the drawer (a catalog download has succeeded).
        openLeftMenu(null);
        // leftOpen is still false on entry, so in onCreate openLeftMenu can only open the drawer,
        // never close it.
        leftOpen = SharedData.jsonScaricato;

        // The demo customer is selected only when the running package has exactly this name.
        if(getPackageName().equals("it.weblink.uppordini"))
        {
            Procedure.selectDemoCustomer(CenterView.this);
        }

        // The instance is published last, so getInstance never returns a half-built activity.
        CenterView.fakeSingleton = this;
    }

    /**
     * When SharedData.disattivaRefresh is set, this resume skips the update and backup checks. The
     * flag is then cleared, so the next resume runs the checks again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(!SharedData.disattivaRefresh) {

            boolean checkDopoVenti4HNecessario = false;
            boolean checkImmediatoNecessario = false;

            // Both conditions test manualDataDownload first, and they test it in opposite ways, so
            // Procedure.checkForUpdates runs exactly once per check. Example: manual=true, update
            // available, checkUpdateAfter24H=false gives neither flag, so no update starts. With
            // manual=false and an update available, the update starts at once.
            if (getResources().getBoolean(R.bool.manualDataDownload) && Procedure.checkForUpdates(this) && getResources().getBoolean(R.bool.checkUpdateAfter24H))
                checkDopoVenti4HNecessario = true;

            if (!getResources().getBoolean(R.bool.manualDataDownload) && Procedure.checkForUpdates(this))
                checkImmediatoNecessario = true;

            if (checkDopoVenti4HNecessario || checkImmediatoNecessario)
                Procedure.updateApplicationData(this, this, null, false);

            //verifico fattibilità backup ordini
            String agOrdPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini.sqlite";

            SharedPreferences preferences = getSharedPreferences("BackupData", Context.MODE_PRIVATE);
            // A default of 0 means no backup has been recorded, and the backup condition below
            // accepts that case directly.
            long backupTimestamp = preferences.getLong("backupDate", 0);

            long nowTimestamp = new Date().getTime();

            // Date.getTime gives milliseconds, so 3600000 is one hour. Example: a backup saved 59
            // minutes ago gives 3,540,000 < 3,600,000, and nothing is sent. The backup also needs
            // Wi-Fi, appOrdini, a logged-in user and an existing Ordini.sqlite.
            if (NetworkOperation.isWiFiConnected(this) && getResources().getBoolean(R.bool.appOrdini) && Procedure.isLogged() && new File(agOrdPath).exists() && (backupTimestamp == 0 || (nowTimestamp - backupTimestamp >= 3600000))) {

                BackupController.sendBackupToServer(CenterView.this, false);
            }

        }

        // Cleared on every resume, whether or not the flag was set.
        SharedData.disattivaRefresh = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the toggle icon with whether a drawer is currently open.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }




    /**
     * Rebuilt on each invalidateOptionsMenu, which the drawer callbacks, setFragment,
     * prepareToolBar and the menuVecchio tab handlers call, so the item states follow leftOpen,
     * rightOpen and centerFragment. The four order items appear only for appOrdini on a non-phone
     * device with a logged-in user. Statistics additionally needs tabStatisticheAgente.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_generic, menu);


        //se è un azienda lavorante con gli ordini la visible si visualizza, altrimenti no.
        //è l'opposto con articlesButton
        if(getResources().getBoolean(R.bool.appOrdini) && !getResources().getBoolean(R.bool.isPhone) && Procedure.isLogged())
        {
            articlesButton.setVisibility(View.VISIBLE);

            // Each item is first reset to white at full alpha. Below, at most one item is then
            // dimmed or tinted according to the current tab or fragment.
            menu.findItem(R.id.action_open_customers).getIcon().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            menu.findItem(R.id.action_open_cart).getIcon().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            menu.findItem(R.id.action_open_orders).getIcon().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            menu.findItem(R.id.action_open_statistics).getIcon().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);

            menu.findItem(R.id.action_open_customers).getIcon().setAlpha(255);
            menu.findItem(R.id.action_open_cart).getIcon().setAlpha(255);
            menu.findItem(R.id.action_open_orders).getIcon().setAlpha(255);
            menu.findItem(R.id.action_open_statistics).getIcon().setAlpha(255);

            menu.findItem(R.id.action_open_customers).setVisible(true);
            menu.findItem(R.id.action_open_cart).setVisible(true);
            menu.findItem(R.id.action_open_orders).setVisible(true);
            menu.findItem(R.id.action_open_statistics).setVisible(getResources().getBoolean(R.bool.tabStatisticheAgente));

            if(getResources().getBoolean(R.bool.menuVecchio))
            {
                if (rightOpen) {

                    // rightFragment exists here because createRightMenu creates it under the same
                    // appOrdini, non-phone and menuVecchio flags. Tab index 0–3 maps to customers,
                    // cart, orders and statistics. That item is disabled and dimmed to alpha 100
                    // of 255. Example: tab 2 greys out orders. Any other index changes nothing.
                    int index = rightFragment.tab.getCurrentTab();

                    switch(index)
                    {
                        case 0:
                            menu.findItem(R.id.action_open_customers).setEnabled(false);
                            menu.findItem(R.id.action_open_customers).getIcon().setAlpha(100);
                            break;
                        case 1:
                            menu.findItem(R.id.action_open_cart).setEnabled(false);
                            menu.findItem(R.id.action_open_cart).getIcon().setAlpha(100);
                            break;
                        case 2:
                            menu.findItem(R.id.action_open_orders).setEnabled(false);
                            menu.findItem(R.id.action_open_orders).getIcon().setAlpha(100);
                            break;
                        case 3:
                            menu.findItem(R.id.action_open_statistics).setEnabled(false);
                            menu.findItem(R.id.action_open_statistics).getIcon().setAlpha(100);
                            break;
                    }
                }
            }
            else
            {
                // In the new menu nothing is disabled. The item whose fragment is in the center is
                // tinted with the Main theme color instead of white.
                if(centerFragment instanceof CustomersViewFragment)
                    menu.findItem(R.id.action_open_customers).getIcon().setColorFilter(DynamicsThemes.colorForView(DynamicsThemes.View.Main), PorterDuff.Mode.SRC_ATOP);

                else if(centerFragment instanceof CartViewFragment)
                    menu.findItem(R.id.action_open_cart).getIcon().setColorFilter(DynamicsThemes.colorForView(DynamicsThemes.View.Main), PorterDuff.Mode.SRC_ATOP);

                else if(centerFragment instanceof OrdersViewFragment)
                    menu.findItem(R.id.action_open_orders).getIcon().setColorFilter(DynamicsThemes.colorForView(DynamicsThemes.View.Main), PorterDuff.Mode.SRC_ATOP);

                else if(centerFragment instanceof StatisticsViewFragment)
                    menu.findItem(R.id.action_open_statistics).getIcon().setColorFilter(DynamicsThemes.colorForView(DynamicsThemes.View.Main), PorterDuff.Mode.SRC_ATOP);
            }
        }
        else
        {
            // Outside the order-enabled case, all four order items are hidden and the articles
            // button is made invisible.
            articlesButton.setVisibility(View.INVISIBLE);

            menu.findItem(R.id.action_open_customers).setVisible(false);
            menu.findItem(R.id.action_open_cart).setVisible(false);
            menu.findItem(R.id.action_open_orders).setVisible(false);
            menu.findItem(R.id.action_open_statistics).setVisible(false);
        }
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the toggle consumes the home item, an open right drawer is closed. Otherwise
        // openLeftMenu toggles the left drawer according to leftOpen. Any other item goes to
        // onOrdersTabButtonPressed, whose boolean becomes this method's result.
        if (mDrawerToggle.onOptionsItemSelected(item)) {

            if(rightOpen)
            {
                closeMenu(null);
            }
            else
            {

                openLeftMenu(null);
            }

            return true;

        } else {

            return onOrdersTabButtonPressed(item.getItemId());
        }

    }

    /**
     * Each of the four ids follows the same shape. Under menuVecchio it shows the right drawer on
     * tab 0–3. Otherwise it sends a command to a visible DocViewFragment, or calls openOrderTab
     * with the same index. An unknown id returns false, so the framework goes on handling the
     * item. Example: cart in the new menu with a PDF open sends apriCarrello.
     */
    public boolean onOrdersTabButtonPressed(int id){

        if (id == R.id.action_open_customers)
        {
            if(getResources().getBoolean(R.bool.menuVecchio))
            {
                // A left drawer that is open alone is closed first. openRightMenu does nothing
                // until jsonScaricato is set, but the tab is still switched.
                if(leftOpen && !rightOpen)
                    closeMenu(null);

                if(!rightOpen)
                    openRightMenu(null);

                rightFragment.tab.setCurrentTab(0);
                // Rebuilds the menu so that the item for the newly selected tab is shown disabled.
                invalidateOptionsMenu();
            }
            else
            {
                if(centerFragment instanceof DocViewFragment)
                {
                    ((DocViewFragment) centerFragment).delayCommandToClosePDF("apriClienti");
                }
                else
                    openOrderTab(0);
            }
            return true;
        }
        else if (id == R.id.action_open_cart)
        {
            if(getResources().getBoolean(R.bool.menuVecchio))
            {
                if(leftOpen && !rightOpen)
                    closeMenu(null);

                if(!rightOpen)
                    openRightMenu(null);

                rightFragment.tab.setCurrentTab(1);
                invalidateOptionsMenu();
            }
            else
            {
                if(centerFragment instanceof DocViewFragment)
                {
                    ((DocViewFragment) centerFragment).delayCommandToClosePDF("apriCarrello");
                }
                else
                    openOrderTab(1);
            }
            return true;
        }
        else if (id == R.id.action_open_orders)
        {
            // Same pattern as customers, using tab index 2 and the apriOrdini command.
            if(getResources().getBoolean(R.bool.menuVecchio))
            {
                if(leftOpen && !rightOpen)
                    closeMenu(null);

                if(!rightOpen)
                    openRightMenu(null);

                rightFragment.tab.setCurrentTab(2);
                invalidateOptionsMenu();
            }

            else
            {
                if(centerFragment instanceof DocViewFragment)
                {
                    ((DocViewFragment) centerFragment).delayCommandToClosePDF("apriOrdini");
                }
                else
                    openOrderTab(2);
            }

            return true;
        }
        else if (id == R.id.action_open_statistics)
        {
            // Same pattern, using tab index 3 and the apriStatistiche command.
            if(getResources().getBoolean(R.bool.menuVecchio))
            {
                if(leftOpen && !rightOpen)
                    closeMenu(null);

                if(!rightOpen)
                    openRightMenu(null);

                rightFragment.tab.setCurrentTab(3);
                invalidateOptionsMenu();
            }

            else
            {
                if(centerFragment instanceof DocViewFragment)
                {
                    ((DocViewFragment) centerFragment).delayCommandToClosePDF("apriStatistiche");
                }
                else
                    openOrderTab(3);
            }

            return true;
        }

        return false;
    }



    /**
     * Public hook for other classes to rebuild the options menu.
     */
    public void prepareToolBar(){
        invalidateOptionsMenu();
    }

    private void settaListenerMenu(){

        // The callbacks tell the drawers apart by identity with drawerLeft and drawerRight. They
        // are the only place where leftOpen and rightOpen become true.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                if (view == drawerLeft)
                    leftOpen = false;

                if (view == drawerRight) {

                    // Clears both flags, matching onDrawerOpened, which sets both when the right
                    // drawer opens.
                    rightOpen = false;
                    leftOpen = false;
                }

                invalidateOptionsMenu();

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                if (drawerView == drawerLeft)
                    leftOpen = true;

                if (drawerView == drawerRight)
                {
                    rightOpen = true;
                    leftOpen = true;
                }

                invalidateOptionsMenu();

                // The keyboard is hidden whenever either drawer finishes opening.
                hideKeyboard();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    public void openLeftMenu(View view) {

        // Drawer opening stays disabled until a catalog download has succeeded. Because leftOpen
        // changes only in the callbacks, a second call made before the animation ends repeats the
        // same action.
        if (SharedData.jsonScaricato) {
            if (leftOpen)
                mDrawerLayout.closeDrawer(drawerLeft);
            else
                mDrawerLayout.openDrawer(drawerLeft);
        }
    }

    public void openRightMenu(View view) {

        if (SharedData.jsonScaricato) {
            if (rightOpen)
                mDrawerLayout.closeDrawer(drawerRight);
            else
                mDrawerLayout.openDrawer(drawerRight);
        }
    }

    public void closeMenu(View view){
        // The two checks are independent, so a call with both flags true asks both drawers to
        // close.
        if (rightOpen)
            mDrawerLayout.closeDrawer(drawerRight);
        if (leftOpen)
            mDrawerLayout.closeDrawer(drawerLeft);
    }
    //********************* Draw left view */

    private void createLeftMenu() {

        // When seBandiere is true, nothing is replaced and an empty transaction is committed.
        // leftFragment then keeps its earlier value, which is null on first creation. The
        // assignment compiles only because LeftViewFragmentOld is a LeftViewFragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (!getResources().getBoolean(R.bool.seBandiere)) {

            leftFragment =  getResources().getBoolean(R.bool.menuVecchio) ? new LeftViewFragmentOld() : new LeftViewFragment();
            ft.replace(R.id.leftMenuSlider, leftFragment);
        }

        // commitAllowingStateLoss lets this run even after the activity state is saved, for
        // example from onTaskComplete. The change may then be lost if the state is restored.
        ft.commitAllowingStateLoss();
    }

    //*********************Draw right view*/

    public void createRightMenu() {

        // The right drawer gets a fragment only for appOrdini on a non-phone device with
        // menuVecchio. In other cases rightFragment keeps its earlier value.
        if(getResources().getBoolean(R.bool.appOrdini) && !getResources().getBoolean(R.bool.isPhone) && getResources().getBoolean(R.bool.menuVecchio))
        {

            rightFragment = new RightViewFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.rightMenuSlider, rightFragment).commit();
        }
    }


    @Override
    public void onBackPressed() {

        // Back never finishes the activity directly. With no drawer open it asks to close the app,
        // otherwise it closes the drawers.
        if(!leftOpen && !rightOpen)
            closeApp();
        else
            closeMenu(null);
    }

    private void closeApp() {

        // The dialog is not cancelable, so only the two buttons dismiss it. Yes ends the whole
        // process immediately rather than finishing the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.close_application))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    //*************Process json
    @Override
    public void onTaskComplete(Object result) {

        // A non-null result is cast to CatalogRoot, so any other type throws ClassCastException.
        // Setting jsonScaricato is what lets openLeftMenu and openRightMenu act from now on.
        if (result != null) {
            SharedData.catalogRoot = (CatalogRoot) result;
            SharedData.listaCataloghi = new ListaCataloghi(SharedData.catalogRoot.Children);
            SharedData.jsonScaricato = true;

            BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(this);

            // Each channel is rounded to the nearest int. Example: a value of 12.6 becomes 13. The
            // database is closed right after this single write.
            db.setColors(Math.round(Procedure.floatValueOf(SharedData.catalogRoot.Red)), Math.round(Procedure.floatValueOf(SharedData.catalogRoot.Green)), Math.round(Procedure.floatValueOf(SharedData.catalogRoot.Blue)));
            db.close();

            toolbar.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));

            // Both menus are rebuilt so they reflect the new catalog tree.
            createLeftMenu();
            createRightMenu();

            if(PDFListFragment.refreshAdapter)
            {
                // The list refresh broadcast is sent only when PDFListFragment.refreshAdapter asks
                // for it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh-catalogs-list"));
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.error_occurred)+" "+ getString(R.string.try_later),
                    Toast.LENGTH_LONG).show();


            // On failure the catalog data in SharedData is left as it was, but drawer opening is
            // disabled again.
            SharedData.jsonScaricato = false;


        }

    }




    /**
     * Also used by the agentNotRegistered receiver to return to the startup screen after a logout.
     */
    public void createCenterViewLogo() {
        this.centerFragment = new StartupFragment();
        this.setFragment(this.centerFragment, false);
    }

    public void createListaCataloghi()
    {
        // A PDFListFragment instance stored in SharedData.indiceTemp is shown again, keeping its
        // state. A new one is created only when none is stored.
        if(SharedData.indiceTemp!=null)
            this.centerFragment = SharedData.indiceTemp;
        else
            this.centerFragment = new PDFListFragment();

        this.setFragment(this.centerFragment, true);

    }


    public void createCenterViewMappa() {
        // The current map fragment is reused and placed again when it is already in the center.
        // Otherwise a new one replaces it.
        if (this.centerFragment == null || !(this.centerFragment instanceof MappaFragment)) {
            this.centerFragment = new MappaFragment();
        }
        this.setFragment(this.centerFragment, true);
    }

    public void createCenterViewMappaRivenditori() {
        // Same reuse rule as createCenterViewMappa, for the MappaFragmentABCTools type.
        if (this.centerFragment == null || !(this.centerFragment instanceof MappaFragmentABCTools)) {
            this.centerFragment = new MappaFragmentABCTools();
        }
        this.setFragment(this.centerFragment, true);
    }

    public void createCenterViewNews() {
        this.centerFragment = new NewsFragment();
        this.setFragment(this.centerFragment, true);
    }

    public void createCenterViewBackupRestore() {
        this.centerFragment = new BackupRestoreFragment();
        this.setFragment(this.centerFragment, true);
    }

    @Override
    public void onWebSiteButtonPressed(Fragment fragment){
        // Shows whatever fragment the caller built, with the drawers closed.
        this.centerFragment = fragment;
        this.setFragment(this.centerFragment, true);

    }

    public void createCenterViewDeviceInfo() {
        this.centerFragment = new DeviceDetailsFragment();
        this.setFragment(this.centerFragment, true);
    }

    public void createCenterViewContatti() {
        this.centerFragment = new ContattiFragment();
        this.setFragment(this.centerFragment, true);
    }


    public void createCenterViewWebView(String linkCatalogo) {
        this.centerFragment = new WebViewFragment();

        Bundle bundle = new Bundle();
        // The fragment reads the URL from the arguments under the key "link".
        bundle.putString("link", linkCatalogo);

        this.centerFragment.setArguments(bundle);

        this.setFragment(this.centerFragment, true);
    }

    public void openOrderTab(int position){


        // Only 0, 1 and 2 are matched. Any other value, negative ones included, opens statistics.
        // Example: openOrderTab(7) shows StatisticsViewFragment. A new instance is created on
        // every call.
        if(position == 0)
            centerFragment = new CustomersViewFragment();
        else if(position == 1)
            centerFragment = new CartViewFragment();
        else if(position == 2)
            centerFragment = new OrdersViewFragment();
        else
            centerFragment = new StatisticsViewFragment();

        this.setFragment(this.centerFragment, true);
    }

    @Override
    public void createPDFViewer(int firstPage, int lastPage, int pageTot,
                                int pageNr, String padre,
                                String path, Catalogo catalogo) {
        Bundle args = new Bundle();
        args.putString("padre", padre);
        args.putString("pathgenerico", path);
        args.putInt("firstPage", firstPage);
        args.putInt("lastPage", lastPage);
        args.putInt("pageNr", pageNr);
        // pageTot arrives as an int but is stored with putLong, so the fragment must read it with
        // getLong. catalogo is set as a field rather than in the Bundle.
        args.putLong("pageTot", pageTot);

        DocViewFragment fragCat = new DocViewFragment();
        fragCat.catalogo = catalogo;
        fragCat.setArguments(args);
        this.centerFragment = fragCat;

        this.setFragment(this.centerFragment, true);
    }

    @Override
    public void openLastPDF(){

        // Re-shows the same stored fragment instance. Here, unlike in catalogButton's listener,
        // catalogoTemp is not checked for null.
        this.centerFragment = SharedData.catalogoTemp;

        this.setFragment(this.centerFragment, true);

    }

    public void openContentPanelFragment() {

        // When SelectedCustomerInfo.CODE equals the empty string, a toast asks the user to pick a
        // customer and the customers view is opened. If ContentPanelFragment is already showing,
        // nothing is replaced and no menu refresh happens here.
        if (SelectedCustomerInfo.CODE.equals("")) {
            Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
            onOrdersTabButtonPressed(R.id.action_open_customers);
        } else if (!(centerFragment instanceof ContentPanelFragment)) {
            centerFragment = new ContentPanelFragment();
            this.setFragment(this.centerFragment, true);
        }
    }

    private void setFragment(Fragment fragment, boolean closeMenu)
    {
        // Every center swap goes through here. Callers assign centerFragment before calling, so
        // the menu rebuild below sees the new fragment even though the transaction runs
        // asynchronously.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.ContentMenuSlider, fragment);
        ft.commitAllowingStateLoss();
        // Only the startup screen passes false.
        if(closeMenu)
            closeMenu(null);

        invalidateOptionsMenu();
    }

    /**
     * Returns the activity rather than the application context, and null before any onCreate.
     */
    public static Context getAppContext() {
        return context;
    }

    /**
     * This and the next two delegates do nothing while leftFragment is null, which stays the case
     * when seBandiere is true.
     */
    public void creaAdapter() {

        if (leftFragment != null)
            leftFragment.creaAdapter();
    }

    public void showLogin() {
        if (leftFragment != null)
            leftFragment.showLogin();
    }

    public void showAgent() {
        if (leftFragment != null)
            leftFragment.showAgent();
    }

    /**
     * Called from onDrawerOpened, so any open soft keyboard is dismissed when a drawer slides in.
     */
    public void hideKeyboard(){

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(CenterView.this);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE_RECOVER_PLAY_SERVICES is handled here. Every other request code is
        // forwarded to leftFragment when it exists.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    UppFirebaseInstanceIdService.refreshToken(this);
                }
                break;
            default:
                if (leftFragment != null)
                    leftFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the fragment and UI calls here run
     * safely on it. The receiver logs the agent out of the left menu, shows the startup screen
     * again, and builds the error alert with the agent_not_registered message.
     */
    private BroadcastReceiver agentNotRegistered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(leftFragment != null)
            {
                leftFragment.logout();
            }

            createCenterViewLogo();

            ErrorAlert erroreLogin = new ErrorAlert(getString(R.string.agent_not_registered), CenterView.this);
        }
    };
}
