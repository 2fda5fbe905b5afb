/*
 * Lists the saved orders from the local orders database for one customer and destination, or for
 * all customers, and sends unsent orders or uploads a backup. Customer and address spinners plus
 * three switches feed setCustomer, which builds a SQL filter and hands it to setItemsForOrdersList
 * to query and fill the RecyclerView adapter. Header taps change the shared orderBy field and
 * re-run the same filter. The adapter calls back into deleteOrder and setSwipeEnabled. Sending
 * goes through OrderSender one order at a time, chained from its success and fail callbacks, while
 * a shared progress dialog stays open.
 */
package it.weblink.ordini;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.weblink.Utils.FileUtils;
import it.weblink.alert.ErrorAlert;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.backup.BackupController;
import it.weblink.ordini.invio.OrderSender;
import it.weblink.ordini.invio.OrderSenderListener;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import menu.CenterView;

import model.orders.ModelOrder;

/**
 * The adapter reaches this fragment through OrdersInterface to delete orders and to toggle
 * swiping, and each OrderSender reports back through OrderSenderListener so the next order in the
 * batch can be sent.
 */
public class OrdersViewFragment extends Fragment implements View.OnClickListener, OrdersRecyclerViewAdapter.OrdersInterface, OrderSenderListener {

    Spinner customerSpinner;
    Spinner addressSpinner;

    /**
     * Parallel lists indexed by customer spinner position: name, code and VAT number at the same
     * index belong to the same customer.
     */
    ArrayList<String> customers;
    ArrayList<String> customersCode;
    ArrayList<String> customersVatNumber;
    /**
     * Destination IDs in the same order as the address spinner entries, so a spinner position maps
     * straight to an ID.
     */
    ArrayList<String> destinationIDs;

    /**
     * State of one send batch: the IDs still waiting, how many were queued, and how many have
     * finished (successes and failures both count).
     */
    private ArrayList<String> listOrdersToSend;
    private int ordersToSend;
    private int ordersSent;

    private TextView txtOrderId, txtCreationDate, txtTotalPrice, txtSent,
            forCustomerSelection, allCustomersSelection;
    private ImageView idArrow, dateArrow, totalArrow, sentArrow;
    private LinearLayout customerNameCellTitleContainer;
    private AppCompatButton btnSend, btnBackup;

    private final int ORDER_ID_SORT = 0;
    private final int CREATION_DATE_SORT = 1;
    private final int TOTAL_PRICE_SORT = 2;
    private final int SENT_SORT = 3;

    /**
     * currentSort and secondClick together decide whether the next header tap sorts ascending or
     * descending; orderBy holds the resulting ORDER BY text used by every later refresh.
     */
    private int currentSort = ORDER_ID_SORT;
    private String orderBy = "OrderId ASC";
    private boolean secondClick = false;

    private final int textColor = DynamicsThemes.colorForView(DynamicsThemes.View.Login);
    /**
     * Masking with 0xFFFFFF drops the alpha byte before formatting, so 0xFF3366CC becomes
     * "#3366CC".
     */
    private final String selectedStateColor = String.format("#%06X", 0xFFFFFF & textColor);
    private SwitchCompat switchAllCustomers;
    private SwitchCompat switchNotSent;
    private SwitchCompat switchForCustomerAllDest;

    private RecyclerView listOrdersTable;
    private RecyclerView.Adapter ordersListAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Read by the swipe callback on every draw and swipe; the adapter flips it through
     * setSwipeEnabled.
     */
    public boolean swipeEnabled;

    /**
     * Current customer and destination filter values; they are quoted into SQL by sqlLiteral, so a
     * null here becomes the literal text 'null'.
     */
    private String shownCustomerCode;
    private String shownCustomerVatNumber;
    private String shownDestinationID;

    /**
     * Shared by the demo send and the real send; whichever path finishes dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_orders_view, container, false);

        // The receiver must be unregistered in onDestroyView with the same instance, or broadcasts
        // would reach a fragment without views.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshCart, new IntentFilter("refresh-cart"));

        customerNameCellTitleContainer = (LinearLayout) rootView.findViewById(R.id.customerNameCellTitleContainer);

        // The customer name header column starts collapsed; setItemsForOrdersList widens it only
        // when all customers are shown.
        hideNameColumn();

        idArrow = (ImageView) rootView.findViewById(R.id.idArrow);
        dateArrow = (ImageView) rootView.findViewById(R.id.dateArrow);
        totalArrow = (ImageView) rootView.findViewById(R.id.totalArrow);
        sentArrow = (ImageView) rootView.findViewById(R.id.sentArrow);

        // With currentSort on order ID and secondClick true, the first tap on the ID header takes
        // the else branch of sortOrdersList and switches to DESC, because the list already starts
        // as "OrderId ASC".
        currentSort = ORDER_ID_SORT;
        secondClick = true;

        setupRecyclerView(rootView);
        switchAllCustomers = (SwitchCompat) rootView.findViewById(R.id.switchAllCustomers);
        // These listeners use customerSpinner, addressSpinner and switchForCustomerAllDest, which
        // are assigned further down; that works only because the listeners run on later user
        // toggles, not during this method.
        switchAllCustomers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customerSpinner.setVisibility(View.INVISIBLE);
                    addressSpinner.setVisibility(View.INVISIBLE);
                    switchForCustomerAllDest.setVisibility(View.INVISIBLE);
                } else {
                    customerSpinner.setVisibility(View.VISIBLE);
                    addressSpinner.setVisibility(View.VISIBLE);
                    switchForCustomerAllDest.setVisibility(View.VISIBLE);
                }
                // false rebuilds the adapter, since the name column flag passed to the adapter
                // depends on this switch.
                setCustomer(false);
            }
        });

        switchNotSent = (SwitchCompat) rootView.findViewById(R.id.switchNotSent);
        switchNotSent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCustomer(false);
            }
        });

        switchForCustomerAllDest = (SwitchCompat) rootView.findViewById(R.id.switchForCustomerAllDest);
        // When checked, the destination clause is dropped from the filter, so the address spinner
        // is hidden as irrelevant.
        switchForCustomerAllDest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addressSpinner.setVisibility(View.INVISIBLE);
                } else {
                    addressSpinner.setVisibility(View.VISIBLE);
                }
                setCustomer(false);
            }
        });

        txtOrderId = (TextView) rootView.findViewById(R.id.txtOrderId);
        txtCreationDate = (TextView) rootView.findViewById(R.id.txtHeaderDescription);
        txtTotalPrice = (TextView) rootView.findViewById(R.id.txtTotalPrice);
        txtSent = (TextView) rootView.findViewById(R.id.txtPrice);

        forCustomerSelection = (TextView) rootView.findViewById(R.id.forCustomerTextView);
        allCustomersSelection = (TextView) rootView.findViewById(R.id.allCustomersTextView);

        txtOrderId.setTextColor(textColor);
        txtCreationDate.setTextColor(textColor);
        txtTotalPrice.setTextColor(textColor);
        txtSent.setTextColor(textColor);

        forCustomerSelection.setTextColor(textColor);
        allCustomersSelection.setTextColor(textColor);

        btnSend = (AppCompatButton) rootView.findViewById(R.id.btnSend);
        btnBackup = (AppCompatButton) rootView.findViewById(R.id.btnBackup);

        ViewCompat.setBackgroundTintList(btnSend, ColorStateList.valueOf(textColor));
        ViewCompat.setBackgroundTintList(btnBackup, ColorStateList.valueOf(textColor));

        txtOrderId.setOnClickListener(this);
        txtCreationDate.setOnClickListener(this);
        txtTotalPrice.setOnClickListener(this);
        txtSent.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnBackup.setOnClickListener(this);

        // In the mail-app build the send button stays hidden; setItemsForOrdersList applies the
        // same rule again after every load.
        if (getResources().getBoolean(R.bool.sendOrderByMailApp)){
            btnSend.setVisibility(View.GONE);
        }

        // Seed the filter with the globally selected customer so prepareCustomerSpinner can
        // preselect it.
        shownCustomerCode = SelectedCustomerInfo.CODE;
        shownCustomerVatNumber = SelectedCustomerInfo.VAT_NUMBER;

        customerSpinner = (Spinner) rootView.findViewById(R.id.customerSpinner);
        addressSpinner = (Spinner) rootView.findViewById(R.id.addressSpinner);
        // This is what triggers the first order load: selecting a customer in the spinner, or the
        // empty-list branch inside, ends in setCustomer(false).
        prepareCustomerSpinner();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshCart);

        super.onDestroyView();
    }

    private BroadcastReceiver mRefreshCart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // true keeps the existing adapter and only swaps its cursor, so the current layout and
            // edit state stay in place.
            setCustomer(true);
        }
    };

    public void setupRecyclerView(View rootView) {
        // Swiping starts enabled; the adapter can turn it off, for example while its row actions
        // are showing.
        setSwipeEnabled(true);

        listOrdersTable = (RecyclerView) rootView.findViewById(R.id.listOrdersTable);
        listOrdersTable.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        listOrdersTable.setLayoutManager(mLayoutManager);

        // The LEFT|RIGHT flags given here are overridden by getMovementFlags below, which is what
        // ItemTouchHelper actually consults.
        ItemTouchHelper.Callback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Get RecyclerView item from the ViewHolder
                // Draw translation animation for the item
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // When swiping is disabled nothing is drawn for the swipe, so the row does not
                    // follow the finger.
                    if (swipeEnabled) {
                        View itemView = viewHolder.itemView;
                        itemView.setTranslationX(dX);
                    }
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            // When an item is swiped, the adapter shows the actions for that position
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The adapter reveals the action buttons for this row instead of the row being
                // removed.
                if (swipeEnabled) {
                    ((OrdersRecyclerViewAdapter) ordersListAdapter).showActions((OrdersRecyclerViewAdapter.ViewHolder) viewHolder, viewHolder.getAdapterPosition());
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                // Only START swipes are allowed; the drag flags have no effect because onMove
                // returns false and long-press drag is off.
                int swipeFlags = ItemTouchHelper.START;

                return makeMovementFlags(dragFlags, swipeFlags);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listOrdersTable);
    }

    private void prepareCustomerSpinner() {
        String[] columns = {"CustomerId", "FirmName", "Address", "City", "Province", "Country", "VatNumber"};
        String table = "TestataOrdini INNER JOIN Customers ON CustomerId = Code";

        DataBaseHelper databaseHelper = new DataBaseHelper(CenterView.getAppContext(), "customers", "Ordini.sqlite");
        databaseHelper.open();
        // The distinct select over orders joined to customers lists only customers that have at
        // least one order, one entry each, sorted by firm name.
        Cursor orderCursor = databaseHelper.select(true, table, columns, null, null, null, "FirmName ASC");
        databaseHelper.close();

        customers = new ArrayList<>();
        customersCode = new ArrayList<>();
        customersVatNumber = new ArrayList<>();

        int selected = 0;
        if (orderCursor.moveToFirst()) {
            int index = 0;
            do {
                customers.add(orderCursor.getString(orderCursor.getColumnIndexOrThrow("FirmName")));
                customersCode.add(orderCursor.getString(orderCursor.getColumnIndexOrThrow("CustomerId")));
                customersVatNumber.add(orderCursor.getString(orderCursor.getColumnIndexOrThrow("VatNumber")));
                // If the preselected customer has no orders here, selected stays 0 and the first
                // customer in the list is chosen.
                if (orderCursor.getString(orderCursor.getColumnIndexOrThrow("CustomerId")).equals(shownCustomerCode)) {
                    selected = index;
                }
                index++;
            } while (orderCursor.moveToNext());
        }
        orderCursor.close();

        ArrayAdapter<String> customerAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, customers);
        customerSpinner.setAdapter(customerAdapter);

        customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A new customer means new destinations, so the address spinner is rebuilt before
                // the orders are reloaded.
                shownCustomerCode = customersCode.get(position);
                shownCustomerVatNumber = customersVatNumber.get(position);
                prepareAddressSpinner();
                setCustomer(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Setting the selection leads to onItemSelected above; with no customers there is no
        // selection event, so the address spinner and order list are filled directly with an empty
        // address list.
        if (customers.size() > 0) {
            customerSpinner.setSelection(selected);
        } else {
            prepareAddressSpinner();
            setCustomer(false);
        }
    }

    private void prepareAddressSpinner() {
        destinationIDs = new ArrayList<>();

        String[] addressArray;
        if (customers.size() > 0) {
            Cursor addressCursor;

            String selection;
            // Which value is stored in the order header's CustomerId depends on this flag: the VAT
            // number or the customer code.
            if(getResources().getBoolean(R.bool.useVatNumberAsCustomerId)) {
                selection = "t.CustomerId = " + sqlLiteral(shownCustomerVatNumber);
            } else {
                selection = "t.CustomerId = " + sqlLiteral(shownCustomerCode);
            }

            String[] columns = {"d.DestinationId", "d.Address", "d.City", "d.Province", "d.Country"};

            DataBaseHelper databaseHelper = new DataBaseHelper(CenterView.getAppContext(), "customers", "Ordini.sqlite");
            databaseHelper.open();
            // Distinct destinations used by this customer's orders; each row's column 0 is the ID
            // and columns 1 to 4 feed addressFormatter.
            addressCursor = databaseHelper.select(true,
                    "TestataOrdini AS t JOIN Destinations AS d ON t.DestinationId = d.DestinationId",
                    columns, selection, null, null, null);
            databaseHelper.close();

            addressArray = new String[addressCursor.getCount()];
            if (addressCursor.moveToFirst()) {
                int index = 0;
                do {
                    // destinationIDs and addressArray are filled at the same index so the address
                    // spinner listener can map position to ID.
                    destinationIDs.add(addressCursor.getString(0));
                    addressArray[index++] = addressFormatter(addressCursor.getString(1), addressCursor.getString(2),
                            addressCursor.getString(3), addressCursor.getString(4));
                } while (addressCursor.moveToNext());
            }
        } else {
            addressArray = new String[0];
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, addressArray);
        addressSpinner.setAdapter(adapter);
        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Changing destination reloads the list with a new adapter.
                shownDestinationID = destinationIDs.get(position);
                setCustomer(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Selecting the first address sets shownDestinationID; with no addresses the previous
        // destination ID is kept.
        if (addressArray.length > 0) {
            addressSpinner.setSelection(0);
        }
    }

    private static String sqlLiteral(String value) {
        // String.valueOf turns null into "null" before escaping, and sqlEscapeString wraps in
        // single quotes and doubles inner quotes: "O'Hara" becomes 'O''Hara'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private String addressFormatter(String address, String city, String prov, String country) {
        String formattedAddress = address;

        // City, province and country are appended only when both address and city are non-empty.
        // Example: ("Via Roma 1", "Milano", "MI", "Italia") gives "Via Roma 1, Milano (MI),
        // Italia"; with an empty city it returns just "Via Roma 1".
        if (!address.equals("") && !city.equals("")) {
            formattedAddress += ", " + city;

            if (!prov.equals("")) {
                formattedAddress += " (" + prov + ")";
            }

            if (!country.equals("")) {
                formattedAddress += ", " + country;
            }
        }

        return formattedAddress;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtOrderId) {
            sortOrdersList(ORDER_ID_SORT);
        } else if (v.getId() == R.id.txtHeaderDescription) {
            sortOrdersList(CREATION_DATE_SORT);
        } else if (v.getId() == R.id.txtTotalPrice) {
            sortOrdersList(TOTAL_PRICE_SORT);
        } else if (v.getId() == R.id.txtPrice) {
            sortOrdersList(SENT_SORT);
        } else if (v.getId() == R.id.btnBackup) {
            BackupController.sendBackupToServer(getActivity(), true);
        } else if (v.getId() == R.id.btnSend) {
            // This package name runs the simulated send, which marks orders as sent without
            // contacting a server; other builds use OrderSender.
            if (getActivity().getPackageName().equals("it.weblink.uppordini")) {
                startDemoSend();
            } else {
                inviaOrdine();
            }
        }
    }

    private void setCustomer(boolean isUpdate) {
        String selection;

        // "1 = 1" is an always-true start so the not-sent clause below can still be appended with
        // AND.
        if (switchAllCustomers.isChecked()) {
            selection = "1 = 1";
        } else {
            if(getResources().getBoolean(R.bool.useVatNumberAsCustomerId)) {
                selection = "CustomerId = " + sqlLiteral(shownCustomerVatNumber);
            } else {
                selection = "CustomerId = " + sqlLiteral(shownCustomerCode);
            }

            // Example: customer code C01, destination 7, not-sent on gives CustomerId = 'C01' AND
            // DestinationId = '7' AND Sent != '1'.
            if (!switchForCustomerAllDest.isChecked()) {
                selection += " AND DestinationId = " + sqlLiteral(shownDestinationID);
            }
        }

        if (switchNotSent.isChecked()) {
            selection += " AND Sent != '1'";
        }

        setItemsForOrdersList(isUpdate, selection, orderBy);
    }

    private void setItemsForOrdersList(boolean isUpdate, String selection, String orderBy) {
        String[] columns = {"OrderId", "Date", "Total", "Sent", "CartType", "CustomerId", "FirmName"};
        String table = "TestataOrdini INNER JOIN Customers ON CustomerId = Code";

        // Here we will return a select with the orders of a customer
        DataBaseHelper dbHelper = new DataBaseHelper(CenterView.getAppContext(), "customers", "Ordini.sqlite");
        dbHelper.open();
        // Rows are ordered by the current orderBy, so a refresh keeps the sort chosen from the
        // headers.
        Cursor ordersCursor = dbHelper.select(table, columns, selection, null, null, orderBy);
        dbHelper.close();

        Boolean showAllCustomers;
        if (switchAllCustomers.isChecked()) {
            showAllCustomers = true;
            showNameColumn();
        } else {
            showAllCustomers = false;
            hideNameColumn();
        }

        // A new adapter is needed when the customer-name column setting may have changed; an
        // update only replaces the cursor.
        if (!isUpdate) {
            ordersListAdapter = new OrdersRecyclerViewAdapter(CenterView.getAppContext(), ordersCursor, this, this, false, showAllCustomers);

            listOrdersTable.setAdapter(ordersListAdapter);
        } else {
            // Here we update the cursor of the adapter
            ((OrdersRecyclerViewAdapter) ordersListAdapter).updateCursor(ordersCursor);
        }
        // If the adapter is in Edit mode we don't allow the layout to modify (the send button will be shown/hidden when
        // exiting edit mode)

        if (!((OrdersRecyclerViewAdapter)ordersListAdapter).inEditMode) {
            // The send button is shown only when there is at least one row and the build does not
            // send by mail.
            if (ordersListAdapter.getItemCount() > 0 && !getResources().getBoolean(R.bool.sendOrderByMailApp)) {
                btnSend.setVisibility(View.VISIBLE);
            } else {
                btnSend.setVisibility(View.GONE);
            }
        }
    }

    private void sortOrdersList(int sortType) {
        int arrowID;
        String sortMode;

        // A second tap on the same header after a DESC sort gives ASC; any other tap gives DESC
        // and makes that column current. Example: tap Date (DESC), tap Date (ASC), tap Date
        // (DESC), tap Total (DESC).
        if (sortType == currentSort && !secondClick) {
            arrowID = R.drawable.small_arrow_up;
            secondClick = true;
            sortMode = "ASC";
        } else {
            arrowID = R.drawable.small_arrow_down;
            secondClick = false;
            sortMode = "DESC";
            currentSort = sortType;
        }

        String orderBy = sortMode;
        switch (sortType) {
            case ORDER_ID_SORT:
                idArrow.setImageResource(arrowID);
                idArrow.setVisibility(View.VISIBLE);
                dateArrow.setVisibility(View.INVISIBLE);
                totalArrow.setVisibility(View.INVISIBLE);
                sentArrow.setVisibility(View.INVISIBLE);

                orderBy = "OrderId " + sortMode;
                break;
            case CREATION_DATE_SORT:
                dateArrow.setImageResource(arrowID);
                dateArrow.setVisibility(View.VISIBLE);
                idArrow.setVisibility(View.INVISIBLE);
                totalArrow.setVisibility(View.INVISIBLE);
                sentArrow.setVisibility(View.INVISIBLE);

                orderBy = "Date " + sortMode;
                break;
            case TOTAL_PRICE_SORT:
                totalArrow.setImageResource(arrowID);
                totalArrow.setVisibility(View.VISIBLE);
                idArrow.setVisibility(View.INVISIBLE);
                dateArrow.setVisibility(View.INVISIBLE);
                sentArrow.setVisibility(View.INVISIBLE);

                // Totals are cast to integers so they sort numerically: 9 comes before 10, where
                // text order would put "10" first; fractions are dropped, so 9.5 and 9.9 compare
                // equal.
                orderBy = "CAST(Total AS INTEGER) " + sortMode;
                break;
            case SENT_SORT:
                sentArrow.setImageResource(arrowID);
                sentArrow.setVisibility(View.VISIBLE);
                idArrow.setVisibility(View.INVISIBLE);
                dateArrow.setVisibility(View.INVISIBLE);
                totalArrow.setVisibility(View.INVISIBLE);

                orderBy = "Sent " + sortMode;
                break;
        }
        // Stored in the field so that later refreshes from switches, spinners and broadcasts keep
        // this order.
        this.orderBy = orderBy;
        // The refresh swaps the cursor rather than rebuilding the adapter.
        setCustomer(true);
    }

    private String getCustomerID(String orderID) {
        String selection = "OrderId=" + sqlLiteral(orderID);
        String[] columns = {"CustomerId"};

        String customerID = "";
        DataBaseHelper baseDB = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        baseDB.open();
        Cursor customerIDCursor = baseDB.select("TestataOrdini", columns, selection, null, null, null);

        // Returns the empty string when no header row has this order ID.
        if (customerIDCursor.moveToFirst()) {
            customerID = customerIDCursor.getString(0);
        }

        baseDB.close();

        return customerID;
    }

    private void hideNameColumn() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);

        customerNameCellTitleContainer.setLayoutParams(params);
    }

    private void showNameColumn() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f);

        customerNameCellTitleContainer.setLayoutParams(params);
    }

    // Here we remove the order from the db, and the file from the device
    @Override
    public void deleteOrder(String orderID) {

        String whereClause = "OrderId = " + sqlLiteral(orderID);

        DataBaseHelper dbHelper = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        dbHelper.open();
        // The header and its detail lines are removed with the same OrderId clause.
        dbHelper.deleteRecords("TestataOrdini", whereClause);
        dbHelper.deleteRecords("DettaglioOrdini", whereClause);
        dbHelper.close();

        // The order's exported files are named after the order ID with .htm and .csv extensions
        // under the FileUtils write path.
        String fileToDelete = FileUtils.WRITE_STRING_TO_FILE_PATH + orderID;
        FileUtils.deleteFile(fileToDelete + ".htm");
        FileUtils.deleteFile(fileToDelete + ".csv");

        // Rebuilding the customer spinner drops a customer whose last order was deleted and
        // reloads the list through the selection listener.
        prepareCustomerSpinner();
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    private void startDemoSend() {
        if (isNetworkAvailable()) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.sending));
            mProgressDialog.show();

            //Here we make sure that the dialog will be shown, and then call the update for the customer
            // to show the orders as Sent (green)
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The 2000 ms delay keeps the spinner dialog on screen before the orders are marked as
            // sent.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endDemoSend();
                }
            }, 2000);
        } else {
            new ErrorAlert(getString(R.string.not_connected), getActivity());
        }
    }

    private void endDemoSend() {
        ContentValues values = new ContentValues();
        //Set the Sent value to 1
        values.put("Sent", 1);

        DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
        db.open();

        // Only orders in the list currently shown, and so under the current filters, are marked as
        // sent.
        Cursor cursor = ((OrdersRecyclerViewAdapter) ordersListAdapter).getCursor();
        if (cursor.moveToFirst()) {
            do {
                int sent = cursor.getInt(cursor.getColumnIndex("Sent"));
                if (sent != 1) {
                    String idOrder = cursor.getString(cursor.getColumnIndex("OrderId"));
                    // The CustomerId is looked up again for each order so the update matches both
                    // keys of the header row.
                    String clause = "CustomerId = " + sqlLiteral(getCustomerID(idOrder)) + " AND OrderId = " + sqlLiteral(idOrder);
                    db.update(values, "TestataOrdini", clause);
                }
            } while (cursor.moveToNext());
        }
        db.close();
        // Refresh before closing the dialog so the list shows the new Sent state.
        setCustomer(true);
        mProgressDialog.dismiss();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        // No active network, or one that is not connected, counts as unavailable.
        if (activeNetwork != null) {
            if (activeNetwork.isConnected()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    private void inviaOrdine() {
        OrdersRecyclerViewAdapter adapter = (OrdersRecyclerViewAdapter) ordersListAdapter;
        Cursor cursor = adapter.getCursor();

        // The loop below relies on this positioning; with an empty cursor nothing is queued and no
        // dialog appears.
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            listOrdersToSend = new ArrayList<>();
            ordersToSend = 0;
            ordersSent = 0;

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.upload_in_corso));
            mProgressDialog.show();


            // Collects every row whose Sent is not 1, so the batch covers only the orders visible
            // under the current filters.
            do {
                int sent = cursor.getInt(cursor.getColumnIndex("Sent"));
                if (sent != 1) {

                    ordersToSend += 1;
                    String idOrder = cursor.getString(cursor.getColumnIndex("OrderId"));

                    listOrdersToSend.add(idOrder);
                }
            } while (cursor.moveToNext());

            // If all shown orders are already sent, the dialog closes at once and nothing is sent.
            if (ordersToSend == 0) {
                mProgressDialog.dismiss();
            } else {
                // Only the first order is sent here; each callback sends the next, so at most one
                // OrderSender runs at a time.
                OrderSender sender = new OrderSender(getActivity(), listOrdersToSend.get(0), false, this);
                sender.execute();
            }
        }
    }

    @Override
    public void onOrderSenderSuccess(String orderID) {
        // The order is recorded as sent before the counter moves on.
        ModelOrder.setOrderSent(getActivity(), orderID);

        ordersSent += 1;

        // Example with three queued orders A, B, C: success of A gives 1 of 3, A is removed and B
        // is sent; after C the count reaches 3, the dialog closes and the list refreshes.
        if (ordersSent == ordersToSend) {
            mProgressDialog.dismiss();
            setCustomer(true);
        } else {
            listOrdersToSend.remove(orderID);
            OrderSender sender = new OrderSender(getActivity(), listOrdersToSend.get(0), false, this);
            sender.execute();
        }
    }

    @Override
    public void onOrderSenderFail(String orderID) {
        // A failure also counts as finished so the batch can still end, but the order is not
        // marked as sent and stays in the not-sent filter for a later attempt.
        ordersSent += 1;

        if (ordersSent == ordersToSend) {
            mProgressDialog.dismiss();
            setCustomer(true);
        } else {
            listOrdersToSend.remove(orderID);
            OrderSender sender = new OrderSender(getActivity(), listOrdersToSend.get(0), false, this);
            sender.execute();

        }
    }
}
