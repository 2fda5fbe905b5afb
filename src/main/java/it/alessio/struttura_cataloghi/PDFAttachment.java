/*
 * Activity that shows a single PDF chosen elsewhere. onCreate sets up a themed toolbar with an up
 * arrow, reads the PDF stored in SharedData.pdfDaVisualizzare, turns it into a Catalogo and hands
 * it to createPDFViewer. createPDFViewer then places a DocViewFragment, configured by a Bundle,
 * into the layout container.
 */
package it.alessio.struttura_cataloghi;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import it.weblink.Utils.SharedData;
import it.weblink.catalogo.DocViewFragment;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

public class PDFAttachment extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_pdfattachment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));

		// The caller must set this field before starting the activity; a null value fails at
		// getCatalogo.
		PDF pdf=SharedData.pdfDaVisualizzare;
		Catalogo cat=pdf.getCatalogo();
		createPDFViewer(cat);

	}

    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Any menu item, including the home arrow, closes the activity.
        finish();
        return true;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		return;// state is intentionally not saved

	}
	public void createPDFViewer(Catalogo cat){
		
		
		
		Bundle b= new Bundle();

		b.putString("padre", cat.getTitle());
		b.putString("pathgenerico", cat.getPath());
		b.putInt("firstPage", cat.getFirstPage());	
		b.putInt("lastPage", cat.getLastPage());
		// Viewing starts at the first page of the range.
		b.putInt("pageNr", cat.getFirstPage());
		b.putLong("pageTot", cat.getCfolderLast());	
		
		
		DocViewFragment gv= new DocViewFragment();

		// The Catalogo travels through a field rather than the Bundle, so it is set directly
		// before the fragment is attached.
		gv.catalogo=cat;
		gv.setArguments(b);

		FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.relativeLayoutPDFAttachment, gv);
		ft.commit();
	}
	/**
	 * Same as above, but with every value passed in; pageTot is widened to long for putLong.
	 */
	public void createPDFViewer(int firstPage, int lastPage, int pageTot, int pageNr, String padre,String path,Catalogo cat){
		
		
		
		Bundle b= new Bundle();

		b.putString("padre", padre);
		b.putString("pathgenerico", path);
		b.putInt("firstPage", firstPage);	
		b.putInt("lastPage", lastPage);
		b.putInt("pageNr", pageNr);
		b.putLong("pageTot", pageTot);	
		
		
		DocViewFragment gv= new DocViewFragment();

		gv.catalogo=cat;
		gv.setArguments(b);

		FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.relativeLayoutPDFAttachment, gv);
		ft.commit();
	}
}
