package it.weblink.Utils;

import it.alessio.struttura_cataloghi.Catalogo;
import it.alessio.struttura_cataloghi.Gallery;
import it.alessio.struttura_cataloghi.ListaCataloghi;
import it.alessio.struttura_cataloghi.PDF;
import it.weblink.catalogo.CatalogRoot;
import it.weblink.catalogo.DocViewFragment;
import it.weblink.indice.PDFListFragment;

import java.io.File;
import java.util.HashMap;

/**
 * Process-wide state kept in static fields with no synchronisation. A value written on one thread
 * is read elsewhere exactly as it stands, and all values are lost when the process ends.
 */
public class SharedData {
	public static boolean disattivaRefresh = false;
	public static boolean gettingOnLineData = true;
	public static boolean dontDownload = false;
	// metto a true quando torno dalla gallery
	public static boolean returnFromAttachment = false;
	public static boolean requestForMainImage = false;
	public static boolean se_sconto_testata_replace;
	public static boolean se_sconti_somma;
	//nome dell'app
	public static String appName;
	public static String appDir = "";
	/**i file vengono scaricati nella memoria esterna
	 * 	Environment.getExternalStorageDirectory().getAbsolutePath()
	 * se c'e' una sdcard inserita andra' a finire là**/
	public static String filesDir = "/mnt/sdcard/Archivio" + File.separator;
	public static String dbProductsServerPath;
	public static String dbProductsDateServerPath;
	public static String dbCustomersDateServerPath;
	public static String dbCustomersServerPath;
	/**
	 * TestoPDFDownloader joins httpHome + urlGetTestoPDF + section + page + ".pdf" without adding
	 * separators, so each part must carry its own slashes. Both must be set before a download
	 * starts.
	 */
	public static String httpHome;
	public static CatalogRoot catalogRoot;
	public static ListaCataloghi listaCataloghi;
	public static DocViewFragment catalogoTemp;
	public static PDFListFragment indiceTemp;
	/** fa il controllo del numero di pagine scaricabili assieme **/
	public static int maxPageToDownload = 5;
	public static PDF pdfDaVisualizzare;
	public static Gallery galleryDaVisualizzare;
	public static DocViewFragment docDaPassare;
	public static String email;
	public static boolean jsonScaricato = false;
	public static String jsonDate;
	public static String jsonUri;
	public static String jsonAllCatalogs;
	public static String newsUri;
    public static String urlGetTestoPDF; //contiene l'url per scaricare il testo dei pdf
    public static String document; //directory dei file upload
    public static int dimensioneCrop = 720; //dimensione di crop dell'immagine se la vuoi compressa
    public static boolean seLogin1;
    public static boolean seLogin2;
    public static String linkContacts;
    //contiene la data dell'ultimo pdf reperito
    public static String pdfdate;
    public static String appIconUrl;
    public static int R = 0;
    public static int G = 0;
    public static int B = 0;
    //se true viene mostrato lo sconto-prezzo scontato
    //nella scheda del cliente
    public static boolean visualizzaScontiInSchedaCliente = true;
    //link al sito web ufficiale del cliente
    public static String LinkSitoWeb;
	//contiene i dati riguardanti i prodotti che si ricevono da un json in fase di apertura di un catalogo
	public static HashMap<String, HashMap> productsData;

    //oggetto che permette di manipolare tutto il catalogo e non solo il singolo pdf
    public static Catalogo lastCatalogOpened = null;
}
