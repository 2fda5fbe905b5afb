/*
 * Turns the current cart, identified by an order id, into saved orders in the Ordini.sqlite order
 * tables, with one set of orders for each selected customer destination. startCreate checks that
 * return dates exist for deposit quantities and that a destination is selected, then shows a
 * confirmation alert with this object as its listener. OK runs elaborateCreation and cancel
 * reports orderCanceled. elaborateCreation reads the cart header and detail rows, splits the
 * details into ordinary, reservation and deposit groups, and writes each non-empty group as its
 * own header plus detail rows through insertOrderDB. Results reach the OrderCreatorListener as
 * orderCreated, orderFailed with a message, or orderCanceled.
 */
package it.weblink.carrello.creazione_ordine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.weblink.Utils.Procedure;
import it.weblink.alert.TwoOptionsAlert;
import it.weblink.alert.TwoOptionsAlertListener;
import it.weblink.clienti.SelectedCustomerInfo;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.inserimento_articoli.AddToCartManager;
import it.weblink.ordini.AgentInfo;
import it.weblink.sconti.DiscountCalculator;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.Date;

import menu.CenterView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TwoOptionsAlertListener so the confirmation dialog raised in checkPrenotation calls
 * back into this instance; neither callback reads the alert id.
 */
public class OrderCreator implements TwoOptionsAlertListener{

	private Context context = null;

	/**
	 * An empty string means a date was not entered, and checkDepositDates treats it as missing.
	 * returnDepositDate becomes DataReso for deposit orders and returnDepositPrenotationDate for
	 * reservation deposit orders.
	 */
	private String orderID, deliveryDate, returnDepositDate, returnDepositPrenotationDate;

	private OrderCreatorListener listener = null;
	
	public OrderCreator(Context context, OrderCreatorListener listener, String orderID, String deliveryDate, String returnDepositDate, String returnDepositPrenotationDate){
		
		this.context = context;
		this.orderID = orderID;
		this.listener = listener;
		this.deliveryDate = deliveryDate;
		this.returnDepositDate = returnDepositDate;
		this.returnDepositPrenotationDate = returnDepositPrenotationDate;
	}
	
	/**
	 * Entry point. Each failing check reports orderFailed itself, so a failure shows no alert.
	 * Orders are only written later, from the alert's OK button.
	 */
	public void startCreate() {
		
		if(checkDepositDates())
			checkPrenotation();
	}
	
	
	/**
	 * Returns false and reports a failure when cart rows carry a deposit quantity but the matching
	 * return date is empty. In a conto deposito cart the whole Qty counts as deposit; in other
	 * carts only QtyContoDeposito does. Non-reservation rows need returnDepositDate and
	 * reservation rows need returnDepositPrenotationDate. The second check runs only if the first
	 * passed, so at most one failure is reported.
	 */
	private boolean checkDepositDates() {	
		
		boolean res = true;
		
		String cond = "";
		
		if(SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_conto_deposito_id)))
			cond = "OrderId='"+orderID+"' AND Reservation=0 AND Qty > 0";
		else cond = "OrderId='"+orderID+"' AND Reservation=0 AND QtyContoDeposito > 0";
		
		Cursor c = getRecordsByJoin("DettaglioCarrello", "OrderId", "", "", cond, null);
		
		if(c.getCount() > 0) {
			
			if(returnDepositDate.equals("")) {
				
				listener.orderFailed(context.getString(R.string.error_add_return_deposit_date));
				
				res = false;
			}
		}
			
		if(res) {
			
			if(SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_conto_deposito_id)))
				cond = "OrderId='"+orderID+"' AND Reservation=1 AND Qty > 0";
			else cond = "OrderId='"+orderID+"' AND Reservation=1 AND QtyContoDeposito > 0";
			
			c = getRecordsByJoin("DettaglioCarrello", "OrderId", "", "", cond, null);
			
			if(c.getCount() > 0) {
				
				if(returnDepositPrenotationDate.equals("")) {
					
					listener.orderFailed(context.getString(R.string.error_add_return_deposit_reservation_date));
						
					res = false;
						
				}
			}
		}
			
		return res;
	}
	
	
	/**
	 * Requires at least one selected destination for the current customer. For carts other than
	 * reso, any reservation row switches the prompt to the reservation message followed by the
	 * continue question; otherwise the plain completion confirmation is used. dataCons stays empty
	 * and is passed as the alert id.
	 */
	private void checkPrenotation(){

		if(OrderCreator.isDestinationSelected(context)) {

			String message = "", dataCons = "";

			if(!SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_reso_id))){

				String condPren = "OrderId='"+orderID+"' AND Reservation=1";
				
				// Only the row count is used here; the AvailableDate column and its ordering do
				// not affect the message.
				Cursor cPren = getRecordsByJoin("DettaglioCarrello", "AvailableDate", "", "", condPren, "AvailableDate DESC");

				if(cPren.getCount() > 0){

					message = context.getString(R.string.ReservationMsg);
				}
			}

			if(message.equals("")) message = context.getString(R.string.ConfirmCartCompleted);
			else message += context.getString(R.string.ContinueQuestion);


			new TwoOptionsAlert(context, context.getString(R.string.Attention), 
					message, 
					context.getString(android.R.string.ok), 
					context.getString(android.R.string.cancel), this, dataCons);

		}
		else listener.orderFailed(context.getString(R.string.error_select_destination));
	}
	
	
	/**
	 * Runs after the user confirms. risultato changes only through insertOrderDB; a failed insert
	 * ends the destination loop and leads to orderFailed once the database is closed.
	 */
	public void elaborateCreation(){

		boolean risultato = true;
		
		DataBaseHelper db = new DataBaseHelper(context, "Ordini.sqlite");										
		db.open();		

		String headFields = "*";
		String headerCondition = "CustomerId = '" + SelectedCustomerInfo.CUSTOMERID + "' AND " +
				"CartType = '" + SelectedCustomerInfo.CART_TYPE + "'";
		
		// Only the first matching header row is used. It supplies CustomerId, CurrencyId,
		// PriceListId, Note and the other fields that insertOrderDB copies, and it is reused as a
		// mutable template for every order written below.
		Cursor orderHead = getRecordsByJoin("TestataCarrello", headFields, "", "", headerCondition, null);
		
		if(orderHead.moveToFirst()) {
			
			// Reso carts put every detail row into one order per selected destination, with all
			// prices, totals and discount columns forced to 0 and a header total of 0.
			if(SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_reso_id))) {
				
				Cursor cursorReso = getRecordsByJoin("DettaglioCarrello", "*", "", "", "OrderId='"+orderID+"'", null);
				
				ContentValues testata = Procedure.cursorToContentValues(orderHead);
				ArrayList<ContentValues> arrayReso = Procedure.cursorToContentValuesArray(cursorReso);
				
				Cursor destinations = getDestinationSelected();
				
				if(destinations.moveToFirst()) {
					
					String orderId = orderID;
					boolean newOrderId = false;
					
					// The first order written keeps the cart's orderID, and each later destination
					// gets a fresh id from AddToCartManager, with the detail rows restamped to
					// match. For example, two destinations give one order under orderID and one
					// under a new id, each with the same detail rows.
					do{
						
						if(arrayReso.size() > 0) {
							
							if(newOrderId) {
								orderId = AddToCartManager.getNewOrderId(context);
								
								for(int i=0; i<arrayReso.size(); i++){			
									arrayReso.get(i).put("OrderId", orderId);
								}
							}
							
							testata.put("OrderId", orderId);
							testata.put("DestinationId", destinations.getString(destinations.getColumnIndex("DestinationId")));
							testata.put("DeliveryDate", deliveryDate);
							testata.put("TotalPriceDisc", "0");
							testata.put("CartType", SelectedCustomerInfo.CART_TYPE);
							testata.put("CreationDate", Procedure.getStringFromDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
							testata.put("DataReso", "01-01-1970");
							
							for(int i=0; i<arrayReso.size(); i++) {
								
								arrayReso.get(i).put("Price", "0");
								arrayReso.get(i).put("TotalPrice", "0");
								arrayReso.get(i).put("TotalPriceDisc", "0");
								arrayReso.get(i).put("Discount1", "0");
								arrayReso.get(i).put("Discount2", "0");
								arrayReso.get(i).put("Discount3", "0");
								arrayReso.get(i).put("DiscountPromo", "0");
								arrayReso.get(i).put("CanaleDiscount", "0");
								arrayReso.get(i).put("PalletDiscount", "0");
								arrayReso.get(i).put("CanvassDiscount", "0");
							}
							
							risultato = insertOrderDB(db, testata, arrayReso);
							
							// A failed insert stops the loop over destinations; orders already
							// written for earlier destinations stay in place.
							if(!risultato) break;
							
							newOrderId = true;
						}
			
					}
					while(destinations.moveToNext());
				}
			}
			else {
				
				// Other carts handle non-reservation rows (Reservation=0) and reservation rows
				// (Reservation=1) separately. createDepositProductsArray then splits each group,
				// moving deposit quantities into a new list and changing the original list in
				// place. This yields up to four orders per destination: ordinary, reservation,
				// deposit and reservation deposit.
				ContentValues testata = Procedure.cursorToContentValues(orderHead);
				
				Cursor cursorOrder = getRecordsByJoin("DettaglioCarrello", "*", "", "", "OrderId='"+orderID+"' AND Reservation=0", null);
				Cursor cursorPren = getRecordsByJoin("DettaglioCarrello", "*", "", "", "OrderId='"+orderID+"' AND Reservation=1", "AvailableDate DESC");
				
				ArrayList<ContentValues> arrayOrder = Procedure.cursorToContentValuesArray(cursorOrder);
				ArrayList<ContentValues> arrayPren = Procedure.cursorToContentValuesArray(cursorPren);

				ArrayList<ContentValues> arrayOrderDep, arrayPrenDep;
				
				// Both splits must finish before any insert, because they rewrite arrayOrder and
				// arrayPren. A JSON error aborts with orderFailed before anything is written.
				try {
					
					arrayOrderDep = createDepositProductsArray(arrayOrder);
				
					arrayPrenDep = createDepositProductsArray(arrayPren);
				
				} catch (JSONException e) {
					e.printStackTrace();
					listener.orderFailed(context.getString(R.string.error_occurred));
					return;
				}
				
				Cursor destinations = getDestinationSelected();

				if(destinations.moveToFirst()) {
					
					String orderId = orderID;
					boolean newOrderId = false;
					
					// newOrderId is shared across all four groups and all destinations, so only
					// the very first order written uses orderID and every other group gets its own
					// new id.
					do{
						
						if(arrayOrder.size() > 0) {
							
							if(newOrderId) {
								orderId = AddToCartManager.getNewOrderId(context);
								
								for(int i=0; i<arrayOrder.size(); i++){
									arrayOrder.get(i).put("OrderId", orderId);
								}
							}
							
							testata.put("OrderId", orderId);
							testata.put("DestinationId", destinations.getString(destinations.getColumnIndex("DestinationId")));
							testata.put("DeliveryDate", deliveryDate);
							// The header total is the sum of the group's TotalPriceDisc values, so
							// it reflects any prices recomputed during the deposit split.
							testata.put("TotalPriceDisc", calcTotal(arrayOrder));
							testata.put("CartType", SelectedCustomerInfo.CART_TYPE);
							testata.put("CreationDate", Procedure.getStringFromDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
							// DataReso holds the deposit return date only when the whole cart is a
							// conto deposito cart; otherwise the fixed placeholder date is stored.
							testata.put("DataReso", (SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_conto_deposito_id)) ? returnDepositDate : "01-01-1970"));

							risultato = insertOrderDB(db, testata, arrayOrder);
							
							if(!risultato) break;	
							
							newOrderId = true;
						}
						
						if(arrayPren.size() > 0) {
							
							if(newOrderId) {
								orderId = AddToCartManager.getNewOrderId(context);
								
								for(int i=0; i<arrayPren.size(); i++){
									arrayPren.get(i).put("OrderId", orderId);
								}
							}
	
							testata.put("OrderId", orderId);
							testata.put("DestinationId", destinations.getString(destinations.getColumnIndex("DestinationId")));
							testata.put("DeliveryDate", deliveryDate);
							testata.put("TotalPriceDisc", calcTotal(arrayPren));
							// For an ordine cart the reservation cart type is the prenotazione id
							// alone; for any other cart the current cart type id is appended to
							// the prenotazione id.
							testata.put("CartType", (SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_ordine_id)) ? 
									context.getString(R.string.cart_type_prenotazione_id) : 
									context.getString(R.string.cart_type_prenotazione_id) + SelectedCustomerInfo.CART_TYPE));
							testata.put("CreationDate", Procedure.getStringFromDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
							testata.put("DataReso", (SelectedCustomerInfo.CART_TYPE.equals(context.getString(R.string.cart_type_conto_deposito_id)) ? returnDepositPrenotationDate : "01-01-1970"));
							
							risultato = insertOrderDB(db, testata, arrayPren);
							
							if(!risultato) break;	
							
							newOrderId = true;
						}
						
						if(arrayOrderDep.size() > 0) {
							
							if(newOrderId) {
								orderId = AddToCartManager.getNewOrderId(context);
								
								for(int i=0; i<arrayOrderDep.size(); i++){
									arrayOrderDep.get(i).put("OrderId", orderId);
								}
							}
							
							testata.put("OrderId", orderId);
							testata.put("DestinationId", destinations.getString(destinations.getColumnIndex("DestinationId")));
							testata.put("DeliveryDate", deliveryDate);
							testata.put("TotalPriceDisc", calcTotal(arrayOrderDep));
							// Deposit portions always get the conto deposito cart type and
							// returnDepositDate, whatever the source cart type.
							testata.put("CartType", context.getString(R.string.cart_type_conto_deposito_id));
							testata.put("CreationDate", Procedure.getStringFromDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
							testata.put("DataReso", returnDepositDate);

							risultato = insertOrderDB(db, testata, arrayOrderDep);
							
							if(!risultato) break;	
							
							newOrderId = true;
						}
						
						if(arrayPrenDep.size() > 0) {
							
							if(newOrderId) {
								
								orderId = AddToCartManager.getNewOrderId(context);
								
								for(int i=0; i<arrayPrenDep.size(); i++){
									arrayPrenDep.get(i).put("OrderId", orderId);
								}
							}
	
							testata.put("OrderId", orderId);
							testata.put("DestinationId", destinations.getString(destinations.getColumnIndex("DestinationId")));
							testata.put("DeliveryDate", deliveryDate);
							testata.put("TotalPriceDisc", calcTotal(arrayPrenDep));
							// Reservation deposit portions join the prenotazione and conto
							// deposito ids and use returnDepositPrenotationDate.
							testata.put("CartType", context.getString(R.string.cart_type_prenotazione_id)+context.getString(R.string.cart_type_conto_deposito_id));
							testata.put("CreationDate", Procedure.getStringFromDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
							testata.put("DataReso", returnDepositPrenotationDate);
							
							risultato = insertOrderDB(db, testata, arrayPrenDep);
							
							if(!risultato) break;	
							
							newOrderId = true;
						}
			
					}
					while(destinations.moveToNext());
				}
			}
			
		}
		
		db.close();
		
		// Selected destinations are cleared only on success, so after a failure the same
		// destinations stay selected for another attempt.
		if(risultato) {
			
			resetDestinationSelected();
			
			listener.orderCreated();
		}
		else listener.orderFailed(context.getString(R.string.error_occurred));
	}
	
	
	
	/**
	 * Moves each row's deposit quantity out of articles into the returned list and edits articles
	 * in place. A row with QtyGift > 0 and a GiftId first gets a free copy inserted right after
	 * it, with QtyGift as Qty and zero prices and discounts. The source row's gift fields are then
	 * cleared so the gift is not counted twice. The copy has QtyContoDeposito 0, so it stays in
	 * articles.
	 */
	private ArrayList<ContentValues> createDepositProductsArray(ArrayList<ContentValues> articles) throws JSONException {
		
		ArrayList<ContentValues> dep = new ArrayList<ContentValues>();
		
		for(int i=0; i<articles.size(); i++){
			
			double qty = Procedure.doubleValueOf(articles.get(i).getAsString("Qty"));
			double qtyDep = Procedure.doubleValueOf(articles.get(i).getAsString("QtyContoDeposito"));
			double qtyGift = Procedure.doubleValueOf(articles.get(i).getAsString("QtyGift"));
			
			String giftID = articles.get(i).getAsString("GiftId");
			
			if(qtyGift > 0 && !giftID.equals("")) {
				
				ContentValues artGift = new ContentValues(articles.get(i));
				
				artGift.put("Qty", artGift.getAsString("QtyGift"));
				artGift.put("QtyContoDeposito", "0");
				artGift.put("QtyGift", "0");
				artGift.put("Price", "0");
				artGift.put("TotalPriceDisc", "0");
				artGift.put("TotalPrice", "0");
				artGift.put("Discount1", "0");
				artGift.put("Discount2", "0");
				artGift.put("Discount3", "0");
				artGift.put("DiscountPromo", "0");
				artGift.put("CanvassDiscount", "0");
				artGift.put("PalletDiscount", "0");
				artGift.put("CanaleDiscount", "0");
				
				articles.add(i+1, artGift);
				
				articles.get(i).put("QtyGift", "0");
				articles.get(i).put("GiftId", "");
			}
			
			// When the whole quantity is deposit, the row moves with only Qty and QtyContoDeposito
			// changed, so its existing totals carry over.
			if(qtyDep > 0){
				
				ContentValues artDep = new ContentValues(articles.get(i));
				
				artDep.put("Qty", artDep.getAsString("QtyContoDeposito"));
				artDep.put("QtyContoDeposito", "0");
				
				if(qty == qtyDep){
					
					articles.remove(i);
					dep.add(artDep);
					
					// the next article has shifted into position i
					i--;
				}
				else {
					
					// For a partial deposit, the deposit copy and the remaining row each get
					// TotalPriceDisc recomputed by DiscountCalculator for their own quantity,
					// using the CODPROV, CATSTAT and CODGM values of SelectedCustomerInfo. Each
					// TotalPrice becomes Price times quantity. Example: Qty 10, QtyContoDeposito 4
					// and Price 2.5 give a deposit row with Qty 4 and TotalPrice 10.0, and a
					// remaining row with Qty 6.0 and TotalPrice 15.0.
					JSONObject params = new JSONObject();
					
					params.put("SLQty", artDep.getAsString("Qty"));
					params.put("SLPrice", artDep.getAsString("Price"));
					params.put("SLPromoDiscount", artDep.containsKey("DiscountPromo") ? artDep.getAsString("DiscountPromo") : "0");
					params.put("SLProductId", artDep.getAsString("ProductId"));
					params.put("SLDiscount1", artDep.getAsString("Discount1"));
					params.put("SLDiscount2", artDep.getAsString("Discount2"));
					params.put("SLDiscount3", artDep.getAsString("Discount3"));
					params.put("SLCodProvince", SelectedCustomerInfo.CODPROV);
					params.put("SLCatStat", SelectedCustomerInfo.CATSTAT);
					params.put("SLCodgm", SelectedCustomerInfo.CODGM);
					
					artDep.put("TotalPriceDisc", String.valueOf(new DiscountCalculator(context, params).getAdvancedDiscountsFromParams()));
					artDep.put("TotalPrice", String.valueOf(Procedure.doubleValueOf(artDep.getAsString("Price"))*qtyDep));
					
					dep.add(artDep);
					
					
					// The reduced quantity is written as a double string, for example "6.0".
					articles.get(i).put("Qty", String.valueOf(qty - qtyDep));
					articles.get(i).put("QtyContoDeposito", "0");
					
					JSONObject params1 = new JSONObject();
					
					params1.put("SLQty", articles.get(i).getAsString("Qty"));
					params1.put("SLPrice", articles.get(i).getAsString("Price"));
					// DiscountPromo is read from artDep, which holds the same value because it was
					// copied from this row.
					params1.put("SLPromoDiscount", articles.get(i).containsKey("DiscountPromo") ? artDep.getAsString("DiscountPromo") : "0");
					params1.put("SLProductId", articles.get(i).getAsString("ProductId"));
					params1.put("SLDiscount1", articles.get(i).getAsString("Discount1"));
					params1.put("SLDiscount2", articles.get(i).getAsString("Discount2"));
					params1.put("SLDiscount3", articles.get(i).getAsString("Discount3"));
					params1.put("SLCodProvince", SelectedCustomerInfo.CODPROV);
					params1.put("SLCatStat", SelectedCustomerInfo.CATSTAT);
					params1.put("SLCodgm", SelectedCustomerInfo.CODGM);
					
					DiscountCalculator dsc = new DiscountCalculator(context, params1);
					
					articles.get(i).put("TotalPriceDisc", String.valueOf(dsc.getAdvancedDiscountsFromParams()));
					articles.get(i).put("TotalPrice", String.valueOf((qty - qtyDep)*Procedure.doubleValueOf(artDep.getAsString("Price"))));
				}
			}
		}
		
		return dep;
	}
	
	
	/**
	 * Adds up TotalPriceDisc across the rows as doubles; an empty list yields 0.
	 */
	private double calcTotal(ArrayList<ContentValues> articles) {
		
		double total = 0f;
		
		for(int i=0; i<articles.size(); i++)
			total += Procedure.doubleValueOf(articles.get(i).getAsString("TotalPriceDisc"));
		
		return total;
	}
	
	
	//Salvataggio Ordine
	private boolean insertOrderDB(DataBaseHelper db, ContentValues testata, ArrayList<ContentValues> dettaglio){

		// Writes one TestataOrdini header and its DettaglioOrdini rows. The header Total comes
		// from the template's TotalPriceDisc, Sent starts at 0, and AgentId comes from AgentInfo
		// rather than from the cart header.
		ContentValues dati = new ContentValues();

		dati.put("OrderId", testata.getAsString("OrderId"));
		dati.put("CustomerId", testata.getAsString("CustomerId"));
		dati.put("Total", testata.getAsString("TotalPriceDisc"));
		dati.put("Sent", "0");
		dati.put("DestinationId", testata.getAsString("DestinationId"));
		dati.put("AgentId", AgentInfo.ID);
		dati.put("CurrencyId", testata.getAsString("CurrencyId"));
		dati.put("PriceListId", testata.getAsString("PriceListId"));
		dati.put("CategoryId", testata.getAsString("CategoryId"));
		dati.put("Note", testata.getAsString("Note"));
		dati.put("StockNote", testata.getAsString("StockNote"));
		dati.put("DeliveryDate", testata.getAsString("DeliveryDate"));
		dati.put("SeasonId", testata.getAsString("SeasonId"));
		dati.put("CartType", testata.getAsString("CartType"));
		dati.put("NrRifOrder", testata.getAsString("NrRifOrder"));
		dati.put("Year", testata.getAsString("Year"));
		dati.put("DataReso", testata.getAsString("DataReso"));

		int res = db.insert("TestataOrdini", null, dati);

		// Detail rows are inserted only after the header succeeds, and the loop stops at the first
		// failed row.
		if(res != -1){

			for(int i=0; i<dettaglio.size(); i++){			

				ContentValues articolo = new ContentValues();

				articolo.put("Reso", dettaglio.get(i).getAsString("Reso"));
				// The detail's SeasonId is read from the cart row's Season key.
				articolo.put("SeasonId", dettaglio.get(i).getAsString("Season"));
				articolo.put("PriceListId", dettaglio.get(i).getAsString("PriceListId"));
				articolo.put("OrderId", dettaglio.get(i).getAsString("OrderId"));
				articolo.put("ProductId", dettaglio.get(i).getAsString("ProductId"));
				articolo.put("ProductDescr", dettaglio.get(i).getAsString("ProductDescr"));
				articolo.put("Price", dettaglio.get(i).getAsString("Price"));
				articolo.put("Qty", dettaglio.get(i).getAsString("Qty"));
				articolo.put("TotalPrice", dettaglio.get(i).getAsString("TotalPrice"));
				articolo.put("Discount1", dettaglio.get(i).getAsString("Discount1"));
				articolo.put("Discount2", dettaglio.get(i).getAsString("Discount2"));
				articolo.put("Discount3", dettaglio.get(i).getAsString("Discount3"));
				articolo.put("TotalPriceDisc", dettaglio.get(i).getAsString("TotalPriceDisc"));
				articolo.put("BoxQty", dettaglio.get(i).getAsString("BoxQty"));

				articolo.put("ColorId", dettaglio.get(i).getAsString("ColorId"));
				articolo.put("ColorDescr", dettaglio.get(i).getAsString("ColorDescr"));
				articolo.put("SizeId", dettaglio.get(i).getAsString("SizeId"));
				articolo.put("SizeDescr", dettaglio.get(i).getAsString("SizeDescr"));
				articolo.put("Note", dettaglio.get(i).getAsString("Note"));
				articolo.put("CategoryId", dettaglio.get(i).getAsString("CategoryId"));
				articolo.put("SubCategoryId", dettaglio.get(i).getAsString("SubCategoryId"));
				articolo.put("DiscountPromo", dettaglio.get(i).getAsString("DiscountPromo"));
				articolo.put("GiftId", dettaglio.get(i).getAsString("GiftId"));
				articolo.put("MinQty", dettaglio.get(i).getAsString("MinQty"));
				articolo.put("NoteType", dettaglio.get(i).getAsString("NoteType"));
				articolo.put("Reservation", dettaglio.get(i).getAsString("Reservation"));
				articolo.put("AvailableDate", dettaglio.get(i).getAsString("AvailableDate"));
				articolo.put("CanaleDiscount", dettaglio.get(i).getAsString("CanaleDiscount"));
				articolo.put("CanvassDiscount", dettaglio.get(i).getAsString("CanvassDiscount"));
				articolo.put("PalletDiscount", dettaglio.get(i).getAsString("PalletDiscount"));
				articolo.put("CessionDate", dettaglio.get(i).getAsString("CessionDate"));

				res = db.insert("DettaglioOrdini", null, articolo);

				if(res == -1) break;
			}			
		}

		// On any failure both tables are cleared of this OrderId, so a partly written order does
		// not remain. When dettaglio is empty, the result is that of the header insert alone.
		if(res == -1){

			String deleteCondition = "OrderId = '" + testata.getAsString("OrderId") + "'";

			db.deleteRecords("TestataOrdini", deleteCondition);
			db.deleteRecords("DettaglioOrdini", deleteCondition);
		}

		return (res != -1);
	}

	/**
	 * Confirmation from the alert raised in checkPrenotation; starts the actual writes.
	 */
	@Override
	public void alertButtonOkPressed(String alertID) {

		elaborateCreation();
	}

	
	/**
	 * Cancel leaves the cart and the selected destinations unchanged.
	 */
	@Override
	public void alertButtonNoPressed(String alertID) {
		
		listener.orderCanceled();
	}
	
	
	/**
	 * Looks in the customers database for at least one Destinations row of the current customer
	 * with Selected = 1, and closes the cursor before returning.
	 */
	private static boolean isDestinationSelected(Context context) {
		
		DataBaseHelper db = new DataBaseHelper(context, "customers");								
		db.open();
		
		Cursor c = db.select("Destinations", 
        		new String[] {"DestinationId"}, 
        		"CustomerId = '" + SelectedCustomerInfo.CUSTOMERID + "' AND " +
        		"Selected = 1", 
        		null, 
        		null, 
        		null);
		
		boolean selected = c.moveToFirst();
		c.close();
		
		db.close();
		
		return selected;
	}
	
	
	/**
	 * Returns the current customer's selected destinations; elaborateCreation reads only
	 * DestinationId and walks the cursor once, writing one set of orders per row.
	 */
	private Cursor getDestinationSelected() {
		
		DataBaseHelper db = new DataBaseHelper(context, "customers");								
		db.open();
		
		Cursor c = db.select("Destinations", 
        		new String[] {"DestinationId", "Name", "Address", "ZipCode", "City", 
						"Province", "Country", "Telephone", "VatNumber", "Email", "FiscalCode"}, 
        		"CustomerId = '" + SelectedCustomerInfo.CUSTOMERID + "' AND " +
        		"Selected = 1", 
        		null, 
        		null, 
        		null);
		
		db.close();
		
		return c;
	}
	
	
	/**
	 * Sets Selected to false on every destination of the current customer, so a destination must
	 * be chosen again before isDestinationSelected passes.
	 */
	private void resetDestinationSelected() {
		
		DataBaseHelper db = new DataBaseHelper(context, "customers");								
		db.open();
		
		ContentValues cv = new ContentValues();
		
		cv.put("Selected", false);
		
		db.update(cv, "Destinations", "CustomerId = '" + SelectedCustomerInfo.CUSTOMERID + "'");
		
		db.close();
	}
	
	
	/**
	 * Every cart-table query goes through here, using the application context from CenterView
	 * rather than the context field. Every caller in this class passes empty joinType and on, and
	 * the condition is a raw SQL string with the ids written into it.
	 */
	private Cursor getRecordsByJoin(String tableName, String columns, String joinType, String on, String condition, String orderBy) {
		
		DataBaseHelper db = new DataBaseHelper(CenterView.getAppContext(), "Ordini.sqlite");
		db.open();

		Cursor c = db.getFieldsUsingJoin(tableName, columns, joinType, on, condition, orderBy);
		
		db.close();

		return c;
	}
}
