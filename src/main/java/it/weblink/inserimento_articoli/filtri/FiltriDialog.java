/*
 * Dialog that builds one token field per available filter and restores values chosen earlier from
 * a static list that outlives each dialog instance. On Apply it turns the chosen tokens into an
 * SQL condition fragment for the listener; on Reset it clears everything and sends an empty
 * fragment. The filter JSON list, the field list and the static list of chosen values are kept in
 * step by index, in the order ModelFilters.getFilters returns. The listener is called on both
 * buttons, so it has to be set before the user presses either.
 */
package it.weblink.inserimento_articoli.filtri;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;

import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.List;

import model.filters.ModelFilters;

import org.json.JSONObject;

public class FiltriDialog extends DialogFragment implements View.OnClickListener{

    private AppCompatButton btnApply;
    private AppCompatButton btnReset;
    private LinearLayout layoutFilters;
    /**
     * Parallel to arrFilterCompletionView: entry i describes the filter edited by field i.
     */
    private ArrayList<JSONObject> filters;
    private ArrayList<FilterCompletionView> arrFilterCompletionView = new ArrayList<>();
    public FiltriDialogListener listener;
    /**
     * Static, so selections survive closing and reopening the dialog. Null means nothing has been
     * chosen since start or since the last reset. A null or empty entry means that filter has no
     * values.
     */
    public static ArrayList<List> filtersSetted = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog gets its content, which DialogFragment sets
        // later from the view returned by onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_filtri_dialog, container, false);

        this.btnApply = (AppCompatButton) v.findViewById(R.id.btnApply);
        this.btnReset = (AppCompatButton) v.findViewById(R.id.btnReset);
        this.btnApply.setOnClickListener(this);
        this.btnReset.setOnClickListener(this);

        this.layoutFilters = (LinearLayout) v.findViewById(R.id.layoutFilters);

        ViewCompat.setBackgroundTintList(this.btnApply, ColorStateList.valueOf(DynamicsThemes.colorForView(DynamicsThemes.View.Login)));
        ViewCompat.setBackgroundTintList(this.btnReset, ColorStateList.valueOf(DynamicsThemes.colorForView(DynamicsThemes.View.Login)));

        // A failure here, such as a missing JSON key, is only printed, and the dialog still shows
        // whatever fields were added before it.
        try {
            createFilters(inflater);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    private void createFilters(LayoutInflater inflater) throws Exception {

        //Carico i filtri disponibili
        this.filters = ModelFilters.getFilters(getActivity());

        //Creo la view per ogni filtro
        for(JSONObject filter : this.filters) {
            // addView appends to arrFilterCompletionView, so field indexes match this.filters.
            this.addView(inflater, filter);
        }

        //Se non esistono filtri impostati li inizializzo
        if(FiltriDialog.filtersSetted == null) {
            // One null slot per field lets applyFilters call set(i) without growing the list.
            FiltriDialog.filtersSetted = new ArrayList<>();
            for (int i = 0; i < this.arrFilterCompletionView.size(); i++)
                FiltriDialog.filtersSetted.add(null);
        }
        //Imposto il valore dei filtri preimpostati
        else {

            // Relies on filtersSetted having at least as many entries as there are fields, which
            // holds when the filter list keeps its size between openings.
            for(int i = 0; i < this.arrFilterCompletionView.size(); i++) {
                //Se è stato impostato ogni volta che carico il filtro ricarico i valori
                if(FiltriDialog.filtersSetted.get(i) != null) {
                    for (int k = 0; k < FiltriDialog.filtersSetted.get(i).size(); k++) {
                        this.arrFilterCompletionView.get(i).addObject(FiltriDialog.filtersSetted.get(i).get(k).toString());
                    }
                }
            }
        }
    }

    private void addView(LayoutInflater inflater, JSONObject filter) throws Exception {

        // Inflated with no parent; it is attached to layoutFilters at the end of this method.
        View v = inflater.inflate(R.layout.layout_filter_text, null);

        ArrayList<String> values = new ArrayList<>();

        // The filter JSON needs "values", "name" and "multipleSelection"; the values array becomes
        // the suggestion list.
        for(int i = 0; i < filter.getJSONArray("values").length(); i++) {
            values.add(filter.getJSONArray("values").getString(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, values);

        FilterCompletionView multiComplete = (FilterCompletionView) v.findViewById(R.id.multiComplete);
        multiComplete.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Suggestions appear after one typed character.
        multiComplete.setThreshold(1);
        multiComplete.setAdapter(adapter);
        // Each field shows its filter name, for example "Color: ", ahead of the tokens.
        multiComplete.setPrefix(filter.getString("name") + ": ");
        multiComplete.allowDuplicates(false);

        //Se è selezione multipla permetto di avere più filtri, altrimenti solo uno
        if(filter.getInt("multipleSelection") == 1)
            multiComplete.setTokenLimit(-1);
        else
            multiComplete.setTokenLimit(1);

        // Added before the view is attached, keeping index i in line with this.filters.
        this.arrFilterCompletionView.add(multiComplete);

        layoutFilters.addView(v);
    }

    @Override
    public void onClick(View v) {

        // Compares views by identity to tell the two buttons apart.
        if(v == this.btnApply)
            this.applyFilters();
        else if(v == this.btnReset)
            this.resetFilters();
    }

    private void resetFilters() {

        // Setting null rather than clearing entries makes the next createFilters or applyFilters
        // rebuild the list of empty slots.
        FiltriDialog.filtersSetted = null;

        for(FilterCompletionView txt : this.arrFilterCompletionView)
            txt.clear();

        //Passo il filtro vuoto, così la ricerca torna senza filtri
        this.listener.applyFilter("");

        //Cambio l'icona
        this.setInactiveIcon();
    }

    //Raddoppio gli apici per usare il valore in una stringa SQL
    private static String escapeSql(String value) {
        // Doubling quotes keeps a value inside its SQL string literal: O'Brien becomes O''Brien.
        return value.replace("'", "''");
    }

    private void applyFilters() {

        try {
            // Each active filter appends a piece starting with " AND ", so the result is either
            // empty or begins with " AND ".
            String where = "";

            //Dopo un reset la lista dei filtri impostati va reinizializzata
            if (FiltriDialog.filtersSetted == null) {
                FiltriDialog.filtersSetted = new ArrayList<>();
                for (int i = 0; i < this.arrFilterCompletionView.size(); i++)
                    FiltriDialog.filtersSetted.add(null);
            }

            for (int i = 0; i < this.arrFilterCompletionView.size(); i++) {
                List<String> tokens = this.arrFilterCompletionView.get(i).getObjects();
                //Aggiungo la lista dei valori (vuota se il filtro è stato tolto)
                FiltriDialog.filtersSetted.set(i, tokens);
                if (tokens.size() > 0) {

                    String name = escapeSql(this.filters.get(i).getString("name"));

                    //Se sono in OR
                    if (this.filters.get(i).getInt("inOr") == 1) {
                        String subCondition = "";

                        //Imposto tutte le or
                        for (String token : tokens) {
                            // The first token opens the parenthesis and later tokens add " OR
                            // ..."; the parenthesis is closed after the loop.
                            subCondition += subCondition.equals("") ? "(FilterValue.value = '" + escapeSql(token) + "'" : " OR FilterValue.value = '" + escapeSql(token) + "'";
                        }

                        subCondition += ")";

                        where += " AND ProductsView.Code IN (SELECT DISTINCT productID FROM Filter JOIN FilterCategory ON Filter.idFilterCategory = FilterCategory.id JOIN FilterValue ON Filter.idFilterValue = FilterValue.id WHERE FilterCategory.name = '" + name + "' AND " + subCondition + ")";
                    }
                    //Altrimenti uso l'AND
                    else {
                        // AND mode adds one IN subquery per token, so a product must carry every
                        // chosen value. A and B give " (ProductsView.Code IN (...'A') AND
                        // ProductsView.Code IN (...'B'))".
                        String subCondition = "";

                        for (String token : tokens) {
                            subCondition += subCondition.equals("") ? " (ProductsView.Code IN (SELECT DISTINCT productID FROM Filter JOIN FilterCategory ON Filter.idFilterCategory = FilterCategory.id JOIN FilterValue ON Filter.idFilterValue = FilterValue.id WHERE FilterCategory.name = '" + name + "' AND FilterValue.value = '" + escapeSql(token) + "')" : " AND ProductsView.Code IN (SELECT DISTINCT productID FROM Filter JOIN FilterCategory ON Filter.idFilterCategory = FilterCategory.id JOIN FilterValue ON Filter.idFilterValue = FilterValue.id WHERE FilterCategory.name = '" + name + "' AND FilterValue.value = '" + escapeSql(token) + "')";
                        }

                        // Closes the outer parenthesis opened by the first token.
                        subCondition += ")";

                        where += " AND " + subCondition;
                    }
                }
            }

            //Applico il filtro, anche vuoto per togliere quello precedente
            if (this.listener != null) {
                // An empty string is sent too, so removing every token clears the previous filter.
                // Without a listener the dialog stays open and nothing is applied.
                this.listener.applyFilter(where);

                //Cambio l'icona
                if (where.equals("")) this.setInactiveIcon(); else this.setActiveIcon();

                this.dismiss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setActiveIcon() {

        Drawable img = ContextCompat.getDrawable(getActivity(),R.drawable.show_filter);
        // mutate() gives this drawable its own state, so the theme-colored multiply tint does not
        // spread to other users of the same resource.
        img.mutate().setColorFilter(DynamicsThemes.colorForView(DynamicsThemes.View.Login), PorterDuff.Mode.MULTIPLY);
        this.listener.changeFilterIcon(img);
    }

    private void setInactiveIcon() {

        // A fresh drawable with no tint marks that no filter is active.
        Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.show_filter);
        this.listener.changeFilterIcon(img);
    }
}
