/*
 * Shows one customer's invoiced amounts by month, for this year and last year, as a grouped bar
 * chart, three totals and a twelve-row table. onCreateView binds the views and sets up the chart,
 * then creaDati reads StatisticsCustomerInvoiced. With rows, creaAdapter fills two twelve-slot
 * arrays by month and computes the totals; with no rows, creaAdapterVuoto uses all-zero arrays.
 * Both paths call impostaTotali and impostaGrafico and give a DashboardFatturatoAdapter the same
 * arrays, so the chart, totals and table show the same figures. The x-axis labels depend on the
 * indexMonth and previousValue fields, which the axis formatter updates while the chart draws.
 */
package it.weblink.clienti;

import android.database.Cursor;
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

public class DashboardFatturatoFragment extends Fragment {

    private final int THIS_YEAR_COLOR = Color.rgb(75, 173, 208);  //azzurro
    private final int LAST_YEAR_COLOR = Color.rgb(1, 86, 123);    //blu scuro
    private String customerID;
    private BarChart chart;
    private TextView lblAnno1;
    private TextView lblAnno2;
    private TextView lblFatturato1;
    private TextView txtFatturato1;
    private TextView lblFatturato2;
    private TextView txtFatturato2;
    private TextView lblTotFattuato;
    private TextView txtTotFattuato;
    private ListView lista;
    private DashboardFatturatoAdapter adapter;

    /**
     * Next month index to be handed out by the x-axis formatter; it goes back to 0 whenever the
     * axis values restart.
     */
    private int indexMonth = 0;
    /**
     * Last x value the formatter received. It starts below the axis minimum of 0, so the first
     * call never triggers a reset.
     */
    private float previousValue = -1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dashboard_fatturato_fragment, container, false);

        customerID = getArguments().getString("customerID", "");

        //grafico
        chart = (BarChart) view.findViewById(R.id.chart);

        //lista con i dati in tabella
        lista = (ListView) view.findViewById(R.id.lista);

        //testi dei totali: anno attuale e anno scorso
        lblFatturato1 = (TextView) view.findViewById(R.id.lblFatturato1);
        txtFatturato1 = (TextView) view.findViewById(R.id.txtFatturato1);
        lblFatturato2 = (TextView) view.findViewById(R.id.lblFatturato2);
        txtFatturato2 = (TextView) view.findViewById(R.id.txtFatturato2);
        lblTotFattuato = (TextView) view.findViewById(R.id.lblTotFattuato);
        txtTotFattuato = (TextView) view.findViewById(R.id.txtTotFattuato);

        //anno nella colonna della lista
        lblAnno1 = (TextView) view.findViewById(R.id.lblAnno1);
        lblAnno2 = (TextView) view.findViewById(R.id.lblAnno2);


        //settings per il grafico a barre
        chart.setDescription(null);
        chart.setPinchZoom(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        // With touch off, the chart can't be zoomed or dragged.
        chart.setTouchEnabled(false);

        //settings dell'asse x
        XAxis xAxis = chart.getXAxis();
        xAxis.setLabelCount(13, true);
        xAxis.setCenterAxisLabels(true);
        // The formatter never uses the value to choose the text: it hands out month names in call
        // order. Rising values give January, February, March in turn, and a value lower than the
        // one before is taken as a new pass along the axis that starts again at January.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (value < previousValue){
                    indexMonth = 0;
                }
                previousValue = value;
                return Procedure.getMonthShortName(indexMonth++);
            }
        });

        //settings della legenda
        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setYOffset(0f);
        l.setYEntrySpace(0f);
        l.setTextSize(14);

        //settings asse y
        YAxis leftAxis = chart.getAxisLeft();
        // LargeValueFormatter shortens large amounts on the y-axis, so 1500 is shown as 1.5k.
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        // Adds extra room above the tallest bar, given as a percentage of the axis range.
        leftAxis.setSpaceTop(30f);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        //se nel bundle è presente il custom id creo i dati
        if (!customerID.equals("")) {
            creaDati();
        }

        return view;
    }

    private void creaDati() {

        // getting data from customer table
        DataBaseHelper dbHelperCustomer = new DataBaseHelper(getActivity(), "customers");
        dbHelperCustomer.open();
        String[] columns = new String[]{"Year", "Month", "Invoiced"};
        Cursor datiCursor = dbHelperCustomer.select("StatisticsCustomerInvoiced", columns, "Customer = '" + customerID.replace("'", "''") + "'", null, null, null);

        // A customer with no rows still gets a full chart and table, all at zero, through
        // creaAdapterVuoto.
        if (datiCursor.moveToFirst()) {
            creaAdapter(datiCursor);
        }else{
            creaAdapterVuoto();
        }

        datiCursor.close();
        dbHelperCustomer.close();

    }

    private void creaAdapter(Cursor datiCursor) {
        try {
            // There is one slot per month, index 0 for January. Months with no row stay "0", so
            // every later sum and bar has a value.
            String[] annoAttuale = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
            String[] annoScorso = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);
            int lastYear = calendar.get(Calendar.YEAR) - 1;
            // Calendar.MONTH is zero-based, so this is already the current month's index in the
            // arrays.
            int mese = calendar.get(Calendar.MONTH);

            //variabili per calcolare i totali
            double totAnnoCorrente = 0;
            double totAnnoPassato = 0;
            double totAnnoPassatoAdOggi = 0;

            do {
                // Rows of any year other than the current one, not only last year, land in
                // annoScorso. A later row for the same month overwrites an earlier one.
                if (datiCursor.getInt(datiCursor.getColumnIndex("Year")) == thisYear) {
                    // Month is 1-based in the table, hence the -1. A month outside 1 to 12 throws,
                    // and the catch then skips the totals, chart and table.
                    annoAttuale[datiCursor.getInt(datiCursor.getColumnIndex("Month")) - 1] = datiCursor.getString(datiCursor.getColumnIndex("Invoiced"));
                } else {
                    annoScorso[datiCursor.getInt(datiCursor.getColumnIndex("Month")) - 1] = datiCursor.getString(datiCursor.getColumnIndex("Invoiced"));
                }
            } while (datiCursor.moveToNext());

            //calcolo il totale sia per l'anno corrente, sia per quello precedente
            for (int i = 0; i < 12; i++) {
                totAnnoCorrente += Procedure.doubleValueOf(annoAttuale[i]);
                totAnnoPassato += Procedure.doubleValueOf(annoScorso[i]);

                //serve per confrontare con l'anno scorso fino al mese corrente
                if (i <= mese) totAnnoPassatoAdOggi += Procedure.doubleValueOf(annoScorso[i]);
            }

            //imposto i testi dei totali, che stanno sopra al grafico
            impostaTotali(thisYear, lastYear, totAnnoCorrente, totAnnoPassato, totAnnoPassatoAdOggi);

            //creazione del grafico
            impostaGrafico(thisYear, lastYear, annoAttuale, annoScorso);

            //creazione della lista con i dati in tabella
            lblAnno1.setText(String.valueOf(lastYear));
            lblAnno2.setText(String.valueOf(thisYear));
            // The table gets the same arrays the chart used, with last year first to match
            // lblAnno1.
            adapter = new DashboardFatturatoAdapter(getActivity(), getListaMesi(), annoScorso, annoAttuale);
            lista.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Produces the same output as creaAdapter with every month at zero, so an empty result still
     * shows both years.
     */
    private void creaAdapterVuoto() {
        try {
            String[] annoAttuale = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
            String[] annoScorso = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);
            int lastYear = calendar.get(Calendar.YEAR) - 1;

            //variabili per calcolare i totali
            double totAnnoCorrente = 0;
            double totAnnoPassato = 0;
            double totAnnoPassatoAdOggi = 0;

            //imposto i testi dei totali, che stanno sopra al grafico
            impostaTotali(thisYear, lastYear, totAnnoCorrente, totAnnoPassato, totAnnoPassatoAdOggi);

            //creazione del grafico
            impostaGrafico(thisYear, lastYear, annoAttuale, annoScorso);

            //creazione della lista con i dati in tabella
            lblAnno1.setText(String.valueOf(lastYear));
            lblAnno2.setText(String.valueOf(thisYear));
            adapter = new DashboardFatturatoAdapter(getActivity(), getListaMesi(), annoScorso, annoAttuale);
            lista.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void impostaTotali(int thisYear, int lastYear, double totAnnoCorrente, double totAnnoPassato, double totAnnoPassatoAdOggi) {
        //setto le label col titolo
        lblFatturato1.setText(getString(R.string.Fatturato) + " " + thisYear + ":");
        lblFatturato2.setText(getString(R.string.ConfrontoFatturato) + " " + lastYear + ":");
        lblTotFattuato.setText(getString(R.string.TotaleFatturato) + " " + lastYear + ":");

        //setto le label col valore
        txtFatturato1.setText(Procedure.formatNumberDecimalAndThousand(totAnnoCorrente, true) + " \u20ac");
        txtFatturato2.setText(Procedure.formatNumberDecimalAndThousand(totAnnoPassatoAdOggi, true) + " \u20ac");
        txtTotFattuato.setText(Procedure.formatNumberDecimalAndThousand(totAnnoPassato, true) + " \u20ac");

        //colorazione dei testi
        lblFatturato1.setTextColor(THIS_YEAR_COLOR);
        lblFatturato2.setTextColor(LAST_YEAR_COLOR);
        lblTotFattuato.setTextColor(LAST_YEAR_COLOR);
        txtFatturato1.setTextColor(THIS_YEAR_COLOR);
        txtFatturato2.setTextColor(LAST_YEAR_COLOR);
        txtTotFattuato.setTextColor(LAST_YEAR_COLOR);
    }

    private void impostaGrafico(int thisYear, int lastYear, String[] annoAttuale, String[] annoScorso) {

        //variabili per i dati da immettere nel grafico
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();

        //variabile per settare il valore minimo dell'asse y, se ci sono valori negativi
        float min = 0;

        //ciclo per ognuno dei 12 mesi
        for (int i = 0; i < 12; i++) {

            float vendutoAnnoCorrente = Procedure.floatValueOf(annoAttuale[i]);
            float vendutoAnnoPassato = Procedure.floatValueOf(annoScorso[i]);

            // forzo il fatturato negativo a valore intero
            if (vendutoAnnoCorrente < 0) vendutoAnnoCorrente = Math.round(vendutoAnnoCorrente);
            if (vendutoAnnoPassato < 0) vendutoAnnoPassato = Math.round(vendutoAnnoPassato);

            // yVals1 holds last year and becomes the first data set, so in each month group the
            // last-year bar comes before the current-year bar.
            yVals1.add(new BarEntry(i, vendutoAnnoPassato));
            yVals2.add(new BarEntry(i, vendutoAnnoCorrente));

            //se il valore attuale è più piccolo del minimo, attribuisco il minimo a quel valore
            if (vendutoAnnoCorrente < min) min = vendutoAnnoCorrente;
            if (vendutoAnnoPassato < min) min = vendutoAnnoPassato;
        }

        BarDataSet set1 = new BarDataSet(yVals1, String.valueOf(lastYear));
        set1.setColor(LAST_YEAR_COLOR);
        BarDataSet set2 = new BarDataSet(yVals2, String.valueOf(thisYear));
        set2.setColor(THIS_YEAR_COLOR);

        BarData data = new BarData(set1, set2);
        data.setValueFormatter(new LargeValueFormatter());
        // min stays 0 unless some month is negative; in that case the y-axis starts at the lowest
        // value so that negative bars are visible.
        chart.getAxisLeft().setAxisMinimum(min);
        chart.setData(data);

        // The bar width must be set before getGroupWidth, which works out each group as 2 × (0.2 +
        // 0.03) + 0.08 = 0.54. Twelve groups then give an x-axis from 0 to 6.48.
        chart.getBarData().setBarWidth(0.2f);
        chart.getXAxis().setAxisMinimum(0);
        chart.getXAxis().setAxisMaximum(0 + chart.getBarData().getGroupWidth(0.08f, 0.03f) * 12);
        // groupBars places the two sets side by side from x 0, with the same spacings used for the
        // axis maximum, so the twelve groups fill the axis exactly.
        chart.groupBars(0, 0.08f, 0.03f);
        chart.invalidate();
    }

    /**
     * Returns twelve month names in index order 0 to 11, matching the array slots and so the table
     * rows.
     */
    private ArrayList<String> getListaMesi() {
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
