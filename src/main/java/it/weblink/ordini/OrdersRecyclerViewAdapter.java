/*
 * Shows a list of orders from a database Cursor in a RecyclerView, where each row is either a
 * normal order row or, for the single position held in inSpecialMode, an action row offering
 * delete, reopen and cancel. showActions switches a row to the action layout and turns swiping off
 * through the listener; delete, a successful reopen or cancel reset the position to -1 and turn
 * swiping back on. Normal rows open the detail screen (after generating HTML and looking up the
 * customer), the signature screen, or a notes dialog that reads and writes NrRifOrder in
 * TestataOrdini. updateCursor replaces the cursor and the cached row count.
 */
package it.weblink.ordini;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.file.HtmlGenerator;
import it.weblink.ordini.riapertura.OrderReopen;
import it.weblink.uppordinilibreria.R;

import menu.CenterView;

public class OrdersRecyclerViewAdapter extends RecyclerView.Adapter<OrdersRecyclerViewAdapter.ViewHolder> {

    public boolean inEditMode = false;
    private Context ctx = null;
    private Cursor ordersCursor = null;
    /**
     * Row count cached from the cursor, so getItemCount only changes when the constructor or
     * updateCursor runs.
     */
    private int listCount;
    /**
     * Used as the delete button's click listener through a cast, so it must implement
     * View.OnClickListener or binding a normal row throws ClassCastException.
     */
    private Fragment fragment;
    /**
     * When false, useMainRow collapses the description (firm name) view to zero width.
     */
    private boolean showCustomerName = false;

    /**
     * Se settato a un valore diverso da -1, stiamo trattando un elemento della lista in modalità speciale,
     * quindi per quel determinato elemento si deve usare un layout differente.
     * Il valore degli intero rappresenta la posizione dell'elemento che si sta trattando.
     * */
    private int inSpecialMode = -1;
    /**
     * Id dell'ordine che è in modalità speciale.
     * */
    private String inSpecialModeId;
    /**
     * Receives order deletions and is told when swiping must be on or off, depending on whether an
     * action row is open.
     */
    private OrdersInterface listener;

    /**
     * Reads the cursor count and calls the listener at once, so neither ordersCursor nor listener
     * may be null.
     */
    public OrdersRecyclerViewAdapter(Context context, Cursor ordersCursor, OrdersInterface listener, Fragment fragment, boolean isEditMode, boolean showCustomerName){
        this.ctx = context;
        this.ordersCursor = ordersCursor;
        this.fragment = fragment;
        this.inEditMode = isEditMode;
        this.listCount = ordersCursor.getCount();
        this.showCustomerName = showCustomerName;
        this.listener = listener;
        this.inSpecialMode = -1;
        listener.setSwipeEnabled(true);
    }

    /**
     * useMainRow fills these fields; action rows leave them unset, including orderId, which is why
     * the action row uses inSpecialModeId instead.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

            public Button btnDelete;
            public Button btnShowDetailOrder;
            public Button btnSign;
            public Button btnNotes;
            public TextView txtOrderId;
            public TextView txtDescription;
            public TextView txtCreationDate;
            public TextView txtTotalPrice;
            public TextView txtOrderType;
            public CheckBox checkSent;
            public String orderId;

            public ViewHolder(View v) {
                super(v);}
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with no parent, so the RecyclerView layout params are set by hand
        // below to get full width and wrapped height.
        LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RecyclerView.LayoutParams lp;
        View rootView = null;
        // View type 0 comes from getItemViewType for the action position; any other position uses
        // the normal order row.
        if(viewType == 0) {
            rootView = mInflater.inflate(R.layout.cella_ordini_azioni, null);
        } else {
            rootView = mInflater.inflate(R.layout.order_list_row, null, false);
        }

        lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(lp);

        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The same test as in getItemViewType, so the holder passed here always has the layout
        // that the chosen binding method expects.
        if(position == inSpecialMode) {
            useSpecialRow(holder, position);
        } else {
            useMainRow(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return listCount;
    }

    /**
     * Opens the database on each call and returns CustomerId from TestataOrdini, or an empty
     * string when no row matches; quotes in the id are doubled so the SQL literal stays valid,
     * e.g. AB'C becomes 'AB''C'.
     */
    private String getCustomerID(String orderID) {
        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        db.open();
        Cursor c = db.select("TestataOrdini", new String[]{"CustomerId"}, "OrderId='" + orderID.replace("'", "''") + "'", null, null, null);
        String s = (c.moveToFirst()) ? c.getString(0):"";
        c.close();
        db.close();
        return s;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == inSpecialMode) ? 0:1;
    }

    private ViewHolder useSpecialRow(final ViewHolder holder, final int position) {
        // Positions the cursor on this row so the Sent column can be read for the reopen check
        // below.
        ordersCursor.moveToPosition(position);
        TextView btnDelete = (TextView) holder.itemView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.delete_order_title);
                builder.setMessage(R.string.delete_order_message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Notifies the removal while inSpecialMode still holds the position, then
                        // resets it; listCount is not changed here, so the adapter count stays the
                        // same until updateCursor supplies a new cursor.
                        notifyItemRemoved(inSpecialMode);
                        listener.deleteOrder(inSpecialModeId);
                        inSpecialMode = -1;
                        listener.setSwipeEnabled(true);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        /**
         * Se la riapertura dei documenti è prevista, mostriamo l'apposito pulsante
         */
        LinearLayout layoutReopen = (LinearLayout) holder.itemView.findViewById(R.id.layoutReopen);
        // Reopen is offered only when the canReopenOrder resource is true and the order's Sent
        // value is 0.
        if(ctx.getResources().getBoolean(R.bool.canReopenOrder) && ordersCursor.getInt(ordersCursor.getColumnIndex("Sent")) == 0) {
            layoutReopen.setVisibility(View.VISIBLE);
            TextView btnReopen = (TextView) holder.itemView.findViewById(R.id.btnReopen);
            btnReopen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.reopen_order_title);
                    builder.setMessage(R.string.reopen_order_message);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The row is removed and action mode ends only if the reopen succeeds;
                            // on failure the dialog closes and the row stays in action mode.
                            if (OrderReopen.reopen(ctx, inSpecialModeId)) {
                                notifyItemRemoved(inSpecialMode);
                                listener.deleteOrder(inSpecialModeId);
                                inSpecialMode = -1;
                                listener.setSwipeEnabled(true);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } else {
            /**
             * Riapertura non prevista oppure ordine già inviato: nascondiamo la voce.
             */
            layoutReopen.setVisibility(View.GONE);
        }

        TextView btnCancel = (TextView) holder.itemView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An insert followed by a remove at the same position leaves the count unchanged
                // but makes the RecyclerView rebind that position; because inSpecialMode is -1 by
                // the time binding happens, the row comes back as a normal order row.
                notifyItemInserted(inSpecialMode);
                notifyItemRemoved(inSpecialMode);
                inSpecialMode = -1;
                listener.setSwipeEnabled(true);
            }
        });

        return holder;
    }

    private ViewHolder useMainRow(final ViewHolder holder, int position) {
        // Views are looked up on every bind because holders are reused between positions.
        holder.btnDelete = (Button) holder.itemView.findViewById(R.id.btnDelete);
        holder.btnShowDetailOrder = (Button) holder.itemView.findViewById(R.id.btnShowDetailOrder);
        holder.btnSign = (Button) holder.itemView.findViewById(R.id.btnSign);
        holder.btnNotes = (Button) holder.itemView.findViewById(R.id.btnNotes);
        holder.txtOrderId = (TextView) holder.itemView.findViewById(R.id.txtProductCodeValue);
        holder.txtDescription = (TextView) holder.itemView.findViewById(R.id.textProductDescriptionValue);
        holder.txtCreationDate = (TextView) holder.itemView.findViewById(R.id.textProductCreationDateValue);
        holder.txtTotalPrice = (TextView) holder.itemView.findViewById(R.id.txtPriceValue);
        holder.txtOrderType = (TextView) holder.itemView.findViewById(R.id.txtProductOrderTypeValue);
        holder.checkSent = (CheckBox) holder.itemView.findViewById(R.id.checkSent);

        // INVISIBLE hides the sent checkbox but keeps its space in the layout.
        if(ctx.getResources().getBoolean(R.bool.sendOrderByMailApp)){
            holder.checkSent.setVisibility(View.INVISIBLE);
        }

        ordersCursor.moveToPosition(position);
        holder.orderId = ordersCursor.getString(ordersCursor.getColumnIndex("OrderId"));
        // Drops the first three characters of the order id for display, e.g. ABC123 shows as 123;
        // an id shorter than three characters would throw.
        holder.txtOrderId.setText(holder.orderId.substring(3));
        holder.txtDescription.setText(ordersCursor.getString(ordersCursor.getColumnIndex("FirmName")));
        holder.txtOrderType.setText(ordersCursor.getString(ordersCursor.getColumnIndex("CartType")));
        // Converts the stored timestamp from yyyy-MM-dd HH:mm:ss to day-month-year without the
        // time.
        holder.txtCreationDate.setText(Procedure.convertFormatDate(ordersCursor.getString(ordersCursor.getColumnIndex("Date")),"yyyy-MM-dd HH:mm:ss","dd-MM-yyyy"));

        // Only a Sent value of 1 checks the box; any other value leaves it unchecked.
        holder.checkSent.setChecked(ordersCursor.getInt(ordersCursor.getColumnIndex("Sent")) == 1);

        holder.btnDelete.setOnClickListener((View.OnClickListener) fragment);
        holder.btnShowDetailOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sent flag passed on is taken from the checkbox as it is at click time, not
                // from the cursor.
                boolean sent = holder.checkSent.isChecked();
                String customerID = getCustomerID(holder.orderId);
                // The HTML for the order is generated before the detail activity starts, so it is
                // there when the detail screen opens.
                HtmlGenerator.generate(ctx, holder.orderId);

                Intent detailIntent = new Intent(
                        ctx,
                        OrderDetailActivity.class);
                detailIntent.putExtra("ID_ORDINE", holder.orderId);
                detailIntent.putExtra("ID_CLIENTE", customerID);
                detailIntent.putExtra("SENT", sent);
                // NEW_TASK allows starting the activity from a context that is not an Activity.
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(detailIntent);
            }
        });
        holder.btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ctx, SignActivity.class);
                // The signature screen gets the id under the lowercase key id_ordine, unlike the
                // ID_ORDINE key used for the detail screen.
                i.putExtra("id_ordine", holder.orderId);
               ctx.startActivity(i);
            }
        });
        holder.btnNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.layout_order_note);
                dialog.setTitle(ctx.getResources().getString(R.string.insert_note_title));
                dialog.setCanceledOnTouchOutside(false);

                // Reads the current NrRifOrder to pre-fill the note field, or leaves it empty when
                // no header row matches.
                DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
                db.open();
                Cursor c = db.select("TestataOrdini", new String[]{"NrRifOrder"}, "OrderId ='" + holder.orderId.replace("'", "''") + "'", null, null, null);
                String s = (c.moveToFirst()) ? c.getString(0):"";
                db.close();

                final EditText noteField = (EditText) dialog.findViewById(R.id.orderNoteEditText);
                noteField.setText(s);

                Button dialSave = (Button) dialog.findViewById(R.id.orderNoteButtonSave);
                dialSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Save overwrites NrRifOrder with the field text as typed, including an
                        // empty string, with quotes in the id doubled as in the lookup.
                        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
                        db.open();
                        ContentValues cv = new ContentValues();
                        cv.put("NrRifOrder", noteField.getText().toString());
                        db.update(cv, "TestataOrdini", "OrderId = '" + holder.orderId.replace("'", "''") + "'");
                        db.close();
                        dialog.dismiss();
                    }
                });

                Button dialCancel = (Button) dialog.findViewById(R.id.orderNoteButtonCancel);
                dialCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // The notes button is hidden while its click listener stays set, and INVISIBLE keeps its
        // space in the row.
        if(!ctx.getResources().getBoolean(R.bool.useRifOrder)){
            holder.btnNotes.setVisibility(View.INVISIBLE);
        }

        final TextView txtCustomerName = holder.txtDescription;
        if(!showCustomerName) {
            // Zero width with zero weight collapses the description view so the other columns take
            // its space.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            txtCustomerName.setLayoutParams(layoutParams);
        }

        // The total is stored as text, parsed with Procedure.doubleValueOf and shown with decimal
        // and thousands separators.
        double totalPrice = Procedure.doubleValueOf(ordersCursor.getString(ordersCursor.getColumnIndex("Total")));
        holder.txtTotalPrice.setText(Procedure.formatNumberDecimalAndThousand(totalPrice, true));

        return holder;
    }

    /**
     * Rebinds every row without re-reading the count.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return this.ordersCursor;
    }

    /**
     * Recomputes the count from the new cursor and rebinds every row; inSpecialMode is left as it
     * was, so an open action row stays at the same position.
     */
    public void updateCursor(Cursor c) {
        this.ordersCursor = c;
        this.listCount = this.ordersCursor.getCount();
        refresh();
    }

    /**
     * Abilita la modalità speciale per l'ordine selezionato
     *
     * @param viewHolder view selezionata
     * @param position   posizione
     */
    public void showActions(ViewHolder viewHolder, int position) {
        // The holder must be a bound normal row so that its orderId is set; that id is kept
        // because the action row itself has no orderId.
        inSpecialMode = position;
        inSpecialModeId = viewHolder.orderId;
        listener.setSwipeEnabled(false);
        // Resets any horizontal offset left by the swipe gesture before the row is rebound.
        viewHolder.itemView.setTranslationX(0);
        // As with cancel, the insert and remove pair keeps the count but rebinds this position,
        // now with view type 0 and the action layout.
        notifyItemInserted(position);
        notifyItemRemoved(position);
    }

    /**
     * Implemented by the screen hosting the list: deleteOrder is called with the order id after
     * delete or a successful reopen, and setSwipeEnabled is false while an action row is open.
     */
    public interface OrdersInterface {
        public void deleteOrder(String orderId);
        public void setSwipeEnabled(boolean enabled);
    }
}
