/*
 * Shows the cart rows of one order in a RecyclerView and lets the user edit a row's quantity,
 * price list, discounts, notes, gift and consignment quantity. Rows are read from a Cursor into
 * JSONObjects, one per record with every column stored as a string. Selecting a row inserts a null
 * placeholder right after it, which is drawn as an expanded detail line for that row; a swiped row
 * is drawn as a delete confirmation instead. Every edit goes through aggiornaCarrello, which
 * recomputes the row with DiscountCalculator, redraws the list, saves the row with
 * AddToCartManager and asks the host, through CartInterface, to refresh the order totals. Dialog,
 * spinner and picker results write to datasource.get(selected), so they rely on a row still being
 * selected when they return.
 */
package it.weblink.carrello;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.inserimento_articoli.AddToCartManager;
import it.weblink.inserimento_articoli.GiacenzeAdapter;
import it.weblink.inserimento_articoli.ListiniAdapter;
import it.weblink.inserimento_articoli.OmaggiAdapter;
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
 * Implements TextPickerListener so that the pickers opened for gift and consignment quantities
 * report back through textPickerSetText, with the tag telling which field the text belongs to.
 */
public class CartRecyclerViewAdapter extends RecyclerView.Adapter<CartRecyclerViewAdapter.ViewHolder> implements TextPickerListener {

    private LayoutInflater mInflater;
    /**
     * An AppCompatActivity rather than a plain Context is kept because the pickers are shown
     * through its support fragment manager.
     */
    private AppCompatActivity ctx;
    /**
     * One JSONObject per cursor row, plus at most one null entry placed right after the selected
     * row; that null is the detail line.
     */
    private ArrayList<JSONObject> datasource;
    /**
     * Index in datasource of the selected row, or -1 for none; when it is set, the null
     * placeholder is always at selected + 1.
     */
    private int selected = -1;//cella selezionata
    /**
     * Adapter position currently drawn as a delete confirmation, or -1 for none.
     */
    private int inDeleteMode = -1;//cella in attesa di cancellare
    private CartInterface listener;
    private String orderID;
    /**
     * Set before each detail line is bound so that the first selection callback the spinner fires
     * on its own is ignored and only user picks change the price list.
     */
    private boolean cancelListinoSpinnerSelect = true;

    // data is passed into the constructor
    public CartRecyclerViewAdapter(AppCompatActivity ctx, CartInterface listener, Cursor cursor, String orderID) {
        this.ctx = ctx;
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        // Swiping starts enabled; it is turned off while a delete confirmation is pending and back
        // on after undo or confirm.
        this.listener.setSwipeEnabled(true);
        this.orderID = orderID;
        creaDatasource(cursor);
    }

    @Override
    public int getItemCount() {
        // Counts the placeholder too, because it takes its own place in the list.
        return datasource.size();
    }

    public int getRealItemCount() {
        // Leaves out the placeholder: with 5 cart rows and one selected, datasource holds 6
        // entries and this returns 5.
        return selected == -1 ? datasource.size() : datasource.size() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the delete confirmation, 1 a cart row, 2 the null placeholder; the delete
        // check comes first so that it wins over the row's own type.
        return position == inDeleteMode ? 0 : datasource.get(position) != null ? 1 : 2;
    }

    // inflates the row layout from xml when needed
    @Override
    public CartRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView;

        // Layouts are inflated without a parent, so they get no layout params from the
        // RecyclerView; the params set below make each row full width and as tall as its content.
        if (viewType == 0) rootView = mInflater.inflate(R.layout.delete_row, null);
        else if (viewType == 1)
            rootView = mInflater.inflate(R.layout.cella_carrello, null, false);
        else rootView = mInflater.inflate(R.layout.cella_contentpanel_secondline, null, false);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(lp);
        return new CartRecyclerViewAdapter.ViewHolder(rootView);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(CartRecyclerViewAdapter.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        try {
            // Tested on the position rather than viewType; both agree because type 0 is only ever
            // returned for inDeleteMode.
            if (position == inDeleteMode) {
                TextView text = holder.itemView.findViewById(R.id.deleteRowTextView);
                text.setText(ctx.getResources().getString(R.string.delete_cart_text));
                TextView undoBtn = holder.itemView.findViewById(R.id.undo_button);
                undoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Notifying an insert and a remove at the same place makes the
                        // RecyclerView rebind that position; by the time it does, inDeleteMode is
                        // -1, so the row is drawn as a normal cart row again.
                        notifyItemInserted(inDeleteMode);
                        notifyItemRemoved(inDeleteMode);
                        inDeleteMode = -1;
                        listener.setSwipeEnabled(true);
                    }
                });

                TextView confirmBtn = holder.itemView.findViewById(R.id.confirm_button);
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Apart from dropping the placeholder, datasource is not changed here; the
                        // deletion itself is passed to the host with the row's order, product and
                        // gift ids.
                        notifyItemRemoved(inDeleteMode);
                        try {
                            // The row to delete is read before the selection and its
                            // placeholder are dropped, which shifts the rows below it.
                            JSONObject dati = datasource.get(inDeleteMode);
                            removeSecondLine();
                            listener.eliminaDalCarrello(dati.getString("OrderId"), dati.getString("ProductId"), dati.getString("GiftId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Cleared whether or not the JSON read above failed, so the list never
                        // stays stuck in delete mode.
                        inDeleteMode = -1;
                        listener.setSwipeEnabled(true);
                    }
                });
            } else if (viewType == 1) {
                cellaFirstLine(holder, position);
            } else {
                cellaSecondLine(holder, position);
            }
        } catch (Exception e) {
            // A missing JSON key or view makes binding stop part way; the error is printed and the
            // row keeps whatever had been set before it.
            e.printStackTrace();
        }
    }

    /**
     * Binds a cart row: code, description, price and discounted total, and quantity. The quantity
     * field and the plus and minus buttons only work on the selected row, and tapping the row
     * passes its adapter position to the host.
     */
    private ViewHolder cellaFirstLine(ViewHolder holder, final int position) throws JSONException {
        //risalto la cella se è selezionata
        holder.isSecondLine = false;
        // The row object is captured here, so the plus and minus buttons change this row directly
        // instead of going through selected.
        final JSONObject dati = datasource.get(position);
        if (selected == position)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.color_article_selected));
        else
            holder.itemView.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.transparent));

        // prima riga della cella
        holder.txtNum = (TextView) holder.itemView.findViewById(R.id.txtNum);
        holder.txtCode = (TextView) holder.itemView.findViewById(R.id.txtCode);
        holder.txtDescription = (TextView) holder.itemView.findViewById(R.id.txtDescription);
        holder.txtPrice = (TextView) holder.itemView.findViewById(R.id.txtPrice);
        holder.txtTot = (TextView) holder.itemView.findViewById(R.id.txtTot);

        holder.txtNum.setText(dati.getString("id"));
        holder.txtCode.setText(dati.getString("ProductId"));
        holder.txtDescription.setText(dati.getString("ProductDescr"));
        // Prices are stored as strings, so each is parsed with doubleValueOf before it is
        // formatted.
        holder.txtPrice.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Price")), true));
        holder.txtTot.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("TotalPriceDisc")), true));

        // seconda riga della cella
        holder.edtQty = (EditText) holder.itemView.findViewById(R.id.edtQty);
        holder.edtQty.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Qty")), false));

        // A disabled EditText receives no clicks, so only the selected row can open the quantity
        // dialog, which matches modificaQuantita writing to datasource.get(selected).
        holder.edtQty.setEnabled(selected == position);
        holder.edtQty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                modificaQuantita();
            }
        });

        final ImageView btnMeno = (ImageView) holder.itemView.findViewById(R.id.btnMeno);
        final ImageView btnPiu = (ImageView) holder.itemView.findViewById(R.id.btnPiu);

        // INVISIBLE rather than GONE keeps the layout of unselected rows the same width as the
        // selected one.
        btnMeno.setVisibility(selected == position ? View.VISIBLE : View.INVISIBLE);
        btnPiu.setVisibility(selected == position ? View.VISIBLE : View.INVISIBLE);

        btnMeno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // addRemove updates Qty and QtyContoDeposito in the row; aggiornaCarrello then
                // recomputes, redraws and saves it.
                addRemove("-", dati);
                aggiornaCarrello(dati);
            }
        });

        btnPiu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                addRemove("+", dati);
                aggiornaCarrello(dati);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // The position passed is the adapter position, which counts the placeholder if
                    // it sits above this row.
                    listener.selezionaCella(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return holder;
    }

    /**
     * Binds the placeholder, which shows the details of the row just above it; since the
     * placeholder sits at selected + 1, that row is also datasource.get(selected), which the
     * listeners below use.
     */
    private ViewHolder cellaSecondLine(ViewHolder holder, final int position) throws JSONException {
        holder.isSecondLine = true;
        final JSONObject dati = datasource.get(position - 1);

        holder.lblMessaggioErrore = (TextView) holder.itemView.findViewById(R.id.lblMessaggioErrore);
        // Reservation comes from the cursor as a string; getInt converts it, and the value 1 shows
        // the message that the item can be reserved.
        if (dati.getInt("Reservation") == 1) {
            holder.lblMessaggioErrore.setVisibility(View.VISIBLE);
            holder.lblMessaggioErrore.setText(ctx.getString(R.string.ArticoloPrenotabile));
        } else {
            holder.lblMessaggioErrore.setVisibility(View.GONE);
        }

        //NOTE
        final String nota = dati.getString("Note");
        holder.txt = (TextView) holder.itemView.findViewById(R.id.edtNote);
        holder.txt.setText(nota);
        holder.txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                modificaNote(nota);
            }
        });

        //LISTINI
        cancelListinoSpinnerSelect = true;
        if (ctx.getResources().getBoolean(R.bool.canSelectPriceList)) {
            // Price lists are loaded for the current customer and for the product, looked up by
            // Code when the row has one and by ProductId otherwise.
            final ListiniAdapter listiniAdapter = new ListiniAdapter(ctx, ModelListini.creaDatiListini(ctx, SelectedCustomerInfo.CUSTOMERID, dati.has("Code") ? dati.getString("Code") : dati.getString("ProductId")));
            Spinner spinnerListini = holder.itemView.findViewById(R.id.spinnerListini);
            spinnerListini.setAdapter(listiniAdapter);
            // Preselects the entry that matches the row's current price list and price.
            spinnerListini.setSelection(listiniAdapter.getItemPosition(datasource.get(selected).getString("PriceListId"), datasource.get(selected).getString("Price")));
            spinnerListini.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first callback after binding clears the flag and is ignored; later ones
                    // store the chosen price list and its price, then recompute and save the row.
                    if (cancelListinoSpinnerSelect) cancelListinoSpinnerSelect = false;
                    else {
                        try {
                            datasource.get(selected).put("PriceListId", listiniAdapter.getPriceListId(position));
                            datasource.get(selected).put("Price", listiniAdapter.getPrice(position));
                            aggiornaCarrello(datasource.get(selected));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            holder.itemView.findViewById(R.id.containerListini).setVisibility(View.GONE);
        }

        //SCONTI
        if (ctx.getResources().getBoolean(R.bool.seScontoCanale)) {
            holder.txt = (TextView) holder.itemView.findViewById(R.id.txtScontoCanale);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("CanaleDiscount")), false));
        } else {
            holder.itemView.findViewById(R.id.layoutScontoCanale).setVisibility(View.GONE);
        }

        if (ctx.getResources().getBoolean(R.bool.seScontoCanvass)) {
            holder.txt = (TextView) holder.itemView.findViewById(R.id.txtScontoCanvass);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("CanvassDiscount")), false));
        } else {
            holder.itemView.findViewById(R.id.layoutScontoCanvass).setVisibility(View.GONE);
        }

        if (ctx.getResources().getBoolean(R.bool.seScontoCliente)) {
            holder.txt = (TextView) holder.itemView.findViewById(R.id.txtScontoCliente);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount1")), false));
        } else {
            holder.itemView.findViewById(R.id.layoutScontoCliente).setVisibility(View.GONE);
        }

        // Here a resource integer of 0 means visible; Discount1 is also shown read-only in the
        // customer discount field above.
        if (ctx.getResources().getInteger(R.integer.sconto1_invisibile) == 0) {
            holder.txt = (TextView) holder.itemView.findViewById(R.id.txtScontoCliente1);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount1")), false));
            holder.txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    modificaSconto("Discount1");
                }
            });
        } else {
            holder.itemView.findViewById(R.id.layoutScontoCliente1).setVisibility(View.GONE);
        }

        if (ctx.getResources().getInteger(R.integer.sconto2_invisibile) == 0) {
            holder.txt = (TextView) holder.itemView.findViewById(R.id.txtScontoCliente2);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount2")), false));
            holder.txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    modificaSconto("Discount2");
                }
            });
        } else {
            holder.itemView.findViewById(R.id.layoutScontoCliente2).setVisibility(View.GONE);
        }

        if (ctx.getResources().getInteger(R.integer.sconto3_invisibile) == 0) {
            holder.txt = (TextView) holder.itemView.findViewById(R.id.txtScontoCliente3);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("Discount3")), false));
            holder.txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    modificaSconto("Discount3");
                }
            });
        } else {
            holder.itemView.findViewById(R.id.layoutScontoCliente3).setVisibility(View.GONE);
        }

        if (ctx.getResources().getBoolean(R.bool.seScontoPromo)) {
            holder.txt = (EditText) holder.itemView.findViewById(R.id.txtScontoPromo);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("DiscountPromo")), false));
            holder.txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    modificaSconto("DiscountPromo");
                }
            });
        } else {
            holder.itemView.findViewById(R.id.layoutScontoPromo).setVisibility(View.GONE);
        }

        if (ctx.getResources().getBoolean(R.bool.seScontoPallet)) {
            holder.txt = (TextView) holder.itemView.findViewById(R.id.txtScontoPallet);
            holder.txt.setText(Procedure.formatNumberDecimalAndThousand(Procedure.doubleValueOf(dati.getString("PalletDiscount")), false));
        } else {
            holder.itemView.findViewById(R.id.layoutScontoPallet).setVisibility(View.GONE);
        }

        //GIACENZE
        NestedListView lista = (NestedListView) holder.itemView.findViewById(R.id.listaGiacenze);
        GiacenzeAdapter adapterGiacenze = new GiacenzeAdapter(ctx, dati.has("Code") ? dati.getString("Code") : dati.getString("ProductId"));
        lista.setAdapter(adapterGiacenze);

        //GIFTS
        if (SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_reso_id)) || SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_conto_deposito_id)))
            holder.itemView.findViewById(R.id.giftsContainer).setVisibility(View.GONE);
        else {
            holder.itemView.findViewById(R.id.giftsContainer).setVisibility(View.VISIBLE);
            NestedListView listaOmaggi = (NestedListView) holder.itemView.findViewById(R.id.listaOmaggi);
            final OmaggiAdapter adapterOmaggi = new OmaggiAdapter(ctx, dati.getString("GiftId"), dati.getString("QtyGift"));
            listaOmaggi.setAdapter(adapterOmaggi);
            listaOmaggi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Tapping the gift already set on the row clears it; tapping another opens
                        // a quantity picker whose tag carries that gift's code after "qtyGift-",
                        // and the result is applied in textPickerSetText.
                        if (datasource.get(selected).getString("GiftId").equals(adapterOmaggi.getCode(i))) {//se è selezionato lo azzero
                            datasource.get(selected).put("GiftId", "");
                            datasource.get(selected).put("QtyGift", "0");
                            aggiornaCarrello(datasource.get(selected));
                        } else {
                            DialogFragment newFragment = new TextPickerFragment(ctx, mInflater, R.string.enter_qty, TextPickerFragment.Type.DECIMAL_NUMBER, null, CartRecyclerViewAdapter.this, "qtyGift-" + adapterOmaggi.getCode(i));
                            newFragment.show(ctx.getSupportFragmentManager(), null);
                        }
                        // The row is marked Modified as soon as a gift is tapped, even if the
                        // picker is then cancelled.
                        datasource.get(selected).put("Modified", true);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        //CONTO DEPOSITO
        if (ctx.getResources().getBoolean(R.bool.contoDeposito) && !SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_reso_id)) && !SelectedCustomerInfo.CART_TYPE.equals(ctx.getString(R.string.cart_type_conto_deposito_id))) {
            holder.itemView.findViewById(R.id.layoutContoDeposito).setVisibility(View.VISIBLE);
            TextView txtQtyTotalContoDeposito = holder.itemView.findViewById(R.id.txtQtyTotalContoDeposito);
            // Qty is held as a string; getDouble parses it.
            txtQtyTotalContoDeposito.setText(Procedure.formatNumberDecimalAndThousand(datasource.get(selected).getDouble("Qty"), false));
            final EditText edtContoDeposito = holder.itemView.findViewById(R.id.edtContoDeposito);
            // A row without a consignment quantity shows 0.
            edtContoDeposito.setText(datasource.get(selected).has("QtyContoDeposito") ? Procedure.formatNumberDecimalAndThousand(datasource.get(selected).getDouble("QtyContoDeposito"), false) : "0");

            edtContoDeposito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker's result comes back to textPickerSetText with the tag
                    // "edtContoDeposito", which clamps it to the range from 0 to Qty.
                    DialogFragment newFragment = new TextPickerFragment(ctx, mInflater, R.string.enter_qty, TextPickerFragment.Type.DECIMAL_NUMBER, null, CartRecyclerViewAdapter.this, "edtContoDeposito");
                    newFragment.show(ctx.getSupportFragmentManager(), null);
                }
            });
        } else holder.itemView.findViewById(R.id.layoutContoDeposito).setVisibility(View.GONE);

        return holder;
    }

    /**
     * Rebuilds every row from the new cursor and redraws the whole list.
     */
    public void updateCursor(Cursor c) {
        creaDatasource(c);
        notifyDataSetChanged();
    }

    /**
     * Copies each cursor record into a JSONObject keyed by column name, with every value read as a
     * string; a null cursor or an empty one leaves the list empty.
     */
    private void creaDatasource(Cursor cursor) {
        // gli array per gli adapters
        this.datasource = new ArrayList<>();

        // riempimento degli array dal cursore
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject tmp = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                                // A null column value leaves no key in the object, which is why
                                // some reads elsewhere use has or optString with a default.
                                tmp.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        datasource.add(tmp);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Rows read before an error are kept; the rest are dropped.
                e.printStackTrace();
            }
        }
    }

    // stores and recycles views as they are scrolled off screen
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // riga prima della cella
        public TextView txtNum;
        public TextView txtCode;
        public TextView txtDescription;
        public TextView txtPrice, txtTot;
        public EditText edtQty;
        public TextView lblMessaggioErrore;
        /**
         * Reused for each field of the detail line; after binding it holds the last field that was
         * set.
         */
        public TextView txt;

        // bottone di cancellazione articolo
        public ImageButton btnDelete;

        public ImageView btnMeno, btnPiu;
        public NestedListView lista;
        /**
         * Set during binding so a holder tells whether it last showed a cart row or a detail line.
         */
        public boolean isSecondLine;

        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Callbacks to the screen hosting the list.
     */
    public interface CartInterface {
        /**
         * Called after each saved edit, with the order id given to the constructor.
         */
        void setTotals(String orderID);

        /**
         * Receives the adapter position of a tapped row.
         */
        void selezionaCella(int posizione);

        /**
         * Receives the order, product and gift ids of the row whose deletion was confirmed.
         */
        void eliminaDalCarrello(String orderID, String productID, String giftId);

        /**
         * Turned off while a row waits for delete confirmation, so only one row can be in delete
         * mode at a time.
         */
        void setSwipeEnabled(boolean enabled);
    }

    // removes the second line of the selected cell and clears the selection
    public void removeSecondLine() {//cancellazione sincrona
        // With row 2 selected, the placeholder at index 3 is removed, so rows after it move up by
        // one.
        if (selected >= 0)
            datasource.remove(selected + 1);//tolgo la seconda riga

        selected = -1;
        notifyDataSetChanged();//necessario per aggiornare lista
    }

    // ripristina la cella e mostra o nasconde la seconda riga
    public void setSelected(int i) {
        int oldPosizioneSelezionata = selected;//inserisco o tolgo la riga vuota in posizione i+1 - effettivo n-esimo valore
        if (selected == -1) {//nessuna riga e clicco su una
            selected = i;
        } else if (selected == i) {//stessa riga, tolgo tutto e esco
            selected = -1;
        } else if (i < selected) {//salto indietro
            // Positions above the placeholder are not shifted by it, so the tapped position is
            // already the row's index.
            selected = i;
        } else if (i > selected) {//salto avanti
            // Positions below the placeholder are one higher than the row's index once the
            // placeholder is removed.
            selected = i - 1;//mostro le righe fino a precedente alla selezionata
        }

        //tolgo la riga precedente e setto la nuova
        if (oldPosizioneSelezionata >= 0) datasource.remove(oldPosizioneSelezionata + 1);
        if (selected >= 0) datasource.add(selected + 1, null);

        notifyDataSetChanged();//necessario per aggiornare lista
    }

    /**
     * Opens a dialog for a new quantity of the selected row, then applies the same floor as the
     * plus and minus buttons and keeps the consignment quantity within it.
     */
    private void modificaQuantita() {
        // Set an EditText view to get user input
        final EditText input = new EditText(ctx);
        input.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        new android.app.AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.enter_qty)).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String quantita = input.getText().toString().trim();
                    double qty = Procedure.doubleValueOf(quantita);
                    // With the multiplier flag, the quantity is rounded down to a multiple of
                    // MinQty and raised to at least MinQty. Example: MinQty 6, input 17 leaves a
                    // remainder of 5 and becomes 12; input 4 becomes 0 and is raised to 6.
                    if (ctx.getResources().getBoolean(R.bool.useQtaMinAsMultiplier)) {
                        double minQty = Procedure.doubleValueOf(datasource.get(selected).getString("MinQty"));
                        double resto = qty % minQty;
                        if (resto > 0) qty -= resto;
                        if (qty < minQty) qty = minQty;
                    } else {
                        // Without the flag, anything below 1, including an empty or zero entry,
                        // becomes 1.
                        if (qty < 1) qty = 1;
                    }
                    // The consignment quantity may never exceed the new total quantity. A row
                    // whose column was null has no key and counts 0.
                    double qtyDep = Procedure.doubleValueOf(datasource.get(selected).optString("QtyContoDeposito", "0"));
                    if (qtyDep > qty) qtyDep = qty;

                    // Written back as strings to match the values read from the cursor.
                    datasource.get(selected).put("Qty", String.valueOf(qty));
                    datasource.get(selected).put("QtyContoDeposito", String.valueOf(qtyDep));
                    aggiornaCarrello(datasource.get(selected));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();

        // The input only gets layout params once show has placed it in the dialog's frame, so the
        // margins are set after show.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
        params.setMargins(Procedure.DPtoPX(ctx, 20), Procedure.DPtoPX(ctx, 10), Procedure.DPtoPX(ctx, 30), Procedure.DPtoPX(ctx, 10));
        input.setLayoutParams(params);
    }

    /**
     * Steps Qty by MinQty, or by 1, with the same floor as manual entry. Example: Qty 12, MinQty
     * 6, "-" gives 6, and another "-" stays at 6. QtyContoDeposito, 0 when missing, is clipped to
     * the result. Returns the new quantity, or 0 if Qty or MinQty is missing.
     */
    private double addRemove(String type, JSONObject row) {
        try {
            double newQty, quantita = Procedure.doubleValueOf(row.getString("Qty"));
            double minQty = Procedure.doubleValueOf(row.getString("MinQty"));
            if (ctx.getResources().getBoolean(R.bool.useQtaMinAsMultiplier)) {
                // Unlike manual entry, the buttons do not round to a multiple: Qty 7, MinQty 6 and
                // "+" gives 13.
                newQty = type.equals("+") ? quantita + minQty : quantita - minQty;
                if (newQty < minQty) newQty = minQty;
            } else {
                newQty = type.equals("+") ? quantita + 1 : quantita - 1;
                if (newQty < 1) newQty = 1;
            }
            double qtyDep = Procedure.doubleValueOf(row.optString("QtyContoDeposito", "0"));
            if (qtyDep > newQty) qtyDep = newQty;

            row.put("Qty", String.valueOf(newQty));
            row.put("QtyContoDeposito", String.valueOf(qtyDep));
            return newQty;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Opens a dialog for one discount field of the selected row, named by discountField, and saves
     * the clamped percentage.
     */
    private void modificaSconto(final String discountField) {
        // Set an EditText view to get user input
        final EditText input = new EditText(ctx);
        input.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        new android.app.AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.enter_discount)).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    double sconto = Procedure.doubleValueOf(input.getText().toString().trim());
                    // Kept in the range 0 to 100: an entry of 120 is saved as 100, and -5 as 0.
                    if (sconto < 0) sconto = 0;
                    if (sconto > 100) sconto = 100;
                    datasource.get(selected).put(discountField, String.valueOf(sconto));
                    // The row is marked Modified before it is recomputed and saved.
                    datasource.get(selected).put("Modified", true);
                    aggiornaCarrello(datasource.get(selected));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
        params.setMargins(Procedure.DPtoPX(ctx, 20), Procedure.DPtoPX(ctx, 10), Procedure.DPtoPX(ctx, 30), Procedure.DPtoPX(ctx, 10));
        input.setLayoutParams(params);
    }

    /**
     * Opens a dialog prefilled with the current note of the selected row and saves the trimmed
     * text as the new note.
     */
    private void modificaNote(String startText) {
        // Set an EditText view to get user input
        final EditText input = new EditText(ctx);
        input.setTextColor(ctx.getResources().getColor(android.R.color.black));
        input.setText(startText);

        new android.app.AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.enter_notes)).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String note = input.getText().toString().trim();
                    datasource.get(selected).put("Note", note);
                    aggiornaCarrello(datasource.get(selected));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
        params.setMargins(Procedure.DPtoPX(ctx, 20), Procedure.DPtoPX(ctx, 10), Procedure.DPtoPX(ctx, 30), Procedure.DPtoPX(ctx, 10));
        input.setLayoutParams(params);
    }

    /**
     * Builds the parameters for DiscountCalculator from the row's quantity, price, product and
     * discounts and from the selected customer's province and statistical codes, then writes the
     * discounted total and the channel, canvass and pallet discounts back into the row as strings,
     * along with the next canvass and pallet steps.
     */
    public void calcolaTotale(JSONObject row) {
        try {
            JSONObject params = new JSONObject();
            params.put("SLQty", row.getString("Qty"));
            params.put("SLPrice", row.getString("Price"));
            // A row without a promo discount is computed with 0; the other discounts must be
            // present.
            params.put("SLPromoDiscount", row.has("DiscountPromo") ? row.getString("DiscountPromo") : "0");
            params.put("SLProductId", row.getString("ProductId"));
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the row first so that the redraw, the saved row and the refreshed totals all use
     * the new figures.
     */
    private void aggiornaCarrello(JSONObject dati) {
        calcolaTotale(dati);
        notifyDataSetChanged();
        AddToCartManager.modifyCartProduct(ctx, dati, null);
        listener.setTotals(orderID);
    }

    /**
     * Called with a swiped row: marks its position for delete confirmation, turns off swiping and
     * moves the row back to where it was, then asks the list to rebind it as a delete row.
     */
    public void remove(ViewHolder viewHolder, int position) {
        inDeleteMode = position;
        listener.setSwipeEnabled(false);
        viewHolder.itemView.setTranslationX(0);
        // Notifying an insert and a remove at the same position forces this position to be bound
        // again, now with view type 0.
        notifyItemInserted(position);
        notifyItemRemoved(position);
    }

    @Override
    public void textPickerSetText(String text, String tag) {
        if (tag.equals("edtContoDeposito")) {
            try {
                double qty = Procedure.doubleValueOf(text);
                if (qty < 0) qty = 0;
                // The consignment quantity is clamped to the range from 0 to the row's Qty: with
                // Qty 10, an entry of 15 is saved as 10.
                if (qty > Procedure.doubleValueOf(datasource.get(selected).getString("Qty")))
                    qty = Procedure.doubleValueOf(datasource.get(selected).getString("Qty"));
                // Stored as a number rather than a string; getDouble and optString in the other
                // methods read either.
                datasource.get(selected).put("QtyContoDeposito", qty);
                aggiornaCarrello(datasource.get(selected));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (tag.contains("qtyGift")) {
            try {
                double qty = Procedure.doubleValueOf(text);
                if (qty < 0) qty = 0;
                if (qty == 0) {
                    datasource.get(selected).put("GiftId", "");
                    datasource.get(selected).put("QtyGift", "0");
                } else {
                    datasource.get(selected).put("GiftId", tag.replace("qtyGift-", ""));
                    datasource.get(selected).put("QtyGift", String.valueOf(qty));
                }
                aggiornaCarrello(datasource.get(selected));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
