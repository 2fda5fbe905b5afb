/*
 * Splash activity that prepares the app on launch and then opens the main menu. onCreate
 * configures the app, sets the progress label, copies the stored login level into SharedData and
 * asks for storage permission; only a grant starts the data download, and a refusal closes the
 * activity. Each finished download, catalogue or database, raises fileDownloaded, and the menu
 * opens once it equals fileToDownload.
 */
package menu.splash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import it.alessio.struttura_cataloghi.ListaCataloghi;
import it.weblink.Utils.AsyncTaskCompleteListener;
import it.weblink.Utils.ConfigurazioneApplicazione;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.Utils.permissions.PermissionRequest;
import it.weblink.Utils.permissions.PermissionRequestCallback;
import it.weblink.catalogo.CatalogRoot;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.dbmanager.DBDownloader;
import it.weblink.dbmanager.DBDownloaderListener;
import it.weblink.ordini.AgentInfo;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import menu.CenterView;

public class ActivitySplashScreen extends Activity implements
AsyncTaskCompleteListener<Integer>, DBDownloaderListener, PermissionRequestCallback {

	/**
	 * Number of completion callbacks expected before the menu opens; set in downloadDati.
	 */
	private int fileToDownload;
	/**
	 * Completion callbacks received so far, raised by onTaskComplete and DBDownloaderFinished.
	 */
	private int fileDownloaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_splash_screen);

		ConfigurazioneApplicazione.configuraApp(this);
		AgentInfo.loadLastParameters(this);

		int textColor = DynamicsThemes.colorForView(DynamicsThemes.View.Menu);
		TextView download = (TextView) findViewById(R.id.downloadInProgressTextView);
		download.setTextColor(textColor);
		// The progress label stays hidden when no update is pending.
		if (!Procedure.checkForUpdates(this)) {
			download.setVisibility(View.INVISIBLE);
		}

		verificaLogin();
		
		checkSDPermissions();
	}

	private void verificaLogin()
	{
		BookmarkTextSearchLoginDBManager db;
		int livello;
		db = new BookmarkTextSearchLoginDBManager(this);
		// Both flags are cleared first so at most one is set; levels other than 1 or 2 leave both
		// false.
		SharedData.seLogin1 = false;
		SharedData.seLogin2 = false;
		livello = db.getLivelloLogin();
		if (livello == 1)
			SharedData.seLogin1=true;
		if (livello == 2)
			SharedData.seLogin2=true;
		db.close();
	}

	private void apriMenu() {
		Intent i = new Intent(ActivitySplashScreen.this, CenterView.class);
		startActivity(i);

		// finish removes the splash from the back stack, so Back from the menu does not return
		// here.
		finish();
	}

	private void downloadDati() {
		if (Procedure.checkForUpdates(this)) {
			fileToDownload = getFilesToDownload();
			fileDownloaded = 0;
			Procedure.updateApplicationData(this, this, this, false);
		} else {
			fileToDownload = 1;
			fileDownloaded = 0;
			Procedure.updateApplicationData(this, this, null, true);
		}
		DBDownloader.downloadProductsInfo(this);
	}

	private int getFilesToDownload() {
		// Starts at 1 for the catalogue; a logged-in user with both flags set gives 3.
		int tot = 1;

		if (Procedure.isLogged()) {
			if (getResources().getBoolean(R.bool.scaricaDBProdotti)) {
				tot++;
			}
			if (getResources().getBoolean(R.bool.scaricaDBClienti)) {
				tot++;
			}
		}

		return tot;
	}

	@Override
	public void onTaskComplete(Object result) {
		// Counted even when the result is null.
		fileDownloaded++;
		if (result != null) {
			SharedData.catalogRoot = (CatalogRoot) result;
			SharedData.listaCataloghi = new ListaCataloghi(
					SharedData.catalogRoot.Children);
			SharedData.jsonScaricato = true;

			// DYNAMICS THEMES INIT
			BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(this);
			// The catalogue's red, green and blue strings are parsed and rounded to integers
			// before being stored as theme colours.
			db.setColors(Math.round(Procedure.floatValueOf(SharedData.catalogRoot.Red)),
					Math.round(Procedure.floatValueOf(SharedData.catalogRoot.Green)),
					Math.round(Procedure.floatValueOf(SharedData.catalogRoot.Blue)));
			db.close();
			SharedData.disattivaRefresh = true;

			// Only a successful catalogue result or DBDownloaderFinished can open the menu; after
			// a null result the menu stays closed.
			if (fileDownloaded == fileToDownload) {
				apriMenu();
			}
		} else {
			Toast.makeText(this, getString(R.string.error_occurred) + " " + getString(R.string.try_later), Toast.LENGTH_LONG).show();
			SharedData.jsonScaricato = false;
		}
	}

	@Override
	public void DBDownloaderFinished() {
		fileDownloaded++;
		if (fileDownloaded == fileToDownload) {
			apriMenu();
		}
	}
	
	private void checkSDPermissions() {
		PermissionRequest.requestPermission(this, this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Passes the system result to PermissionRequest, which was given this activity as its
		// callback in checkSDPermissions.
		PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void permissionGranted(String permission) {
		if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			downloadDati();
		}
	}
	
	@Override
	public void permissionRejected(String permission) {
		if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Without storage permission the app closes instead of downloading.
			finish();
		}
	}
	
}
