/*
 * Fills grid cells that compare each month's net sales (supplied minus returned) for the previous
 * year and the current year. The constructor takes a month list and four string arrays, all read
 * at the same position. getView builds each cell from scratch: it computes both net values, then
 * their difference and percent change, and colours the two yearly columns apart. Cells are
 * display-only.
 */
package calvavo.sanpaolo;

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

/**
 * Adapter per celle della grid view venduto anno precedente
 */

public class DashboardFatturatoSanPaoloAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Month labels drive the cell count, so each of the four arrays must have at least as many
     * entries as this list.
     */
    private ArrayList<String> mesi;
    private String[] fornitoAnnoCorrente;
    private String[] resoAnnoCorrente;
    private String[] fornitoAnnoPassato;
    private String[] resoAnnoPassato;
    /**
     * The lighter blue marks current-year values and the darker one marks previous-year values,
     * matching columns 3 and 2.
     */
    private final int THIS_YEAR_COLOR = Color.rgb(75, 173, 208);
    private final int LAST_YEAR_COLOR = Color.rgb(1, 86, 123);

    public DashboardFatturatoSanPaoloAdapter(Context ctx, ArrayList<String> mesi,
                                             String[] fornitoAnnoCorrente, String[] resoAnnoCorrente,
                                             String[] fornitoAnnoPassato, String[] resoAnnoPassato) {
        if (ctx != null) {
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mesi = mesi;
            this.fornitoAnnoCorrente = fornitoAnnoCorrente;
            this.resoAnnoCorrente = resoAnnoCorrente;
            this.fornitoAnnoPassato = fornitoAnnoPassato;
            this.resoAnnoPassato = resoAnnoPassato;
        }

    }

    /**
     * Returning false for every position keeps the cells from being selected or clicked.
     */
    public boolean isEnabled(int pos) {
        return false;
    }

    /**
     * There is one cell per month label.
     */
    public int getCount() {
        return mesi.size();
    }

    public Object getItem(int pos) {
        return null;
    }

    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // View inflating
        View gridView = inflater.inflate(R.layout.cella_dashboard_fatturato_sanpaolo, parent, false);
        TextView mese = (TextView) gridView.findViewById(R.id.colonna1);
        mese.setText(mesi.get(position));

        // Net sales are supplied minus returned, so 1500 supplied and 300 returned give 1200.
        double venduto_anno_precedente = Procedure.doubleValueOf(fornitoAnnoPassato[position]) - Procedure.doubleValueOf(resoAnnoPassato[position]);
        double venduto_anno_corrente = Procedure.doubleValueOf(fornitoAnnoCorrente[position]) - Procedure.doubleValueOf(resoAnnoCorrente[position]);

        TextView vendutoAnnoPrecedente = (TextView) gridView.findViewById(R.id.colonna2);
        vendutoAnnoPrecedente.setText(Procedure.formatNumberDecimalAndThousand(venduto_anno_precedente, true) + " €");
        vendutoAnnoPrecedente.setTextColor(LAST_YEAR_COLOR);

        TextView vendutoAnnoCorrente = (TextView) gridView.findViewById(R.id.colonna3);
        vendutoAnnoCorrente.setText(Procedure.formatNumberDecimalAndThousand(venduto_anno_corrente, true) + " €");
        vendutoAnnoCorrente.setTextColor(THIS_YEAR_COLOR);

        TextView differenza = (TextView) gridView.findViewById(R.id.colonna4);
        // A positive value means the current year sold more than the previous one, so 1200 against
        // 1000 gives 200.
        differenza.setText(Procedure.formatNumberDecimalAndThousand(venduto_anno_corrente - venduto_anno_precedente, true) + " €");

        TextView incremento = (TextView) gridView.findViewById(R.id.colonna5);
        // Percent change relative to the previous year: 1200 * 100 / 1000 - 100 = 20, shown with
        // the formatter's false flag and a % sign.
        incremento.setText(Procedure.formatNumberDecimalAndThousand((venduto_anno_corrente * 100.0 / venduto_anno_precedente) - 100.0, false) + "%");

        return gridView;
    }
}
