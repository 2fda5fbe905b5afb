/*
 * Shows and edits the shopping cart of the customer held in the static SelectedCustomerInfo
 * fields, reading and writing the cart header table TestataCarrello and its detail rows
 * DettaglioCarrello in Ordini.sqlite, plus delivery destinations in the customers database.
 * onCreateView binds the views and wiring, onViewCreated fills the customer labels and header
 * fields, and onStart loads the detail rows into a CartRecyclerViewAdapter and recomputes the
 * totals. Most actions (removing a row, clearing, sorting, changing cart type, sending) change the
 * database first and then call setItemsForCartList to rebuild the list from it. The orderID field
 * links all of this to the current header row and is "" when the customer has no cart yet.
 */
package it.weblink.carrello;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.guna.libmultispinner.MultiSelectionSpinner;

import it.weblink.Utils.EditTextExtended;
import it.weblink.Utils.Procedure;
import it.weblink.alert.ErrorAlert;
import it.weblink.alert.TwoOptionsAlert;
import it.weblink.alert.TwoOptionsAlertListener;
import it.weblink.carrello.creazione_ordine.OrderCreator;
import it.weblink.carrello.creazione_ordine.OrderCreatorListener;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.inserimento_articoli.AddToCartManager;
import it.weblink.inserimento_articoli.ContentPanelActivity;
import it.weblink.picker.DatePickerFragment;
import it.weblink.picker.DatePickerListener;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.List;

import menu.CenterView;

/**
 * Acts as the callback target for the cart adapter, clicks, note edits, the destination
 * multi-spinner, order creation, the clear-cart confirmation and the date picker, so most of its
 * public methods are driven by those components rather than called directly.
 */
public class CartViewFragment extends Fragment implements CartRecyclerViewAdapter.CartInterface, View.OnClickListener,
        TextWatcher, MultiSelectionSpinner.OnMultipleItemsSelectedListener, OrderCreatorListener,
        TwoOptionsAlertListener, DatePickerListener {

    /**
     * Static, so the chosen sort column survives the fragment being destroyed and rebuilt; it is
     * passed verbatim as the ORDER BY of the detail query and holds a bare column name or that
     * name plus " DESC".
     */
    private static String orderBy = "id";
    /**
     * Also static and shared by all three sortable columns; orderListManager resets it to false
     * whenever a different column is chosen.
     */
    private static Boolean isDecrescentOrder = false;

    /**
     * Theme colour used to tint the buttons and colour the column headers.
     */
    private final int textColor = DynamicsThemes.colorForView(DynamicsThemes.View.Login);
    /**
     * Keeps only the low 24 bits of the colour and writes them as six hex digits, so an ARGB value
     * of 0xFF3366CC becomes "#3366CC" with the alpha dropped.
     */
    private final String selectedStateColor = String.format("#%06X", (0xFFFFFF & textColor));

    private final String disabledStateColor = "#D3D3D3";

    /**
     * Set through setSwipeEnabled by the adapter; while false, swipes neither move a row on screen
     * nor remove it.
     */
    public boolean swipeEnabled;

    // Componenti Layout
    private LinearLayout deliveryDateContainer;
    private LinearLayout depositDateContainer;
    private LinearLayout depositPrenotationDateContainer;
    private RelativeLayout tableSettings;
    private LinearLayout layCartTableHeader;
    private LinearLayout layCustomerInfo;
    private Spinner spinnerCartType;
    private LinearLayout layoutSpinnerCartType;

    /**
     * A plain vertical LinearLayoutManager created in setupRecyclerView.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Replaced by a new instance on every full reload and only given a new cursor on sorted
     * reloads, so code that holds on to it must expect it to change.
     */
    private CartRecyclerViewAdapter cartListAdapter;
    private RecyclerView listCartTable;

    private FrameLayout dividerList;
    private ImageView arrowId;
    private ImageView arrowCode;
    private ImageView arrowDescription;

    private TextView txtCustomer;
    private TextView txtCustomerAddress;
    private TextView txtDiscounts;
    private MultiSelectionSpinner addressSpinner;

    private TextView txtNoCustomerSelected;
    private EditText txtNote;
    private TextView txtTotal;
    private TextView txtTotalValue;
    private TextView txtTotalDiscounted;
    private TextView txtTotalDiscountedValue;
    private TextView txtQty;
    private TextView txtPrice;
    private TextView txtTotalPrice;
    private TextView textViewQuantityValue;
    private EditTextExtended editTextGlobalDiscount;
    private EditText editTextDate;
    private EditText editTextDateDeposit;
    private EditText editTextDateDepositPrenotation;
    private ImageButton btnEdit;
    private AppCompatButton btnAddItem;
    private AppCompatButton btnSend;
    private Button btnId;
    private Button btnCode;
    private Button btnDescription;
    private AppCompatButton btnClear;

    // Variabili
    private String orderID;
    /**
     * Starts true so the first onItemSelected callback, raised by the spinner's own initial
     * selection, does not reload the cart.
     */
    private boolean ignoreCartTypeSpinnerAutoSelect = true;

    /**
     * Binds every view before anything reads from the database, because setItemsForCartList and
     * setCartHeader later write to these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cart_view, container, false);

        // The destination spinner is bound ahead of the rest because setSpinnerDepositi fills it
        // at once.
        addressSpinner = (MultiSelectionSpinner) rootView.findViewById(R.id.addressSpinner);
        // Loads the selected customer's destinations into the spinner and registers this fragment
        // for the selection changes.
        setSpinnerDepositi();

        layCustomerInfo              = (LinearLayout) rootView.findViewById(R.id.layCustomerInfo);
        deliveryDateContainer        = (LinearLayout) rootView.findViewById(R.id.deliveryDateContainer);
        depositDateContainer         = (LinearLayout) rootView.findViewById(R.id.depositDateContainer);
        depositPrenotationDateContainer = (LinearLayout) rootView.findViewById(R.id.depositPrenotationDateContainer);
        tableSettings                = (RelativeLayout) rootView.findViewById(R.id.tableSettings);
        layCartTableHeader           = (LinearLayout) rootView.findViewById(R.id.layCartTableHeader);

        dividerList          = (FrameLayout) rootView.findViewById(R.id.dividerList);
        layoutSpinnerCartType = (LinearLayout) rootView.findViewById(R.id.layoutSpinnerCartType);
        spinnerCartType       = (Spinner) rootView.findViewById(R.id.spinnerCartType);

        // Also binds listCartTable and attaches the swipe handling; the adapter itself is set
        // later by setItemsForCartList.
        setupRecyclerView(rootView);
        arrowId = (ImageView) rootView.findViewById(R.id.arrowCartId);
        arrowCode = (ImageView) rootView.findViewById(R.id.arrowCartCode);
        arrowDescription = (ImageView) rootView.findViewById(R.id.arrowCartDescription);

        txtCustomer                 = (TextView) rootView.findViewById(R.id.txtCustomer);
        txtCustomerAddress          = (TextView) rootView.findViewById(R.id.txtCustomerAddress);
        txtDiscounts                = (TextView) rootView.findViewById(R.id.txtDiscounts);
        txtQty                      = (TextView) rootView.findViewById(R.id.intestazioneQta);
        txtPrice                    = (TextView) rootView.findViewById(R.id.txtPrice);
        txtTotalPrice               = (TextView) rootView.findViewById(R.id.txtTotalPrice);
        txtNote                     = (EditText) rootView.findViewById(R.id.txtNote);
        txtTotal                    = (TextView) rootView.findViewById(R.id.textViewTotal);
        txtTotalValue               = (TextView) rootView.findViewById(R.id.textViewTotalValue);
        txtTotalDiscounted          = (TextView) rootView.findViewById(R.id.textViewTotalDiscounted);
        txtTotalDiscountedValue     = (TextView) rootView.findViewById(R.id.textViewTotalDiscountedValue);
        txtNoCustomerSelected       = (TextView) rootView.findViewById(R.id.noCustomerSelected);
        editTextGlobalDiscount      = (EditTextExtended) rootView.findViewById(R.id.EditTextTotalDiscount);
        editTextDate                = (EditText) rootView.findViewById(R.id.editTextDate);
        editTextDateDeposit         = (EditText) rootView.findViewById(R.id.editTextDateDeposit);
        editTextDateDepositPrenotation = (EditText) rootView.findViewById(R.id.editTextDateDepositPrenotation);
        textViewQuantityValue       = (TextView) rootView.findViewById(R.id.textViewQuantityValue);
        btnEdit                     = (ImageButton) rootView.findViewById(R.id.btnEdit);
        btnAddItem                  = (AppCompatButton) rootView.findViewById(R.id.btnOpenItemsPopup);
        btnSend                     = (AppCompatButton) rootView.findViewById(R.id.btnSend);
        btnId                       = (Button) rootView.findViewById(R.id.txtId);
        btnCode                     = (Button) rootView.findViewById(R.id.txtOrderId);
        btnDescription              = (Button) rootView.findViewById(R.id.txtHeaderDescription);
        btnClear                    = (AppCompatButton) rootView.findViewById(R.id.btnClear);

        // Cambia colore del pulsante.
        ViewCompat.setBackgroundTintList(btnAddItem, ColorStateList.valueOf(textColor));
        // The same theme colour tints all three action buttons.
        ViewCompat.setBackgroundTintList(btnSend, ColorStateList.valueOf(textColor));
        ViewCompat.setBackgroundTintList(btnClear, ColorStateList.valueOf(textColor));

        txtQty.setTextColor(textColor);
        txtPrice.setTextColor(textColor);
        txtTotalPrice.setTextColor(textColor);

        btnId.setTextColor(textColor);
        btnCode.setTextColor(textColor);
        btnDescription.setTextColor(textColor);

        btnId.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        btnDescription.setOnClickListener(this);
        btnAddItem.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        // The same screen serves quotations or orders depending on a boolean resource, which
        // changes only the send button label and the note hint here.
        if (getResources().getBoolean(R.bool.preventivi)) {
            btnSend.setText(R.string.create_quotation);
        } else {
            btnSend.setText(R.string.create_order);
        }
        // From here on every change to the note text is written straight to the cart header (see
        // afterTextChanged).
        txtNote.addTextChangedListener(this);
        if (getResources().getBoolean(R.bool.preventivi))
            txtNote.setHint(R.string.note_hint_preventivo);
        else
            txtNote.setHint(R.string.note_hint_ordine);
        // Needs editTextDate and the other date fields to be bound already, since it attaches
        // listeners to them.
        setDateListener(rootView);
        // Must follow the binding of spinnerCartType and layoutSpinnerCartType, which it shows or
        // hides.
        initCartTypeSpinner();

        // With the newer menu the add-items button is made INVISIBLE, so it keeps its place in the
        // layout but cannot be seen.
        if (!getResources().getBoolean(R.bool.menuVecchio)) {
            btnAddItem.setVisibility(View.INVISIBLE);
        }

        // Dismisses any soft keyboard left open when the fragment opens.
        hideKeyboard();
        // Shows the sort arrow that matches the static orderBy, so a rebuilt view shows the sort
        // order still in use.
        selectLastArrow();
        return rootView;
    }

    /**
     * Runs before onStart, while orderID is still null, so filling the note field here does not
     * make afterTextChanged write anything.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the name and address labels from SelectedCustomerInfo.
        setCustomer();
        // Loads the dates and note of the customer's header row, or blanks them if there is none.
        setCartHeader();
    }

    /**
     * Runs again every time the fragment returns to the foreground, for example after the
     * add-items activity closes, so newly added rows show up.
     */
    @Override
    public void onStart() {
        super.onStart();
        // false builds a fresh adapter instead of only swapping the cursor.
        setItemsForCartList(false);
    }

    /**
     * Called by the adapter to highlight the tapped row.
     */
    @Override
    public void selezionaCella(int posizione) {
        cartListAdapter.setSelected(posizione);
    }

    /**
     * Routes every button of the screen by view id; any id not listed falls through and does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        // Opens the item picker as a separate activity with the "fromPDF" extra set to false;
        // items added there are picked up when onStart reloads the list.
        if (v.getId() == R.id.btnOpenItemsPopup) {
            Intent i = new Intent(CenterView.getAppContext(), ContentPanelActivity.class);
            i.putExtra("fromPDF", false);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.abc_fade_out);
        } else if (v.getId() == R.id.btnClear) {
            new TwoOptionsAlert(getActivity(), getString(R.string.attention), getString(R.string.clear_cart_message),
                    getString(android.R.string.ok), getString(android.R.string.cancel), this, "alertClearCart");
        } else if (v.getId() == R.id.btnSend) {
            OrderCreator oc = new OrderCreator(getActivity(), this, orderID,
                            editTextDate.getText().toString(),
                            editTextDateDeposit.getText().toString(),
                            editTextDateDepositPrenotation.getText().toString());

            oc.startCreate();
        } else if (v.getId() == R.id.txtId) {
            orderBy = "id";
            orderListManager(arrowId);
        } else if (v.getId() == R.id.txtOrderId) {
            orderBy = "ProductId";
            orderListManager(arrowCode);
        } else if(v.getId() == R.id.txtHeaderDescription) {
            orderBy = "ProductDescr";
            orderListManager(arrowDescription);
        }
    }

    /**
     * Toggles the sort of one column. A click on a column whose arrow is hidden hides the other
     * arrows and sorts ascending; a further click on the same column alternates. For example, two
     * clicks on the code header give "ProductId" then "ProductId DESC", and a third gives
     * "ProductId" again.
     */
    private void orderListManager(ImageView image) {
        // A hidden arrow means this column is not the current sort key, so sorting always restarts
        // ascending.
        if(image.getVisibility() != View.VISIBLE) {
            hideAllOrderArrows();
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.small_arrow_up);
            isDecrescentOrder = false;
        } else {
            // Depends on the shared static flag still describing this column, which holds because
            // switching columns resets it.
            if(isDecrescentOrder) {
                image.setImageResource(R.drawable.small_arrow_up);
                isDecrescentOrder = false;
            } else {
                image.setImageResource(R.drawable.small_arrow_down);
                isDecrescentOrder = true;
                // onClick has just reset orderBy to the bare name, so the suffix is added only
                // once.
                orderBy = orderBy + " DESC";
            }
        }
        // true keeps the current adapter and only swaps in a cursor sorted the new way.
        setItemsForCartList(true);
    }

    /**
     * Leaves at most one arrow visible once the caller shows its own.
     */
    private void hideAllOrderArrows() {
        arrowId.setVisibility(View.GONE);
        arrowCode.setVisibility(View.GONE);
        arrowDescription.setVisibility(View.GONE);
    }

    /**
     * Maps each of the six orderBy values to an arrow and a direction; any other value leaves
     * every arrow as it is.
     */
    private void selectLastArrow() {
        switch (orderBy) {
            case "id":
                arrowId.setVisibility(View.VISIBLE);
                arrowId.setImageResource(R.drawable.small_arrow_up);
                break;
            case "id DESC":
                arrowId.setVisibility(View.VISIBLE);
                arrowId.setImageResource(R.drawable.small_arrow_down);
                break;
            case "ProductId":
                arrowCode.setVisibility(View.VISIBLE);
                arrowCode.setImageResource(R.drawable.small_arrow_up);
                break;
            case "ProductId DESC":
                arrowCode.setVisibility(View.VISIBLE);
                arrowCode.setImageResource(R.drawable.small_arrow_down);
                break;
            case "ProductDescr":
                arrowDescription.setVisibility(View.VISIBLE);
                arrowDescription.setImageResource(R.drawable.small_arrow_up);
                break;
            case "ProductDescr DESC":
                arrowDescription.setVisibility(View.VISIBLE);
                arrowDescription.setImageResource(R.drawable.small_arrow_down);
                break;
        }
    }

    /**
     * Removes every detail row of the product from the given cart. If the cart is left with no
     * rows, its header is deleted too and a fresh, empty adapter is built; otherwise the current
     * adapter only gets a new cursor.
     */
    @Override
    public void eliminaDalCarrello(String orderId, String productID, String giftId) {
        // Both values pass through quoted, so quotes in ids cannot break the WHERE clause.
        String condition = "OrderId = " + quoted(orderId) + " AND ProductId = " + quoted(productID);
        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        db.open();
            db.deleteRecords("DettaglioCarrello", condition);

            // Counts what is left of the order to decide whether the header row should go as well.
            condition = "OrderId = " + quoted(orderId);
            Cursor c = db.select("DettaglioCarrello", new String[]{"OrderId"}, condition, null, null, null);
        db.close();
        c.moveToFirst();
        // An empty result means the last product was removed, so the header is dropped and orderID
        // is reset through cancellaTestataCarrello.
        if (c.getCount() <= 0) {
            cancellaTestataCarrello(orderId);
            setItemsForCartList(false);
        } else
            setItemsForCartList(true);
        c.close();

        if (cartListAdapter.getItemCount() == 0)
            onClick(btnEdit);
    }

    /**
     * Empties the cart fully: deletes the details, then the header, then rebuilds the list with a
     * new adapter.
     */
    public void svuotaCarrello(String orderId) {
        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

        db.open();
            // Details are deleted before the header, so no rows are left pointing at a header that
            // no longer exists.
            db.deleteRecords("DettaglioCarrello", "OrderId = " + quoted(orderId));
            db.close();
            // Also clears orderID and the header fields on screen.
            cancellaTestataCarrello(orderId);
        setItemsForCartList(false);
    }

    /**
     * Deletes the header row and resets the screen to the no-cart state.
     */
    private void cancellaTestataCarrello(String orderId) {
        String condition = "OrderId = " + quoted(orderId);
        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

        db.open();
        db.deleteRecords("TestataCarrello", condition);
        db.close();

        // Must be cleared before setCartHeader, which blanks the note field; with orderID empty,
        // afterTextChanged skips its write, and the old id is not left in use for later date or
        // note updates.
        orderID = "";

        // The customer now has no header for this cart type, so this blanks the dates and note.
        setCartHeader();
    }

    /**
     * Part of the adapter interface, letting rows turn swiping off while they are being edited.
     */
    @Override
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /**
     * Sets up the cart list and its swipe-to-delete handling; it must run before
     * setItemsForCartList, which attaches the adapter to listCartTable.
     */
    public void setupRecyclerView(View rootView) {
        setSwipeEnabled(true);
        listCartTable = (RecyclerView) rootView.findViewById(R.id.listCartTable);

        listCartTable.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        listCartTable.setLayoutManager(mLayoutManager);

        // The directions given to the constructor are overridden by getMovementFlags below, so
        // that method decides which gestures are allowed.
        ItemTouchHelper.Callback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // While swipes are disabled a finished swipe changes nothing, neither in the
                // adapter nor in the database.
                if (swipeEnabled) {
                    // A row can be a second line belonging to an item, which the adapter removes
                    // by its own method instead of deleting the item.
                    if (((CartRecyclerViewAdapter.ViewHolder) viewHolder).isSecondLine) {
                        cartListAdapter.removeSecondLine();
                    } else
                        cartListAdapter.remove((CartRecyclerViewAdapter.ViewHolder) viewHolder, viewHolder.getAdapterPosition());
                }
            }

            // Declares up and down drag flags and a swipe towards START only; dragging never
            // starts, because long-press drag is off and onMove returns false.
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = ItemTouchHelper.START;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            // With this false and no manual startDrag call, the drag flags above have no effect.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            // Draws the row following the finger only while swiping is enabled, so a disabled
            // swipe does not move the row; any other action keeps the default drawing.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The offset is applied directly as translationX, with no background drawn behind
                // the row.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (swipeEnabled) {
                        View itemView = viewHolder.itemView;
                        itemView.setTranslationX(dX);
                    }
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listCartTable);
    }

    /**
     * Rebuilds the cart screen for the selected customer and cart type. isUpdate true only swaps
     * the cursor of the current adapter and needs an earlier call with false to have created one;
     * false always builds a new adapter. It also enables or disables the controls and ends by
     * refreshing the totals.
     */
    private void setItemsForCartList(boolean isUpdate) {
        String customer;
        // A resource flag chooses whether customers are matched by VAT number or by customer code;
        // setCartHeader makes the same choice, so the two must agree.
        if(getResources().getBoolean(R.bool.useVatNumberAsCustomerId))
            customer = SelectedCustomerInfo.VAT_NUMBER;
        else
            customer = SelectedCustomerInfo.CODE;

        // A missing customer or a BLOCKED value of "2" disables every input and hides the cart in
        // favour of the no-customer message.
        if(customer == null || customer.equals("") || SelectedCustomerInfo.BLOCKED.equals("2")) {
            btnAddItem.setEnabled(false);
            txtNote.setEnabled(false);
            btnSend.setEnabled(false);
            btnClear.setEnabled(false);
            btnEdit.setEnabled(false);
            editTextDate.setEnabled(false);
            editTextDateDeposit.setEnabled(false);
            editTextDateDepositPrenotation.setEnabled(false);

            layCustomerInfo.setVisibility(View.GONE);
            deliveryDateContainer.setVisibility(View.GONE);
            depositDateContainer.setVisibility(View.GONE);
            depositPrenotationDateContainer.setVisibility(View.GONE);
            tableSettings.setVisibility(View.GONE);
            layCartTableHeader.setVisibility(View.GONE);
            dividerList.setVisibility(View.GONE);
            txtNoCustomerSelected.setVisibility(View.VISIBLE);

            // For a blocked customer the message is replaced by the customer's name in quotes
            // followed by the blocked-customer text.
            if(SelectedCustomerInfo.BLOCKED.equals("2"))
                txtNoCustomerSelected.setText("'" + SelectedCustomerInfo.NAME + "' " + getString(R.string.blocked_client_error_message));
        } else {
            // There is at most one header per customer and cart type; only the first matching row
            // is used.
            String[] fields = new String[]{"OrderId", "Note", "StockNote", "DeliveryDate"};
            String condition = "CustomerId = " + quoted(customer) + " AND CartType = " + quoted(SelectedCustomerInfo.CART_TYPE);

            DataBaseHelper db = new DataBaseHelper(getActivity(), "Ordini.sqlite");
            db.open();

            // Reset before the query so that, if no header is found, later note and date edits are
            // not saved to the wrong order.
            orderID = "";
            Cursor cT = db.select("TestataCarrello", fields, condition, null, null, null);
            // The cursor is sorted by orderBy, which may carry " DESC", and handed over to the
            // adapter.
            if (cT.moveToFirst()) {
                String[] detailFields = new String[]{"*"};
                orderID = cT.getString(cT.getColumnIndex("OrderId"));

                condition = "OrderId = " + quoted(orderID);
                Cursor cC = db.select("DettaglioCarrello", detailFields, condition, null, null, orderBy);

                // The adapter is rebuilt on a full load and only given the new cursor when the
                // list is just being re-sorted.
                if (!isUpdate) {
                    cartListAdapter = new CartRecyclerViewAdapter((AppCompatActivity) getActivity(), this, cC, orderID);
                    listCartTable.setAdapter(cartListAdapter);
                } else
                    cartListAdapter.updateCursor(cC);
            } else {
                // With no header the adapter is built on a null cursor and an empty orderID, which
                // gives an empty list.
                cartListAdapter = new CartRecyclerViewAdapter((AppCompatActivity) getActivity(), this, null, orderID);
                listCartTable.setAdapter(cartListAdapter);
            }
            db.close();

            btnAddItem.setEnabled(true);
            layCustomerInfo.setVisibility(View.VISIBLE);
            tableSettings.setVisibility(View.VISIBLE);
            layCartTableHeader.setVisibility(View.VISIBLE);
            dividerList.setVisibility(View.VISIBLE);
            txtNoCustomerSelected.setVisibility(View.GONE);
            // The delivery date row is INVISIBLE rather than GONE when disabled, so it keeps its
            // space in the layout.
            if (getResources().getBoolean(R.bool.estimatedDateDelivery))
                deliveryDateContainer.setVisibility(View.VISIBLE);
            else
                deliveryDateContainer.setVisibility(View.INVISIBLE);

            // The clear, send, note, date and discount controls are usable only when the adapter
            // reports at least one row.
            if (null != cartListAdapter && cartListAdapter.getItemCount() != 0) {
                btnClear.setEnabled(true);
                btnSend.setEnabled(true);
                txtNote.setEnabled(true);
                editTextDate.setEnabled(true);
                editTextDateDeposit.setEnabled(true);
                editTextDateDepositPrenotation.setEnabled(true);
                editTextGlobalDiscount.setEnabled(true);
            } else {
                btnClear.setEnabled(false);
                btnSend.setEnabled(false);
                btnEdit.setEnabled(false);
                txtNote.setEnabled(false);
                editTextDate.setEnabled(false);
                editTextDateDeposit.setEnabled(false);
                editTextDateDepositPrenotation.setEnabled(false);
                editTextGlobalDiscount.setEnabled(false);
            }
            // When orderID is empty, setTotals shows zeros and hides both deposit date rows.
            setTotals(orderID);
        }
    }

    /**
     * Only the labels are filled; the discounts label is always set to empty.
     */
    private void setCustomer() {
        txtCustomer.setText(SelectedCustomerInfo.NAME);
        txtCustomerAddress.setText(SelectedCustomerInfo.ADDRESS);
        txtDiscounts.setText("");
    }

    /**
     * Copies the delivery date, both deposit dates and the note from the customer's header for the
     * current cart type into the input fields, or blanks them when there is no header.
     */
    private void setCartHeader() {
        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        db.open();
            String customerID;
            // Same choice of customer key as in setItemsForCartList.
            if(getResources().getBoolean(R.bool.useVatNumberAsCustomerId))
                customerID = SelectedCustomerInfo.VAT_NUMBER;
            else
                customerID = SelectedCustomerInfo.CODE;
            String condition = "CustomerId = " + quoted(customerID) + " AND CartType = " + quoted(SelectedCustomerInfo.CART_TYPE);
            Cursor headerCursor = db.select("TestataCarrello", null, condition, null, null, null);
        db.close();

        // Loading the note triggers afterTextChanged, which writes it back only when orderID is
        // already set; each caller here has it empty or null.
        if(headerCursor.moveToFirst()) {
            editTextDate.setText(headerCursor.getString(headerCursor.getColumnIndex("DeliveryDate")));
            editTextDateDeposit.setText(headerCursor.getString(headerCursor.getColumnIndex("DataReso")));
            editTextDateDepositPrenotation.setText(headerCursor.getString(headerCursor.getColumnIndex("DataResoPrenotazione")));
            txtNote.setText(headerCursor.getString(headerCursor.getColumnIndex("Note")));
        } else {
            // Clearing the date text here does not touch the database; clearDate is the path that
            // also writes.
            editTextDate.setText("");
            editTextDateDeposit.setText("");
            editTextDateDepositPrenotation.setText("");
            txtNote.setText("");
        }
    }

    /**
     * Fills the totals area from three SUM queries on the detail rows: non-reserved rows give the
     * discounted total, reserved rows (Reservation=1) give the other total, and all rows give the
     * quantity. It also shows each deposit date row only when at least one row needs it, clearing
     * that date otherwise.
     */
    @Override
    public void setTotals(String orderId) {
        // With no order, the else branch shows zeros and hides both deposit date rows.
        if(orderId != null && !orderId.equals("")) {
            // Reservation splits the rows into normal items (0) and reservations (1), each with
            // its own total.
            String condOrder = "OrderId=" + quoted(orderId) + " AND Reservation=0";
            String condPren = "OrderId=" + quoted(orderId) + " AND Reservation=1";
            String condQty = "OrderId=" + quoted(orderId);
            // orderBy is passed through to these aggregate queries as well.
            Cursor cOrder = getRecordsByJoin("DettaglioCarrello dc", "SUM(TotalPriceDisc)", "", "", condOrder, orderBy);
            Cursor cPren = getRecordsByJoin("DettaglioCarrello dc", "SUM(TotalPriceDisc)", "", "", condPren, orderBy);
            Cursor cQty = getRecordsByJoin("DettaglioCarrello dc", "SUM(qty)", "", "", condQty, orderBy);

            float val;

            // Rows without a reservation feed the discounted total shown as
            // txtTotalDiscountedValue.
            if(cOrder.moveToFirst()) {
                val = cOrder.getFloat(0);
                txtTotalDiscountedValue.setText(Procedure.formatNumberDecimalAndThousand(val, true));

                String condDep;
                // Which quantity field signals a deposit depends on the cart type: Qty for the
                // conto deposito type, QtyContoDeposito for any other.
                if(SelectedCustomerInfo.CART_TYPE.equals(getString(R.string.cart_type_conto_deposito_id)))
                    condDep = "OrderId=" + quoted(orderId) + " AND Reservation=0 AND Qty > 0";
                else
                    condDep = "OrderId=" + quoted(orderId) + " AND Reservation=0 AND QtyContoDeposito > 0";

                // Only the number of matching rows matters; the OrderId column is fetched just to
                // have something to count.
                Cursor cDep = getRecordsByJoin("DettaglioCarrello", "OrderId", "", "", condDep, null);

                // If no row qualifies, the deposit date row is hidden and its stored date is
                // cleared, so a stale date is not kept in the header.
                if(cDep.getCount() > 0)
                    depositDateContainer.setVisibility(View.VISIBLE);
                else {
                    // clearDate also writes an empty DataReso to the header when an order exists.
                    depositDateContainer.setVisibility(View.INVISIBLE);
                    clearDate("editTextDateDeposit");
                }

                cDep.close();
            } else {
                depositDateContainer.setVisibility(View.INVISIBLE);
                clearDate("editTextDateDeposit");
            }

            // The reserved total and its label appear only when that total is above zero.
            if(cPren.moveToFirst()) {
                val = cPren.getFloat(0);
                txtTotalValue.setText(Procedure.formatNumberDecimalAndThousand(val, true));

                // A zero or negative reserved total hides both the label and the value.
                if(val > 0) {
                    txtTotal.setVisibility(View.VISIBLE);
                    txtTotalValue.setVisibility(View.VISIBLE);
                } else {
                    txtTotal.setVisibility(View.INVISIBLE);
                    txtTotalValue.setVisibility(View.INVISIBLE);
                }

                // Same rule as for normal rows, but it controls the reservation deposit date row
                // and DataResoPrenotazione.
                String condDepPren;
                if(SelectedCustomerInfo.CART_TYPE.equals(getString(R.string.cart_type_conto_deposito_id)))
                    condDepPren = "OrderId=" + quoted(orderId) + " AND Reservation=1 AND Qty > 0";
                else
                    condDepPren = "OrderId=" + quoted(orderId) + " AND Reservation=1 AND QtyContoDeposito > 0";

                Cursor cDepPren = getRecordsByJoin("DettaglioCarrello", "OrderId", "", "", condDepPren, null);

                if(cDepPren.getCount() > 0)
                    depositPrenotationDateContainer.setVisibility(View.VISIBLE);
                else {
                    depositPrenotationDateContainer.setVisibility(View.INVISIBLE);
                    clearDate("editTextDateDepositPrenotation");
                }

                cDepPren.close();
            } else {
                txtTotal.setVisibility(View.INVISIBLE);
                txtTotalValue.setVisibility(View.INVISIBLE);
                depositPrenotationDateContainer.setVisibility(View.INVISIBLE);
                clearDate("editTextDateDepositPrenotation");
            }

            // The quantity total is formatted without decimals, unlike the money totals.
            if(cQty.moveToFirst()) {
                val = cQty.getFloat(0);
                textViewQuantityValue.setText(Procedure.formatNumberDecimalAndThousand(val, false));
            }

            cOrder.close();
            cPren.close();
            cQty.close();
        } else {
            // Literal strings with a comma as the decimal separator, rather than numbers run
            // through the formatter.
            txtTotalDiscountedValue.setText("0,00");
            txtTotalValue.setText("0,00");
            if(cartListAdapter != null)
                cartListAdapter.getRealItemCount();

            textViewQuantityValue.setText(Procedure.formatNumberDecimalAndThousand(0.0, false));
            depositDateContainer.setVisibility(View.INVISIBLE);
            depositPrenotationDateContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the orders database, runs a single query through getFieldsUsingJoin and closes the
     * helper again; the caller gets the cursor and must close it.
     */
    private Cursor getRecordsByJoin(String tableName, String columns, String joinType, String on, String condition, String orderBy) {
        Cursor c;

        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        db.open();
        c = db.getFieldsUsingJoin(tableName, columns, joinType, on, condition, orderBy);
        db.close();

        return c;
    }

    /**
     * Turns the value into a quoted SQL literal for the hand-built WHERE clauses: O'Brien becomes
     * 'O''Brien', and null becomes 'null' because String.valueOf runs first.
     */
    private static String quoted(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Runs after OrderCreator succeeds: reloads the destinations, deletes or keeps the sent cart,
     * rebuilds the list and moves the host activity to the orders tab.
     */
    @Override
    public void orderCreated() {
        setSpinnerDepositi();
        // Must run while orderID still holds the sent order's id, because the reload that follows
        // resets it.
        eliminaMantieniCarrello();
        setItemsForCartList(false);
        // The tab switch is skipped when the fragment is detached or hosted by any other activity.
        if(getActivity() != null && getActivity() instanceof CenterView) {
            ((CenterView) getActivity()).onOrdersTabButtonPressed(R.id.action_open_orders);
        }
    }

    /**
     * Shows the failure message in an error dialog; the cart is left as it was.
     */
    @Override
    public void orderFailed(String errMessage) {
        new ErrorAlert(errMessage, getActivity());
    }

    /**
     * A cancelled creation leaves the cart and the screen as they are.
     */
    @Override
    public void orderCanceled() {

    }

    /**
     * After an order is sent, either moves the cart to a new id so it stays open, or deletes it.
     * The "keep cart open" checkbox decides, and it is unchecked afterwards so the next order
     * starts from the default.
     */
    private void eliminaMantieniCarrello() {
        AppCompatCheckBox check = (AppCompatCheckBox) getView().findViewById(R.id.checkOpenCart);
        String newOrderId;
        ContentValues cv;
        String condition;
        // Built from orderID as it was when the order was sent, so the same rows are found in both
        // tables.
        condition = "OrderId = " + quoted(orderID);
        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

        db.open();
        // Checked: the header and all detail rows get a fresh id from AddToCartManager, which
        // keeps the cart contents while leaving the sent order's id behind.
        if(check.isChecked()) {
            newOrderId = AddToCartManager.getNewOrderId(getActivity());

            cv = new ContentValues();
            cv.put("OrderId", newOrderId);

            db.update(cv, "TestataCarrello", condition);
            db.update(cv, "DettaglioCarrello", condition);
        } else {
            // Unchecked: the header and its details are deleted together.
            db.deleteRecords("TestataCarrello", condition);
            db.deleteRecords("DettaglioCarrello", condition);
        }
        db.close();
        // getView() must not be null here, so this can only run while the fragment has a view.
        check.setChecked(false);
    }

    /**
     * Saves the whole note text to the header on every edit; with no cart (orderID null or empty)
     * typing is not stored.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Also prevents the programmatic setText calls in setCartHeader from writing when no order
        // is loaded.
        if(orderID != null && !orderID.equals("")) {
            String condizione = "";
            ContentValues values = new ContentValues();
            values.put("Note", txtNote.getText().toString());
            condizione = "OrderId = " + quoted(orderID);
            DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

            db.open();
            db.update(values, "TestataCarrello", condizione);
            db.close();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Do Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Do Nothing
    }

    /**
     * Hides the soft keyboard for whichever view has focus.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                  View view           = getActivity().getCurrentFocus();
        // With nothing focused, a throwaway View supplies the window token, so the call still goes
        // ahead without a null view.
        if (view == null) {
            view = new View(getActivity());
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Wires each date field to open a picker and each clear button to empty its date; the tag
     * string ties each action to its field and its header column.
     */
    private void setDateListener(View rootView) {
        rootView.findViewById(R.id.clearDateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDate("editTextDate");
            }
        });
        rootView.findViewById(R.id.clearDateButtonDeposit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDate("editTextDateDeposit");
            }
        });
        rootView.findViewById(R.id.clearDateButtonDepositPrenotation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDate("editTextDateDepositPrenotation");
            }
        });
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker("editTextDate");
            }
        });
        editTextDateDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker("editTextDateDeposit");
            }
        });
        editTextDateDepositPrenotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker("editTextDateDepositPrenotation");
            }
        });
    }

    /**
     * The tag is passed back unchanged in onPickerDateSet, where it selects the field and column
     * to update.
     */
    private void showDatePicker(String tag) {
        DatePickerFragment date = new DatePickerFragment();
        // This fragment receives the chosen date through onPickerDateSet.
        date.setListener(this, tag);

        date.show(getActivity().getFragmentManager(), null);
    }

    /**
     * Writes the chosen date into its field and into the header column for that tag: editTextDate
     * goes to DeliveryDate, editTextDateDeposit to DataReso and editTextDateDepositPrenotation to
     * DataResoPrenotazione. With no cart loaded the date is dropped and the field is left
     * unchanged.
     */
    @Override
    public void onPickerDateSet(String date, String tag) {
        // An unknown tag matches no branch and nothing happens.
        if(tag.equals("editTextDate")) {
            if (orderID != null && !orderID.equals("")) {
                editTextDate.setText(date);

                String condizione = "";
                ContentValues values = new ContentValues();
                values.put("DeliveryDate", date);
                condizione = "OrderId = " + quoted(orderID);
                DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

                db.open();
                db.update(values, "TestataCarrello", condizione);
                db.close();
            }
        } else if(tag.equals("editTextDateDeposit")) {
            if (orderID != null && !orderID.equals("")) {
                editTextDateDeposit.setText(date);

                String condizione = "";
                ContentValues values = new ContentValues();
                values.put("DataReso", date);
                condizione = "OrderId = " + quoted(orderID);
                DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

                db.open();
                db.update(values, "TestataCarrello", condizione);
                db.close();
            }
        } else if(tag.equals("editTextDateDepositPrenotation")) {
            if (orderID != null && !orderID.equals("")) {
                editTextDateDepositPrenotation.setText(date);

                String condizione = "";
                ContentValues values = new ContentValues();
                values.put("DataResoPrenotazione", date);
                condizione = "OrderId = " + quoted(orderID);
                DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

                db.open();
                db.update(values, "TestataCarrello", condizione);
                db.close();
            }
        }
    }

    /**
     * Mirror of onPickerDateSet that stores an empty string in the same tag-to-column mapping;
     * with no cart loaded the field keeps its text.
     */
    private void clearDate(String tag) {
        if(tag.equals("editTextDate")) {
            if (orderID != null && !orderID.equals("")) {
                editTextDate.setText("");

                String condizione = "";
                ContentValues values = new ContentValues();
                values.put("DeliveryDate", "");
                condizione = "OrderId = " + quoted(orderID);
                DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

                db.open();
                db.update(values, "TestataCarrello", condizione);
                db.close();
            }
        } else if(tag.equals("editTextDateDeposit")) {
            if (orderID != null && !orderID.equals("")) {
                editTextDateDeposit.setText("");

                String condizione = "";
                ContentValues values = new ContentValues();
                values.put("DataReso", "");
                condizione = "OrderId = " + quoted(orderID);
                DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

                db.open();
                db.update(values, "TestataCarrello", condizione);
                db.close();
            }
        } else if(tag.equals("editTextDateDepositPrenotation")) {
            if (orderID != null && !orderID.equals("")) {
                editTextDateDepositPrenotation.setText("");

                String condizione = "";
                ContentValues values = new ContentValues();
                values.put("DataResoPrenotazione", "");
                condizione = "OrderId = " + quoted(orderID);
                DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");

                db.open();
                db.update(values, "TestataCarrello", condizione);
                db.close();
            }
        }
    }

    /**
     * Loads the customer's destinations into the multi-select spinner. The address list and the id
     * list are filled in the same cursor order, so position i in one matches position i in the
     * other.
     */
    private void setSpinnerDepositi() {
        List<String> addresses = new ArrayList<>();
        List<String> selected = new ArrayList<>();
        List<String> destinationId = new ArrayList<>();

        Cursor c;

        DataBaseHelper db = new DataBaseHelper(getActivity(), "customers");

        db.open();
        // The column order fixes the indexes used below: 0 id, 1 address, 2 city, 3 zip code, 4
        // country, 5 province, 6 selected flag.
        c = db.select("Destinations", new String[]{"DestinationId", "Address", "City", "ZipCode", "Country", "Province", "Selected"}, "CustomerId = " + quoted(SelectedCustomerInfo.CUSTOMERID), null, null, null);
        if (c.moveToFirst()) {
            do {
                // Each address reads "Address, City (Province), ZipCode, Country", for example
                // "Via Roma 1, Milano (MI), 20100, Italia".
                String address = c.getString(1) + ", " +
                        c.getString(2) + " (" + c.getString(5) + "), " +
                        c.getString(3) + ", " + c.getString(4);

                addresses.add(address);

                destinationId.add(c.getString(0));

                // A stored flag of 1 marks the destination as selected when the spinner opens.
                if(c.getInt(6) == 1)
                    selected.add(address);
            } while (c.moveToNext());
        }
        db.close();

        // With two or more destinations the title is a fixed string resource; with one it is that
        // address, and with none it is empty.
        if(addresses.size() > 1)
            addressSpinner.setTitle(getString(R.string.model_test));
        else
            addressSpinner.setTitle(addresses.size() > 0 ? addresses.get(0) : "");

        // Items must be set before the selection, which is given as address strings that match
        // these items.
        addressSpinner.setItems(addresses);
        addressSpinner.setSelection(selected);
        addressSpinner.setIDs(destinationId);
        addressSpinner.setListener(this);
    }

    /**
     * Stores the user's destination choice: clears the Selected flag on all of the customer's
     * destinations and then sets it on each chosen id, so destinations that were unticked end up
     * cleared. An empty list leaves none selected.
     */
    @Override
    public void selectedIDs(List<String> destinationIds) {
        DataBaseHelper db = new DataBaseHelper(getActivity(), "customers");
        db.open();

        ContentValues values = new ContentValues();
        // Written as a boolean; setSpinnerDepositi reads the flag back with getInt and compares it
        // with 1.
        values.put("Selected", false);

        db.update(values, "Destinations", "CustomerId = " + quoted(SelectedCustomerInfo.CUSTOMERID));

        ContentValues selectedValues = new ContentValues();
        selectedValues.put("Selected", true);

        // One UPDATE per chosen id, each limited to the current customer.
        for(int i = 0; i < destinationIds.size(); i++) {
            db.update(selectedValues, "Destinations", "CustomerId = " + quoted(SelectedCustomerInfo.CUSTOMERID) + " AND DestinationId = " + quoted(destinationIds.get(i)));
        }
        db.close();
    }

    /**
     * Shows the cart type spinner only when more than one cart type is set up, preselects the
     * current type and reloads the cart when the user picks another one.
     */
    private void initCartTypeSpinner() {
        final String[] arrID = getResources().getStringArray(R.array.cart_type_id);

        // Spinner positions are taken to match the indexes of the cart_type_id array.
        if(arrID.length > 1) {
            layoutSpinnerCartType.setVisibility(View.VISIBLE);
            // Reset here so the selection made just below, or the first layout, does not count as
            // a user choice.
            ignoreCartTypeSpinnerAutoSelect = true;
            for(int i = 0; i < arrID.length; i++)
                if(arrID[i].equals(SelectedCustomerInfo.CART_TYPE)) {
                    spinnerCartType.setSelection(i);
                    break;
                }

            // Attached after setSelection, so the first callback seen is the automatic one that
            // the flag swallows.
            spinnerCartType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Consumes the first callback only; every later selection is treated as a user
                    // choice.
                    if (ignoreCartTypeSpinnerAutoSelect)
                        ignoreCartTypeSpinnerAutoSelect = false;
                    else {
                        // Changes the global cart type, which also affects other screens that read
                        // SelectedCustomerInfo.
                        SelectedCustomerInfo.CART_TYPE = arrID[position];
                        // Cleared before setCartHeader so loading the new cart's note does not
                        // write it into the previous cart's header.
                        orderID = "";
                        setCartHeader();
                        setItemsForCartList(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else
            layoutSpinnerCartType.setVisibility(View.GONE);
    }

    /**
     * The clear-cart alert is the only one this fragment opens, so alertID is not checked before
     * emptying the cart.
     */
    @Override
    public void alertButtonOkPressed(String alertID) {
        svuotaCarrello(orderID);
    }

    /**
     * Cancelling the clear-cart alert leaves the cart as it is.
     */
    @Override
    public void alertButtonNoPressed(String alertID) {

    }
}
