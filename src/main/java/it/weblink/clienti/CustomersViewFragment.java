/*
 * Shows the selected customer's data, a search box that lists matching customers, a form for
 * creating a new customer, and a tab area that swaps child fragments for detail, due dates
 * (summary or detail) and dashboards (sales or bestseller). Typing goes to onTextChanged, then
 * searchCustomers, which sets the adapter's field and value. Tapping a row makes
 * ModelCustomerSelection fill the static SelectedCustomerInfo fields, and showCustomerInfo copies
 * them into the labels and replays the active tab so its fragment gets the new customer. The tab
 * flags, the search field choice, the last touched selector and the saved text strings are read by
 * configuraInterfaccia each time it rebuilds the layout. Views must be bound before any click or
 * display method touches them.
 */
package it.weblink.clienti;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.RoundedCornersUtility;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.AgentInfo;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import model.customers.ModelCustomerCreation;
import model.customers.ModelCustomerSelection;

import calvavo.sanpaolo.DashboardFatturatoSanPaoloFragment;

/**
 * The fragment is its own click, touch, text and item listener, so each handler branches on the
 * view id or works on the single search field and list it was registered on.
 */
public class CustomersViewFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, TextWatcher, AdapterView.OnItemClickListener {


    private ListView customersList;
    /**
     * Runs the customer query: its research field and value are set by searchCustomers, and
     * onItemClick reads its customersCursor at the tapped position.
     */
    private CustomersListAdapter customersListAdpt;
    private View newCustomerView;
    private SearchView search;
    /**
     * These inputs belong to the new customer form. On a configuration change their text is copied
     * into the string fields declared after configuraInterfaccia and written back into the new
     * layout's inputs.
     */
    private EditText editTextCustomerResearch, companyEditText = null, codeEditText, ibanEditText, addressEditText, zipCodeEditText, cityEditText, provEditText, countryEditText, vatEditText, fiscalCEditText, telEditText, emailEditText, faxEditText, sconto1EditText, sconto2EditText, sconto3EditText;
    /**
     * The first eight buttons choose the column searched and react through onTouch. The rest are
     * the three tabs and the two pairs of sub-tab buttons, which react through onClick.
     */
    private Button btnCompany, btnCode, btnAddress, btnZipCode, btnCity, btnProvince, btnCountry, btnVat, btnDettaglio, btnScadenzario,btnScadenzarioSintesi, btnScadenzarioDettaglio, btnDashboard, btnDashboardPz,  btnDashboardFatturato;
    private AppCompatButton btnAddNewCustomer, btnSaveNewCustomer;
    private TextView txtAzienda, txtCodice, txtIban, txtIndirizzo, txtCap, txtProvincia, txtIva, txtCodFiscale, txtCitta, txtNazione, txtTelefono, txtEmail, txtFax, txtNewPriceList, lblSconto1, lblSconto2, lblSconto3, txtSconto1, txtSconto2, txtSconto3;
    /**
     * The search field button now highlighted. setButtonStatus reads it to restore the previous
     * button to its normal look before replacing it.
     */
    private Button lastPressedButton;
    private Spinner spinnerNewPriceList;
    /**
     * A tab click sets exactly one of dettagloSelected, fattureSelected and dashboardSelected to
     * true. The two other flags choose the due-date mode (summary or detail) and the dashboard
     * mode (sales or bestseller). The defaults open the detail tab with summary and sales
     * preselected.
     */
    private Boolean sintesiScadenzarioSelected = true, salesDashboardSelected = true, dettagloSelected = true, fattureSelected = false, dashboardSelected = false;
    private View dettagliSeparator, fattureSeparator, dashboardSeparator;
    /**
     * True while the new customer form is open. configuraInterfaccia reads it to reopen the form
     * after the layout is rebuilt.
     */
    private boolean isNewCustomerOpen = false;
    /**
     * After a rebuild this still refers to a button of the removed layout, but onTouch only reads
     * its id, so the same-id button of the new layout gets selected.
     */
    private View lastSearchSelector = null;
    /**
     * selectedField is the column name given to the adapter, "FirmName" by default.
     * selectedCustomerId holds the code now displayed, and onItemClick compares against it so
     * tapping the current customer again does not reselect it.
     */
    private String selectedField = "FirmName", selectedCustomerId = "";
    private final int textColor = DynamicsThemes.colorForView(DynamicsThemes.View.Login);
    /**
     * selectedStateColor drops the alpha byte of textColor and prints six hex digits, so
     * 0xFF1E88E5 gives "#1E88E5", which Color.parseColor reads as opaque. normalStateColor has
     * alpha 0x07, so it is almost fully transparent.
     */
    private final String normalStateColor = "#07000000", selectedStateColor = String.format("#%06X", 0xFFFFFF & textColor), whiteColor = "#FFFFFFFF",
    transparentColor = "#00FFFFFF", grayColor = "#FFEBEBEB", separatorColor = "#FFC9C6C6";
    private final int cornerRadius = 7;
    /**
     * True while the new customer form is open. Set only through userInteractionObjectsEnabled, it
     * makes onTouch ignore search field changes.
     */
    private boolean inAddingMode = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All setup lives in configuraInterfaccia so that onConfigurationChanged can run it again on a
     * freshly inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customers_view, container, false);
        configuraInterfaccia(rootView);
        return rootView;
    }

    /**
     * Binds every view field to rootView, registers listeners, applies theme colors, then restores
     * search, form and tab state from the fields. It runs once per inflated layout, and after it
     * returns every view field points into rootView.
     */
    private void configuraInterfaccia(View rootView){
        //collego gli oggetti interfaccia e gli eventuali listener
        customersList = (ListView) rootView.findViewById(R.id.customersList);
        newCustomerView = rootView.findViewById(R.id.newCustomerView);
        btnCompany = (Button) rootView.findViewById(R.id.btnCompany);
        btnCode = (Button) rootView.findViewById(R.id.btnCode);
        btnAddress = (Button) rootView.findViewById(R.id.btnAddress);
        btnZipCode = (Button) rootView.findViewById(R.id.btnZipCode);
        btnCity = (Button) rootView.findViewById(R.id.btnCity);
        btnProvince = (Button) rootView.findViewById(R.id.btnProvince);
        btnCountry = (Button) rootView.findViewById(R.id.btnCountry);
        btnVat = (Button) rootView.findViewById(R.id.btnPiva);
        btnDettaglio = (Button) rootView.findViewById(R.id.btnDettaglio);
        btnScadenzario = (Button) rootView.findViewById(R.id.btnScadenzario);
        btnScadenzarioSintesi = (Button) rootView.findViewById(R.id.btnScadenzarioSintesi);
        btnScadenzarioDettaglio = (Button) rootView.findViewById(R.id.btnScadenzarioDettaglio);
        btnDashboard = (Button) rootView.findViewById(R.id.btnDashboard);
        btnDashboardFatturato = (Button) rootView.findViewById(R.id.btnDashboardFatturato);
        btnDashboardPz = (Button) rootView.findViewById(R.id.btnDashboardPz);
        spinnerNewPriceList = (Spinner) rootView.findViewById(R.id.spinnerNewPriceList);
        btnAddNewCustomer = (AppCompatButton) rootView.findViewById(R.id.BtnAddNewCustomer);
        btnSaveNewCustomer = (AppCompatButton) rootView.findViewById(R.id.btnOpenItemsPopup);
        dettagliSeparator = rootView.findViewById(R.id.dettagliSeparator);
        fattureSeparator = rootView.findViewById(R.id.fattureSeparator);
        dashboardSeparator = rootView.findViewById(R.id.dashboardSeparator);

        txtAzienda = (TextView) rootView.findViewById(R.id.lblCompany);
        txtCodice = (TextView) rootView.findViewById(R.id.lblCode);
        txtIban = (TextView) rootView.findViewById(R.id.lblIban);

        //  tabella cliente
        txtIndirizzo = (TextView) rootView.findViewById(R.id.lblAddress);
        txtCap = (TextView) rootView.findViewById(R.id.lblZipCode);
        txtProvincia = (TextView) rootView.findViewById(R.id.lblProvince);
        txtIva = (TextView) rootView.findViewById(R.id.lblVatNumber);
        txtCodFiscale = (TextView) rootView.findViewById(R.id.lblFiscalCode);
        txtCitta = (TextView) rootView.findViewById(R.id.lblCity);
        txtNazione = (TextView) rootView.findViewById(R.id.lblCountry);
        txtTelefono = (TextView) rootView.findViewById(R.id.lblTelephone);
        txtEmail = (TextView) rootView.findViewById(R.id.lblEmail);
        txtFax = (TextView) rootView.findViewById(R.id.lblFax);
        lblSconto1 = (TextView) rootView.findViewById(R.id.sconto1_id);
        lblSconto2 = (TextView) rootView.findViewById(R.id.sconto2_id);
        lblSconto3 = (TextView) rootView.findViewById(R.id.sconto3_id);
        txtSconto1 = (TextView) rootView.findViewById(R.id.lblSconto1);
        txtSconto2 = (TextView) rootView.findViewById(R.id.lblSconto2);
        txtSconto3 = (TextView) rootView.findViewById(R.id.lblSconto3);

        //  Objects of new customer creation layout
        txtNewPriceList = (TextView) rootView.findViewById(R.id.txtNewPriceList);
        companyEditText = (EditText) rootView.findViewById(R.id.companyEditText);
        codeEditText = (EditText) rootView.findViewById(R.id.codeEditText);
        ibanEditText = (EditText) rootView.findViewById(R.id.ibanEditText);

        addressEditText = (EditText) rootView.findViewById(R.id.addressEditText);
        zipCodeEditText = (EditText) rootView.findViewById(R.id.zipCodeEditText);
        provEditText = (EditText) rootView.findViewById(R.id.provEditText);
        vatEditText = (EditText) rootView.findViewById(R.id.vatNrEditText);
        fiscalCEditText = (EditText) rootView.findViewById(R.id.fiscalCodeEditText);
        cityEditText = (EditText) rootView.findViewById(R.id.cityEditText);
        countryEditText = (EditText) rootView.findViewById(R.id.countryEditText);
        telEditText = (EditText) rootView.findViewById(R.id.telEditText);
        faxEditText = (EditText) rootView.findViewById(R.id.faxEditText);
        emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
        sconto1EditText= (EditText) rootView.findViewById(R.id.discount1EditText);
        sconto2EditText= (EditText) rootView.findViewById(R.id.discount2EditText);
        sconto3EditText= (EditText) rootView.findViewById(R.id.discount3EditText);

        // Touch rather than click: onTouch returns true and consumes each event of the gesture, so
        // the selector is applied on every event. Applying it again gives the same result.
        btnCompany.setOnTouchListener(this);
        btnAddress.setOnTouchListener(this);
        btnCode.setOnTouchListener(this);
        btnAddress.setOnTouchListener(this);
        btnZipCode.setOnTouchListener(this);
        btnCity.setOnTouchListener(this);
        btnProvince.setOnTouchListener(this);
        btnCountry.setOnTouchListener(this);
        btnVat.setOnTouchListener(this);
        btnDettaglio.setOnClickListener(this);
        btnScadenzario.setOnClickListener(this);
        btnScadenzarioSintesi.setOnClickListener(this);
        btnScadenzarioDettaglio.setOnClickListener(this);
        btnDashboard.setOnClickListener(this);
        btnDashboardFatturato.setOnClickListener(this);
        btnDashboardPz.setOnClickListener(this);
        // The canAddNewCustomer resource decides whether the add button works at all. When it is
        // false the button is hidden and never gets a listener, and onTextChanged keeps it hidden.
        if(getResources().getBoolean(R.bool.canAddNewCustomer)) {
            btnAddNewCustomer.setOnClickListener(this);
        } else {
            btnAddNewCustomer.setVisibility(View.GONE);
        }
        btnSaveNewCustomer.setOnClickListener(this);
        // The save button is visible only while the form is open. The add branch of onClick shows
        // it, and cancel and a successful save hide it.
        btnSaveNewCustomer.setVisibility(View.GONE);
        editTextCustomerResearch = (EditText) rootView.findViewById(R.id.editTextCustomerResearch);
        editTextCustomerResearch.setHintTextColor(Color.GRAY);
        editTextCustomerResearch.addTextChangedListener(this);
        editTextCustomerResearch.setOnClickListener(this);

        // The three discount labels and values stay visible only when SharedData enables discounts
        // on the customer card.
        if(!SharedData.visualizzaScontiInSchedaCliente) {
            lblSconto1.setVisibility(View.GONE);
            lblSconto2.setVisibility(View.GONE);
            lblSconto3.setVisibility(View.GONE);
            txtSconto1.setVisibility(View.GONE);
            txtSconto2.setVisibility(View.GONE);
            txtSconto3.setVisibility(View.GONE);
        }

        search = (SearchView) rootView.findViewById(R.id.searchView);
        search.setOnSearchClickListener(this);

        // imposta effetto al tocco sulla ricerca cliente.
        RoundedCornersUtility.setRoundedBackground(editTextCustomerResearch, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnCompany, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnCode, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnAddress, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnZipCode, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnCity, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnProvince, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnCountry, normalStateColor, cornerRadius);
        RoundedCornersUtility.setRoundedBackground(btnVat, normalStateColor, cornerRadius);

        // Resets all three tabs to the gray look, then marks detail as active by making its
        // separator and background transparent. The tab that is really active is applied at the
        // end of this method.
        clearTabSelection();

        dettagliSeparator.setBackgroundColor(Color.parseColor(transparentColor));
        btnDettaglio.setBackgroundColor(Color.parseColor(transparentColor));
        // Default sub-tab highlights. The checks on sintesiScadenzarioSelected and
        // salesDashboardSelected further down only switch to the other button, so these defaults
        // must be set first.
        selectButton(btnScadenzarioSintesi);deselectButton(btnScadenzarioDettaglio);
        selectButton(btnDashboardFatturato);deselectButton(btnDashboardPz);

        btnScadenzarioSintesi.setTextColor(Color.parseColor(whiteColor));
        btnDashboardFatturato.setTextColor(Color.parseColor(whiteColor));

        btnCompany.setTextColor(textColor);
        btnCode.setTextColor(textColor);
        btnVat.setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtCodFiscale)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtIban)).setTextColor(textColor);
        btnAddress.setTextColor(textColor);
        btnCity.setTextColor(textColor);
        btnProvince.setTextColor(textColor);
        btnZipCode.setTextColor(textColor);
        btnCountry.setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtTelephone)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtFax)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtEmail)).setTextColor(textColor);
        btnDettaglio.setTextColor(textColor);
        btnScadenzario.setTextColor(textColor);
        btnDashboard.setTextColor(textColor);

        // Tints the add and save buttons with the theme color.
        ViewCompat.setBackgroundTintList(btnAddNewCustomer, ColorStateList.valueOf(textColor));
        ViewCompat.setBackgroundTintList(btnSaveNewCustomer, ColorStateList.valueOf(textColor));
        ((TextView) rootView.findViewById(R.id.txtNewCompany)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewCode)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewVat)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewFiscalCode)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewIban)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewAddress)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewCity)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewProv)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewZip)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewCountry)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewTelephone)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewFax)).setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.txtNewEmail)).setTextColor(textColor);
        txtNewPriceList.setTextColor(textColor);

        // Fills the labels from SelectedCustomerInfo and, through onClick, puts the active tab's
        // fragment into the container.
        showCustomerInfo();
        // The list shows nothing useful until searchCustomers gives the adapter a value.
        customersListAdpt = new CustomersListAdapter(getActivity());
        customersList.setAdapter(customersListAdpt);
        customersList.setOnItemClickListener(this);

        //imposto il selettore di ricerca. Se aperto lo stesso reperisco un'altra volta il suo valore
        //cosi la search by viene ricostruita nei vari rientri cliente
        if (lastSearchSelector != null)
            onTouch(lastSearchSelector, null);
        else
        {
            // Id 0 matches no branch in setSearchBySelector, so it falls to the default: firm name
            // search with btnCompany highlighted.
            this.setSearchBySelector(0);
            setButtonStatus(btnCompany);
        }
        //Condizione applicata per il salvataggio della vista customers view in caso di salvataggio
        //dati del nuovo cliente e change di orientamento
        if (isNewCustomerOpen)
            onClick(rootView.findViewById(R.id.BtnAddNewCustomer));

        // On the first creation every saved string is "", so the inputs stay empty. A non-empty
        // research value fires onTextChanged, which runs the search again and hides the add
        // button.
        editTextCustomerResearch.setText(research);
        companyEditText.setText(company);
        codeEditText.setText(code);
        ibanEditText.setText(iban);
        addressEditText.setText(address);
        zipCodeEditText.setText(zip);
        provEditText.setText(prov);
        vatEditText.setText(vat);
        fiscalCEditText.setText(fc);
        cityEditText.setText(city);
        countryEditText.setText(country);
        telEditText.setText(tel);
        faxEditText.setText(fax);
        emailEditText.setText(email);

        // Moves the highlight to the detail or bestseller sub-button when the saved mode is not
        // the default.
        if (!sintesiScadenzarioSelected) {
            selectButton(btnScadenzarioDettaglio);
            deselectButton(btnScadenzarioSintesi);
        }

        if (!salesDashboardSelected) {
            selectButton(btnDashboardPz);
            deselectButton(btnDashboardFatturato);
        }

        // Reloads whichever tab was active, so its fragment comes back after a rebuild.
        if (dettagloSelected)
            onClick(btnDettaglio);
        else if (fattureSelected)
            onClick(btnScadenzario);
        else if(dashboardSelected)
            onClick(btnDashboard);
    }
    /**
     * Text carried across onConfigurationChanged. All start as "", so the first call of
     * configuraInterfaccia leaves every input empty.
     */
    String research = "", company = "", code = "", iban = "", address = "", zip = "", prov = "", vat = "", fc = "", city = "", country = "", tel = "", fax = "", email = "";
    /**
     * Keeps the fragment alive: it empties the root view, inflates a new layout (chosen by the new
     * configuration's resources), rebinds all fields to it, and then attaches it inside the old
     * root.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Salvataggio campi necessari al rientro della schermata
        ((ViewGroup) getView()).removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_customers_view, null);
        //Campi di ricerca e salvataggio dati nuovo cliente
        research = editTextCustomerResearch.getText().toString();
        company = companyEditText.getText().toString();
        code = codeEditText.getText().toString();
        iban = ibanEditText.getText().toString();
        address = addressEditText.getText().toString();
        zip = zipCodeEditText.getText().toString();
        prov = provEditText.getText().toString();
        vat = vatEditText.getText().toString();
        fc = fiscalCEditText.getText().toString();
        city = cityEditText.getText().toString();
        country = countryEditText.getText().toString();
        tel = telEditText.getText().toString();
        fax = faxEditText.getText().toString();
        email = emailEditText.getText().toString();

        //Riconfigura interfaccia
        configuraInterfaccia(view);

        ((ViewGroup) getView()).addView(view);
    }

    /**
     * Dispatches on the view id. Code also calls it directly with buttons to replay a tab or the
     * form state, so each branch must work without a real tap.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.BtnAddNewCustomer)
        {
            // The button's label holds the form state. When it reads "add" the form is closed and
            // gets opened; otherwise the label is "cancel" and the form gets closed.
            if(btnAddNewCustomer.getText().toString().equals(getString(R.string.add))) {
                companyEditText.setText("");
                addressEditText.setText("");
                zipCodeEditText.setText("");
                ibanEditText.setText("");
                provEditText.setText("");
                vatEditText.setText("");
                fiscalCEditText.setText("");
                cityEditText.setText("");
                countryEditText.setText("");
                telEditText.setText("");
                emailEditText.setText("");
                faxEditText.setText("");

                // Opening the form also disables the search box and blocks search field changes
                // through inAddingMode.
                isNewCustomerOpen = true;
                newCustomerView.setVisibility(View.VISIBLE);
                userInteractionObjectsEnabled(true);
                btnAddNewCustomer.setText(getResources().getString(R.string.cancel));
                btnSaveNewCustomer.setVisibility(View.VISIBLE);
                companyEditText.requestFocus();
                showKeyboard(companyEditText);

                // The price list picker appears only when the canSelectPriceList resource is set.
                // saveCustomer checks the same flag before it reads the spinner's selected item.
                if(getActivity().getResources().getBoolean(R.bool.canSelectPriceList)){
                    txtNewPriceList.setVisibility(View.VISIBLE);
                    spinnerNewPriceList.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ModelCustomerCreation.getAllPriceListsId(getActivity()));
                    spinnerNewPriceList.setAdapter(dataAdapter);
                }else{
                    txtNewPriceList.setVisibility(View.GONE);
                    spinnerNewPriceList.setVisibility(View.GONE);
                }
            }else {
                // Cancel uses INVISIBLE, which keeps the form's space in the layout.
                // showCustomerInfo then redraws the labels and the active tab for the customer
                // already selected.
                isNewCustomerOpen = false;
                newCustomerView.setVisibility(View.INVISIBLE);
                userInteractionObjectsEnabled(false);
                btnAddNewCustomer.setText(getString(R.string.add));
                btnSaveNewCustomer.setVisibility(View.GONE);

                showCustomerInfo();
                hideKeyboard();
            }
        } else if(v.getId()==R.id.btnOpenItemsPopup) {	//btnSaveNewCustomer
            // btnSaveNewCustomer is bound to the id btnOpenItemsPopup, so that id is what triggers
            // saving.
            saveCustomer();
        } else if(v.getId()==R.id.btnDettaglio) {
            // Each tab branch sets exactly one tab flag, resets all tab visuals, highlights its
            // own tab, then loads a fragment. The customerID argument is the VAT number when
            // useVatNumberAsCustomerId is true, otherwise the customer code. For example, with the
            // flag set and a VAT number of "IT123", the argument is "IT123".
            dettagloSelected = true;
            fattureSelected = false;
            dashboardSelected = false;
            clearTabSelection();
            dettagliSeparator.setBackgroundColor(Color.parseColor(transparentColor));
            btnDettaglio.setBackgroundColor(Color.parseColor(transparentColor));
            settaFragmentDettaglioCliente(getResources().getBoolean(R.bool.useVatNumberAsCustomerId) ? SelectedCustomerInfo.VAT_NUMBER : SelectedCustomerInfo.CODE);
        } else if (v.getId() == R.id.btnScadenzario) {
            dettagloSelected = false;
            fattureSelected = true;
            dashboardSelected = false;
            clearTabSelection();
            fattureSeparator.setBackgroundColor(Color.parseColor(transparentColor));
            btnScadenzario.setBackgroundColor(Color.parseColor(transparentColor));
            // The due-date tab chooses the summary or the detail fragment by
            // sintesiScadenzarioSelected.
            if(!sintesiScadenzarioSelected)
                settaFragmentDettaglioScadenziario(getResources().getBoolean(R.bool.useVatNumberAsCustomerId) ? SelectedCustomerInfo.VAT_NUMBER : SelectedCustomerInfo.CODE);
            else
                settaFragmentSintesiScadenziario(getResources().getBoolean(R.bool.useVatNumberAsCustomerId) ? SelectedCustomerInfo.VAT_NUMBER : SelectedCustomerInfo.CODE);
        } else if (v.getId() == R.id.btnDashboard) {
            dettagloSelected = false;
            fattureSelected = false;
            dashboardSelected = true;
            clearTabSelection();
            dashboardSeparator.setBackgroundColor(Color.parseColor(transparentColor));
            btnDashboard.setBackgroundColor(Color.parseColor(transparentColor));
            // The dashboard tab chooses the sales or the bestseller fragment by
            // salesDashboardSelected.
            if(salesDashboardSelected)
                settaFragmentDashboardFatturato(getResources().getBoolean(R.bool.useVatNumberAsCustomerId) ? SelectedCustomerInfo.VAT_NUMBER : SelectedCustomerInfo.CODE);
            else
                settaFragmentDashboardBestseller(getResources().getBoolean(R.bool.useVatNumberAsCustomerId) ? SelectedCustomerInfo.VAT_NUMBER : SelectedCustomerInfo.CODE);
        }else if (v.getId() == R.id.btnScadenzarioSintesi) {
            // A sub-tab button stores its mode, swaps the pair's highlight, then clicks its parent
            // tab. Pressing it while another tab is active therefore also switches to the parent
            // tab.
            sintesiScadenzarioSelected = true;
            selectButton(btnScadenzarioSintesi);
            deselectButton(btnScadenzarioDettaglio);
            onClick(btnScadenzario);
        } else if (v.getId() == R.id.btnScadenzarioDettaglio) {
            sintesiScadenzarioSelected = false;
            deselectButton(btnScadenzarioSintesi);
            selectButton(btnScadenzarioDettaglio);
            onClick(btnScadenzario);
        } else if (v.getId() == R.id.btnDashboardFatturato) {
            salesDashboardSelected = true;
            selectButton(btnDashboardFatturato);
            deselectButton(btnDashboardPz);
            onClick(btnDashboard);
        } else if (v.getId() == R.id.btnDashboardPz) {
            salesDashboardSelected = false;
            deselectButton(btnDashboardFatturato);
            selectButton(btnDashboardPz);
            onClick(btnDashboard);
        }
    }

    /**
     * Only v.getId() is used and the event is never read, which is why configuraInterfaccia can
     * pass null. While the form is open the touch is ignored but still consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //questa opzione setta la search by sull'ultima scelta effettuata
        if(!inAddingMode) {
            lastSearchSelector = v;
            setSearchBySelector(v.getId());
        }
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Nothing
    }

    /**
     * Any non-empty text runs the search: typing "R" queries the selected column with "R".
     * Clearing the box hides the list and shows the add button again if it is allowed. setText("")
     * in onItemClick comes through here too.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s.toString().length()>=1) {
            searchCustomers(s.toString());
            btnAddNewCustomer.setVisibility(View.GONE);
        }else {
            customersList.setVisibility(View.GONE);
            if(getResources().getBoolean(R.bool.canAddNewCustomer))
                btnAddNewCustomer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the tapped row from the adapter's own cursor and compares its "Code" column with the
     * customer on screen. Tapping the current customer only hides the keyboard.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
        Cursor c = customersListAdpt.customersCursor;
        c.moveToPosition(position);
        if(!selectedCustomerId.equals(c.getString(c.getColumnIndex("Code")))) {
            // Fills SelectedCustomerInfo from the cursor row. showCustomerInfo depends on those
            // values, so it must run after this call.
            ModelCustomerSelection.selectCustomer(getActivity(), c, null);
            showCustomerInfo();
            // riaggiorno tutti i prezzi e le disponibilità dell'insieme prodotto in funzione del cliente selezionato.
            new PopulateProductsView(getActivity(), true).execute();
            // Clearing the text fires onTextChanged's empty path. The adapter's value is reset as
            // well, so the next search starts clean.
            editTextCustomerResearch.setText("");
            customersListAdpt.setResearchValue("");
            customersList.setVisibility(View.GONE);
            // A customer whose BLOCKED value is "1" gets a warning dialog. The dialog reuses the
            // catalog download layout with its two download buttons hidden, and its cancel button
            // becomes the only "Ok" button.
            if (SelectedCustomerInfo.BLOCKED.equals("1")) {

                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.layout_download_catalog);
                dialog.setTitle(getActivity().getResources().getString(R.string.Attention));
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.btnDownloadSection).setVisibility(View.GONE);
                dialog.findViewById(R.id.btnDownloadCatalog).setVisibility(View.GONE);
                int color = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
                // getIdentifier returns 0 when the platform has no "alertTitle" id, so the title
                // is recolored only when the id exists and the dialog actually contains that view.
                int textViewId = getResources().getIdentifier("alertTitle", "id", "android");
                if (textViewId > 0) {
                    TextView tv = (TextView) dialog.findViewById(textViewId);
                    if (tv != null)
                        tv.setTextColor(color);
                }
                TextView text = (TextView) dialog.findViewById(R.id.textDeleteCatalog);
                text.setText(getActivity().getResources().getString(R.string.unsolved_client_error_message));
                Button dialCancel = (Button) dialog.findViewById(R.id.btnDownloadCancel);
                dialCancel.setText("Ok");
                dialCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
        hideKeyboard();
    }

    /**
     * Reads the form, turns the discount texts into numbers, checks the required fields, inserts a
     * customer row and a matching destination row, and makes the new customer the selected one.
     */
    private void saveCustomer() {
        String
                ragSoc = companyEditText.getText().toString(),
                indirizzo = addressEditText.getText().toString(),
                cap = zipCodeEditText.getText().toString(),
                iban = ibanEditText.getText().toString(),
                prov = provEditText.getText().toString(),
                piva = vatEditText.getText().toString(),
                codFisc = fiscalCEditText.getText().toString(),
                city = cityEditText.getText().toString(),
                nazione = countryEditText.getText().toString(),
                tel = telEditText.getText().toString(),
                mail = emailEditText.getText().toString(),
                fax = faxEditText.getText().toString();

        float sconto1, sconto2, sconto3;

        // A discount field holding only "%" counts as 0. Otherwise the sign is stripped and the
        // rest parsed, so "12.5%" gives 12.5.
        if(sconto1EditText.getText().toString().equals("%"))
            sconto1 = 0;
        else
            sconto1 = Procedure.floatValueOf(sconto1EditText.getText().toString().replace("%", ""));

        if(sconto2EditText.getText().toString().equals("%"))
            sconto2 = 0;
        else
            sconto2 = Procedure.floatValueOf(sconto2EditText.getText().toString().replace("%", ""));

        if(sconto3EditText.getText().toString().equals("%"))
            sconto3 = 0;
        else
            sconto3 = Procedure.floatValueOf(sconto3EditText.getText().toString().replace("%", ""));




        // se i campi obbligatori sono vuoti un alert deve avvisare che i campi sono vuoti
        if (!ragSoc.equals("") && (getResources().getBoolean(R.bool.nuovoClienteSoloRagioneSociale) || (!piva.equals("") && !indirizzo.equals("") && !cap.equals("") && !city.equals("") && !prov.equals("")))) {
            // The form closes before the insert, the same way cancel does. When validation fails
            // the form stays open with its data.
            isNewCustomerOpen = false;
            newCustomerView.setVisibility(View.INVISIBLE);
            userInteractionObjectsEnabled(false);
            btnAddNewCustomer.setText(getString(R.string.add));
            btnSaveNewCustomer.setVisibility(View.GONE);

            // The new id is used as Code and CreationCode and as the destination's CustomerId and
            // DestinationId, which ties the default destination to the customer.
            String code = ModelCustomerCreation.getNewCustomerId(getActivity());

            ContentValues
                    valuesC = new ContentValues();
            valuesC.put("Code", code);
            valuesC.put("FirmName", ragSoc);
            valuesC.put("VatNumber", piva);
            valuesC.put("Address", indirizzo);
            valuesC.put("ZipCode", cap);
            valuesC.put("City", city);
            valuesC.put("Province", prov);
            valuesC.put("Country", nazione);
            valuesC.put("Telephone", tel);
            valuesC.put("Fax", fax);
            valuesC.put("Email", mail);
            valuesC.put("Agent", AgentInfo.CODE);
            valuesC.put("Discount1", sconto1 );
            valuesC.put("Discount2", sconto2 );
            valuesC.put("Discount3", sconto3 );
            // The price list comes from the spinner when selection is enabled, otherwise it is the
            // base list. Payment terms and method always take the base values.
            valuesC.put("PriceList", getActivity().getResources().getBoolean(R.bool.canSelectPriceList) ?
                    spinnerNewPriceList.getSelectedItem().toString() : ModelCustomerCreation.getBasePriceListId(getActivity()));
            valuesC.put("PaymentConditions", ModelCustomerCreation.getBasePaymentCondition(getActivity()));
            valuesC.put("PaymentMethods", ModelCustomerCreation.getBasePaymentMethod(getActivity()));
            // Both rows get "New" set to true to mark them as created on the device. The
            // destination is also stored with Selected "0".
            valuesC.put("New", true);
            valuesC.put("Iban", iban);
            valuesC.put("FiscalCode", codFisc);
            valuesC.put("CreationCode", code);

            ContentValues
                    valuesD = new ContentValues();
            valuesD.put("CustomerId", code);
            valuesD.put("DestinationId", code);
            valuesD.put("Name", ragSoc);
            valuesD.put("Address", indirizzo);
            valuesD.put("City", city);
            valuesD.put("Telephone", tel);
            valuesD.put("ZipCode", cap);
            valuesD.put("Country", nazione);
            valuesD.put("Province", prov);
            valuesD.put("Selected", "0");
            valuesD.put("New", true);
            valuesD.put("VatNumber", piva);

            // Both inserts go through one open and close of the helper opened with "customers".
            DataBaseHelper db = new DataBaseHelper(getActivity(), "customers");
            db.open();
            db.insert("customers", null, valuesC);
            db.insert("Destinations", null, valuesD);
            db.close();

            // setto come cliente selezionato quello da poco creato.
            ModelCustomerSelection.selectCustomer(getActivity(), code, null);
            showCustomerInfo();
            // riaggiorno tutti i prezzi e le disponibilità dell'insieme prodotto in funzione del cliente selezionato.
            new PopulateProductsView(getActivity(), true).execute();
        }else{
            // The alert only informs the user. Nothing is saved and the form keeps its input.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.Attention));
            alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.empty_fields));
            alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    /**
     * Maps a button id to the column searched, the hint text and the highlighted button. Any other
     * id, including 0, falls to firm name search. The VAT button is matched through the id
     * btnPiva.
     */
    private void setSearchBySelector(int id) {
        String promptText = "";
        if(id==R.id.btnCode)
        {
            promptText = getResources().getString(R.string.search_by_code);
            selectedField = "Code";
            setButtonStatus(btnCode);
        } else if(id==R.id.btnPiva) {
            promptText = getResources().getString(R.string.search_by_vat_number);
            selectedField = "VatNumber";
            setButtonStatus(btnVat);
        }else if(id==R.id.btnAddress) {
            promptText = getResources().getString(R.string.search_by_address);
            selectedField = "Address";
            setButtonStatus(btnAddress);
        }else if(id==R.id.btnZipCode) {
            promptText = getResources().getString(R.string.search_by_zip_code);
            selectedField = "ZipCode";
            setButtonStatus(btnZipCode);
        }else if(id==R.id.btnCity) {
            promptText = getResources().getString(R.string.search_by_city);
            selectedField = "City";
            setButtonStatus(btnCity);
        }else if(id==R.id.btnProvince) {
            promptText = getResources().getString(R.string.search_by_province);
            selectedField = "Province";
            setButtonStatus(btnProvince);
        }else if(id==R.id.btnCountry) {
            promptText = getResources().getString(R.string.search_by_country);
            selectedField = "Country";
            setButtonStatus(btnCountry);
        }else {
            promptText = getResources().getString(R.string.search_by_company);
            selectedField = "FirmName";
            setButtonStatus(btnCompany);
        }
        editTextCustomerResearch.setHint(promptText);
    }

    /**
     * Highlights b with the theme color and white text, then returns the previously highlighted
     * button to the faint background with theme-colored text. When the same button is passed
     * twice, the revert step is skipped.
     */
    private void setButtonStatus(Button b){
        b.setSelected(true);
        RoundedCornersUtility.setRoundedBackground(b, selectedStateColor, cornerRadius);
        b.setTextColor(Color.WHITE);
        if(!(lastPressedButton==null) && !lastPressedButton.equals(b)) {
            lastPressedButton.setSelected(false);
            RoundedCornersUtility.setRoundedBackground(lastPressedButton, normalStateColor, cornerRadius);
            lastPressedButton.setTextColor(Color.parseColor(selectedStateColor));
        }
        lastPressedButton = b;
    }

    /**
     * A status of true means the form is open: the search box is disabled and onTouch ignores
     * search field changes. False reverses both.
     */
    private void userInteractionObjectsEnabled(boolean status)
    {
        inAddingMode = status;
        editTextCustomerResearch.setEnabled(!status);
    }

    /**
     * Copies every SelectedCustomerInfo value into the labels. Each discount gets a "%" appended,
     * so 12.5 shows as "12.5%". It then replays the active tab so the child fragment gets the new
     * customer's id. An exception stops the remaining steps, including the tab refresh, and is
     * only printed.
     */
    private void showCustomerInfo() {
        try {
            selectedCustomerId = SelectedCustomerInfo.CODE;
            txtAzienda.setText(SelectedCustomerInfo.NAME);
            txtCodice.setText(SelectedCustomerInfo.CODE);
            txtIndirizzo.setText(SelectedCustomerInfo.ADDRESS);
            txtCap.setText(SelectedCustomerInfo.CAP);
            txtProvincia.setText(SelectedCustomerInfo.PROV);
            txtIva.setText(SelectedCustomerInfo.VAT_NUMBER);
            txtCodFiscale.setText(SelectedCustomerInfo.FISCAL_CODE);
            txtCitta.setText(SelectedCustomerInfo.CITY);
            txtNazione.setText(SelectedCustomerInfo.COUNTRY);
            txtTelefono.setText(SelectedCustomerInfo.TEL);
            txtEmail.setText(SelectedCustomerInfo.E_MAIL);
            txtFax.setText(SelectedCustomerInfo.FAX);
            txtIban.setText(SelectedCustomerInfo.IBAN);
            txtSconto1.setText(SelectedCustomerInfo.DISCOUNT1 + "%");
            txtSconto2.setText(SelectedCustomerInfo.DISCOUNT2 + "%");
            txtSconto3.setText(SelectedCustomerInfo.DISCOUNT3 + "%");

            if (dettagloSelected)
                onClick(btnDettaglio);
            else if (fattureSelected)
                onClick(btnScadenzario);
            else if(dashboardSelected)
                onClick(btnDashboard);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the adapter exists. Otherwise the list is shown and brought to the front
     * so it overlays the views under the search box.
     */
    private void searchCustomers(String value) {
        //usa la stringa per popolare una listView contenente i clienti che rispondono al campo di ricerca selezionato
        if (customersListAdpt != null) {
            customersListAdpt.setResearchField(selectedField);
            customersListAdpt.setResearchValue(value);
            customersList.setVisibility(View.VISIBLE);
            customersList.bringToFront();
        }
    }

    /**
     * getView() must not be null, so this can only be called while the fragment's view exists.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The fragment's own view shares the window, and is there even when no view holds the focus.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * The view should already hold focus; the add branch requests focus just before this call.
     */
    private void showKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * Used for the sub-tab pairs. Unlike setButtonStatus it keeps no record of the previous
     * button, so the caller deselects the partner button itself.
     */
    private void selectButton(Button button) {
        RoundedCornersUtility.setRoundedBackground(button, selectedStateColor, cornerRadius);
        button.setTextColor(Color.parseColor(whiteColor));
    }

    private void deselectButton(Button button) {
        RoundedCornersUtility.setRoundedBackground(button, normalStateColor, cornerRadius);
        button.setTextColor(Color.parseColor(selectedStateColor));
    }

    /**
     * Every tab goes gray with a visible separator line. The caller then makes its own tab and
     * separator transparent, which marks that tab as active.
     */
    private void clearTabSelection() {
        dettagliSeparator.setBackgroundColor(Color.parseColor(separatorColor));
        fattureSeparator.setBackgroundColor(Color.parseColor(separatorColor));
        dashboardSeparator.setBackgroundColor(Color.parseColor(separatorColor));
        btnDettaglio.setBackgroundColor(Color.parseColor(grayColor));
        btnScadenzario.setBackgroundColor(Color.parseColor(grayColor));
        btnDashboard.setBackgroundColor(Color.parseColor(grayColor));
    }


    /**
     * Each settaFragment method wraps the id in a "customerID" argument and hands a new fragment
     * to setDetailFragment, which replaces the container's current content.
     */
    private void settaFragmentDettaglioCliente(String customerID) {
        Bundle arguments = new Bundle();
        arguments.putString("customerID", customerID);
        DettaglioClienteFragment fragment = new DettaglioClienteFragment();
        fragment.setArguments(arguments);
        setDetailFragment(fragment);
    }

    private void settaFragmentSintesiScadenziario(String customerID) {
        Bundle arguments = new Bundle();
        arguments.putString("customerID", customerID);
        ScadenzarioSintesiFragment fragment = new ScadenzarioSintesiFragment();
        fragment.setArguments(arguments);
        setDetailFragment(fragment);
    }

    private void settaFragmentDettaglioScadenziario(String customerID) {
        Bundle arguments = new Bundle();
        arguments.putString("customerID", customerID);
        ScadenzarioDettaglioFragment fragment = new ScadenzarioDettaglioFragment();
        fragment.setArguments(arguments);
        setDetailFragment(fragment);
    }

    private void settaFragmentDashboardFatturato(String customerID) {
        Bundle arguments = new Bundle();
        arguments.putString("customerID", customerID);
        Fragment fragment;
        // Hosts whose package name equals this exact value get their own revenue dashboard
        // fragment; all others get the standard one.
        if(getActivity().getPackageName().equals("it.weblink.editricesanpaolo"))
            fragment = new DashboardFatturatoSanPaoloFragment();
        else
            fragment = new DashboardFatturatoFragment();
        fragment.setArguments(arguments);
        setDetailFragment(fragment);
    }

    private void settaFragmentDashboardBestseller(String customerID) {
        Bundle arguments = new Bundle();
        arguments.putString("customerID", customerID);
        DashboardBestsellerFragment fragment = new DashboardBestsellerFragment();
        fragment.setArguments(arguments);
        setDetailFragment(fragment);
    }

    /**
     * On API 17 and above the tab fragment is nested under this fragment's child manager; older
     * versions use the fragment manager this fragment belongs to. replace clears whatever
     * R.id.layoutContainer held. commitAllowingStateLoss lets the commit go through even after the
     * state has been saved, and in that case the change may be lost if the state is later
     * restored.
     */
    private void setDetailFragment(Fragment fragment) {
        FragmentTransaction ft;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ft = getChildFragmentManager().beginTransaction();
        else
            ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.layoutContainer, fragment);
        ft.commitAllowingStateLoss();
    }
}
