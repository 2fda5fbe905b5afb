/*
 * Loads the app's server URLs, database settings, email parameters and app name from Android
 * resources into static fields. It then creates the private and catalog folders and copies a blank
 * PDF asset. The downloaders in this package read SharedData.httpHome, appName and
 * jsonAllCatalogs, so this must run before them.
 */
package it.weblink.Utils;

import android.content.Context;

import it.weblink.email.EmailSettings;
import it.weblink.uppordinilibreria.R;

import java.io.File;

public class ConfigurazioneApplicazione {
	
	/**
	 * Each call overwrites the previous static values with the current resources, so calling it
	 * again only reloads the same configuration.
	 */
	public static void configuraApp(Context ctx) {
		SharedData.httpHome = ctx.getResources().getString(R.string.httpHome);
		SharedData.urlGetTestoPDF = ctx.getResources().getString(R.string.urlGetTestoPDF);
		SharedData.jsonUri = ctx.getResources().getString(R.string.jsonUri);
		SharedData.jsonDate = ctx.getResources().getString(R.string.jsonDate);
		SharedData.newsUri = ctx.getResources().getString(R.string.newsUri);
		SharedData.jsonAllCatalogs = ctx.getResources().getString(R.string.jsonAllCatalogs);
		SharedData.pdfdate = ctx.getResources().getString(R.string.pdfdate);
		//percorsi x db prodotti e clienti
		SharedData.dbProductsServerPath = ctx.getResources().getString(R.string.dbProductsServerPath);
		SharedData.dbProductsDateServerPath = ctx.getResources().getString(R.string.dbProductsDateServerPath);
		SharedData.dbCustomersServerPath = ctx.getResources().getString(R.string.dbCustomersServerPath);
                SharedData.dbCustomersDateServerPath = ctx.getResources().getString(R.string.dbCustomersDateServerPath);
		//impostazioni varie db
                SharedData.visualizzaScontiInSchedaCliente = ctx.getResources().getBoolean(R.bool.visualizzaScontiInSchedaCliente);
                // The boolean flags come from R.bool resources, so they can differ per build or
                // resource qualifier without code changes.
                SharedData.se_sconto_testata_replace = ctx.getResources().getBoolean(R.bool.se_sconto_testata_replace);
                SharedData.se_sconti_somma = ctx.getResources().getBoolean(R.bool.se_sconti_somma);
		//nome applicazione
		SharedData.appName = ctx.getString(R.string.app_name);
		//dati email
		configuraEmail(ctx);
		// cartella privata dell'applicazione
                SharedData.appDir = ctx.getFilesDir().getPath();
                //creo la cartella dell'applicazione, se non esiste
                new File(SharedData.appDir).mkdirs();
                //creo la cartella in cui memorizzare i cataloghi - se non esiste
                new File(SharedData.filesDir).mkdirs();
                //Copio PDFBlank.pdf dagli asset
                FileUtils.copyAsset("PDFBlank.pdf", ctx);
	}
	
	private static void configuraEmail(Context ctx) {
		EmailSettings.host = ctx.getResources().getString(R.string.email_host);
		// The port is kept as a string exactly as written in the resource; it is not parsed here.
		EmailSettings.port = ctx.getResources().getString(R.string.email_porta);
		EmailSettings.auth = ctx.getResources().getString(R.string.email_autenticazione);
		EmailSettings.protocollo = ctx.getResources().getString(R.string.email_protocollo);
		EmailSettings.username = ctx.getResources().getString(R.string.email_username);
		EmailSettings.password = ctx.getResources().getString(R.string.email_password);
		EmailSettings.from = ctx.getResources().getString(R.string.email_from);
		// The recipients are a string array, so the configuration can list more than one address.
		EmailSettings.to = ctx.getResources().getStringArray(R.array.email_to);
		// Set last, after the other email fields, from a value computed by EmailSettings from the
		// context.
		EmailSettings.subject = EmailSettings.getSubject(ctx);
	}

}
