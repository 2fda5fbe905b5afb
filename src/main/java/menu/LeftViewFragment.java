/*
 * Builds and drives a slide-in side menu of catalog, contact and agent entries, with a login panel
 * and an agent panel docked below the lists. onCreateView wires views and listeners, and
 * onViewCreated fills two list adapters from parallel ArrayLists once SharedData.catalogRoot is
 * loaded. Each row index in those lists is one menu row. onItemClick reads the row's type string
 * to pick an action on the host CenterView. Catalog rows expand and collapse in place by inserting
 * or removing entries at the same index in every parallel list. The login and agent panels are
 * swapped or slid away with ObjectAnimator translations, tracked by two Boolean flags.
 */
package menu;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.weblink.Utils.CatalogDownloader;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.indice.PDFListFragment;
import it.weblink.login.LoginLocale;
import it.weblink.login.LoginRemoto;
import it.weblink.ordini.AgentInfo;
import it.weblink.privacy.ActivityPrivacy;
import it.weblink.privacy.GestionePrivacy;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.HashMap;

import menu.adapter.LeftViewAdapter;

public class LeftViewFragment extends Fragment implements AdapterView.OnItemClickListener,
         View.OnClickListener {
	
	/**
	 * Host activity, cast in onCreateView; every menu action routes through it to swap the center
	 * content and close the menu. The cast throws ClassCastException if the fragment is hosted by
	 * any other activity.
	 */
	protected CenterView fatherView;
	
	/**
	 * Parallel lists for the main menu: the same index in testi, tipi, livelli and seMenu
	 * describes one row. tipi holds the type string onItemClick dispatches on, livelli the nesting
	 * depth, and seMenu whether the row expands into sub-catalogs.
	 */
	protected ArrayList<String> testi = new ArrayList<String>();
	protected ArrayList<String> tipi = new ArrayList<String>();
	protected ArrayList<Integer> livelli = new ArrayList<Integer>();
	protected ArrayList<Boolean> seMenu = new ArrayList<Boolean>();
	/**
	 * Only addCatalogo and deleteCatalogo touch these, and only for "catalogo" rows. They are
	 * indexed by the same row positions as testi.
	 */
	protected ArrayList<Boolean> seAperto = new ArrayList<Boolean>();
	protected ArrayList<String> urlImmagine = new ArrayList<String>();
	/**
	 * cataloghi keeps the source map of each inserted catalog row at its row index, so
	 * gestisciCataloghi can read its children and page range. lingue only ever receives null here.
	 */
	protected ArrayList<HashMap<String,Object>> cataloghi = new ArrayList<HashMap<String,Object>>();
	protected ArrayList<ArrayList<HashMap<String,Object>>> lingue = new ArrayList<ArrayList<HashMap<String,Object>>>();

	
	/**
	 * Both lists share this fragment as click listener; onItemClick tells them apart by the
	 * adapter id.
	 */
	protected ListView lista, listaAgente;
	
	protected LeftViewAdapter adapter, adapterAgente;	
	
	protected Dialog dialogLogin;
	
	/**
	 * Parallel row lists for the agent menu, built by creaAgente and indexed by listaAgente
	 * positions.
	 */
	protected ArrayList<String> testiAgente = new ArrayList<String>();
	protected ArrayList<String> tipiAgente = new ArrayList<String>();
	protected ArrayList<Integer> livelliAgente = new ArrayList<Integer>();
	protected ArrayList<Boolean> seMenuAgente = new ArrayList<Boolean>();

	private LinearLayout layoutLogin;
	private LinearLayout layoutAgent;
	private RelativeLayout menuContainer;
	private ObjectAnimator anim;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private TextView agentName;
	private ImageButton loginToggle;
	private ImageButton agentToggle;
	/**
	 * True while the active panel is slid down to show only its toggle; onClick flips between hide
	 * and show with it.
	 */
	private Boolean areLoginAndAgentHidden = false;
	/**
	 * Which panel is in front: true for login, false for agent. The show and hide animations pick
	 * their target view from it.
	 */
	private Boolean isLoginShown = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  
    	// attachToRoot is false because the fragment hands the view back to the framework, which
    	// attaches it itself.
    	View rootView =  inflater.inflate(
                R.layout.fragment_slide_menu_left, container, false);
    	
    	fatherView = (CenterView) getActivity();
    	
	    //Carica la lista degli elementi del menu left
        lista = (ListView) rootView.findViewById( R.id.listaMenuLeft );
    	lista.setOnItemClickListener( this );
    	
    	listaAgente = (ListView) rootView.findViewById( R.id.agentListView );
    	listaAgente.setOnItemClickListener(this);
    	
    	layoutLogin = (LinearLayout) rootView.findViewById(R.id.layoutLogin);
    	layoutAgent = (LinearLayout) rootView.findViewById(R.id.layoutAgent);
    
    	menuContainer = (RelativeLayout) rootView.findViewById(R.id.menuContainer);
    	loginToggle = (ImageButton) rootView.findViewById(R.id.hideLoginButton);
		agentToggle = (ImageButton) rootView.findViewById(R.id.hideAgentButton);
    	agentName = (TextView) rootView.findViewById(R.id.agentNameTextView);
    	// Read once from the static AgentInfo fields at creation; showAgent refreshes the text
    	// after a later login.
    	agentName.setText(AgentInfo.NAME + " " + AgentInfo.SURNAME);
    	
    	LinearLayout agentVisibleLayout = (LinearLayout) rootView.findViewById(R.id.agentVisibleLayout);
    	agentVisibleLayout.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Login));
    	LinearLayout loginVisibleLayout = (LinearLayout) rootView.findViewById(R.id.loginVisibleLayout);
    	loginVisibleLayout.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Login));
	    menuContainer.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Menu));
	    
	    // One rounded shape, with corner radius 10, serves as the background of both toggle
	    // frames.
	    GradientDrawable shape =  new GradientDrawable();
	    shape.setCornerRadius(10);
	    shape.setColor(DynamicsThemes.colorForView(DynamicsThemes.View.Login));
	    
	    // setBackground exists only from API 16; older devices use the deprecated
	    // setBackgroundDrawable.
	    if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN){
	    	rootView.findViewById(R.id.hideLoginButtonFrame).setBackgroundDrawable(shape);
	    	rootView.findViewById(R.id.hideAgentButtonFrame).setBackgroundDrawable(shape);
	    }else{
	    	rootView.findViewById(R.id.hideLoginButtonFrame).setBackground(shape);
	    	rootView.findViewById(R.id.hideAgentButtonFrame).setBackground(shape);
	    }
	    
	    // Animates translationY from 0 to 0, so it only leaves the agent panel at its rest
	    // position.
	    anim = ObjectAnimator.ofFloat(layoutAgent, "translationY", 0, 0);
	    anim.setDuration(600);
	    anim.start();
	    
	    // Panels appear only when login is enabled, the device is not a phone or phone login is
	    // allowed, and the old menu layout is off. Otherwise both keep their layout visibility.
	    if(getResources().getBoolean(R.bool.seLogin)	&&
    			(!getResources().getBoolean(R.bool.isPhone) || getResources().getBoolean(R.bool.seLoginTelefono)) && 
    			!getResources().getBoolean(R.bool.menuVecchio))
	    {
	    	// A logged-in user sees the agent panel and everyone else sees the login form.
	    	// isLoginShown records the choice for the later animations.
	    	if(Procedure.isLogged()){
	    		isLoginShown = false;
	    		layoutAgent.setVisibility(View.VISIBLE);
	    	}else{
	    		isLoginShown = true;
	    		layoutLogin.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    // The login panel's toggle listens on its frame, while the agent toggle listens on the
	    // button itself; onClick checks both ids.
	    rootView.findViewById(R.id.loginButton).setOnClickListener(this);
	    rootView.findViewById(R.id.privacyPolicyButton).setOnClickListener(this);
	    rootView.findViewById(R.id.hideLoginButtonFrame).setOnClickListener(this);
	    rootView.findViewById(R.id.hideAgentButton).setOnClickListener(this);
	    
        usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
        // While a credential field has focus the window resizes around the soft keyboard so the
        // field stays visible; on losing focus the window stops adjusting.
        usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}else{
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				}
			}
		});
        passwordEditText = (EditText) rootView.findViewById(R.id.passworkEditText);
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				// Only the ENTER key-down starts login and is consumed, so one press triggers one
				// login. Every other key, and the key-up, passes through.
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					login();
					res = true;
				}
				return res;
			}
		});
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}else{
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				}
			}
		});
        
    	return rootView;
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Al primo ingresso carica la tabella e il menu
	
		super.onViewCreated(view, savedInstanceState);    
		
	    // Both adapters read SharedData.catalogRoot, so without a loaded root the lists stay
	    // empty.
	    if(SharedData.catalogRoot != null)
		{
	    	creaAdapter();
	    	creaAdapterAgente();
	    	
	    	// For one fixed package name, the credential fields are prefilled from resources and
	    	// privacy is marked accepted. A remote login starts at once unless a session already
	    	// exists.
	    	if(getActivity().getPackageName().equals("it.weblink.uppordini")){
	    		usernameEditText.setText(R.string.demo_username);
	    		passwordEditText.setText(R.string.demo_password);
	    		GestionePrivacy.setPrivacyAccepted(getActivity(), true);
	    		if(!Procedure.isLogged())
	    			new LoginRemoto(getString(R.string.demo_username), getString(R.string.demo_password), Procedure.getUniqueId(fatherView),fatherView).execute();
	    	}
		}
	    // Posting, even with a 1 ms delay, runs the hide after the current message. It hides
	    // without animation by setting the durations to 0.
	    if(getResources().getBoolean(R.bool.hideLoginAtStartup)){
	    	new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					hideLoginAndAgent(false);
				}
			},1);
	    }
	}
    
    protected void creaAdapter()
    {
    	// Only these four lists are cleared before rebuilding; the builders below append to them
    	// in menu order.
    	tipi.clear();
		testi.clear();
		livelli.clear();
		seMenu.clear();
		
	    creaCataloghi();
		creaInfoAzienda();
		// Runs after both builders, so a section title left with no rows beneath it is dropped
		// before the adapter sees the lists.
		eliminaSezioniVuote();
		// The "menu" id is what onItemClick matches to index tipi.
		adapter = new LeftViewAdapter(fatherView,testi,tipi,livelli,seMenu,seAperto,urlImmagine,"menu");
		lista.setAdapter(adapter); 
		// Uses getView, so it needs the view created; it is called from onViewCreated, logout and
		// nowhere earlier.
		if(GestionePrivacy.isPrivacyAccepted(getActivity()))
			getView().findViewById(R.id.privacyPolicyCheck).setVisibility(View.VISIBLE);
		else
			getView().findViewById(R.id.privacyPolicyCheck).setVisibility(View.GONE);
    }
    
    private void creaAdapterAgente() {
    	// Agent rows are rebuilt from scratch; logout always ends up as the last row.
    	tipiAgente.clear();
		testiAgente.clear();
		livelliAgente.clear();
		seMenuAgente.clear();
		
		creaAgente();
		adapterAgente = new LeftViewAdapter(fatherView,testiAgente,tipiAgente,livelliAgente,seMenuAgente,null,null,"menu_agente");
		listaAgente.setAdapter(adapterAgente);
	}
    
    //Crea la parte di menu con i cataloghi
    protected void creaCataloghi()
    {
    	// The home row comes first unless the old menu layout is on.
    	if(!getResources().getBoolean(R.bool.menuVecchio)){
    		testi.add("home");
    		tipi.add("home_new");
    	    livelli.add(0);
    	    seMenu.add(false);
    	}
    	// Se sono disponibili i cataloghi creo le voci specifiche
    	if(SharedData.catalogRoot.Children.size()>0)
    	{
    	    // These three rows appear only when the root has at least one child catalog.
    	    testi.add(getString(R.string.title_cataloghi));
    	    tipi.add("title");
    	    livelli.add(0);
    	    seMenu.add(false);
    	    testi.add(getString(R.string.scegli_catalogo));
    	    tipi.add("scegli_cataloghi");
    	    livelli.add(0);
    	    seMenu.add(false);
    	    testi.add(getString(R.string.scarica_tutti));
    	    tipi.add("scarica_tutti");
    	    livelli.add(0);
    	    seMenu.add(false);
    	}
	}
    
    //Crea la parte di menu con le informazioni sulle aziende
    protected void creaInfoAzienda(){
    	// The package name gates several rows below that only one app build receives.
    	String packageName = fatherView.getApplicationContext().getPackageName();
    	testi.add(getString(R.string.title_contatti));
	    tipi.add("title");
	    livelli.add(0);
	    seMenu.add(false);
    	    
	    // The contacts row appears when at least one of these six root fields is non-empty.
	    if(!SharedData.catalogRoot.Latitude.equals("") || !SharedData.catalogRoot.Longitude.equals("") || !SharedData.catalogRoot.Address.equals("") || !SharedData.catalogRoot.WebSite.equals("") || !SharedData.catalogRoot.WebSiteContatti.equals("") || !SharedData.catalogRoot.Logo.equals("")){
		    testi.add(getString(R.string.contatti));
		    tipi.add("contatti");
		    livelli.add(0);
		    seMenu.add(false);
		}
	    if(getResources().getBoolean(R.bool.web_page_enabled))
	    {
	    	testi.add(getString(R.string.web_page_title));
		    tipi.add("pagina_web");
		    livelli.add(0);
		    seMenu.add(false);
	    }
	    
	    // Three separate checks on the same package name add registration, featured and dealer-map
	    // rows in that order.
	    if(packageName.equals("it.weblink.catalogoabc"))
	    {
	    	testi.add(getString(R.string.registrazione));
		    tipi.add("registrazione_abc");
		    livelli.add(0);
		    seMenu.add(false);
	    }
	    
	    if(packageName.equals("it.weblink.catalogoabc"))
	    {
	    	testi.add(getString(R.string.in_evidenza));
		    tipi.add("evidenza_abc");
		    livelli.add(0);
		    seMenu.add(false);
	    }
	    
	    if(packageName.equals("it.weblink.catalogoabc"))
	    {
	    	testi.add(getString(R.string.mappa_rivenditori));
		    tipi.add("mappa_rivenditori");
		    livelli.add(0);
		    seMenu.add(false);
	    }
	    
	    // The customer map requires both the orders-app flag and a current login.
	    if(getResources().getBoolean(R.bool.appOrdini) && Procedure.isLogged())
	    {
	    	testi.add(getString(R.string.mappa_clienti));
		    tipi.add("mappa_clienti");
		    livelli.add(0);
		    seMenu.add(false);
	    }
	    
	    // By Java precedence this reads value 1, or value 2 together with a login. So 1 always
	    // shows news, and 2 shows it only to logged-in users.
	    if(getActivity().getResources().getInteger(R.integer.seNews) == 1 || getActivity().getResources().getInteger(R.integer.seNews) == 2 && Procedure.isLogged()){
	    	testi.add(getString(R.string.news));
	    	tipi.add("news");
	    	livelli.add(0);
	    	seMenu.add(false);
	    }
    }

    private void creaAgente(){
    	// The tablet-only rows need both the orders-app flag and a tablet. Statistics and budgets
    	// each depend on their own flag.
    	if(getResources().getBoolean(R.bool.appOrdini)){
    		if(getResources().getBoolean(R.bool.isTablet)){
    			// Uses getView, so creaAdapterAgente must run after onCreateView has returned the
    			// view.
    			getView().findViewById(R.id.agentImageAndNameContainer).setVisibility(View.VISIBLE);
		    	testiAgente.add(getString(R.string.customers));
			    tipiAgente.add("customers");
			    livelliAgente.add(0);
			    seMenuAgente.add(false);
			    	    
			    testiAgente.add(getString(R.string.cart));
			    tipiAgente.add("cart");
			    livelliAgente.add(0);
			    seMenuAgente.add(false);
			    	    
			    testiAgente.add(getString(R.string.orders));
			    tipiAgente.add("orders");
			    livelliAgente.add(0);
			    seMenuAgente.add(false);
			    	    
			    if(getResources().getBoolean(R.bool.tabStatisticheAgente)){
				  testiAgente.add(getString(R.string.statistics));
				  tipiAgente.add("statistics");
				  livelliAgente.add(0);
				  seMenuAgente.add(false);
			    }
			    	    
			    if(getResources().getBoolean(R.bool.showBudget)){
				  testiAgente.add(getString(R.string.budgets));
				  tipiAgente.add("budgets");
				  livelliAgente.add(0);
				  seMenuAgente.add(false);
			    }
			    	    
			    testiAgente.add(getString(R.string.backup_restore));
			    tipiAgente.add("backup_restore");
				livelliAgente.add(0);
				seMenuAgente.add(false);
    		}
    		
    	}
	    	    
	    // Logout is appended outside both checks, so the agent list always holds at least this
	    // row.
	    testiAgente.add(getString(R.string.logout));
	    tipiAgente.add("logout");
	    livelliAgente.add(0);
		seMenuAgente.add(false);
		
	}

	//Elimina le sezioni che non hanno contenuto al loro interno
    protected void eliminaSezioniVuote()
    {
    	// Removes every title followed by another title or by the end of the list. Example:
    	// [home_new, title, title, contatti] drops index 1. i is stepped back so the row now at 1
    	// is checked again: a title followed by contatti, so it stays.
    	for(int i=0; i< tipi.size(); i++)
    	{
    		if( (tipi.get(i).equals("title")) &&   (i+1 == tipi.size() || tipi.get(i+1).equals("title")) ){
    			testi.remove(i);
    			tipi.remove(i);
    			livelli.remove(i);
    			seMenu.remove(i);
    			i--;
    		}
    	}
    }

	/**
	 * Both lists share this listener. The adapter id says which type list the position indexes.
	 */
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Ottiene il riferimento dell'adapter chiamante
		LeftViewAdapter adapterChiamante = (LeftViewAdapter) (parent.getAdapter());
		
		// The id is set in creaAdapter ("menu") and creaAdapterAgente ("menu_agente"). It decides
		// which type list the clicked position indexes.
		String adapterId = adapterChiamante.getAdapterId();
		
		if(adapterId.equals("menu")){
		
			// Ottiene il tipo dell'elemento della riga cliccata
			String tipo = tipi.get(position);
			
			// Section titles are headers only and do nothing on click.
			if(!tipo.equals("title"))
			{
				// Se clicco su un catalogo
				if(tipo.equals("catalogo")) {
					// The last two arguments are not read by gestisciCataloghi.
					gestisciCataloghi(position,false,0);
				}else if(tipo.equals("scegli_cataloghi")) {
					// The catalog list is built only if the index view was not the last one
					// opened; the menu closes either way.
					if(!PDFListFragment.isIndexLastOpened)
						fatherView.createListaCataloghi();
					fatherView.closeMenu(null);
				}else if(tipo.equals("scarica_tutti")){
					// Creating the downloader is the whole action; the menu stays open.
					new CatalogDownloader(getActivity());
				}
				// Se clicco sui contatti
				else if(tipo.equals("contatti")) 
				{
					// An empty contacts URL resource selects the built-in contacts view; any other
					// value is loaded in the web view.
					if(getString(R.string.urlPageContacts).equals("")){
						fatherView.createCenterViewContatti();
						fatherView.closeMenu(null);
					}else{
						fatherView.createCenterViewWebView(getString(R.string.urlPageContacts));
						fatherView.closeMenu(null);
					}
				}
				// Se clicco su facebook
				else if(tipo.equals("facebook")) 
				{
					fatherView.createCenterViewWebView(SharedData.catalogRoot.Facebook);
					fatherView.closeMenu(null);
				}
				// Se clicco su Twitter
				else if(tipo.equals("twitter")) 
				{
					fatherView.createCenterViewWebView(SharedData.catalogRoot.Twitter);
					fatherView.closeMenu(null);
				}
				// Se clicco su Youtube
				else if(tipo.equals("youtube")) 
				{
					fatherView.createCenterViewWebView(SharedData.catalogRoot.Youtube);
					fatherView.closeMenu(null);
				}
				// Se clicco su Home
				else if(tipo.equals("home") || tipo.equals("home_new")) 
				{
					fatherView.createCenterViewLogo();
					fatherView.closeMenu(null);
				}
				// Se clicco su Info device
				else if(tipo.equals("device_info")) 
				{
					fatherView.createCenterViewDeviceInfo();
					fatherView.closeMenu(null);
				}
				// Se clicco su Sincronizza
				else if(tipo.equals("sincronizza")){
					// Starts an application data update and leaves the menu open.
					Procedure.updateApplicationData(fatherView,fatherView, null, false);
				}
				// Se clicco su Pagina web
				else if(tipo.equals("pagina_web")){
					fatherView.createCenterViewWebView(getResources().getString(R.string.web_page_link));
					fatherView.closeMenu(null);
				}
				// Se clicco su registrazione
				else if(tipo.equals("registrazione_abc")){
					fatherView.createCenterViewWebView(getResources().getString(R.string.linkRegistrazione));
					fatherView.closeMenu(null);
				}
				// Se clicco su in evidenza
				else if(tipo.equals("evidenza_abc")){
					fatherView.createCenterViewWebView("http://featured.example");
					fatherView.closeMenu(null);
				}
				// Se clicco sul sito web
				else if(tipo.equals("sitoweb")) {
					fatherView.createCenterViewWebView(SharedData.catalogRoot.WebSite);
					fatherView.closeMenu(null);
				}
				// Se clicco sul login
				else if(tipo.equals("login")) {
					popoverLogin();
				}
				// Se clicco sul logout
				else if(tipo.equals("logout")) {
					logout();
				}
				else if(tipo.equals("news")){
					fatherView.createCenterViewNews();
					fatherView.closeMenu(null);
				}
				else if(tipo.equals("backup_restore")){
					fatherView.createCenterViewBackupRestore();
					fatherView.closeMenu(null);
				}
				else if(tipo.equals("mappa_clienti")){
					fatherView.createCenterViewMappa();
					fatherView.closeMenu(null);
				}
				else if(tipo.equals("mappa_rivenditori")){
					fatherView.createCenterViewMappaRivenditori();
					fatherView.closeMenu(null);
				}
			}
		}else if(adapterId.equals("menu_agente")){
			// Agent positions index tipiAgente, not the main list.
			String tipo = tipiAgente.get(position);
			if(tipo.equals("logout"))
				logout();
			else if(tipo.equals("backup_restore")){
				fatherView.createCenterViewBackupRestore();
				fatherView.closeMenu(null);
			}else if(tipo.equals("customers")){
				// Customers, cart, orders and statistics hand their action id to the host's orders
				// tab handler and do not close the menu here.
				fatherView.onOrdersTabButtonPressed(R.id.action_open_customers);
			}else if(tipo.equals("cart")){
				fatherView.onOrdersTabButtonPressed(R.id.action_open_cart);
			}else if(tipo.equals("orders")){
				fatherView.onOrdersTabButtonPressed(R.id.action_open_orders);
			}else if(tipo.equals("statistics")){
				fatherView.onOrdersTabButtonPressed(R.id.action_open_statistics);
			}
		}
	}
	
    /* Gestisce l'apertura e chiusura dei cataloghi!
     * @param ItemClicked : l'elemento della tabella cliccato
     */
    public void gestisciCataloghi(int ItemClicked, boolean open, int position)
    {
    	// E' un menu con sottomenu... lo apro o lo chiudo o creo il viewpager
		if(seMenu.get(ItemClicked))
		{
			// Lo apro
			if(!seAperto.get(ItemClicked))
			{
				// Marks the row expanded before inserting its visible children after it, one level
				// deeper. Calling notifyDataSetChanged then redraws the list with the new rows.
				seAperto.set(ItemClicked, true);
				addCatalogo((ArrayList<HashMap<String,Object>>) cataloghi.get(ItemClicked).get("Children") ,livelli.get(ItemClicked)+1,ItemClicked);
				adapter.notifyDataSetChanged();
			}
			else 
			{
				// Lo chiudo
				seAperto.set(ItemClicked, false);
				// Collapse removes every deeper catalog row that follows, including grandchildren
				// already expanded.
				deleteCatalogo(ItemClicked);
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			// Apre il catalogo nel visualizzatore solo se l'intervallo di pagine e' definito
			HashMap<String,Object> tmp = cataloghi.get(ItemClicked);
			// Both page bounds must be non-empty strings, or the click does nothing.
			String strFirstPage = (String) tmp.get("FirstN");
			String strLastPage = (String) tmp.get("LastN");
			if(!strFirstPage.equals("") && !strLastPage.equals(""))
			{
				// Integer.valueOf throws NumberFormatException on a non-numeric bound.
				int pageFrom = Integer.valueOf(strFirstPage);
				int pageTo = Integer.valueOf(strLastPage);
				String uri = tmp.get("uri").toString();
				String padre = (String) tmp.get("Title");
				// Path built as /upload/<CFolder>/<CPrefix> from the catalog map.
				String dir = "/upload/" + tmp.get("CFolder") + "/" + tmp.get("CPrefix");
				// The viewer opens on the section's first page.
				int pageNr = pageFrom;
				// CfolderLast must be a Double. It is rounded to the nearest whole page count, so
				// 12.5 becomes 13. Without it the viewer holds the pages up to the section's last one.
				int pageTot = tmp.get("CfolderLast") != null ? (int) Math.round((Double) tmp.get("CfolderLast")) : pageTo;
				// Stored globally before the viewer is created, so other code can find the catalog
				// now open.
				SharedData.lastCatalogOpened = SharedData.listaCataloghi.getCatalogo(uri);
				fatherView.createPDFViewer(pageFrom, pageTo, pageTot, pageNr, padre, dir, SharedData.lastCatalogOpened); 
				fatherView.closeMenu(null);
			}
		}
    }
    
    // Cancella un catalogo (tutti i suoi figli) --> Usato se clicco sul titolo di un catalogo
    protected void deleteCatalogo(int ItemClicked)
    {
    	// Li cancello e basta
    	int ItemToDelete = ItemClicked+1;
    	// Cancello tutti gli elementi che sono più piccoli e che appartengono al catalogo
    	while( tipi.get(ItemToDelete).equals("catalogo") && livelli.get(ItemToDelete)>livelli.get(ItemToDelete-1))
    	{
    		// ItemToDelete never moves, because each removal shifts the next row into that slot.
    		// ItemToDelete-1 is therefore always the clicked row. Example: clicked row 2 at level
    		// 0, then rows at levels 1, 2, 1, 0: the three deeper rows go and the loop stops at
    		// level 0. All eight parallel lists shrink together to stay aligned.
    		cataloghi.remove(ItemToDelete);
    		testi.remove(ItemToDelete);
			tipi.remove(ItemToDelete);
			livelli.remove(ItemToDelete);
			seAperto.remove(ItemToDelete);
			seMenu.remove(ItemToDelete);
			urlImmagine.remove(ItemToDelete);
			lingue.remove(ItemToDelete);
    	}
    }

	// Aggiunge un catalogo (tutti i suoi figli) --> Usato se clicco sul titolo di un catalogo
    protected void addCatalogo(ArrayList<HashMap<String,Object>> children ,int livello, int index)
    {
    	for(int i=0; i<children.size(); i++)
    	{
    		HashMap<String,Object> tmp = children.get(i);

    		// A missing Private or Private2 key counts as false, and a missing SellingCategory as
    		// an empty string.
    		boolean Private1;
    		if(tmp.containsKey("Private"))
    			Private1 = (Boolean)children.get(i).get("Private");
    		else
    			Private1 = false;
    		boolean Private2;
    		if(tmp.containsKey("Private2"))
    			Private2 = (Boolean)children.get(i).get("Private2");
    		else
    			Private2 = false;
    		String SellingCategory;
    		if(tmp.containsKey("SellingCategory"))
    			SellingCategory = (String)children.get(i).get("SellingCategory");
    		else
    			SellingCategory = "";
    		
    		// Hidden catalogs are skipped without using an index, so visible children stay
    		// contiguous.
    		if(Procedure.catalogVisible(Private1, Private2, SellingCategory))
    		{
    			// Pre-increment puts each child right after the previous one. Example: index 3
    			// with visible children A and B gives A at 4 and B at 5, in source order.
    			index++;

    	    	cataloghi.add(index, tmp);
    			testi.add(index, (String)tmp.get("Title"));
    			tipi.add(index, "catalogo");
    			livelli.add(index, livello);
    			seAperto.add(index, false);
    			urlImmagine.add(index,(String)( tmp.get("Thumbnail")));
    			// A child becomes expandable itself when its own children include a catalog.
    			seMenu.add(index, seMenu((ArrayList<HashMap<String,Object>>) children.get(i).get("Children")));
    			lingue.add(index,null);
    		}	
    	}
	}
    // Calcola se un catalogo ha figli che sono dei Titoli oppure no!
    // Se ha dei figli si comporta da menu con i sottomenu (titoli)
    // Se non ha dei figli con sottotitoli e' solo un catalogo da aprire
    private boolean seMenu(ArrayList<HashMap<String,Object>> arr) {
    	boolean res = false;
    	if(arr.size()>0)
    	{
    		for(int i=0; i<arr.size(); i++)
    		{
    			// Returns true at the first child whose type is "iCatalog". An empty list or one
    			// with none gives false.
    			String tmp = arr.get(i).get("type").toString();
    			if(tmp.equals("iCatalog"))   return true;
    		}
    	}
    	
    	return res;
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.loginButton){
			login();
		}else if(v.getId() == R.id.hideLoginButtonFrame){
			// Both toggles share one hidden flag, so each click reverses whatever panel state is
			// current.
			if(areLoginAndAgentHidden){
				showLoginAndAgent();
			}else{
				hideLoginAndAgent(true);
			}
		}else if(v.getId() == R.id.hideAgentButton){
			if(areLoginAndAgentHidden){
				showLoginAndAgent();
			}else{
				hideLoginAndAgent(true);
			}
		}else if(v.getId() == R.id.privacyPolicyButton){
			// Sets the shared refresh flag before the privacy screen is opened.
			SharedData.disattivaRefresh = true;
			showPrivacy();
		}
		
	}

	private void showPrivacy() {
		Intent i = new Intent(getActivity(), ActivityPrivacy.class);
		// Request code 1; onActivityResult re-checks privacy whatever code or result arrives.
		startActivityForResult(i,1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Shows the privacy check mark only when acceptance is stored. This covers an acceptance
		// made on the privacy screen.
		if(GestionePrivacy.isPrivacyAccepted(getActivity()))
			getView().findViewById(R.id.privacyPolicyCheck).setVisibility(View.VISIBLE);
		else
			getView().findViewById(R.id.privacyPolicyCheck).setVisibility(View.GONE);
	}
	
	private void login() {
    	// The keyboard is hidden before validation, so it closes even when login is refused.
    	InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
   	    inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
   	    // Without stored privacy acceptance no login task starts and only a toast is shown.
   	    if(GestionePrivacy.isPrivacyAccepted(getActivity())){
   	    	String username = usernameEditText.getText().toString();
   	    	String password = passwordEditText.getText().toString();
			// A resource flag chooses remote login, which also sends the device's unique id, or
			// local login. The text goes in as typed, while popoverLogin trims it.
			if(getResources().getBoolean(R.bool.LoginRemoto)){
				new LoginRemoto(username, password, Procedure.getUniqueId(fatherView),fatherView).execute();
			}
			else
				new LoginLocale(username, password, fatherView).execute();
		}else{
			Toast.makeText(getActivity(), R.string.devi_accettare_privacy, Toast.LENGTH_LONG).show();
		}
	}

	private void popoverLogin() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(fatherView);
		LayoutInflater inflater = fatherView.getLayoutInflater();
		// No parent is passed because the dialog becomes the view's container.
		final View loginLayout = inflater.inflate(R.layout.layout_login, null);
		builder.setView(loginLayout);
		builder.setTitle(R.string.login);
		builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dia, int id) {
				EditText txtU = (EditText) loginLayout.findViewById(R.id.editTextLoginUsername);
				EditText txtP = (EditText) loginLayout.findViewById(R.id.editTextLoginPassword);
				
				// passare alle funzioni di login i campi dell'interfaccia come parametri
				if(getResources().getBoolean(R.bool.LoginRemoto))
					new LoginRemoto(txtU.getText().toString().trim(), txtP.getText().toString().trim(), Procedure.getUniqueId(fatherView),fatherView).execute();
				else
					new LoginLocale(txtU.getText().toString().trim(), txtP.getText().toString().trim(), fatherView).execute();

	   	    	// Keyboard hiding runs after the login task is started, for both fields of the
	   	    	// dialog.
	   	    	Procedure.hideKeyboard(fatherView, txtU);
	   	    	Procedure.hideKeyboard(fatherView, txtP);

			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		// Kept in a field so the last login dialog remains reachable from the fragment.
		dialogLogin = builder.create();
		dialogLogin.show();
	}
	
	
	public void logout(){
		// Clears both login flags first, so the rebuilds below see the logged-out state.
		SharedData.seLogin1 = false;
		SharedData.seLogin2 = false;
    	PDFListFragment.refreshAdapter = true;
    	// Local broadcast telling the catalog list to refresh; refreshAdapter is set just before
    	// it for the same list.
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("refresh-catalogs-list"));
    	fatherView.prepareToolBar();
    	// Rebuilds the main menu after the toolbar.
    	creaAdapter();
    	BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(fatherView);
    	// Deletes the saved login from the local database, then closes the manager.
    	db.cancellaLogin();
    	db.close();

    	// Slides the login panel back in place of the agent panel.
    	showLogin();
    }
	
	public void showLogin(){
		// On the old menu layout neither panel is animated or made visible.
		if(!getResources().getBoolean(R.bool.menuVecchio)){
			layoutLogin.setVisibility(View.VISIBLE);
			
			// Agent slides down by its own height while login slides up from its height to 0. Both
			// views stay visible, with the agent panel moved out of view.
			anim = ObjectAnimator.ofFloat(layoutAgent, "translationY", 0, layoutAgent.getHeight());
			anim.start();
			
			anim = ObjectAnimator.ofFloat(layoutLogin, "translationY", layoutLogin.getHeight(), 0);
			anim.start();
			isLoginShown = true;
		}
	}
	
	public void showAgent(){
		if(!getResources().getBoolean(R.bool.menuVecchio)){
			layoutAgent.setVisibility(View.VISIBLE);
			
			anim = ObjectAnimator.ofFloat(layoutLogin, "translationY", 0, layoutLogin.getHeight());
			anim.start();
			
			anim = ObjectAnimator.ofFloat(layoutAgent, "translationY", layoutAgent.getHeight(), 0);
			anim.start();
			// Marks the agent panel as front so hide and show target it, and refreshes the name
			// from AgentInfo.
			isLoginShown = false;
			agentName.setText(AgentInfo.NAME + " " + AgentInfo.SURNAME);
		}
	}

	private void showLoginAndAgent() {
		areLoginAndAgentHidden = false;
		if(isLoginShown){
			// Returns the front panel from its hidden offset to 0 and turns its toggle back from
			// -180 to 0 degrees.
			anim = ObjectAnimator.ofFloat(layoutLogin, "translationY", layoutLogin.getHeight()-loginToggle.getHeight(), 0);
			anim.start();
			anim = ObjectAnimator.ofFloat(loginToggle, "rotation", -180, 0);
			anim.start();
		}else{
			anim = ObjectAnimator.ofFloat(layoutAgent, "translationY", layoutAgent.getHeight()-agentToggle.getHeight(), 0);
			anim.start();
			anim = ObjectAnimator.ofFloat(agentToggle, "rotation", -180, 0);
			anim.start();
		}
		
	}
	
	private void hideLoginAndAgent(boolean animation){
		areLoginAndAgentHidden = true;
		if(isLoginShown){
			// Slides the front panel down by its height minus its toggle's height, so the toggle
			// stays visible. Example: 300 px panel with a 48 px toggle moves 252 px. The toggle
			// then rotates to -180 degrees.
			anim = ObjectAnimator.ofFloat(layoutLogin, "translationY", 0, layoutLogin.getHeight()-loginToggle.getHeight());
			// With animation false, durations of 0 make the panel jump straight to the hidden
			// position.
			if(!animation)
				anim.setDuration(0);
			anim.start();
			anim = ObjectAnimator.ofFloat(loginToggle, "rotation", 0, -180);
			if(!animation)
				anim.setDuration(0);
			anim.start();
		}else{
			anim = ObjectAnimator.ofFloat(layoutAgent, "translationY", 0, layoutAgent.getHeight()-agentToggle.getHeight());
			if(!animation)
				anim.setDuration(0);
			anim.start();
			anim = ObjectAnimator.ofFloat(agentToggle, "rotation", 0, -180);
			if(!animation)
				anim.setDuration(0);
			anim.start();
		}
	}
}
