/*
 * Shows a customer's monthly invoiced and returned amounts for the current and previous calendar
 * year as a grouped bar chart, four rows of totals and a per-month list. onCreateView binds the
 * views and styles the chart. When the arguments carry a customer id, it calls creaDati, which
 * queries StatisticsCustomerInvoiced and passes the cursor to creaAdapter, or calls
 * creaAdapterVuoto when no row matches. Both fill four twelve-slot string arrays, one slot per
 * month, and pass the same arrays to impostaTotali, impostaGrafico and the list adapter. The
 * x-axis label formatter shares the fields indexMonth and previousValue across its calls.
 */
package calvavo.sanpaolo;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.Calendar;

public class DashboardFatturatoSanPaoloFragment extends Fragment
{
    private ListView lista;
    private DashboardFatturatoSanPaoloAdapter adapter;
    /**
     * Read from the fragment arguments in onCreateView; an empty value means no query is run and
     * the chart and totals stay unfilled.
     */
    private String customerID;
    private BarChart chart;

    //TextView
    private TextView lblFatturato1, txtFornito1, txtReso1, txtVenduto1, txtDelta1;
    /**
     * Row 2 holds last year's figures only up to the current month, so they can be compared with
     * row 1.
     */
    private TextView lblFatturato2, txtFornito2, txtReso2, txtVenduto2, txtDelta2;
    /**
     * Row 3 has no label or delta field because it shows only year-over-year percentage changes.
     */
    private TextView txtFornito3, txtReso3, txtVenduto3;
    private TextView lblFatturato4, txtFornito4, txtReso4, txtVenduto4, txtDelta4;
    private TextView lblAnno1, lblAnno2;
    /**
     * The current-year colour is shared by row 1 and the current-year bar set, so text and bars
     * match.
     */
    private final int THIS_YEAR_COLOR = Color.rgb(75, 173, 208);
    private final int LAST_YEAR_COLOR = Color.rgb(1, 86, 123);
    /**
     * Position of the next month name returned by the x-axis formatter; reset to 0 at the start of
     * each label pass.
     */
    private int indexMonth = 0;
    /**
     * Last axis value seen by the formatter; it starts below any axis value, since the axis
     * minimum is 0, so the first label never triggers a reset.
     */
    private float previousValue = -1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,    Bundle savedInstanceState)
    {
        // The layout must contain every id looked up below, or the casts and setTextColor calls
        // fail.
        View view = inflater.inflate(R.layout.dashboard_fatturato_sanpaolo_fragment, container, false);

        //Prelevo il customerID
        customerID = getArguments().getString("customerID", "");

        //Grafico e Lista
        chart = (BarChart) view.findViewById(R.id.chart);
        // The list receives its adapter only after the query, in creaAdapter or creaAdapterVuoto.
        lista = (ListView) view.findViewById(R.id.lista);

        //TextView
        lblFatturato1 = (TextView) view.findViewById(R.id.lblFatturato1);
        txtFornito1 = (TextView) view.findViewById(R.id.txtFornito1);
        txtReso1 = (TextView) view.findViewById(R.id.txtReso1);
        txtVenduto1 = (TextView) view.findViewById(R.id.txtVenduto1);
        txtDelta1 = (TextView) view.findViewById(R.id.txtDelta1);

        lblFatturato2 = (TextView) view.findViewById(R.id.lblFatturato2);
        txtFornito2 = (TextView) view.findViewById(R.id.txtFornito2);
        txtReso2 = (TextView) view.findViewById(R.id.txtReso2);
        txtVenduto2 = (TextView) view.findViewById(R.id.txtVenduto2);
        txtDelta2 = (TextView) view.findViewById(R.id.txtDelta2);

        txtFornito3 = (TextView) view.findViewById(R.id.txtFornito3);
        txtReso3 = (TextView) view.findViewById(R.id.txtReso3);
        txtVenduto3 = (TextView) view.findViewById(R.id.txtVenduto3);

        lblFatturato4 = (TextView) view.findViewById(R.id.lblFatturato4);
        txtFornito4 = (TextView) view.findViewById(R.id.txtFornito4);
        txtReso4 = (TextView) view.findViewById(R.id.txtReso4);
        txtVenduto4 = (TextView) view.findViewById(R.id.txtVenduto4);
        txtDelta4 = (TextView) view.findViewById(R.id.txtDelta4);


        lblAnno1 = (TextView) view.findViewById(R.id.lblAnno1);
        lblAnno2 = (TextView) view.findViewById(R.id.lblAnno2);

        lblFatturato1.setTextColor(THIS_YEAR_COLOR);
        txtFornito1.setTextColor(THIS_YEAR_COLOR);
        txtReso1.setTextColor(THIS_YEAR_COLOR);
        txtVenduto1.setTextColor(THIS_YEAR_COLOR);
        txtDelta1.setTextColor(THIS_YEAR_COLOR);

        lblFatturato2.setTextColor(LAST_YEAR_COLOR);
        txtFornito2.setTextColor(LAST_YEAR_COLOR);
        txtReso2.setTextColor(LAST_YEAR_COLOR);
        txtVenduto2.setTextColor(LAST_YEAR_COLOR);
        txtDelta2.setTextColor(LAST_YEAR_COLOR);

        lblFatturato4.setTextColor(LAST_YEAR_COLOR);
        txtFornito4.setTextColor(LAST_YEAR_COLOR);
        txtReso4.setTextColor(LAST_YEAR_COLOR);
        txtVenduto4.setTextColor(LAST_YEAR_COLOR);
        txtDelta4.setTextColor(LAST_YEAR_COLOR);

        chart.setDescription(null);

        //Impostazioni principali
        chart.setPinchZoom(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);

        //Disabilito scroll e zoom
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // Forcing 13 labels on a centred axis yields 12 label positions, one per bar group,
        // because centred labels sit between forced ticks.
        xAxis.setLabelCount(13, true);

        xAxis.setCenterAxisLabels(true);
        // The formatter ignores the numeric value except to detect a new pass: the chart asks for
        // labels in ascending order, so a drop in value means a fresh redraw and the month counter
        // restarts.
        xAxis.setValueFormatter(new IAxisValueFormatter()
        {
            @Override
            public String getFormattedValue(float value, AxisBase axis)
            {
                // Un valore minore del precedente indica un nuovo giro di etichette
                if (value < previousValue)
                    indexMonth = 0;

                previousValue = value;
                // The post-increment advances the month for the next label in the same pass.
                return Procedure.getMonthShortName(indexMonth++);
            }
        });

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setYOffset(0f);
        l.setYEntrySpace(0f);
        l.setTextSize(14);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(30f);
        // Only the left axis is shown; its minimum is set later by impostaGrafico to fit negative
        // bars.
        chart.getAxisRight().setEnabled(false);

        // Se customerID non vuoto
        if (!customerID.equals(""))
            creaDati();

        return view;
    }

    private void creaDati()
    {
        //Ricavo fatturato e reso mensili del cliente
        String[] select = new String[]{"Year",
                "Month",
                "Invoiced",
                "Returned"};

        String from = "StatisticsCustomerInvoiced";

        // The customer id is quoted and escaped by sqlEscapeString rather than concatenated raw.
        String where = "Customer = " + DatabaseUtils.sqlEscapeString(customerID);

        DataBaseHelper db = new DataBaseHelper(getActivity(), "customers");

        db.open();
        // No ordering is requested, so creaAdapter places each row by its Year and Month columns
        // rather than by its position.
        Cursor c = db.select(from, select, where, null, null, null);

        // moveToFirst is needed because creaAdapter's do-while reads the current row before
        // advancing.
        if (c.moveToFirst())
            creaAdapter(c);
        else
            creaAdapterVuoto();

        // creaAdapter and creaAdapterVuoto catch their own exceptions, so the cursor and database
        // are closed even when filling fails; an exception from select itself is not caught here.
        c.close();
        db.close();
    }

    private void creaAdapter(Cursor c)
    {
        try
        {
            // Every slot defaults to "0", so months with no row count as zero in totals and bars.
            String[] fornitoAnnoCorrente = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            String[] resoAnnoCorrente = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            String[] fornitoAnnoPassato = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            String[] resoAnnoPassato = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            double totFornitoAnnoCorrente = 0;
            double totFornitoAnnoPassatoAdOggi = 0;
            double totFornitoAnnoPassato = 0;
            double totResoAnnoCorrente = 0;
            double totResoAnnoPassatoAdOggi = 0;
            double totResoAnnoPassato = 0;

            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);
            int lastYear = calendar.get(Calendar.YEAR) - 1;
            // Calendar.MONTH is 0-based, matching the array indices: in March mese is 2.
            int mese = calendar.get(Calendar.MONTH);

            do
            {
                // Any row whose Year is not the current year goes into the last-year arrays, and a
                // later row for the same month overwrites an earlier one.
                if (c.getInt(c.getColumnIndex("Year")) == thisYear)
                {
                    // Month is treated as 1 to 12; a value outside that range throws
                    // ArrayIndexOutOfBoundsException, which the catch below only prints.
                    fornitoAnnoCorrente[c.getInt(c.getColumnIndex("Month")) - 1] = c.getString(c.getColumnIndex("Invoiced"));
                    resoAnnoCorrente[c.getInt(c.getColumnIndex("Month")) - 1] = c.getString(c.getColumnIndex("Returned"));
                }
                else
                {
                    fornitoAnnoPassato[c.getInt(c.getColumnIndex("Month")) - 1] = c.getString(c.getColumnIndex("Invoiced"));
                    resoAnnoPassato[c.getInt(c.getColumnIndex("Month")) - 1] = c.getString(c.getColumnIndex("Returned"));
                }
            }
            while(c.moveToNext());

            for(int i = 0; i < 12; i++)
            {
                totFornitoAnnoCorrente = totFornitoAnnoCorrente + Procedure.doubleValueOf(fornitoAnnoCorrente[i]);
                totFornitoAnnoPassato = totFornitoAnnoPassato + Procedure.doubleValueOf(fornitoAnnoPassato[i]);
                totResoAnnoCorrente = totResoAnnoCorrente + Procedure.doubleValueOf(resoAnnoCorrente[i]);
                totResoAnnoPassato = totResoAnnoPassato + Procedure.doubleValueOf(resoAnnoPassato[i]);

                // Builds last year's year-to-date totals including the whole current month: in
                // March (mese 2) indices 0, 1 and 2 are summed.
                if(i <= mese)
                {
                    totFornitoAnnoPassatoAdOggi = totFornitoAnnoPassatoAdOggi + Procedure.doubleValueOf(fornitoAnnoPassato[i]);
                    totResoAnnoPassatoAdOggi = totResoAnnoPassatoAdOggi + Procedure.doubleValueOf(resoAnnoPassato[i]);
                }
            }

            // Totals are shown before the chart is built; both read the same arrays.
            impostaTotali(thisYear, lastYear, totFornitoAnnoCorrente, totFornitoAnnoPassatoAdOggi, totFornitoAnnoPassato, totResoAnnoCorrente, totResoAnnoPassatoAdOggi, totResoAnnoPassato);
            impostaGrafico(thisYear, lastYear, fornitoAnnoCorrente, resoAnnoCorrente, fornitoAnnoPassato, resoAnnoPassato);

            lblAnno1.setText(String.valueOf(lastYear));
            lblAnno2.setText(String.valueOf(thisYear));

            // The adapter gets the month names plus the raw string arrays, not the computed
            // sub-totals.
            adapter = new DashboardFatturatoSanPaoloAdapter(getActivity(), getListaMesi(), fornitoAnnoCorrente, resoAnnoCorrente, fornitoAnnoPassato, resoAnnoPassato);
            lista.setAdapter(adapter);
        }
        catch (Exception e)
        {
            // On failure the views keep whatever was already set and nothing is shown to the user.
            e.printStackTrace();
        }
    }

    /**
     * Same output as creaAdapter with every value zero, so an unknown customer still sees labelled
     * years, an empty chart and zero totals.
     */
    private void creaAdapterVuoto()
    {
        try
        {
            String[] fornitoAnnoCorrente = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            String[] resoAnnoCorrente = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            String[] fornitoAnnoPassato = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            String[] resoAnnoPassato = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
            double totFornitoAnnoCorrente = 0;
            double totFornitoAnnoPassatoAdOggi = 0;
            double totFornitoAnnoPassato = 0;
            double totResoAnnoCorrente = 0;
            double totResoAnnoPassatoAdOggi = 0;
            double totResoAnnoPassato = 0;

            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);
            int lastYear = calendar.get(Calendar.YEAR) - 1;

            impostaTotali(thisYear, lastYear, totFornitoAnnoCorrente, totFornitoAnnoPassatoAdOggi, totFornitoAnnoPassato, totResoAnnoCorrente, totResoAnnoPassatoAdOggi, totResoAnnoPassato);
            impostaGrafico(thisYear, lastYear, fornitoAnnoCorrente, resoAnnoCorrente, fornitoAnnoPassato, resoAnnoPassato);

            lblAnno1.setText(String.valueOf(lastYear));
            lblAnno2.setText(String.valueOf(thisYear));

            adapter = new DashboardFatturatoSanPaoloAdapter(getActivity(), getListaMesi(), fornitoAnnoCorrente, resoAnnoCorrente, fornitoAnnoPassato, resoAnnoPassato);
            lista.setAdapter(adapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills four rows: row 1 is this year to date, row 2 is last year up to the same month, row 3
     * is percentage change of row 1 over row 2, and row 4 is all of last year.
     */
    private void impostaTotali(int thisYear, int lastYear, double totFornitoAnnoCorrente, double totFornitoAnnoPassatoAdOggi, double totFornitoAnnoPassato, double totResoAnnoCorrente, double totResoAnnoPassatoAdOggi, double totResoAnnoPassato)
    {
        lblFatturato1.setText(getString(R.string.Fatturato) + " " + thisYear + ":");
        lblFatturato2.setText(getString(R.string.ConfrontoFatturato) + " " + lastYear + ":");
        lblFatturato4.setText(getString(R.string.TotaleFatturato) + " " + lastYear + ":");

        txtFornito1.setText(Procedure.formatNumberDecimalAndThousand(totFornitoAnnoCorrente, true) + " €");
        txtReso1.setText(Procedure.formatNumberDecimalAndThousand(totResoAnnoCorrente, true) + " €");
        // Sold (venduto) is invoiced minus returned, so it is negative when returns exceed
        // invoicing.
        txtVenduto1.setText(Procedure.formatNumberDecimalAndThousand(totFornitoAnnoCorrente - totResoAnnoCorrente, true) + " €");
        // The delta is returns as a percentage of invoiced: 150 returned on 1200 invoiced gives
        // 12.5. With a zero denominator, Java double division gives NaN or Infinity instead of
        // throwing.
        txtDelta1.setText(Procedure.formatNumberDecimalAndThousand((100 * totResoAnnoCorrente) / totFornitoAnnoCorrente, false) + "%");

        txtFornito2.setText(Procedure.formatNumberDecimalAndThousand(totFornitoAnnoPassatoAdOggi, true) + " €");
        txtReso2.setText(Procedure.formatNumberDecimalAndThousand(totResoAnnoPassatoAdOggi, true) + " €");
        txtVenduto2.setText(Procedure.formatNumberDecimalAndThousand(totFornitoAnnoPassatoAdOggi - totResoAnnoPassatoAdOggi, true) + " €");
        txtDelta2.setText(Procedure.formatNumberDecimalAndThousand((100 * totResoAnnoPassatoAdOggi) / totFornitoAnnoPassatoAdOggi, false) +"%");

        // Growth percentage: 1200 this year against 1000 last year to date gives 100*1200/1000 -
        // 100 = 20, and a fall gives a negative value.
        txtFornito3.setText(Procedure.formatNumberDecimalAndThousand((100 * totFornitoAnnoCorrente) / totFornitoAnnoPassatoAdOggi - 100, false) + "%");
        txtReso3.setText(Procedure.formatNumberDecimalAndThousand((100 * totResoAnnoCorrente) / totResoAnnoPassatoAdOggi - 100, false) + "%");
        // Compares sold amounts, so the sign flips when last year's sold total to date is
        // negative.
        txtVenduto3.setText(Procedure.formatNumberDecimalAndThousand(( (100 * (totFornitoAnnoCorrente - totResoAnnoCorrente)) / (totFornitoAnnoPassatoAdOggi - totResoAnnoPassatoAdOggi)) - 100, false) +"%");

        txtFornito4.setText(Procedure.formatNumberDecimalAndThousand(totFornitoAnnoPassato, true) + " €");
        txtReso4.setText(Procedure.formatNumberDecimalAndThousand(totResoAnnoPassato, true) + " €");
        txtVenduto4.setText(Procedure.formatNumberDecimalAndThousand(totFornitoAnnoPassato - totResoAnnoPassato, true) + " €");
        txtDelta4.setText(Procedure.formatNumberDecimalAndThousand((100 * totResoAnnoPassato) / totFornitoAnnoPassato, false) + "%");
    }

    /**
     * Builds two bar sets of monthly sold amounts, last year first and this year second, and sizes
     * the axes so the 12 groups fill the x range.
     */
    private void impostaGrafico(int thisYear, int lastYear, String[] fornitoAnnoCorrente, String[] resoAnnoCorrente, String[] fornitoAnnoPassato, String[] resoAnnoPassato)
    {
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();
        // Starts at 0 so the left axis begins at zero unless some month is negative.
        float min = 0;
        float vendutoAnnoCorrente;
        float vendutoAnnoPassato;

        for(int i = 0; i < 12; i++)
        {
            vendutoAnnoCorrente = (Procedure.floatValueOf(fornitoAnnoCorrente[i]) - Procedure.floatValueOf(resoAnnoCorrente[i]));
            vendutoAnnoPassato = (Procedure.floatValueOf(fornitoAnnoPassato[i]) - Procedure.floatValueOf(resoAnnoPassato[i]));

            //Arrotonda i valori negativi
            if(vendutoAnnoCorrente < 0)
                vendutoAnnoCorrente = Math.round(vendutoAnnoCorrente);

            if(vendutoAnnoPassato < 0)
                vendutoAnnoPassato = Math.round(vendutoAnnoPassato);

            // The x value i is only an index; groupBars below repositions the bars, so these x
            // values are not the drawn positions.
            yVals1.add(new BarEntry(i,  vendutoAnnoPassato));
            yVals2.add(new BarEntry(i,  vendutoAnnoCorrente));

            if(vendutoAnnoCorrente < min)
                min = vendutoAnnoCorrente;

            if(vendutoAnnoPassato < min)
                min = vendutoAnnoPassato;
        }

        BarDataSet set1 = new BarDataSet(yVals1, String.valueOf(lastYear));
        set1.setColor(LAST_YEAR_COLOR);

        BarDataSet set2 = new BarDataSet(yVals2, String.valueOf(thisYear));
        set2.setColor(THIS_YEAR_COLOR);

        // Set order fixes the bar order inside each group: last year on the left, this year on the
        // right.
        BarData data = new BarData(set1, set2);

        data.setValueFormatter(new LargeValueFormatter());

        chart.getAxisLeft().setAxisMinimum(min);
        chart.setData(data);
        chart.getBarData().setBarWidth(0.2f);
        chart.getXAxis().setAxisMinimum(0);
        // Group width is 2 x (0.2 bar + 0.03 space) + 0.08 group space = 0.54, so the axis runs
        // from 0 to 6.48 and fits exactly 12 groups.
        chart.getXAxis().setAxisMaximum(chart.getBarData().getGroupWidth(0.08f, 0.03f) * 12);
        // Must follow setData and setBarWidth and use the same spacing as getGroupWidth, or groups
        // would not line up with the axis range and the centred month labels.
        chart.groupBars(0f, 0.08f, 0.03f);
        // Forces a redraw so the new data and axis bounds appear.
        chart.invalidate();
    }

    /**
     * Returns the 12 full month names for indices 0 to 11, in the same order as the monthly arrays
     * passed to the adapter.
     */
    private ArrayList<String> getListaMesi()
    {
        ArrayList<String> mesi = new ArrayList<>();

        mesi.add(Procedure.getMonthName(0));
        mesi.add(Procedure.getMonthName(1));
        mesi.add(Procedure.getMonthName(2));
        mesi.add(Procedure.getMonthName(3));
        mesi.add(Procedure.getMonthName(4));
        mesi.add(Procedure.getMonthName(5));
        mesi.add(Procedure.getMonthName(6));
        mesi.add(Procedure.getMonthName(7));
        mesi.add(Procedure.getMonthName(8));
        mesi.add(Procedure.getMonthName(9));
        mesi.add(Procedure.getMonthName(10));
        mesi.add(Procedure.getMonthName(11));

        return mesi;
    }
}
