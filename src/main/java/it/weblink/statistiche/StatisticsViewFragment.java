/*
 * Shows a one-screen summary of the agent's day. It shows the name and surname held in AgentInfo
 * and today's order and customer totals from ModelStatistics, over a header tinted with the
 * theme's toolbar colour.
 */
package it.weblink.statistiche;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.weblink.ordini.AgentInfo;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import model.statistics.ModelStatistics;

public class StatisticsViewFragment extends Fragment {


    private TextView txtFirstName, txtLastName, txtTotal, txtCustomers;

    private LinearLayout layoutRiepilogoOrdini;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_statistics, container, false);

        txtFirstName = (TextView) view.findViewById(R.id.txtFirstName);
        txtLastName = (TextView) view.findViewById(R.id.txtLastName);
        layoutRiepilogoOrdini = (LinearLayout) view.findViewById(R.id.layoutRiepilogoOrdini);
        txtTotal = (TextView) view.findViewById(R.id.txtTotal);
        txtCustomers = (TextView) view.findViewById(R.id.txtCustomers);


        // Uses the same derived colour as the toolbar, so the header follows whatever base RGB
        // SharedData holds when the view is built.
        layoutRiepilogoOrdini.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));


        txtFirstName.setText(AgentInfo.NAME);
        txtLastName.setText(AgentInfo.SURNAME);
        // These values are read only when the view is created, so they stay the same until the
        // fragment's view is recreated.
        txtTotal.setText(ModelStatistics.getTodayOrdersTotal(getActivity()));
        txtCustomers.setText(ModelStatistics.getTodayCustomersTotal(getActivity()));

        return view;
    }
}
