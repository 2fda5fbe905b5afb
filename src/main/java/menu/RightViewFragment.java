/*
 * Hosts the agent area as a TabHost with customers, cart and orders tabs, plus a statistics tab
 * when tabStatisticheAgente is set. onCreateView builds and styles the tab host;
 * onActivityCreated, which runs afterwards, attaches the change listener and loads the first tab.
 * Each tab selection goes through onTabChanged to updateTab, which puts a newly created fragment
 * into that tab's placeholder through the child fragment manager, tagged with the tab id.
 */
package menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import it.weblink.carrello.CartViewFragment;
import it.weblink.clienti.CustomersViewFragment;
import it.weblink.ordini.OrdersViewFragment;
import it.weblink.statistiche.StatisticsViewFragment;
import it.weblink.uppordinilibreria.R;

public class RightViewFragment extends Fragment implements TabHost.OnTabChangeListener{
     /**
      * updateTab sets these to the newest instance of each tab's fragment; each stays null until
      * its tab is loaded, and the statistics fragment is not kept.
      */
     public OrdersViewFragment orderFragment;
     public CartViewFragment cartFragment;
     public CustomersViewFragment customerFragment;
     public TabHost tab;
     
     /**
      * These tab ids serve both as TabSpec tags and as fragment tags in updateTab.
      */
     private final String CUSTOMERS_TAB = "custTab";
     private final String CART_TAB = "cartTab";
     private final String ORDERS_TAB ="ordersTab";
     private final String STATISTICS_TAB = "statsTab";
     /**
      * Index selected in onActivityCreated. 0 is the customers tab, because tabs are added in the
      * order customers, cart, orders, statistics.
      */
     private int startingTab = 0;
	/*******************************************************************************************************************************************************************************************************************************************************************************************************/
	/*Metodi generali */
	/*******************************************************************************************************************************************************************************************************************************************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_agent_zone, container, false);
		           
        tab = (TabHost)rootView.findViewById(R.id.agentTabs);
        // setup must come before addTab, because this host is found with findViewById and not
        // created by a TabActivity.
        tab.setup();
                
        TabHost.TabSpec spec1 = tab.newTabSpec(CUSTOMERS_TAB);
        spec1.setContent(R.id.tabClienti);
        spec1.setIndicator(this.getResources().getString(R.string.customers));
        
        TabHost.TabSpec spec2 = tab.newTabSpec(CART_TAB);
        spec2.setContent(R.id.tabCarrello);
        spec2.setIndicator(this.getResources().getString(R.string.cart));
        
        TabHost.TabSpec spec3 = tab.newTabSpec(ORDERS_TAB);
        spec3.setContent(R.id.tabOrdini);
        // With preventivi set, the third tab reads as quotations instead of orders; its id and
        // content do not change.
        if(getResources().getBoolean(R.bool.preventivi))
        	spec3.setIndicator(this.getResources().getString(R.string.quotations));
        else
        	spec3.setIndicator(this.getResources().getString(R.string.orders));        	
        
        tab.addTab(spec1);            
        tab.addTab(spec2);
        tab.addTab(spec3);
        // Tab 3: the statistics, which the old menu's statistics button selects.
        if(getResources().getBoolean(R.bool.tabStatisticheAgente))
            tab.addTab(tab.newTabSpec(STATISTICS_TAB).setContent(R.id.tabStatistiche).setIndicator(getString(R.string.statistics)));
        
        // The first three tab indicators always exist. The loop below also styles the optional
        // fourth one, colours each title and sets its text size to 18.
        tab.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.agent_zone_tab_background);
        tab.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.agent_zone_tab_background);
        tab.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.agent_zone_tab_background);
        
        for(int i=0; i<tab.getTabWidget().getChildCount(); i++) {
            tab.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.agent_zone_tab_background);
            TextView tv = (TextView) tab.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(ContextCompat.getColor(getActivity(),R.drawable.agent_host_tab_title_text));
                tv.setTextSize(18);
        }
        
        // Null removes the separators between tab indicators.
        tab.getTabWidget().setDividerDrawable(null);
        
        return rootView;
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Keeps this fragment instance across configuration changes, so its fields survive when
    	// the activity is re-created.
    	setRetainInstance(true);
    			
        tab.setOnTabChangedListener(this);       
        
        tab.setCurrentTab(this.startingTab);
        
		// The customers fragment is loaded directly so the first tab has content without waiting
		// for a change event.
		this.updateTab(this.CUSTOMERS_TAB, R.id.tabClienti);
    }

	@Override
	public void onTabChanged(String tabId) {
		if (this.CUSTOMERS_TAB.equals(tabId)) {
	       	this.updateTab(tabId, R.id.tabClienti);
	    } else if (this.CART_TAB.equals(tabId)) {
	       	this.updateTab(tabId, R.id.tabCarrello);
	    } else if (this.ORDERS_TAB.equals(tabId)) {
	        this.updateTab(tabId, R.id.tabOrdini);
	    } else if (this.STATISTICS_TAB.equals(tabId)) {
	        this.updateTab(tabId, R.id.tabStatistiche);
	    }
		
	}
	
	/**
	 * Each call builds a new fragment, and replace swaps out whatever is in placeholder, so
	 * returning to a tab discards the earlier instance and its state. commit only schedules the
	 * transaction, so the new view appears asynchronously; an unknown tabId does nothing.
	 */
	private void updateTab(String tabId, int placeholder) {
        FragmentManager fm = this.getChildFragmentManager();
	    if (this.CUSTOMERS_TAB.equals(tabId)) {
	
	        this.customerFragment = new CustomersViewFragment();
	        fm.beginTransaction().replace(placeholder, this.customerFragment, tabId).commit();
	
	    } else if (this.CART_TAB.equals(tabId)) {
	    	
	    	this.cartFragment = new CartViewFragment();
	    	fm.beginTransaction().replace(placeholder, this.cartFragment, tabId).commit();
	    } else if (this.ORDERS_TAB.equals(tabId)) {
	    	
	    	this.orderFragment = new OrdersViewFragment();
	    	fm.beginTransaction().replace(placeholder, this.orderFragment, tabId).commit();
	    } else if (this.STATISTICS_TAB.equals(tabId)) {
	    	fm.beginTransaction().replace(placeholder, new StatisticsViewFragment(), tabId).commit();
	    }
	}

}
