/*
 * Builds the rows of the monthly invoiced table. There is one row per month name, holding last
 * year's and this year's amounts, each formatted in euro and coloured like the chart bars. Amounts
 * are strings read by row index, so each array must hold at least as many entries as the month
 * list.
 */
package it.weblink.clienti;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

public class DashboardFatturatoAdapter extends BaseAdapter {

    /**
     * These are the same colours the fragment uses for the chart and totals, so each column
     * matches its bars.
     */
    private final int THIS_YEAR_COLOR = Color.rgb(75, 173, 208);  //azzurro
    private final int LAST_YEAR_COLOR = Color.rgb(1, 86, 123);    //blu scuro
    private LayoutInflater inflater;
    private ArrayList<String> mesi;
    private String[] annoScorso;
    private String[] annoAttuale;

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public DashboardFatturatoAdapter(Context ctx, ArrayList<String> mesi, String[] annoScorso, String[] annoAttuale) {
        if (ctx != null) {
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mesi = mesi;
            this.annoScorso = annoScorso;
            this.annoAttuale = annoAttuale;
        }
    }

    @Override
    public int getCount() {
        // The row count comes from the month list alone; the two arrays are never checked against
        // it.
        return mesi.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        // A new row view is inflated on each call; the recycled view passed in is not used.
        view = inflater.inflate(R.layout.cella_dashboard_fatturato, viewGroup, false);

        TextView col1 = (TextView) view.findViewById(R.id.colonna1);
        col1.setText(mesi.get(i));

        TextView col2 = (TextView) view.findViewById(R.id.colonna2);
        // Column 2 is last year and column 3 is this year, matching lblAnno1 and lblAnno2 in the
        // fragment.
        col2.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(annoScorso[i]), true) + " \u20ac");
        col2.setTextColor(LAST_YEAR_COLOR);

        TextView col3 = (TextView) view.findViewById(R.id.colonna3);
        col3.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(annoAttuale[i]), true) + " \u20ac");
        col3.setTextColor(THIS_YEAR_COLOR);

        return view;

    }
}
