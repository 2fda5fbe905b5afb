/*
 * Adapts one search hit per row, with page numbers, snippets and bookmark titles held in parallel
 * arrays indexed by row position. The constructor computes every row's title once, by walking the
 * catalogue's nested "iCatalog" entries down to the deepest one whose page range holds the page.
 * Each row shows "Pag. N" plus that title, the snippet, and a thumbnail loaded from a
 * per-catalogue folder.
 */
package it.weblink.catalogo.Ricerca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.alessio.struttura_cataloghi.Catalogo;
import it.weblink.Utils.SharedData;
import it.weblink.Utils.Thumbnail;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RicercaCatalogoCella extends ArrayAdapter<String>
{

    int layoutId;
    Context ctx;
    float density;
    /**
     * Page numbers as decimal strings and also the ArrayAdapter's items; snippet must have at
     * least as many entries, and Integer.parseInt throws on any non-numeric page.
     */
    String[] pagine;
    String[] snippet;
    Catalogo catalogo;
    String path;

    public RicercaCatalogoCella(Context context, int textViewResourceId, String[] objects, String path, float density, String[] snippet, Catalogo catalogo)
    {
        super(context, textViewResourceId, objects);
        layoutId = textViewResourceId;
        ctx = context;
        this.density = density;
        this.pagine = objects;
        this.snippet = snippet;
        this.catalogo = catalogo;

        // "/upload/" is stripped and the rest appended, e.g. path "/upload/c1/p1/" gives filesDir
        // + appName + "/Thumb/c1/p1/".
        String pathFile = path.replaceAll("/upload/", "");
        this.path = SharedData.filesDir + SharedData.appName + "/Thumb/" + pathFile;

        // aggiungo titolo cartella
        bookmarks = new String[pagine.length];
        for (int i = 0; i < pagine.length; i++)
        {
            String bookmark = getBookmarkForPage(Integer.parseInt(pagine[i]));

            if (!bookmark.equals(""))
            {
                // A non-empty title gets a " - " separator so the row reads e.g. "Pag. 12 -
                // Prices"; a page outside every range keeps "" and shows just "Pag. 12".
                bookmark = " - " + bookmark;
            }
            bookmarks[i] = bookmark;
        }
    }

    public int getPagina(int position)
    {
        return Integer.parseInt(pagine[position]);
    }

    String[] bookmarks;

    // ottiene il bookmark riferito alla pagina
    private String getBookmarkForPage(int page)
    {
        // Only "iCatalog" entries are checked; the first whose inclusive FirstN..LastN range
        // contains page is descended into. Returns "" when catalogo or childrens is null or no
        // range matches.
        if (catalogo != null)
        {
            if (catalogo.childrens != null)
            {
                for (HashMap<String, Object> element : catalogo.childrens)
                {
                    if (!element.get("type").equals("iCatalog"))
                        continue;
                    String fn = (String) element.get("FirstN");
                    String ln = (String) element.get("LastN");
                    int firstN = Integer.parseInt(fn);
                    int lastN = Integer.parseInt(ln);
                    if (page < firstN || page > lastN)
                    {
                        continue;
                    }
                    else
                    {
                        return getBookmarkForPageRecursive((ArrayList<HashMap<String, Object>>) element.get("Children"), page, (String) element.get("Title"));
                    }

                }
            }
        }
        return "";
    }

    /**
     * Returns the deepest matching title: the first child whose range holds page is followed, and
     * when none match, the parent's title passed down is returned. E.g. "Intro" 1-10 with child
     * "Part A" 3-5: page 4 gives "Part A", page 8 gives "Intro".
     */
    private String getBookmarkForPageRecursive(ArrayList<HashMap<String, Object>> data, int page, String currentResult)
    {
        for (HashMap<String, Object> element : data)
        {
            if (!element.get("type").equals("iCatalog"))
                continue;
            String fn = (String) element.get("FirstN");
            String ln = (String) element.get("LastN");
            int firstN = Integer.parseInt(fn);
            int lastN = Integer.parseInt(ln);
            if (page < firstN || page > lastN)
                continue;
            return getBookmarkForPageRecursive(((ArrayList<HashMap<String, Object>>) element.get("Children")), page, (String) element.get("Title"));
        }
        return currentResult;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row keeps its old contents, so every view below is overwritten for each
        // position.
        View view = convertView;

        if (view == null)
        {
            LayoutInflater vi = LayoutInflater.from(ctx);
            view = vi.inflate(layoutId, parent, false);
        }

        TextView titolo = (TextView) view.findViewById(R.id.TextViewTitoloCellaRicercaPopover);
        titolo.setText("Pag. " + pagine[position] + bookmarks[position]);

        TextView snip = (TextView) view.findViewById(R.id.TextViewSnippetCellaRicercaPopover);
        snip.setText(snippet[position]);

        ImageView img = (ImageView) view.findViewById(R.id.ImageViewCellaRicercaPopover);

        // E.g. page "12" loads the file at the thumbnail folder plus "12.wlk".
        Thumbnail.loadThumbPDF(ctx, img, path + pagine[position] + ".wlk");
        return view;

    }

}
