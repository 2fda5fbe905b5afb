/*
 * Activity that pages through the photos of the gallery placed in SharedData.galleryDaVisualizzare
 * before it starts. onCreate reads that gallery, refreshGallery copies its photo paths in order,
 * and inizializzaGallery creates one GalleryVisualizzatore fragment per path and hands fragments
 * and paths together to PagerAdapter for the ViewPager.
 */
package it.alessio.struttura_cataloghi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GalleryView extends FragmentActivity {

	private Gallery gallery;

	private ArrayList<String> pathImg = new ArrayList<String>();

	private List<Fragment> fragments = new Vector<Fragment>();
	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		// Read once here; if it is null, refreshGallery fails with a NullPointerException.
		gallery = SharedData.galleryDaVisualizzare;

		refreshGallery();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){}


	private void refreshGallery(){
		for (int i=0; i<gallery.count(); i++){
			pathImg.add(gallery.getPhoto().get(i));
		}


		inizializzaGallery();
	}
	private void inizializzaGallery(){
		// One fragment per path, so a fragment and its path share the same index in the two lists.
		for (int i=0; i<pathImg.size(); i++){
			fragments.add(Fragment.instantiate(GalleryView.this, GalleryVisualizzatore.class.getName()));
		}

		this.mPagerAdapter = new  PagerAdapter(getSupportFragmentManager(), fragments, pathImg);
		this.mPager = (ViewPager)findViewById(R.id.galleryPager);
		mPager.setAdapter(this.mPagerAdapter);
	}
}
