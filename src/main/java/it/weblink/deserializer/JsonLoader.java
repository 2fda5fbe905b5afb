package it.weblink.deserializer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.alessio.JSON.JSON;
import it.weblink.Utils.AsyncTaskCompleteListener;
import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.SharedData;
import it.weblink.alert.ErrorAlert;
import it.weblink.catalogo.CatalogRoot;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.indice.PDFListFragment;
import it.weblink.uppordinilibreria.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Classe per il download, la decodifica e il caricamento nella struttura dati dell'applicazione 
 * del JSON restituito dal server tramite richiesta GET.
 *
 */
public class JsonLoader extends AsyncTask<Void, Void, String> {
	
	//CALLBACK - Interfaccia con il "chiamante" al fine di segnalare il completamento del task
	private AsyncTaskCompleteListener<Integer> callback;
	
	//Riferimento al contesto del "chiamante"
	private Context ctx;
	
	//Variabili per la comunicazione con il server (se connesso alla rete)
	private String jsonUri;
	/**
	 * Set by serveAggiornamento and written to the DB by scaricaJsonRootDalWeb, so the date check
	 * must run first.
	 */
	private String jsonDateUri;
	private String dataDaSalvare = null;
	private String jsonFileName;
	
	//Elemento JSON radice (una volta completate correttamente le fasi di download/deserializzazione/caricamento)
	private CatalogRoot catalogRoot;
	
	//Variabili per la gestione del dialog di attesa
	private ProgressDialog mProgressDialog;
	private boolean useDialog;
	private boolean skipUpdate;
	
	/**
	 * Costruttore
	 */
	public JsonLoader(AsyncTaskCompleteListener<Integer> cb, Context context, boolean enableDialog, boolean fastLoad) {
		callback = cb;
		ctx = context;
		useDialog = enableDialog;	//controlla se visualizzare (oppure no) il dialog di attesa
		skipUpdate = fastLoad;		//controlla se evitare oppure fare l'aggiornamento utilizzando l'ultimo JSON in precedenza scaricato e salvato sul dispositivo
		
		//Si determina il nome relativo al DB JSON sul server e il nome del file.json su cui salvarlo
		jsonDateUri = SharedData.jsonDate;
		jsonUri = SharedData.jsonUri;
		// For example, "/getjson?catalogroot=X?$format=json" becomes "X.json". It is appended to
		// appDir with no separator, so appDir must end with one.
		jsonFileName = jsonUri.replace("?$format=json", "");
		jsonFileName = jsonFileName.replace("/getjson?catalogroot=", "");
		jsonFileName = jsonFileName + ".json";
	}
	
	@Override
	protected void onPreExecute() {
		//Se richiesto (parametro al costruttore) viene visualizzato il dialog di attesa
		if(useDialog && !skipUpdate) {	//solo se necessario aggiornare...
			// The same condition guards dismiss() in onPostExecute. If the two differ,
			// mProgressDialog is null there.
			mProgressDialog = new ProgressDialog(ctx);
	        mProgressDialog.setMessage(ctx.getString(R.string.aggiornamento_dati));
	        mProgressDialog.setCancelable(false);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgressDialog.show();
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// An empty result means no first-start message. Only "probabile_primo_avvio" is treated
		// specially.
		String result = "";
		
		// An exception leaves result empty, and the callback still receives catalogRoot, possibly
		// null.
		try {
			//Caso (1) - è presente la rete e si fa l'aggiornamento
			if(NetworkOperation.isFastNetworkConnected(ctx) && !skipUpdate) {
				
				// Any error while checking the date returns true, so a failed check leads to a
				// download attempt.
				if(serveAggiornamento()) {	//se la data online differisce da quella dell'ultimo aggiornamento...
					
					//Download del JSON dal sito internet
					catalogRoot = scaricaJsonRootDalWeb();
					
					//Caso parecchio raro, ma..
					if(catalogRoot == null)	//viene prelevato il JSON dal locale
						catalogRoot = prendiJsonRootDaLocale();
					
					//Viene forzato un refresh del PDFListFragment (che visualizza l'indice corrente) per caricare il nuovo catalogo scaricato
					PDFListFragment.refreshAdapter = true;
				} else {
					//JSON già scaricato, dunque salvato in variabile statica
					if(SharedData.catalogRoot == null)
						catalogRoot = prendiJsonRootDaLocale();
					else
						catalogRoot = SharedData.catalogRoot;
				}
			}
			//Caso (2) - non è presente la rete, il JSON viene prelevato da quello precedentemente salvato sul locale
			else {
				// With no fast network, or in fast-load mode, the catalogue already held in memory
				// is reused before the file is read.
				if(SharedData.catalogRoot == null) {
					catalogRoot = prendiJsonRootDaLocale();
				} else {
					catalogRoot = SharedData.catalogRoot;
				}
				
				//senza connessione e senza catalogo salvato in locale (probabile primo avvio) => impossibile la visualizzazione dell'indice
				if(catalogRoot == null)
					result = "probabile_primo_avvio";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		//Dismetto il dialog di attesa
		if(useDialog && !skipUpdate) {
			mProgressDialog.dismiss();
		}
		
		//Caso di primo avvio dell'applicazione
		if(result.equals("probabile_primo_avvio")) {
			new ErrorAlert(ctx.getString(R.string.errore_primo_avvio), ctx);
		}
		
		// Always invoked, even when catalogRoot is null.
		callback.onTaskComplete(catalogRoot);
	}
	
	/**
	 * Serve ad effettuare il controllo nel caso in cui serva un aggiornamento dei dati del catalogo.
	 * Si confronta la data del JSON restituita dal server con quella dell'ultimo
	 * aggiornamento salvata sul dispositivo.
	 */
	private boolean serveAggiornamento() {
		
		boolean daAggiornare = true;
		try {
			URL url = new URL(SharedData.httpHome + jsonDateUri);
			URLConnection urlConnection = url.openConnection();
		
			BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			// Only the first line of the response is used as the date.
			String dataOnline = rd.readLine();
			dataDaSalvare = dataOnline;
			
			// If no saved file exists, an update is needed whatever the dates are.
			if(new File(SharedData.appDir + jsonFileName).exists()) {
				//Prelevo dal db la data dell'ultimo aggiornamento
				BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
				String dataOffline = db.getDateJSON();
				db.close();
				
				//Se effettivamente le due date coincidono non devo salvare nulla (vuol dire che non ho da aggiornarmi)
				if(dataOffline.equals(dataOnline)) {
					daAggiornare = false;
				} else {
					dataDaSalvare = dataOnline;	//le due data non coincidono, dunque mi aggiornerò e salverò la data più recente (quella online)
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return daAggiornare;
	}
	
	/**
	 * Serve a prelevare il catalogo (elemento radice del JSON restituito dal server) dal file .json 
	 * fisicamente presente sul dispositivo utente.
	 */
	private CatalogRoot prendiJsonRootDaLocale() {
		CatalogRoot json = null;
		
		try {
			File f = new File(SharedData.appDir + jsonFileName);
			if(f.exists()) {
				BufferedReader bufReader = new BufferedReader(new FileReader(f.getAbsolutePath()));
				
			    StringBuilder builder = new StringBuilder();
			    
			    String line = null;
			    // Lines are joined without newlines. JSON allows no raw newlines inside strings,
			    // so the parse is unaffected.
			    while( (line = bufReader.readLine()) != null ) {
			    	builder.append(line);
			    }
			    
			    bufReader.close();
			    String strJson = builder.toString();
			    
			    JsonElement jse = new JsonParser().parse(strJson);
				// Expects a root object with an array "d". Only its first element is deserialized.
				JsonArray jsa = jse.getAsJsonObject().getAsJsonArray("d");
				Gson gson = new Gson();
				json = gson.fromJson(jsa.get(0).toString(), CatalogRoot.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Serve a scaricare e deserializzare il json in formato Gson.
	 */
	private CatalogRoot scaricaJsonRootDalWeb() {
		
		CatalogRoot json = null;
		
		try {
			String url = SharedData.httpHome + jsonUri;
			JSONObject res = JSON.getJSONobject(url);
			String strJson = res.toString();
			
			JsonElement jse = new JsonParser().parse(strJson);
			JsonArray jsa = jse.getAsJsonObject().getAsJsonArray("d");
			Gson gson = new Gson();
			json = gson.fromJson(jsa.get(0).toString(), CatalogRoot.class);
			
	        //Salvo il JSON scaricato dal server sul dispositivo
	        salvaJSON(strJson);
	        
	        //Salvo la data di ultimo aggiornamento sul db del device
	        BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
	        // dataDaSalvare is null if the date request failed before reading.
	        db.setDateJSON(dataDaSalvare);
	        db.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Null makes doInBackground fall back to the saved file.
			json = null;
		}
		
		return json;
	}
	
	private void salvaJSON(String strJson) throws IOException {
		String fullPath = SharedData.appDir + jsonFileName;
		
	    File myFile = new File(fullPath);
	    File myDir = new File(SharedData.appDir);
	    if(!myDir.exists()) {
	    	// mkdirs also creates any missing parent directories.
	    	myDir.mkdirs();
	    }
	    
	    // FileWriter truncates an existing file before writing.
	    Writer output = new BufferedWriter(new FileWriter(myFile));     
	    output.write(strJson);
	    output.close();
	}
	
}
