/*
 * Shows the saved bookmarks of the current catalogue in a list and lets the user add, rename or
 * open them, swapping between a list layout and an edit form inside one activity. onCreate copies
 * the page range and paths from the intent extras and takes the viewer fragment from
 * SharedData.docDaPassare. ricaricaDati rebuilds the adapter from the bookmark IDs in the
 * database, and interfacciaBookmark then shows the list. The adapter calls back through
 * BookmarkCatalogoListener: opening a bookmark hands it to the fragment and closes the activity,
 * while editing one shows the form filled from the database.
 */
package it.weblink.catalogo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import it.alessio.struttura_cataloghi.Catalogo;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.catalogo.adapter.BookmarksAdapter;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

public class BookmarkCatalogoActivity extends Activity implements BookmarkCatalogoListener {

	private Context ctx;
	private BookmarksAdapter adapterBookmarks;
	private String padre;
	private int firstPage;
	private int lastPage;
	private int currentPage;
	private long totPagine;
	private String pathGenerico;
	private String uri;
	/**
	 * Viewer fragment that receives the chosen bookmark; it is read from shared static state, so
	 * it must be set before this activity starts.
	 */
	private DocViewFragment doc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;
		doc = SharedData.docDaPassare;
		// getExtras() is used without a null check, so the starting intent must carry a bundle;
		// absent numbers read as 0 and absent strings as null.
		padre = getIntent().getExtras().getString("padre");
		firstPage = getIntent().getExtras().getInt("firstPage");
		lastPage = getIntent().getExtras().getInt("lastPage");
		currentPage = getIntent().getExtras().getInt("currentPage");
		totPagine = getIntent().getExtras().getLong("totPagine");
		pathGenerico = getIntent().getExtras().getString("pathGenerico");
		uri = getIntent().getExtras().getString("uri");
		
		SharedData.disattivaRefresh = true;
		// The adapter is built before the layout because interfacciaBookmark attaches it to the
		// list straight away; when the query returns null the adapter stays null and the list
		// shows nothing.
		ricaricaDati();
		interfacciaBookmark();
	}
	
	private void interfacciaBookmark() {
		setContentView(R.layout.popover_bookmarks);

		ListView listaB = (ListView)findViewById(R.id.listaPopoverBookmarks);
		listaB.setAdapter(adapterBookmarks);
		
		RelativeLayout popColore = (RelativeLayout)findViewById(R.id.topBarListaBookmarks);
		popColore.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));
		
		RelativeLayout popColore1 = (RelativeLayout)findViewById(R.id.bottomViewListaBookmarks);
		popColore1.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.CustomerBackground));
		
		final Button btnAddBookmarks = (Button)findViewById(R.id.btnAddBookmarks);
		btnAddBookmarks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				interfacciaAddBookmark(-1);
			}
		});
		
		final Button btnModifyBookmarks = (Button)findViewById(R.id.btnModifyBookmarks);
		btnModifyBookmarks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's own label holds the mode. While it reads the edit string, a press
				// enters edit mode, but only when there is at least one bookmark. Otherwise it
				// reads done, and a press ends edit mode. Adding stays disabled while editing.
				if(btnModifyBookmarks.getText().toString().equals(getString(R.string.modifica))){
					if(adapterBookmarks != null && adapterBookmarks.size() > 0){
						adapterBookmarks.iniziaModifica();
						btnModifyBookmarks.setText(getString(R.string.done));
						btnAddBookmarks.setEnabled(false);
					}
				}else{
					adapterBookmarks.terminaModifica();
					btnModifyBookmarks.setText(getString(R.string.modifica));
					btnAddBookmarks.setEnabled(true);
				}
			}
		});
		
		// Labels are set again from the adapter each time this layout is rebuilt; after a cancel
		// the same adapter is kept, so an edit mode in progress shows again.
		if(adapterBookmarks != null && adapterBookmarks.seInModifica()){
			btnModifyBookmarks.setText(getString(R.string.done));
			btnAddBookmarks.setEnabled(false);
		}else{
			btnModifyBookmarks.setText(getString(R.string.modifica));
			btnAddBookmarks.setEnabled(true);
		}
	}
	
	private void interfacciaAddBookmark(final int id) {
		setContentView(R.layout.popover_add_bookmarks);
		
		final BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(this);
		
		RelativeLayout popColore = (RelativeLayout)findViewById(R.id.topBarAddBookmarks);
		popColore.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));
		
		RelativeLayout popColore1 = (RelativeLayout)findViewById(R.id.bottomViewAddBookmarks);
		popColore1.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.CustomerBackground));
		
		final EditText txtTitle = (EditText)findViewById(R.id.editTextTitleAddBookmarks);
		final EditText txtNotes = (EditText)findViewById(R.id.editTextNotesAddBookmarks);
		// An id of -1 means a new bookmark, titled from the parent name and current page, e.g.
		// padre "Spring" on page 12 gives "Spring - <page label> 12"; any other id fills both
		// fields from the stored bookmark.
		if(id == -1){
			txtTitle.setText(padre + " - " + getString(R.string.n_page) + " " + currentPage);
		}else{
			txtTitle.setText(db.getParametroBookmarkString(id, "title"));
			txtNotes.setText(db.getParametroBookmarkString(id, "note"));
		}
		
		final Button btnAddBookmarks = (Button)findViewById(R.id.btnSaveAddBookmarks);
		btnAddBookmarks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Procedure.hideKeyboard(ctx, txtNotes);
				Procedure.hideKeyboard(ctx, txtTitle);
				
				BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
				// A fresh database handle is opened here because the one created with the form is
				// closed when interfacciaAddBookmark returns; the adapter is then rebuilt so the
				// list shows the change.
				if(id == -1){
					db.addBookmark(txtTitle.getText().toString(), txtNotes.getText().toString(), padre, firstPage, lastPage, currentPage, totPagine, pathGenerico);
				}else{
					db.modificaBookmark(id, txtTitle.getText().toString(), txtNotes.getText().toString());
				}
				db.close();
				
				ricaricaDati();
				interfacciaBookmark();
			}
		});
		
		final Button btnCancelBookmarks = (Button)findViewById(R.id.btnCancelAddBookmarks);
		btnCancelBookmarks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				interfacciaBookmark();
				Procedure.hideKeyboard(ctx, txtNotes);
				Procedure.hideKeyboard(ctx, txtTitle);
			}
		});
		
		db.close();
	}
	
	private void ricaricaDati(){
		BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(this);
		ArrayList<Integer> ids = db.getIDsBookmarks();
		db.close();
		if(ids != null){
			adapterBookmarks = new BookmarksAdapter(ctx, ids, this);
		}else{
			adapterBookmarks = null;
		}
	}

	@Override
	public void apriBookmark(int firstPage, int lastPage, int pageTot, int pageNr, String padre, String path,
			Catalogo catalogo) {
		doc.apriBookmark(firstPage, lastPage, pageTot, pageNr, padre, path, catalogo);
		// Closes the list once the fragment has been sent to the bookmarked page.
		finish();
	}

	@Override
	public void modificaBookmark(int id) {
		interfacciaAddBookmark(id);
	}
}
