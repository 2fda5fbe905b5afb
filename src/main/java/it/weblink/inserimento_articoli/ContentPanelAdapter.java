/*
 * Shows a list of articles as JSON rows copied from a cursor, drawing each row as a main line and,
 * for the one selected row, a detail line directly below it. Each row is filled on its first draw,
 * either from a matching cart line in the orders database or from the customer's defaults. Every
 * edit (quantity, discounts, note, price list, gift, deposit quantity) is written into the row
 * JSON, reruns the DiscountCalculator where price is affected, and refreshes the list. The
 * selected index and the null marker after it are shared state: all dialogs and picker callbacks
 * write to datasource.get(selected), so a row must be selected when they fire. Cart additions go
 * through AddToCartManager, using the database helper opened in the constructor.
 */
package it.weblink.inserimento_articoli;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.picker.TextPickerFragment;
import it.weblink.picker.TextPickerListener;
import it.weblink.sconti.DiscountCalculator;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import melnorio.nestedlistview.NestedListView;

import model.content_panel.ModelListini;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextPickerListener so that quantities typed into a TextPickerFragment come back
 * through textPickerSetText, with a tag that names the field being edited.
 */
public class ContentPanelAdapter extends BaseAdapter implements TextPickerListener {
	/**
	 * The three colours applied to the code text, one for each of the Semaforo values V, G and R.
	 */
	private final String colorSemaforoVerde = "#FF237126";
	private final String colorSemaforoGiallo = "#FFD2AA0A";
	private final String colorSemaforoRosso = "#FFFF0002";
	/**
	 * Holds one JSONObject per cursor row, keyed by column name, plus at most one null entry
	 * placed right after the selected row. ListView positions index this list directly, so the
	 * null entry takes up a position of its own.
	 */
	private ArrayList<JSONObject> datasource;
    private LayoutInflater inflater;
    private DataBaseHelper dbOrdini;
    private Context ctx;
    /**
     * Any row whose Code equals this value gets a highlighted background, whether or not it is
     * selected.
     */
    private String codeSelected;
    /**
     * Index in datasource of the selected row, or -1 when no row is selected; the null detail
     * entry always sits at selected + 1.
     */
    private int selected = -1;
    /**
     * cancelListinoSpinnerSelect swallows the first onItemSelected callback after the spinner is
     * built, so the preselection itself does not mark the row as modified. fromPDF makes a cart
     * addition finish the activity when only one article is listed.
     */
    private boolean cancelListinoSpinnerSelect = true, fromPDF;

    /**
     * Reads the whole cursor up front and does not close it, so the caller keeps ownership of it.
     * Every column is read with getString, so numeric values are stored as strings and later
     * parsed with Procedure.doubleValueOf. With a null context no field is set.
     */
    public ContentPanelAdapter(Context context, Cursor cursor, String codeSelected) {
        if (context != null){
            inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            datasource = new ArrayList<JSONObject>();
            ctx = context;
            this.codeSelected = codeSelected;
            // The helper stays open for the adapter's lifetime; seGiaACarrello queries it and
            // AddToCartManager receives it.
            dbOrdini = new DataBaseHelper(context, "Ordini.sqlite");
            dbOrdini.open();
            // An empty cursor fails moveToFirst, which leaves datasource empty and nothing
            // selected.
            if (cursor.moveToFirst()){
                do{
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i ++){
                        // A column that fails to copy is only logged, so the row is kept without
                        // that key.
                        try{
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    datasource.add(row);
                }while(cursor.moveToNext());
                // When there is a single article it is selected from the start: the null marker
                // goes to index 1 and selected becomes 0, so its detail line is shown at once.
                if (datasource.size() == 1){
                    datasource.add(null);
                    selected = 0;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return datasource.size();
    }

    /**
     * Counts article rows without the null marker. For example, three articles with one selected
     * give size 4 and a result of 3.
     */
    private int getRealCount(){
        return selected == -1 ? datasource.size() : datasource.size() - 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Only the null detail entry is disabled, so tapping a detail line does not go through the
     * list's selection handling.
     */
    @Override
    public boolean isEnabled(int position) {
        return datasource.get(position) != null;
    }

    public void setFromPDF(boolean fromPDF) {
        this.fromPDF = fromPDF;
    }

    // The selected row is followed by a null entry that renders its detail line
    public void setSelected(int i){
        // i is a list position that includes the current marker. With selected 2 (marker at 3),
        // tapping position 5 gives selected 4, because removing the marker shifts that article
        // from 5 to 4. Tapping position 1 gives selected 1. Tapping 2 again clears the selection.
        int oldSelected = selected;
        if (selected == -1){
            selected = i;
        } else if (selected == i){
            selected = -1;
        }else if (i < selected){
            selected = i;
        }else if (i > selected){
            selected = i - 1;
        }
        // The old marker has to be removed before the new one is inserted; the i - 1 adjustment
        // above relies on that removal.
        if (oldSelected >= 0)
            datasource.remove(oldSelected + 1);
        if (selected >= 0)
            datasource.add(selected + 1, null);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        // Null entries become the detail line and all others the main line. A JSON error is only
        // logged, and the view returned is then null.
        View v = null;
        try{
            v = datasource.get(i) != null ? cellaFirstLine(i, viewGroup) : cellaSecondLine(i, viewGroup);
        }catch (Exception e){
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Calls getInfoForArticle first so that Qty, the discounts, TotalPriceDisc and Modified exist
     * before the lookups below read them.
     */
    private View cellaFirstLine(int i, final ViewGroup viewGroup) throws JSONException{
        View v = inflater.inflate(R.layout.cella_contentpanel, viewGroup, false);
        final JSONObject dati = datasource.get(i);
        getInfoForArticle(dati);
        // The codeSelected highlight takes priority over the selected-row colour.
        if (dati.getString("Code").equals(codeSelected))
            v.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.holo_orange_light));
        else if (selected == i)
            v.setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_article_selected));
        else
            v.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.transparent));
        TextView txtCode = (TextView)v.findViewById(R.id.txtCode);
        TextView txtDescription = (TextView)v.findViewById(R.id.txtDescription);
        TextView txtPrice = (TextView)v.findViewById(R.id.txtPrice);
        TextView txtTot = (TextView)v.findViewById(R.id.txtTot);
        txtCode.setText(dati.getString("Code"));
        txtDescription.setText(dati.getString("Description"));
        txtPrice.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Price")), true));
        txtTot.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("TotalPriceDisc")), true));
        // The capitalised "Semaforo" key is checked first and "semaforo" is the fallback. Any
        // value other than V, G or R leaves the layout's default text colour.
        String sem = null;
        if (dati.isNull("Semaforo")){
            if (!dati.isNull("semaforo"))
                sem = dati.getString("semaforo");
        }else
            sem = dati.getString("Semaforo");
        if (sem != null){
            if (sem.equals("V"))
                txtCode.setTextColor(Color.parseColor(colorSemaforoVerde));
            else if (sem.equals("G"))
                txtCode.setTextColor(Color.parseColor(colorSemaforoGiallo));
            else if (sem.equals("R"))
                txtCode.setTextColor(Color.parseColor(colorSemaforoRosso));
        }
        CheckBox cb = (CheckBox)v.findViewById(R.id.checkQS);
        // The checked state lives in the row JSON rather than in the recycled view, because each
        // getView inflates a new view; aggiungiSelezionatiAlCarrello reads it back.
        cb.setChecked(dati.has("Checked") ? dati.getBoolean("Checked") : false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    dati.put("Checked", isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageView btnAddCart = (ImageView)v.findViewById(R.id.btnAddCart);
        // Modified is false only when the row was loaded unchanged from a cart line, and that
        // state shows cart_checked; an edited or new row shows cart_empty.
        btnAddCart.setImageResource(dati.getBoolean("Modified") ? R.drawable.cart_empty : R.drawable.cart_checked);
        btnAddCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddToCartManager.addToCartProduct(ctx, dati, dbOrdini);
                // When the list was opened from a PDF and only one article is listed, adding it
                // closes the activity; otherwise the list is redrawn so the icon updates.
                if (fromPDF && getRealCount() == 1 && ctx instanceof ContentPanelActivity)
                    ((ContentPanelActivity)ctx).finish();
                else
                    notifyDataSetChanged();
            }
        });

        // A row whose StatoArticolo is "Bloccato", or a customer whose BLOCKED is "2", hides the
        // checkbox and the cart button. The quantity controls below are still wired up.
        if ((dati.has("StatoArticolo") && dati.getString("StatoArticolo").equals("Bloccato")) || SelectedCustomerInfo.BLOCKED.equals("2")){
            cb.setVisibility(View.INVISIBLE);
            btnAddCart.setVisibility(View.INVISIBLE);
        }

        EditText edtQty = (EditText)v.findViewById(R.id.edtQty);
        edtQty.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Qty")), false));
        // The quantity field and the +/- buttons are active only on the selected row.
        edtQty.setEnabled(selected == i);
        edtQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modificaQuantita();
            }
        });
        ImageView btnMeno = (ImageView)v.findViewById(R.id.btnMeno);
        ImageView btnPiu = (ImageView)v.findViewById(R.id.btnPiu);
        btnMeno.setVisibility(selected == i ? View.VISIBLE : View.INVISIBLE);
        btnPiu.setVisibility(selected == i ? View.VISIBLE : View.INVISIBLE);
        btnMeno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The total must be recomputed from the new Qty before the redraw, or the row
                // would show the old discounted total.
                addRemove("-", dati);
                calcolaTotale(dati);
                notifyDataSetChanged();
            }
        });
        btnPiu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRemove("+", dati);
                calcolaTotale(dati);
                notifyDataSetChanged();
            }
        });
        return v;
    }

    /**
     * Reads the article one position above, which is the selected row, because this line is drawn
     * only for the null marker.
     */
    private View cellaSecondLine(int i, final ViewGroup viewGroup) throws JSONException{
        final View v = inflater.inflate(R.layout.cella_contentpanel_secondline, viewGroup, false);
        final JSONObject dati = datasource.get(i - 1);
        TextView lblMessaggioErrore = (TextView)v.findViewById(R.id.lblMessaggioErrore);
        // A message is shown only for "Bloccato" and "Prenotabile"; any other state, or no state,
        // hides the label.
        if (dati.has("StatoArticolo")){
            lblMessaggioErrore.setVisibility(View.VISIBLE);
            if (dati.getString("StatoArticolo").equals("Bloccato"))
                lblMessaggioErrore.setText(ctx.getString(R.string.ArticoloNonAcquistabile));
            else if (dati.getString("StatoArticolo").equals("Prenotabile"))
                lblMessaggioErrore.setText(ctx.getString(R.string.ArticoloPrenotabile));
            else
                lblMessaggioErrore.setVisibility(View.GONE);
        }else
            lblMessaggioErrore.setVisibility(View.GONE);
        // The note is captured when the view is drawn, and the note dialog starts from that text.
        final String nota = dati.getString("Note");
        TextView txt = (TextView)v.findViewById(R.id.edtNote);
        txt.setText(nota);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modificaNote(nota);
            }
        });

        // Reset for each draw, so the first callback triggered by the setSelection below is
        // ignored rather than treated as a user choice.
        cancelListinoSpinnerSelect = true;

        if (ctx.getResources().getBoolean(R.bool.canSelectPriceList)){
            final ListiniAdapter listiniAdapter = new ListiniAdapter(ctx, ModelListini.creaDatiListini(ctx, SelectedCustomerInfo.CUSTOMERID, dati.has("Code") ? dati.getString("Code") : dati.getString("ProductId")));
            final Spinner spinnerListini = (Spinner)v.findViewById(R.id.spinnerListini);
            spinnerListini.setAdapter(listiniAdapter);
            // Preselects the spinner entry that matches both the row's current PriceListId and its
            // Price.
            spinnerListini.setSelection(listiniAdapter.getItemPosition(datasource.get(selected).getString("PriceListId"), datasource.get(selected).getString("Price")));
            spinnerListini.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // A real choice copies that list's id and price into the row, marks it
                    // modified and recomputes the total before redrawing.
                    if (cancelListinoSpinnerSelect)
                        cancelListinoSpinnerSelect = false;
                    else{
                        try{
                            datasource.get(selected).put("PriceListId", listiniAdapter.getPriceListId(position));
                            datasource.get(selected).put("Price", listiniAdapter.getPrice(position));
                            datasource.get(selected).put("Modified", true);
                            calcolaTotale(datasource.get(selected));
                            notifyDataSetChanged();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }else{
            v.findViewById(R.id.containerListini).setVisibility(View.GONE);
        }

        // The Canale, Canvass and Pallet values are read-only and come from the fields
        // calcolaTotale writes; the Cliente field shows Discount1 without an edit handler.
        if (ctx.getResources().getBoolean(R.bool.seScontoCanale)){
            TextView txtSconto = (TextView)v.findViewById(R.id.txtScontoCanale);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("CanaleDiscount")), false));
        }else{
            v.findViewById(R.id.layoutScontoCanale).setVisibility(View.GONE);
        }
        if (ctx.getResources().getBoolean(R.bool.seScontoCanvass)){
            TextView txtSconto = (TextView)v.findViewById(R.id.txtScontoCanvass);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("CanvassDiscount")), false));
        }else{
            v.findViewById(R.id.layoutScontoCanvass).setVisibility(View.GONE);
        }
        if (ctx.getResources().getBoolean(R.bool.seScontoCliente)){
            TextView txtSconto = (TextView)v.findViewById(R.id.txtScontoCliente);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount1")), false));
        }else{
            v.findViewById(R.id.layoutScontoCliente).setVisibility(View.GONE);
        }

        // An integer flag of 0 shows the discount field. Tapping it opens modificaSconto with the
        // row key to overwrite.
        if (ctx.getResources().getInteger(R.integer.sconto1_invisibile) == 0){
            TextView txtSconto = (TextView)v.findViewById(R.id.txtScontoCliente1);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount1")), false));
            txtSconto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modificaSconto("Discount1");
                }
            });
        }else{
            v.findViewById(R.id.layoutScontoCliente1).setVisibility(View.GONE);
        }
        if (ctx.getResources().getInteger(R.integer.sconto2_invisibile) == 0){
            TextView txtSconto = (TextView)v.findViewById(R.id.txtScontoCliente2);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount2")), false));
            txtSconto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modificaSconto("Discount2");
                }
            });
        }else{
            v.findViewById(R.id.layoutScontoCliente2).setVisibility(View.GONE);
        }
        if (ctx.getResources().getInteger(R.integer.sconto3_invisibile) == 0){
            TextView txtSconto = (TextView)v.findViewById(R.id.txtScontoCliente3);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount3")), false));
            txtSconto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modificaSconto("Discount3");
                }
            });
        }else{
            v.findViewById(R.id.layoutScontoCliente3).setVisibility(View.GONE);
        }
        // The promo discount is shown and can be edited in the same way, stored under
        // DiscountPromo.
        if (ctx.getResources().getBoolean(R.bool.seScontoPromo)) {
            TextView txtSconto = (EditText)v.findViewById(R.id.txtScontoPromo);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("DiscountPromo")), false));
            txtSconto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modificaSconto("DiscountPromo");
                }
            });
        }else{
            v.findViewById(R.id.layoutScontoPromo).setVisibility(View.GONE);
        }
        if (ctx.getResources().getBoolean(R.bool.seScontoPallet)){
            TextView txtSconto = (TextView)v.findViewById(R.id.txtScontoPallet);
            txtSconto.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("PalletDiscount")), false));
        }else{
            v.findViewById(R.id.layoutScontoPallet).setVisibility(View.GONE);
        }

        // Stock is listed for the article's Code, falling back to ProductId when the row has no
        // Code, the same rule used for the price lists.
        NestedListView listaGiacenze = (NestedListView)v.findViewById(R.id.listaGiacenze);
        listaGiacenze.setAdapter(new GiacenzeAdapter(ctx, dati.has("Code") ? dati.getString("Code") : dati.getString("ProductId")));

        // The gift section is hidden for the return and deposit cart types and shown for all
        // others.
        if (SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_reso_id)) || SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_conto_deposito_id))){
            v.findViewById(R.id.giftsContainer).setVisibility(View.GONE);
        }else{
            v.findViewById(R.id.giftsContainer).setVisibility(View.VISIBLE);
            NestedListView listaOmaggi = (NestedListView)v.findViewById(R.id.listaOmaggi);
            final OmaggiAdapter adapter = new OmaggiAdapter(ctx, dati.getString("GiftId"), dati.getString("QtyGift"));
            listaOmaggi.setAdapter(adapter);
            listaOmaggi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try{
                        // Tapping the gift already on the row clears it. Any other gift opens a
                        // quantity picker tagged "qtyGift-" plus its code, and textPickerSetText
                        // stores the result. Both branches mark the row modified straight away,
                        // before the picker answers.
                        if (datasource.get(selected).getString("GiftId").equals(adapter.getCode(i))){
                            datasource.get(selected).put("GiftId", "");
                            datasource.get(selected).put("QtyGift", "0");
                        }else{
                            DialogFragment newFragment = new TextPickerFragment(ctx, inflater, R.string.enter_qty, TextPickerFragment.Type.DECIMAL_NUMBER, null, ContentPanelAdapter.this, "qtyGift-" + adapter.getCode(i));
                            newFragment.show(((AppCompatActivity) ctx).getSupportFragmentManager(), null);
                        }
                        datasource.get(selected).put("Modified", true);
                        notifyDataSetChanged();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        // The deposit section needs the contoDeposito flag and a cart type that is neither return
        // nor deposit.
        if (ctx.getResources().getBoolean(R.bool.contoDeposito) && !SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_reso_id)) && !SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_conto_deposito_id))){
            v.findViewById(R.id.layoutContoDeposito).setVisibility(View.VISIBLE);
            TextView txtQtyTotalContoDeposito = (TextView)v.findViewById(R.id.txtQtyTotalContoDeposito);
            // getDouble accepts the string Qty, because JSONObject converts numeric strings.
            txtQtyTotalContoDeposito.setText(Procedure.formatNumberDecimalAndThousand(datasource.get(selected).getDouble("Qty"), false));
            EditText edtContoDeposito = (EditText)v.findViewById(R.id.edtContoDeposito);
            // A row without QtyContoDeposito shows "0".
            edtContoDeposito.setText(datasource.get(selected).has("QtyContoDeposito") ? Procedure.formatNumberDecimalAndThousand(datasource.get(selected).getDouble("QtyContoDeposito"), false) : "0");
            edtContoDeposito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = new TextPickerFragment(ctx, inflater, R.string.enter_qty, TextPickerFragment.Type.DECIMAL_NUMBER, null, ContentPanelAdapter.this, "edtContoDeposito");
                    newFragment.show(((AppCompatActivity)ctx).getSupportFragmentManager(), null);
                }
            });
        }else{
            v.findViewById(R.id.layoutContoDeposito).setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Runs its fill only while the row lacks Qty, so it fills a row once; later draws keep
     * whatever the user edited. Any failure is logged and leaves the row partly filled.
     */
    private void getInfoForArticle(JSONObject row){
        try{
            if (!row.has("Qty")){
                Cursor carrello = seGiaACarrello(row);
                if (carrello != null){
                    // Copies the saved cart line over the row's values and sets Modified to false,
                    // because the row now matches what is stored.
                    row.put("id", carrello.getString(carrello.getColumnIndex("id")));
                    row.put("Qty", carrello.getString(carrello.getColumnIndex("Qty")));
                    row.put("DiscountPromo", carrello.getString(carrello.getColumnIndex("DiscountPromo")));
                    row.put("Discount1", carrello.getString(carrello.getColumnIndex("Discount1")));
                    row.put("Discount2", carrello.getString(carrello.getColumnIndex("Discount2")));
                    row.put("Discount3", carrello.getString(carrello.getColumnIndex("Discount3")));
                    row.put("Note", carrello.getString(carrello.getColumnIndex("Note")));
                    row.put("NoteType", carrello.getString(carrello.getColumnIndex("NoteType")));
                    row.put("GiftId", carrello.getString(carrello.getColumnIndex("GiftId")));
                    row.put("Reso", carrello.getString(carrello.getColumnIndex("Reso")));
                    row.put("CessionDate", carrello.getString(carrello.getColumnIndex("CessionDate")));
                    row.put("TotalPriceDisc", carrello.getString(carrello.getColumnIndex("TotalPriceDisc")));
                    row.put("Reservation", carrello.getString(carrello.getColumnIndex("Reservation")));
                    row.put("Price", carrello.getString(carrello.getColumnIndex("Price")));
                    row.put("PriceListId", carrello.getString(carrello.getColumnIndex("PriceListId")));
                    row.put("QtyGift", carrello.getString(carrello.getColumnIndex("QtyGift")));
                    row.put("QtyContoDeposito", carrello.getString(carrello.getColumnIndex("QtyContoDeposito")));
                    row.put("Modified", false);
                    // The cart cursor is closed here, since seGiaACarrello hands ownership to its
                    // caller.
                    carrello.close();
                    calcolaTotale(row);
                }else{
                    // No cart line exists, so the defaults are used: Qty from MinQty, the
                    // customer's three discounts, an empty note with type "D", and Reservation "1"
                    // only for "Prenotabile". Modified is true, marking the row as not yet in the
                    // cart.
                    row.put("Qty", row.getString("MinQty"));
                    row.put("DiscountPromo", "0");
                    row.put("Discount1", SelectedCustomerInfo.DISCOUNT1);
                    row.put("Discount2", SelectedCustomerInfo.DISCOUNT2);
                    row.put("Discount3", SelectedCustomerInfo.DISCOUNT3);
                    row.put("Note", "");
                    row.put("NoteType", "D");
                    row.put("GiftId", "");
                    row.put("Reso", "");
                    row.put("CessionDate", "");
                    row.put("TotalPriceDisc", "0");
                    row.put("Reservation", row.has("StatoArticolo") ? (row.getString("StatoArticolo").equals("Prenotabile") ? "1" : "0") : "0");
                    row.put("QtyGift", "0");
                    row.put("QtyContoDeposito", "0");
                    row.put("Modified", true);
                    calcolaTotale(row);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(Object value){
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns a cursor on the first matching cart detail, or null. The header is matched on
     * customer, price list, category, currency (EUR when the row has no CurrencyId) and cart type.
     * The detail is matched on that order, the product, empty colour and size, and an empty Reso.
     */
    private Cursor seGiaACarrello(JSONObject product) throws JSONException{
        String valuta;
        if (product.has("CurrencyId"))
            valuta = product.getString("CurrencyId");
        else
            valuta = "EUR";
        String headerCondition = "CustomerId = '" + escapeSql(SelectedCustomerInfo.CUSTOMERID) + "' AND PriceListId = '" + escapeSql(SelectedCustomerInfo.PRICE_LIST)
                + "' AND CategoryId = '" + escapeSql(SelectedCustomerInfo.CATEGORYID) + "' AND CurrencyId = '" + escapeSql(valuta)
                + "' AND CartType = '" + escapeSql(SelectedCustomerInfo.CART_TYPE) + "'";
        // Only the first matching header's OrderId is used.
        Cursor orders = dbOrdini.select("TestataCarrello", new String[]{"OrderId"}, headerCondition, null, null, null);
        Cursor details = null;
        if (orders.moveToFirst()){
            String orderId = orders.getString(0);
            String codColore = "";
            String codTaglia = "";
            String condition = "OrderId = '" + escapeSql(orderId) + "' AND ProductId = '" + escapeSql(product.has("Code") ? product.getString("Code") : product.getString("ProductId"))
                    + "' AND ColorId = '" + codColore + "' AND SizeId = '" + codTaglia
                    + "' AND Reso = ''";
            details = dbOrdini.select("DettaglioCarrello", new String[]{"*"}, condition, null, null, null);
            // An empty detail result is closed and turned into null, so callers only need a null
            // check.
            if (!details.moveToFirst()) {
                details.close();
                details = null;
            }
        }
        // The header cursor is closed on every path, while a non-null details cursor is left open
        // for the caller to close.
        orders.close();
        return details;
    }
    
    /**
     * Opens a numeric dialog whose OK button writes the new quantity to the selected row,
     * recomputes the total and redraws.
     */
    private void modificaQuantita(){
        final EditText input = new EditText(ctx);
        input.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(ctx)
                .setMessage(ctx.getString(R.string.enter_qty))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try{
                            double qty = Procedure.doubleValueOf(input.getText().toString().trim());
                            // In multiplier mode the value is rounded down to a multiple of
                            // MinQty, with MinQty as the floor. With MinQty 6, input 14 leaves a
                            // remainder of 2 and becomes 12; input 4 becomes 0 and is raised to 6.
                            // Otherwise the floor is 1.
                            if (ctx.getResources().getBoolean(R.bool.useQtaMinAsMultiplier)){
                                double minQty = Procedure.doubleValueOf(datasource.get(selected).getString("MinQty"));
                                double resto = qty % minQty;
                                if (resto > 0)
                                    qty = qty - resto;
                                if (qty < minQty)
                                    qty = minQty;
                            }else{
                                if (qty < 1)
                                    qty = 1;
                            }
                            // The deposit quantity is capped at the new Qty. For example, lowering
                            // Qty to 5 with a deposit of 8 sets the deposit to 5.
                            double qtyDep = Procedure.doubleValueOf(datasource.get(selected).optString("QtyContoDeposito", "0"));
                            if (qtyDep > qty)
                                qtyDep = qty;
                            datasource.get(selected).put("Qty", String.valueOf(qty));
                            datasource.get(selected).put("QtyContoDeposito", String.valueOf(qtyDep));
                            datasource.get(selected).put("Modified", true);
                            calcolaTotale(datasource.get(selected));
                            notifyDataSetChanged();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        // The margins are set after show() because the input only has FrameLayout params once the
        // dialog has attached it to its container.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
        params.setMargins(Procedure.DPtoPX(ctx, 20), Procedure.DPtoPX(ctx, 10), Procedure.DPtoPX(ctx, 30), Procedure.DPtoPX(ctx, 10));
        input.setLayoutParams(params);
    }
    
    /**
     * Steps Qty by MinQty in multiplier mode, or by 1 otherwise, never going below that floor.
     * With MinQty 6 and Qty 6, "-" gives 0, which is raised back to 6. It returns the new
     * quantity, or 0 after a logged error.
     */
    private double addRemove(String type, JSONObject row){
        try{
            double quantita = Procedure.doubleValueOf(row.getString("Qty"));
            double minQty = Procedure.doubleValueOf(row.getString("MinQty"));
            if (ctx.getResources().getBoolean(R.bool.useQtaMinAsMultiplier)){
                quantita = type.equals("+") ? quantita + minQty : quantita - minQty;
                if (quantita < minQty)
                    quantita = minQty;
            }else{
                quantita = type.equals("+") ? quantita + 1 : quantita - 1;
                if (quantita < 1)
                    quantita = 1;
            }
            // As in the dialog, the deposit quantity is capped so it never exceeds the new Qty.
            double qtyDep = Procedure.doubleValueOf(row.optString("QtyContoDeposito", "0"));
            if (qtyDep > quantita)
                qtyDep = quantita;
            row.put("Qty", String.valueOf(quantita));
            row.put("QtyContoDeposito", String.valueOf(qtyDep));
            row.put("Modified", true);
            return quantita;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * discountField is the row key to overwrite. The entered value is clamped to the range 0–100,
     * so 120 is stored as "100.0" and -5 as "0.0".
     */
    private void modificaSconto(final String discountField){
        final EditText input = new EditText(ctx);
        input.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(ctx)
                .setMessage(ctx.getString(R.string.enter_discount))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try{
                            double sconto = Procedure.doubleValueOf(input.getText().toString().trim());
                            if (sconto < 0)
                                sconto = 0;
                            if (sconto > 100)
                                sconto = 100;
                            datasource.get(selected).put(discountField, String.valueOf(sconto));
                            datasource.get(selected).put("Modified", true);
                            calcolaTotale(datasource.get(selected));
                            notifyDataSetChanged();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
        params.setMargins(Procedure.DPtoPX(ctx, 20), Procedure.DPtoPX(ctx, 10), Procedure.DPtoPX(ctx, 30), Procedure.DPtoPX(ctx, 10));
        input.setLayoutParams(params);
    }
    
    /**
     * Trims the entered note and stores it on the selected row. No total is recomputed because the
     * note does not affect the price.
     */
    private void modificaNote(String startText){
        final EditText input = new EditText(ctx);
        input.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
        input.setText(startText);
        input.setSingleLine(true);
        new AlertDialog.Builder(ctx)
                .setMessage(ctx.getString(R.string.enter_notes))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try{
                            String note = input.getText().toString().trim();
                            datasource.get(selected).put("Note", note);
                            datasource.get(selected).put("Modified", true);
                            notifyDataSetChanged();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
        params.setMargins(Procedure.DPtoPX(ctx, 20), Procedure.DPtoPX(ctx, 10), Procedure.DPtoPX(ctx, 30), Procedure.DPtoPX(ctx, 10));
        input.setLayoutParams(params);
    }

    /**
     * Builds SL-prefixed parameters from the row and the selected customer, then writes back the
     * discounted total and the channel, canvass and pallet discounts along with their next
     * thresholds, all as strings. A missing key throws while the parameters are built, before the
     * row is touched, and the error is only logged.
     */
    public void calcolaTotale(JSONObject row){
        try {
            JSONObject params = new JSONObject();
            // Passing Qty through doubleValueOf normalises it, so "3" is sent as "3.0".
            params.put("SLQty", String.valueOf(Procedure.doubleValueOf(row.getString("Qty"))));
            params.put("SLPrice", row.getString("Price"));
            params.put("SLPromoDiscount", row.has("DiscountPromo") ? row.getString("DiscountPromo") : "0");
            // Reads only Code, with no ProductId fallback, so a row without Code fails here.
            params.put("SLProductId", row.getString("Code"));
            params.put("SLDiscount1", row.getString("Discount1"));
            params.put("SLDiscount2", row.getString("Discount2"));
            params.put("SLDiscount3", row.getString("Discount3"));
            params.put("SLCodProvince", SelectedCustomerInfo.CODPROV);
            params.put("SLCatStat", SelectedCustomerInfo.CATSTAT);
            params.put("SLCodgm", SelectedCustomerInfo.CODGM);

            DiscountCalculator dsc = new DiscountCalculator(ctx, params);
            row.put("TotalPriceDisc", String.valueOf(dsc.getAdvancedDiscountsFromParams()));
            row.put("CanaleDiscount", String.valueOf(dsc.getDiscountCanale()));
            row.put("CanvassDiscount", String.valueOf(dsc.getDiscountCanvass()));
            row.put("NextDiscountCanvass", String.valueOf(dsc.getNextDiscountCanvass()));
            row.put("NextQtaCanvass", String.valueOf(dsc.getQtaNextDiscountCanvass()));
            row.put("PalletDiscount", String.valueOf(dsc.getDiscountPallet()));
            row.put("NextDiscountPallet", String.valueOf(dsc.getNextDiscountPallet()));
            row.put("NextQtaPallet", String.valueOf(dsc.getQtaNextDiscountPallet()));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each checked row gets Qty set to MinQty × multiplo, is unchecked, recomputed and added to
     * the cart; for example, MinQty 6 with multiplo 2 gives "12.0". The null marker is skipped.
     * The list is refreshed or closed only when at least one row was added.
     */
    public void aggiungiSelezionatiAlCarrello(double multiplo) throws JSONException{
        boolean refresh = false;
        for (int i = 0; i < datasource.size(); i ++){
            if (datasource.get(i) != null && datasource.get(i).has("Checked") && datasource.get(i).getBoolean("Checked")){
                datasource.get(i).put("Qty", String.valueOf(Procedure.doubleValueOf(datasource.get(i).getString("MinQty")) * multiplo));
                datasource.get(i).put("Checked", false);
                calcolaTotale(datasource.get(i));
                AddToCartManager.addToCartProduct(ctx, datasource.get(i), dbOrdini);
                refresh = true;
            }
        }
        if (refresh){
            if (fromPDF && getRealCount() == 1 && ctx instanceof ContentPanelActivity)
                ((ContentPanelActivity)ctx).finish();
            else
                notifyDataSetChanged();
        }
    }

    @Override
    public void textPickerSetText(String text, String tag) {
        if (tag.equals("edtContoDeposito")){
            try{
                double qty = Procedure.doubleValueOf(text);
                if (qty < 0)
                    qty = 0;
                // The deposit is clamped to the range 0 to Qty; unlike the other fields it is
                // stored as a number rather than a string.
                if (qty > Procedure.doubleValueOf(datasource.get(selected).getString("Qty")))
                    qty = Procedure.doubleValueOf(datasource.get(selected).getString("Qty"));

                datasource.get(selected).put("QtyContoDeposito", qty);
                datasource.get(selected).put("Modified", true);
                notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (tag.contains("qtyGift")){
            try{
                double qty = Procedure.doubleValueOf(text);
                if (qty < 0)
                    qty = 0;

                // A gift quantity of 0 clears the gift entirely instead of storing a zero
                // quantity.
                if (qty == 0){
                    datasource.get(selected).put("GiftId", "");
                    datasource.get(selected).put("QtyGift", "0");
                } else {
                    // Removing the "qtyGift-" prefix from the tag recovers the gift code that was
                    // embedded when the picker was opened.
                    datasource.get(selected).put("GiftId", tag.replace("qtyGift-", ""));
                    datasource.get(selected).put("QtyGift", String.valueOf(qty));
                }
                datasource.get(selected).put("Modified", true);
                notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
