/*
 * Shows a customer's ScadenzarioDettaglio rows in a list: reads the customer ID from the fragment
 * arguments and, when it is not empty, loads rows through ModelCustomerScadenzarioDettaglio and
 * binds them with a ScadenzarioDettaglioAdapter.
 */
package it.weblink.clienti;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import model.customers.ModelCustomerScadenzarioDettaglio;

import org.json.JSONObject;

public class ScadenzarioDettaglioFragment extends Fragment{

    //Data
    //-------------------------------------------------
    private String customerID;
    //-------------------------------------------------

    //Gui
    //-------------------------------------------------
    private ListView lista;
    //-------------------------------------------------

    //Adapters
    //-------------------------------------------------
    private ScadenzarioDettaglioAdapter adapter;
    //-------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view to container.
        View view = inflater.inflate(R.layout.scadenzario_dettaglio_fragment, container, false);

        //Gui
        lista = (ListView) view.findViewById(R.id.lista);

        // prendi il customerID se presente
        customerID = getArguments().getString("customerID", "");
        // An absent customerID key yields the empty default, leaving the list without an adapter;
        // getArguments() itself must be non-null.
        if(!customerID.equals(""))
            creaDati();

        return view;
    }

    //Data
    //-------------------------------------------------
    private void creaDati(){
        // Loads on the main thread during onCreateView, after lista has been found, so setAdapter
        // has a target.
        ArrayList<JSONObject> data = ModelCustomerScadenzarioDettaglio.getScadenzarioDettaglio(getActivity(), customerID);
        adapter = new ScadenzarioDettaglioAdapter(getActivity(), data);
        lista.setAdapter(adapter);
    }
    //-------------------------------------------------
}
