/*
 * Lists stored bookmarks by id, reading each row's title and note from the bookmark database every
 * time a row is drawn. In normal mode tapping a row reads the bookmark's pages and path, resolves
 * its catalogue from SharedData.listaCataloghi and asks the callback to open it. iniziaModifica
 * and terminaModifica switch edit mode on and off; in edit mode tapping the text asks the callback
 * to edit that bookmark, and a per-row toggle shows a delete button. Deleting removes the database
 * record and the entry from both ids and delete, then redraws.
 */
package it.weblink.catalogo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.alessio.struttura_cataloghi.Catalogo;
import it.weblink.Utils.SharedData;
import it.weblink.catalogo.BookmarkCatalogoListener;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

public class BookmarksAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    
    /**
     * The caller's own list, not a copy, so deletions made here also shrink the caller's list.
     */
    private ArrayList <Integer> ids;
    
    /**
     * Parallel to ids: entry i is true while row i shows its confirm-delete button. Both lists
     * must always have the same length.
     */
    private ArrayList<Boolean> delete = new ArrayList<Boolean>();
    /**
     * True while edit mode is on; selects which row layout getView inflates.
     */
    private boolean modifica = false;
    
    private Context ctx;
    private BookmarkCatalogoListener callback;
    
    public BookmarksAdapter(Context ctx,  ArrayList <Integer> ids, BookmarkCatalogoListener callback)
    {
        this.ids = ids;
        this.ctx = ctx;
        this.callback = callback;
        // Each row starts with its delete flag false, so delete matches ids in length.
        for (int i = 0; i < ids.size(); i++)
        {
            delete.add(false);
        }
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void iniziaModifica()
    {
        modifica = true;
        
        // Entering edit mode starts with every delete button hidden.
        for (int i = 0; i < delete.size(); i++)
        {
            delete.set(i, false);
        }
        notifyDataSetChanged();
    }
    
    public void terminaModifica()
    {
        modifica = false;
          notifyDataSetChanged();
    }
    
    public boolean seInModifica()
    {
        return modifica;
    }
    
    /**
     * Same value as getCount.
     */
    public int size()
    {
        return ids.size();
    }
    
    @Override
    public int getCount()
    {
        return ids.size();
    }
    
    /**
     * Rows are addressed only by position through ids, so getItem returns null and getItemId
     * returns 0.
     */
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored and a new row is inflated on each call, so a row's layout always
        // matches the current mode.
        View view = null;
        
        // Used only for the reads in this call; the click handlers open their own manager because
        // they run later, after this one is closed.
        BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);      
        if (!modifica)
        {
            view = mInflater.inflate(R.layout.cella_bookmarks, null);
            
            TextView txtT = (TextView) view.findViewById(R.id.textViewTitleCellaBookmarks);
            txtT.setText(db.getParametroBookmarkString(ids.get(position), "title"));
            
            TextView txtN = (TextView) view.findViewById(R.id.textViewNotesCellaBookmarks);
            txtN.setText(db.getParametroBookmarkString(ids.get(position), "note"));
            
            View.OnClickListener apriBookmark = new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Pages and path are read when the row is tapped, not when it was drawn.
                    BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
                    int first = db.getParametroBookmarkInteger(ids.get(position), "firstpage");
                    int last = db.getParametroBookmarkInteger(ids.get(position), "lastpage");
                    int current = db.getParametroBookmarkInteger(ids.get(position), "pagenr");
                    int tot = db.getParametroBookmarkInteger(ids.get(position), "pagetot");
                    String path = db.getParametroBookmarkString(ids.get(position), "path");
                    String padre = db.getParametroBookmarkString(ids.get(position), "padre");
                    db.close();
                    // Tries the stored path first, then its folder and prefix: with "/upload/"
                    // removed, "/upload/f1/p1/x" gives folder f1 and prefix p1. The callback gets
                    // the resolved catalogue's getPath(), not the stored path.
                    Catalogo cat = SharedData.listaCataloghi.getCatalogo(path);
                    if (cat == null)
                    {
                        String CFolder = path.replace("/upload/", "").split("/")[0];
                        String CPrefix = path.replace("/upload/", "").split("/")[1];
                        
                        cat = SharedData.listaCataloghi.getCatalogo(CFolder, CPrefix);
                    }
                    
                    // Neither lookup finds the catalog (no longer in the list): nothing opens.
                    if (cat == null)
                        Toast.makeText(ctx, ctx.getString(R.string.nessun_catalogo_aperto), Toast.LENGTH_SHORT).show();
                    else
                        callback.apriBookmark(first, last, tot, current, padre, cat.getPath(), cat);
                }
            };
            txtT.setOnClickListener(apriBookmark);
            
            txtN.setOnClickListener(apriBookmark);
            
        }
        else
        {
            view = mInflater.inflate(R.layout.cella_bookmarks_modifica, null);
            
            TextView txtT = (TextView) view.findViewById(R.id.textViewTitleModificaCellaBookmarks);
            txtT.setText(db.getParametroBookmarkString(ids.get(position), "title"));
            
            TextView txtN = (TextView) view.findViewById(R.id.textViewNotesModificaCellaBookmarks);
            txtN.setText(db.getParametroBookmarkString(ids.get(position), "note"));
            
            TextView btnDelete = (TextView) view.findViewById(R.id.btnDeleteBookmarks);
            ImageButton btnAcDelete = (ImageButton) view.findViewById(R.id.btnActiveDeleteBookmarks);
            
            // While the delete button is hidden the texts end left of the disclosure icon; once it
            // is shown they end left of the button so they don't run under it.
            if (!delete.get(position))
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtT.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.disclosureDeleteBookmarks);
                txtT.setLayoutParams(params);
                
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) txtN.getLayoutParams();
                params1.addRule(RelativeLayout.LEFT_OF, R.id.disclosureDeleteBookmarks);
                txtN.setLayoutParams(params1);
                btnAcDelete.setImageResource(R.drawable.delete);
                btnDelete.setVisibility(View.INVISIBLE);
            }
            else
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtT.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.btnDeleteBookmarks);
                txtT.setLayoutParams(params);
                
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) txtN.getLayoutParams();
                params1.addRule(RelativeLayout.LEFT_OF, R.id.btnDeleteBookmarks);
                txtN.setLayoutParams(params1);
                btnAcDelete.setImageResource(R.drawable.delete_storto);
                btnDelete.setVisibility(View.VISIBLE);
            }
            
            // Taps on title or note both pass the bookmark id, not the row position, to
            // modificaBookmark.
            txtT.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    callback.modificaBookmark(ids.get(position));
                }
            });
            txtN.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    callback.modificaBookmark(ids.get(position));
                }
            });
            
            btnAcDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles only this row's flag; other rows keep theirs, so several delete
                    // buttons can be shown at once.
                    if (delete.get(position))
                    {
                        delete.set(position, false);
                        notifyDataSetChanged();
                    }
                    else
                    {
                        delete.set(position, true);
                        notifyDataSetChanged();
                    }
                }
            });
            
            btnDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
                    // ids and delete are shortened at the same index to stay parallel;
                    // notifyDataSetChanged then redraws every row so the listeners pick up the
                    // shifted positions.
                    db.deleteBookmark(ids.get(position));
                    db.close();
                    ids.remove(position);
                    delete.remove(position);
                    notifyDataSetChanged();
                }
            });
            
        }
        // Closed after all reads; none of the listeners above use this manager.
        db.close();
        
        return view;
    }
    
}
