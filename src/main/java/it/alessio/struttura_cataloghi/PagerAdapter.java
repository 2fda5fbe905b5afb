/*
 * Pager adapter over a fixed list of fragments, each given the image URL at the same index when it
 * is requested.
 */
package it.alessio.struttura_cataloghi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {     
	private List<Fragment> fragments;  
	private ArrayList<String> immagini;

    public PagerAdapter(FragmentManager fm, List<Fragment> fragments, ArrayList<String> immagini) { 
        super(fm);       
        this.fragments = fragments;
        this.immagini=immagini; 
    }

	
    @Override 
    public Fragment getItem(int position) {  
    	// Every fragment must be a GalleryVisualizzatore, and immagini must have at least as many
    	// entries as fragments, or this cast or lookup throws.
    	GalleryVisualizzatore gv=(GalleryVisualizzatore) fragments.get(position);
        gv.setURL(immagini.get(position));
    	return this.fragments.get(position); 
    }

	@Override
	public int getCount() { 
		return this.fragments.size();      
	}

    
}
