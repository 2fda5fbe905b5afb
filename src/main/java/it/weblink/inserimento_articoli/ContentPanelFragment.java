/*
 * Shows the article list for the customer held in SelectedCustomerInfo and lets the user search,
 * filter and add selected rows to the cart. When the "codice" argument is present, the list is
 * filled right away by a code lookup. Otherwise each edit of the search field restarts a 500 ms
 * timer, and the search runs only once the text has at least two characters. FiltriDialog reports
 * back through applyFilter and changeFilterIcon, and the search is rerun with the chosen filter.
 * The static FiltriDialog.filtersSetted is shared with the dialog and is cleared on view creation,
 * on view destruction and on every new text search. While the fragment is started inside
 * CenterView, its articlesButton is highlighted.
 */
package it.weblink.inserimento_articoli;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.RoundedCornersUtility;
import it.weblink.Utils.SharedData;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.inserimento_articoli.filtri.FiltriDialog;
import it.weblink.inserimento_articoli.filtri.FiltriDialogListener;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.Timer;
import java.util.TimerTask;

import menu.CenterView;

import model.content_panel.ModelContentPanel;

/**
 * Fragment principale che visualizza la lista articoli
 * */
public class ContentPanelFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher,View.OnClickListener,FiltriDialogListener  {

    private EditText edtSearch;
    private EditText edtQuantita;
    private ImageView btnAddCartAll;
    private ImageView btnShowFilter;
    private TextView txtCodice,txtNomeCliente,txtListino;

    private String codice;

    private ListView lista;
    private ContentPanelAdapter adapter;

    private boolean fromPDF;

    /**
     * A null value means no filter. applyFilter sets it, each new text search clears it, and
     * startSearch passes it to cercaPerStringa.
     */
    private String filters = null;



    /**
     * The delay is in milliseconds and counts from the last keystroke, because every edit cancels
     * the previous wait.
     */
    private final long SEARCH_DELAY = 500;//ritardo prima di avviare la ricerca
    /**
     * A cancelled Timer cannot schedule again, so afterTextChanged replaces this instance each
     * time.
     */
    private Timer searchTimer = new Timer();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_contentpanel,container,false);

        // Filters are static, so those chosen during a previous visit would otherwise still apply.
        FiltriDialog.filtersSetted = null;//resetto i filtri

        // Both arguments are optional; without a Bundle the fragment starts with no code lookup
        // and fromPDF set to false.
        codice = getArguments() != null ? getArguments().getString("codice",null) : null;
        fromPDF = getArguments() != null ? getArguments().getBoolean("fromPDF",false) : false;

        txtCodice = (TextView) view.findViewById(R.id.txtCodice);
        txtNomeCliente = (TextView) view.findViewById(R.id.txtNomeCliente);
        txtListino = (TextView) view.findViewById(R.id.txtListino);




        txtCodice.setText(SelectedCustomerInfo.CODE);
        txtNomeCliente.setText(SelectedCustomerInfo.NAME);


        txtListino.setText(getString(R.string.listino) + " " + SelectedCustomerInfo.PRICE_LIST);

        lista = (ListView) view.findViewById(R.id.lista);
        lista.setOnItemClickListener(this);

        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(this);

        edtQuantita = (EditText) view.findViewById(R.id.edtQuantita);

        btnAddCartAll = (ImageView) view.findViewById(R.id.btnAddCartAll);
        btnAddCartAll.setOnClickListener(this);

        btnShowFilter = (ImageView) view.findViewById(R.id.btnShowFilter);

        // The filter button stays clickable only when the canFilterProducts resource is true;
        // otherwise it is hidden and takes no space.
        if (getResources().getBoolean(R.bool.canFilterProducts)) {
            btnShowFilter.setOnClickListener(this);
        }else {
            btnShowFilter.setVisibility(View.GONE);
        }

        // The shared flag is set on every view creation and is not reset anywhere in this
        // fragment.
        SharedData.disattivaRefresh = true;

        // A null or empty code skips the lookup, so the list stays empty until the user types a
        // search.
        if(codice != null && !codice.equals("")) {

            adapter = ModelContentPanel.cercaPerCodice(getActivity(),codice);
            // The lookup can return null; setAdapter(null) then leaves the list empty.
            if(adapter != null)
                adapter.setFromPDF(fromPDF);
            lista.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still pending would run on the destroyed view
        searchTimer.cancel();
        FiltriDialog.filtersSetted = null;//resetto i filtri
    }

    @Override
    public void onStart() {
        super.onStart();

        if(getActivity() instanceof CenterView){

            final int colorMenuItem = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
            // Masking drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
            String selectedStateColor = String.format("#%06X", (0xFFFFFF & colorMenuItem));

            RoundedCornersUtility.setRoundedBackground(((CenterView)getActivity()).articlesButton, selectedStateColor, 10);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if(getActivity() instanceof  CenterView){

            ((CenterView) getActivity()).articlesButton.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The selection lives in the adapter, and aggiungiSelezionatiAlCarrello later reads it.
        // Each new search replaces the adapter and so clears the selection.
        adapter.setSelected(i);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Cancelling drops the search still waiting from the previous keystroke, so only the last
        // edit in a burst triggers a search.
        searchTimer.cancel();
        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread; the views are only touched after posting to
                // the UI thread, and nothing runs if the fragment is no longer attached.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // With fewer than two characters nothing happens and the previous
                            // results stay: "a" keeps the list, while "ab" searches.
                            if(edtSearch.getText().toString().length() >= 2) {

                                // A new text search starts unfiltered, so the stored filter and
                                // the dialog's static state are dropped and the icon is reset.
                                FiltriDialog.filtersSetted = null;//resetto i filtri
                                filters = null;
                                btnShowFilter.setImageResource(R.drawable.show_filter);

                                startSearch();
                            }
                        }
                    });
                }
            }
        }, SEARCH_DELAY);

    }

    @Override
    public void onClick(View view) {

        if (view == btnAddCartAll) {

            try {

                // A quantity that is not above zero only clears the field. Any exception from
                // parsing or from adding to the cart is just printed.
                if (Procedure.doubleValueOf(edtQuantita.getText().toString()) > 0)
                    adapter.aggiungiSelezionatiAlCarrello(Procedure.doubleValueOf(edtQuantita.getText().toString()));
                else
                    edtQuantita.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(view == btnShowFilter){

            FiltriDialog filtriDialog = new FiltriDialog();
            // The dialog calls applyFilter and changeFilterIcon on this fragment through this
            // listener.
            filtriDialog.listener = this;
            filtriDialog.show(getActivity().getFragmentManager(),"filtriDialog");
        }
    }

    private void startSearch(){
        // Each search builds a new adapter from the current text and filter and replaces the old
        // adapter on the list.
        adapter = ModelContentPanel.cercaPerStringa(getActivity(),edtSearch.getText().toString(),filters);
        if(adapter != null)
            adapter.setFromPDF(fromPDF);
        lista.setAdapter(adapter);

    }

    @Override
    public void applyFilter(String filter) {

        // The filter is kept until the search text changes again, when afterTextChanged clears it.
        filters = filter;
        startSearch();
    }

    @Override
    public void changeFilterIcon(Drawable drawable) {
        btnShowFilter.setImageDrawable(drawable);
    }
}
