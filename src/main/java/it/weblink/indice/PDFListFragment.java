/*
 * Shows the catalog index as a collapsible tree flattened into a list. creaCataloghi fills a set
 * of parallel lists with the visible top-level catalogs, and PDFListAdapter draws one row per list
 * index. Tapping a row that has catalog children inserts or removes those children right below it.
 * Tapping a leaf reads its page range and asks the host activity, through
 * OnFragmentInteractionListener, to open the PDF viewer. The "refresh-catalogs-list" local
 * broadcast and the static refreshAdapter flag make setAdapter rebuild the lists, and onPause
 * stores the instance in SharedData.indiceTemp.
 */
package it.weblink.indice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.alessio.struttura_cataloghi.Catalogo;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.RoundedCornersUtility;
import it.weblink.Utils.SharedData;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.HashMap;

import menu.CenterView;
import menu.MyApplication;

public class PDFListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private PDFListAdapter adapter;
    private ListView lista;
    /**
     * True from onCreateView until onDestroyView, so other code can tell whether the index view
     * currently exists.
     */
    public static boolean isIndexLastOpened = false;
    /**
     * When true, the next setAdapter call rebuilds the lists and adapter even if an adapter
     * already exists; setAdapter resets it to false every time.
     */
    public static boolean refreshAdapter=false;

    /**
     * All these lists are parallel: position i in each one describes row i of the list. Every
     * insert or remove must touch all of them at the same index, or rows get the wrong title,
     * level or catalog. lingue only ever receives null but is kept aligned too.
     */
    private ArrayList<String> testi = new ArrayList<>(), tipi = new ArrayList<>();
    private ArrayList<Integer> livelli = new ArrayList<>();
    private ArrayList<Boolean> seMenu = new ArrayList<>(), seAperto = new ArrayList<>();
    private ArrayList<String> urlImmagine = new ArrayList<>(), modeType = new ArrayList<>(), cFolder = new ArrayList<>(), cPrefix = new ArrayList<>(), uri = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> cataloghi = new ArrayList<>();
    private ArrayList<ArrayList<HashMap<String, Object>>> lingue = new ArrayList<>();
    /**
     * Holds CfolderLast rounded to an int, or 0 when the catalog has none.
     */
    private ArrayList<Integer> cfolderLast = new ArrayList<>();
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_list, container, false);
        isIndexLastOpened = true;
        lista = (ListView) view.findViewById(R.id.lista);
        lista.setOnItemClickListener(this);
        // The receiver calls setAdapter on each broadcast, and it unregisters itself once the
        // fragment no longer has an activity.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshList, new IntentFilter("refresh-catalogs-list"));

        // With no stored instance the lists are built or reused through setAdapter; otherwise the
        // existing adapter field is reattached as it is, keeping rows that were expanded before.
        if(SharedData.indiceTemp==null)
        {
            setAdapter();
        }
        else {
            lista.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isIndexLastOpened = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen view named "Indice" each time the fragment resumes.
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Indice");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int ID = item.getItemId();
        // The list action opens the most recent PDF through the host; the call still falls through
        // to super.
        if (ID == R.id.action_lista_cataloghi_lista) {
            mListener.openLastPDF();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setAdapter() {
        // Rebuilds only on the first call or when refreshAdapter is set. creaCataloghi replaces
        // every list field with a new object, so the adapter is created afterwards from those same
        // objects, which later adds and removes then change.
        if (adapter == null || refreshAdapter) {
            creaCataloghi();
            adapter = new PDFListAdapter(getActivity(), testi, tipi, livelli, seMenu, seAperto, urlImmagine, modeType, cFolder, cPrefix, cfolderLast, uri);
        }
        if (lista != null)
            lista.setAdapter(adapter);
        refreshAdapter=false;
    }

    /**
     * Clears all lists and adds only level-0 rows, all collapsed. A child of catalogRoot is
     * skipped unless Procedure.catalogVisible accepts it and its type is "iCatalog". A missing
     * Private or Private2 counts as false, and a missing SellingCategory counts as an empty
     * string.
     */
    private void creaCataloghi() {
        int livello = 0;
        testi = new ArrayList<>();
        tipi = new ArrayList<>();
        livelli = new ArrayList<>();
        seMenu = new ArrayList<>();
        seAperto = new ArrayList<>();
        urlImmagine = new ArrayList<>();
        cataloghi = new ArrayList<>();
        lingue = new ArrayList<>();
        modeType = new ArrayList<>();
        cFolder = new ArrayList<>();
        cPrefix = new ArrayList<>();
        cfolderLast = new ArrayList<>();
        uri = new ArrayList<>();
        boolean Private1, Private2;
        String  sellingCategory;

        for (int i = 0; i < SharedData.catalogRoot.Children.size(); i++) {
            HashMap<String, Object> tmp = SharedData.catalogRoot.Children.get(i);

            if (tmp.containsKey("Private"))
                Private1 = (boolean) tmp.get("Private");
            else Private1 = false;
            if (tmp.containsKey("Private2"))
                Private2 = (boolean) tmp.get("Private2");
            else Private2 = false;
            if (tmp.containsKey("SellingCategory"))
                sellingCategory = (String) tmp.get("SellingCategory");
            else sellingCategory = "";

            boolean res = Procedure.catalogVisible(Private1, Private2, sellingCategory);
            if (res && tmp.get("type").toString().equals("iCatalog")) {
                tipi.add("catalogo");
                testi.add((String) tmp.get("Title"));
                livelli.add(livello);
                urlImmagine.add((String) tmp.get("Thumbnail"));
                seMenu.add(seMenu((ArrayList<HashMap<String, Object>>) tmp.get("Children")));
                uri.add((String) tmp.get("uri"));
                cataloghi.add(tmp);
                seAperto.add(false);
                lingue.add(null);
                modeType.add((String) tmp.get("ModeType"));
                cFolder.add((String) tmp.get("CFolder"));
                if (tmp.get("CfolderLast") != null) {
                    // CfolderLast is stored as a Double, so 12.0 becomes 12 here.
                    int n = (int) Math.round(((Double) tmp.get("CfolderLast")));
                    cfolderLast.add(n);
                } else {
                    cfolderLast.add(0);
                }
                cPrefix.add((String) tmp.get("CPrefix"));
            }
        }
    }

    /**
     * Returns true as soon as one child has type "iCatalog"; an empty list gives false. Only the
     * type is checked, not catalogVisible.
     */
    private boolean seMenu(ArrayList<HashMap<String, Object>> arr) {
        if (arr.size() > 0) {
            for (int i = 0; i < arr.size(); i++)
                if (arr.get(i).get("type").toString().equals("iCatalog"))
                    return true;
            return false;
        } else return false;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped row is marked selected before branching, so a leaf and an expandable row are
        // both highlighted.
        String tipo = tipi.get(i);
        adapter.setCellIndexSelected(i);
        if (tipo.equals("catalogo"))
            gestisciCataloghi(i);
    }

    private void gestisciCataloghi(int index) {

        // Rows with catalog children toggle open and closed; all other rows are treated as leaves
        // that open the viewer.
        if (seMenu.get(index)) {
            if (!seAperto.get(index)) {
                seAperto.set(index, true);

                // Children go directly below the tapped row, one level deeper than it.
                addCatalogo((ArrayList<HashMap<String, Object>>) cataloghi.get(index).get("Children"), livelli.get(index) + 1, index);
                adapter.notifyDataSetChanged();
            } else {
                seAperto.set(index, false);
                deleteCatalogo(index);
                adapter.notifyDataSetChanged();
            }
        } else {

            HashMap<String, Object> tmp = cataloghi.get(index);

            String strFirstPage, strLastPage;
            strFirstPage = (String) tmp.get("FirstN");
            strLastPage = (String) tmp.get("LastN");

            // The viewer opens only when both FirstN and LastN are non-empty. Otherwise the tap
            // only selects the row. A non-numeric value makes Integer.valueOf throw.
            if (!strFirstPage.equals("") && !strLastPage.equals("")) {
                int firstPage = Integer.valueOf(strFirstPage);
                int lastPage = Integer.valueOf(strLastPage);
                String uri = tmp.get("uri").toString();
                String padre = (String) tmp.get("Title");
                // For example, CFolder "abc" and CPrefix "p" give "/upload/abc/p".
                String path = "/upload/" + (String) tmp.get("CFolder") + "/" + (String) tmp.get("CPrefix");
                // The viewer always starts at the section's first page.
                int pageNr = firstPage;


                // Without CfolderLast the viewer holds the pages up to the section's last one.
                int pageTot = tmp.get("CfolderLast") != null ? (int) Math.round(((Double) tmp.get("CfolderLast"))) : lastPage;



                // The catalog object is looked up by uri and remembered as the last one opened
                // before the viewer is requested.
                SharedData.lastCatalogOpened =SharedData.listaCataloghi.getCatalogo(uri);

                // Opening a leaf logs a screen view named after the catalog's title.
                Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
                t.setScreenName(padre);
                t.send(new HitBuilders.ScreenViewBuilder().build());
                mListener.createPDFViewer(firstPage, lastPage, pageTot, pageNr, padre, path, SharedData.lastCatalogOpened);

            }
        }
    }

    private BroadcastReceiver mRefreshList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                setAdapter();
            } else {
                // With no activity the list cannot be rebuilt now, so clearing indiceTemp makes
                // the next index a new fragment; this one is never shown again and stops listening.
                SharedData.indiceTemp = null;
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };

    /**
     * Pre-increments index before each insert, so visible children land at parent+1, parent+2 and
     * so on, in their original order. A parent at 3 with visible children A and B puts A at 4 and
     * B at 5, and the rows after it shift down by two. Hidden or non-iCatalog children take no
     * slot.
     */
    protected void addCatalogo(ArrayList<HashMap<String, Object>> children, int livello, int index) {
        boolean Private1, Private2;
        String sellingCategory;
        for (int i = 0; i < children.size(); i++) {
            HashMap<String, Object> tmp = children.get(i);

            if (tmp.containsKey("Private"))
                Private1 = (boolean) tmp.get("Private");
            else Private1 = false;
            if (tmp.containsKey("Private2"))
                Private2 = (boolean) tmp.get("Private2");
            else Private2 = false;
            if (tmp.containsKey("SellingCategory"))
                sellingCategory = (String) tmp.get("SellingCategory");
            else sellingCategory = "";

            boolean res = Procedure.catalogVisible(Private1, Private2, sellingCategory);
            if(res && tmp.get("type").toString().equals("iCatalog")) {
                index++;
                cataloghi.add(index, tmp);
                testi.add(index, (String) tmp.get("Title"));
                tipi.add(index, "catalogo");
                livelli.add(index, livello);
                seAperto.add(index, false);
                uri.add(index, (String) tmp.get("uri"));
                urlImmagine.add(index, (String) tmp.get("Thumbnail"));
                seMenu.add(index, seMenu((ArrayList<HashMap<String, Object>>) tmp.get("Children")));
                lingue.add(index, null);
                modeType.add(index, (String) tmp.get("ModeType"));
                cFolder.add(index, (String) tmp.get("CFolder"));
                if (tmp.get("CfolderLast") != null) {
                    cfolderLast.add(index, (int) Math.round(((Double) tmp.get("CfolderLast"))));

                } else {
                    cfolderLast.add(index, 0);
                }

                cPrefix.add(index, (String) tmp.get("CPrefix"));
            }
        }
    }

    /**
     * i never advances because each removal shifts the next row into place, so livelli.get(i - 1)
     * is always the collapsed row's level. With levels [0,1,2,1,0], collapsing index 0 removes the
     * 1, the 2 and the 1, and stops at the next 0.
     */
    private void deleteCatalogo(int index) {
        // removes every following row nested deeper than the collapsed one
        for (int i = index + 1; i < livelli.size() && livelli.get(i) > livelli.get(i - 1); ) {
            // Each list drops position i, so the parallel lists stay aligned.
            cataloghi.remove(i);
            testi.remove(i);
            tipi.remove(i);
            livelli.remove(i);
            seAperto.remove(i);
            seMenu.remove(i);
            urlImmagine.remove(i);
            lingue.remove(i);
            modeType.remove(i);
            cFolder.remove(i);
            cfolderLast.remove(i);
            cPrefix.remove(i);
            uri.remove(i);

        }
    }

    @Override
    public void onAttach(Context context) {
        // The listener is taken from the hosting activity, not from the context argument. A host
        // that does not implement the interface fails here with a clearer message.
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached activity is no longer held.
        mListener = null;
    }

    /**
     * Implemented by the hosting activity, which reopens the last PDF or builds the viewer with
     * the page range, title, upload path and catalog.
     */
    public interface OnFragmentInteractionListener {
        void openLastPDF();

        void createPDFViewer(int firstPage, int lastPage, int pageTot, int pageNr, String padre, String path, Catalogo catalog);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps this instance in SharedData, which onCreateView checks to decide whether to
        // rebuild or reattach, and which the receiver clears when there is no activity.
        SharedData.indiceTemp = this;
    }

    @Override
    public void onStart() {
        super.onStart();

        int textColor = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
        // The mask drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
        String selectedStateColor = String.format("#%06X", (0xFFFFFF & textColor));
        // Highlights the activity's index button with a rounded background of radius 10 while the
        // fragment is started.
        RoundedCornersUtility.setRoundedBackground(((CenterView) getActivity()).indexButton, selectedStateColor, 10);


    }

    /**
     * Removes the highlight that onStart applied to the index button.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((CenterView) getActivity()).indexButton.setBackgroundColor(Color.TRANSPARENT);
    }
}
