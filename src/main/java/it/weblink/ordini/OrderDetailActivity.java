/*
 * Shows a saved order's HTML page in a WebView and lets the agent send that order. The order id
 * passed in the intent selects the file filesDir + appName + "/" + id + ".htm". The send menu item
 * is hidden when the intent marks the order as SENT or while hideSend is set. Pressing send
 * simulates a two-second upload for one specific package. Otherwise, if the network is up, it
 * either shares the HTML file through a mail app or builds a CSV and uploads it with OrderSender,
 * which reports back through this activity's listener methods. A successful send marks the order
 * sent in ModelOrder, broadcasts "refresh-cart" and closes the screen.
 */
package it.weblink.ordini;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import it.weblink.Utils.SharedData;
import it.weblink.alert.ErrorAlert;
import it.weblink.ordini.file.CsvGenerator;
import it.weblink.ordini.invio.OrderSender;
import it.weblink.ordini.invio.OrderSenderListener;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.io.File;

import model.orders.ModelOrder;

public class OrderDetailActivity extends AppCompatActivity implements OrderSenderListener {
	 protected WebView webViewDetailOrder;
	 protected String htmlFile;
	 private String idOrdine;
	 private String idCliente;
	 private ProgressDialog mProgressDialog;
	 /**
	  * Set true while the simulated send runs; the offline and failure paths reset it and call
	  * invalidateOptionsMenu so the send item is shown again.
	  */
	 private boolean hideSend;


	 @Override
	 protected void onCreate(final Bundle savedInstanceState) {
		 // creazione della activity
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 super.onCreate(savedInstanceState);
		 // imposta il layout
		 setContentView(R.layout.layout_detail_order_activity);

		 // applico il toolbar
		 Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		 setSupportActionBar(toolbar);

		 // getSupportActionBar only returns the toolbar after setSupportActionBar above.
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 getSupportActionBar().setDisplayShowTitleEnabled(false);
		 // colore del toolbar dal tema dinamico
		 toolbar.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));

		 // recupera la webview di dettaglio ordine
		 webViewDetailOrder = (WebView) findViewById(R.id.webViewDetailOrder);
		 SharedData.disattivaRefresh = true;

		 // recupero i dati passati nell'intent
		 idOrdine = getIntent().getExtras().getString("ID_ORDINE");
		 idCliente = getIntent().getExtras().getString("ID_CLIENTE");

		 // determina il percorso del file html
		 htmlFile = SharedData.filesDir + SharedData.appName + File.separator + idOrdine + ".htm";
		 // carica i dati
		webViewDetailOrder.loadUrl("file://" + htmlFile);

	 }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.menu_send, menu);
		 try {

			 boolean sent = false;
			 // A missing SENT extra reads as false. If the intent has no extras, the exception is
			 // caught and the item keeps the visibility defined in the menu resource.
			 sent = getIntent().getExtras().getBoolean("SENT");
			 menu.findItem(R.id.action_send).setVisible(!sent && !hideSend);

		 } catch (Exception e) {
			 e.printStackTrace();
		 }

		 return super.onCreateOptionsMenu(menu);
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 // Any other item, including the up arrow, simply closes the activity.
		 if (item.getItemId() == R.id.action_send) {
			 // For this package the send is only simulated, with no upload.
			 if (getPackageName().equals("it.weblink.uppordini")) {
				 startDemoSend();
			 } else {
				 inviaOrdine();
			 }
		 } else {
			 finish();
		 }

		 return true;
	 }

	 private void inviaOrdine() {
		 if (isNetworkAvailable()) {

			 //se è configurato l'invio tramite client di mail lo richiamo per effettuare
			 //l'invio del documento, altrimenti invio tramite csv
			 if (getResources().getBoolean(R.bool.sendOrderByMailApp)) {

				 final Intent intent = new Intent(Intent.ACTION_SEND);
				 intent.setType("vnd.android.cursor.dir/email");
				 // The recipient is left empty for the user to fill in inside the mail app.
				 String to = "";
				 intent.putExtra(Intent.EXTRA_EMAIL, to);
				 
		    	    	
				 // The preventivi resource switches the subject prefix; for id 42 this gives
				 // "Preventivo 42" or "Ordine 42".
				 if (getResources().getBoolean(R.bool.preventivi))
					 intent.putExtra(Intent.EXTRA_SUBJECT, "Preventivo " + idOrdine);
				 else
					 intent.putExtra(Intent.EXTRA_SUBJECT, "Ordine " + idOrdine);
		    	
				 intent.putExtra(Intent.EXTRA_TEXT, "Committente: " + AgentInfo.SURNAME + " " + AgentInfo.NAME);
		             
				 File file;
				 // This is the same path the WebView displays, so the attachment is the page the
				 // user is looking at.
				 final String NOME_FILE_HTML = SharedData.filesDir + SharedData.appName + File.separator + idOrdine + ".htm";
		    	 
				 file =  new File(NOME_FILE_HTML);
				 final Uri uri = Uri.fromFile(file);
			
				 intent.putExtra(Intent.EXTRA_STREAM, uri);
			
				 // The mail app is started only if some activity handles ACTION_SEND; otherwise
				 // nothing happens and no message is shown.
				 if (intent.resolveActivity(getPackageManager()) != null)
					 startActivity(intent);
			
		    	
			 } else 
			
			 {
		        
				 // The CSV must be generated successfully before uploading. OrderSender then calls
				 // onOrderSenderSuccess or onOrderSenderFail on this activity.
				 if (CsvGenerator.generate(this, idOrdine)) 
				 {
					 new OrderSender(this, idOrdine, true, this).execute();
				 } else
					 new ErrorAlert(getString(R.string.error_occurred), this);
			 }
		 } else {
			 hideSend = false;
			 invalidateOptionsMenu();
			 new ErrorAlert(getString(R.string.not_connected), this);
		 }

	 }

	 @Override
	 public void onOrderSenderSuccess(String idOrder) {
		 // idOrder is the id that OrderSender hands back, not the idOrdine field.
		 Toast.makeText(this, R.string.upload_ok, Toast.LENGTH_LONG).show();

		 // modifica l'ordine in ModelOrder
		 ModelOrder.setOrderSent(this, idOrder);
		 // aggiorna le liste
		 final Intent i = new Intent("refresh-cart");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		 finish();
	 }

	 @Override
	 public void onOrderSenderFail(String idOrder) {
		 // After a failed upload, the send item is shown again so the user can retry.
		 hideSend = false;
		 invalidateOptionsMenu();
		 new ErrorAlert(getString(R.string.upload_ko), this);

	 }

	 private void startDemoSend() {
		 if (isNetworkAvailable()) {

			 hideSend = true;
			 invalidateOptionsMenu();

			 // The dialog cannot be cancelled, so the user cannot interact with the screen during
			 // the fake two-second upload.
			 mProgressDialog = new ProgressDialog(this);
			 mProgressDialog.setCancelable(false);
			 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 mProgressDialog.setMessage(getResources().getString(R.string.sending));
			 mProgressDialog.show();

			 // A main-looper handler makes endDemoSend run on the UI thread after 2000 ms, where
			 // dismissing the dialog and finishing are allowed.
			 new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				 public void run() {
					 endDemoSend();
				 }
			 }, 2000);

		 } else {
			 hideSend = false;
			 invalidateOptionsMenu();
			 new ErrorAlert(getString(R.string.not_connected), this);
		 }
	 }

	 private void endDemoSend() {
		 // modifica l'ordine in ModelOrder
		 ModelOrder.setOrderSent(this, idOrdine);
		 // aggiorna le liste
		 final Intent i = new Intent("refresh-cart");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(i);

		 // The dialog is dismissed before finish so it is not left attached to a destroyed window.
		 mProgressDialog.dismiss();
		 finish();

	 }

	 private boolean isNetworkAvailable() {
		 ConnectivityManager connectivityManager
			 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 // getActiveNetworkInfo returns null when there is no active network; both null and a
		 // disconnected network count as unavailable.
		 NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		 return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	 }

 }
