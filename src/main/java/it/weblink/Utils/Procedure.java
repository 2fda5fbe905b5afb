/*
 * Static helpers used across the app: screen and unit conversions, asset reading, date and number
 * parsing and formatting, copying cursor rows into ContentValues, login and catalog visibility
 * checks, and the daily data refresh. In the refresh path, updateApplicationData starts JSON
 * loading and database downloads and records the time in the "TimeElapsedForAutoUpdate"
 * preferences. checkForUpdates reads that time to skip a second refresh on the same day. Login
 * state, colors and server paths come from static fields in SharedData and AgentInfo.
 */
package it.weblink.Utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.weblink.clienti.PopulateProductsView;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.dbmanager.DBDownloader;
import it.weblink.dbmanager.DBDownloaderListener;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.deserializer.JsonLoader;
import it.weblink.ordini.AgentInfo;
import it.weblink.uppordinilibreria.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import model.customers.ModelCustomerSelection;

public class Procedure {

	/**
	 * Request code passed to the Play Services error dialog, so the activity can recognise the
	 * dialog's result.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	public static float getScreenDensity(Context ctx) {
		// ctx must be an Activity; any other Context throws ClassCastException here.
		Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return outMetrics.density;
	}

	public static void hideKeyboard(Context ctx, View v) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void updateApplicationColors(Context ctx) {
		// Copies the stored red, green and blue values into the static SharedData fields, which
		// other code reads.
		BookmarkTextSearchLoginDBManager db = new BookmarkTextSearchLoginDBManager(ctx);
		SharedData.R = db.getColor("red");
		SharedData.G = db.getColor("green");
		SharedData.B = db.getColor("blue");
		db.close();
	}

	/**
	 * Multiplies by the density scale, so 10 at density 2.0 gives 20; the cast truncates the
	 * fraction rather than rounding it.
	 */
	public static int PXtoDP(int pixels, Context ctx) {
		// Get the screen's density scale
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale);
	}

	/**
	 * Example: 10 dp at density 1.5 gives 15 px; the cast truncates, so 3 dp at 1.5 gives 4.
	 */
	public static int DPtoPX(Context ctx, int dp) {
		// Convert the dps to pixels using the screen's display metrics
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	public static boolean isTablet(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * Every line in the result ends with '\n', including the last. An IOException, such as from a
	 * missing asset or an unsupported charset name, returns an empty string.
	 */
	public static String getStringFromAsset(Context ctx, String filenameWithExtension, String charset) {
		String s = "";
		AssetManager am = ctx.getAssets();
		StringBuilder text = new StringBuilder();
		InputStream is = null;
		try {
			is = am.open(filenameWithExtension);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			return text.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeQuietly(is);
		}
		return s;
	}

	public static String getUniqueId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isLogged() {
		// True when either of the two login flags in SharedData is set.
		return (SharedData.seLogin1 || SharedData.seLogin2);
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Returns an empty string when the input does not parse or a pattern is invalid; both formats
	 * use the default locale.
	 */
	public static String convertFormatDate(String dataIniziale, String formatoIniziale, String formatoFinale) {
		String output = "";
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat(formatoIniziale);
			Date date = inputFormat.parse(dataIniziale);
			SimpleDateFormat outputFormat = new SimpleDateFormat(formatoFinale);
			output = outputFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Returns null on a parse failure, so callers must check for it.
	 */
	public static Date getDateFromString(String dataIniziale, String formatoIniziale) {
		Date dataFinale = null;
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat(formatoIniziale);
			dataFinale = inputFormat.parse(dataIniziale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataFinale;
	}

	/**
	 * Returns null when formatting throws, such as on an invalid pattern or a null date.
	 */
	public static String getStringFromDate(Date dataIniziale, String formatoFinale) {
		String s = null;
		try {
			SimpleDateFormat f = new SimpleDateFormat(formatoFinale);
			s = f.format(dataIniziale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * monthNumber is zero-based, matching Calendar.MONTH; a value outside 0 to 11 gives "". The
	 * name comes from the default locale.
	 */
	public static String getMonthShortName(int monthNumber) {
		String monthName = "";
		if (monthNumber < 0 || monthNumber >= 12) {
			return monthName;
		}
		Calendar cal = Calendar.getInstance();
		// Day 3 is set so that changing the month cannot roll over: on day 31, setting month 1
		// would otherwise land in month 2.
		cal.set(Calendar.DAY_OF_MONTH, 3);
		cal.set(Calendar.MONTH, monthNumber);

		SimpleDateFormat month_date = new SimpleDateFormat("MMM");
		month_date.setCalendar(cal);
		monthName = month_date.format(cal.getTime());
		return monthName;
	}

	public static String getMonthName(int monthNumber) {
		String monthName = "";
		if (monthNumber < 0 || monthNumber >= 12) {
			return monthName;
		}
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 3);
		cal.set(Calendar.MONTH, monthNumber);

		SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
		month_date.setCalendar(cal);
		monthName = month_date.format(cal.getTime());
		return monthName;
	}

	/**
	 * Commas become dots, so "12,5" parses as 12.5. Null, empty or unparseable text returns 0.0;
	 * "1.234,5" becomes "1.234.5" and also returns 0.0.
	 */
	public static Double doubleValueOf(String str) {
		double out = 0.00;
		try {
			String tmp = str.replaceAll(",", ".");
			out = Double.valueOf(tmp);
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Uses the same comma handling as doubleValueOf and returns 0 on failure.
	 */
	public static Float floatValueOf(String str) {
		float out = 0;
		try {
			String tmp = str.replaceAll(",", ".");
			out = Float.valueOf(tmp);
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Copies only the first row, reading every column as a string; a null or empty cursor gives
	 * empty values.
	 */
	public static ContentValues cursorToContentValues(Cursor c) {
		ContentValues tmp = new ContentValues();
		if (c != null) {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					tmp.put(c.getColumnName(i), c.getString(i));
				}
			}
		}
		return tmp;
	}

	/**
	 * Builds one ContentValues per row, in cursor order; a null or empty cursor gives an empty
	 * list.
	 */
	public static ArrayList<ContentValues> cursorToContentValuesArray(Cursor c) {
		ArrayList<ContentValues> tmp = new ArrayList<ContentValues>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					ContentValues t = new ContentValues();
					for (int i = 0; i < c.getColumnCount(); i++) {
						t.put(c.getColumnName(i), c.getString(i));
					}
					tmp.add(t);
				} while (c.moveToNext());
			}
		}
		return tmp;
	}

	public static void selectDemoCustomer(Context ctx) {
		try {
			DataBaseHelper db = new DataBaseHelper(ctx, "customers");
			db.open();
			// Looks up the customer whose Code is '001'; if none exists, no customer is selected,
			// but the product view is still populated.
			Cursor c = db.select("Customers", new String[] { "*" }, "Code='001'", null, null, null);
			if (c.moveToFirst())
				ModelCustomerSelection.selectCustomer(ctx, c, null);

			c.close();
			db.close();

			PopulateProductsView ppv = new PopulateProductsView(ctx, true);
			ppv.execute();
		} catch (Exception e) {
			// Any failure, including a failure to open the database, is printed and ignored.
			e.printStackTrace();
		}
	}

	public static void downloadDatabases(Context ctx, DBDownloaderListener dbl) {
		// Nothing is downloaded unless a user is logged in. Each database is fetched by its own
		// task, only when its boolean resource is set, and both tasks report to the same listener.
		if (Procedure.isLogged()) {
			if (ctx.getResources().getBoolean(R.bool.scaricaDBProdotti)) {
				DBDownloader dbp = new DBDownloader(ctx, SharedData.dbProductsServerPath, SharedData.dbProductsDateServerPath, DBDownloader.tipologia.product,dbl);
				dbp.execute();
			}
			if (ctx.getResources().getBoolean(R.bool.scaricaDBClienti)) {
				DBDownloader dbc = new DBDownloader(ctx, SharedData.dbCustomersServerPath, SharedData.dbCustomersDateServerPath,  DBDownloader.tipologia.customer, dbl);
				dbc.execute();
			}
		}
	}

	
	public static boolean catalogVisible(boolean Private1, boolean Private2, String categoriesEnabled) {
		boolean result = false;
		// The login check comes first; a catalog that fails it stays hidden whatever its
		// categories.
		if (seVisibile(Private1, Private2)) {
			// When there is no category restriction, or the agent code is "999", the catalog is
			// shown.
			if (categoriesEnabled == null || categoriesEnabled.equals("") || AgentInfo.CODE.equals("999")) {
				result = true;
			} else {
				if (AgentInfo.AGENTTYPE != null){
					// Commas and semicolons both separate agent types. Example: AGENTTYPE "A, b"
					// gives "a" and "b" after trimming, and the categories "B;C" match through
					// "b".
					String[] tipi = AgentInfo.AGENTTYPE.replaceAll(",", ";").toLowerCase().split(";");
					categoriesEnabled = categoriesEnabled.toLowerCase();
					for (int i = 0; i < tipi.length; i++) {
						// Spaces around a type are dropped, and an empty type matches no category.
						// contains() matches substrings, so type "ab" also matches a category
						// "abc".
						String tipo = tipi[i].trim();
						if (!tipo.equals("") && categoriesEnabled.contains(tipo)) {
							return true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * A catalog with neither flag set is public. private1 opens with either login, while private2
	 * on its own needs seLogin2. Example: with both flags set and only seLogin1 true, the catalog
	 * is still visible through the private1 term.
	 */
	private static boolean seVisibile(boolean private1, boolean private2) {
		return (!private1 && !private2)
				|| (private1 && SharedData.seLogin1)
				|| (private1 && SharedData.seLogin2)
				|| (private2 && SharedData.seLogin2);
	}

	public static boolean checkForUpdates(Context ctx) {
		// FLAG PER CONTROLLARE GLI AGGIORNAMENTI ESEGUITI DALL'ULTIMA VOLTA.
		// APERTURA INIZIALE DELL'APP
		boolean calcola = true;
		// When this resource is off, every call returns true.
		if (ctx.getResources().getBoolean(R.bool.checkUpdateAfter24H)) {
			// FLAG PER COMUNICARE QUANDO è STATO PRESO L'ULTIMO AGGIORNAMENTO
			SharedPreferences settings = ctx.getSharedPreferences("TimeElapsedForAutoUpdate", Context.MODE_PRIVATE);

			// CONTROLLARE SE NELLE IMPOSTAZIONI E SETTATO LA DATA DELL'ULTIMO
			// AGGIORNAMENTO
			long timeElapsedForLastUpdate = settings.getLong("LastUpdate", 0);

			Calendar clastUpdate = Calendar.getInstance();
			clastUpdate.setTimeInMillis(timeElapsedForLastUpdate);

			Calendar now = Calendar.getInstance();

			// Compares calendar days, not elapsed time: an update late in the evening and a check
			// just after midnight count as different days.
			if (clastUpdate.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) && clastUpdate.get(Calendar.MONTH) == now.get(Calendar.MONTH) && clastUpdate.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				// AGGIORNAMENTO GIà ESEGUITO OGGI
				calcola = false;
			}
		}
		return calcola;
	}

	public static boolean updateApplicationData(Context context, AsyncTaskCompleteListener<Integer> callback, DBDownloaderListener dbl, boolean skipUpdate) {
		boolean flag = true;
		// JSON loading starts in every case; skipUpdate only decides whether databases are
		// downloaded and the refresh time is stored.
		JsonLoader jsonloader = new JsonLoader(callback, context, true, skipUpdate);
		jsonloader.execute();
		if (!skipUpdate) {
			downloadDatabases(context, dbl);
			SharedPreferences settings = context.getSharedPreferences("TimeElapsedForAutoUpdate", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			long now = (new Date()).getTime();
			// When the daily check is on, saving the current time makes checkForUpdates return
			// false for the rest of this calendar day.
			editor.putLong("LastUpdate", now);
			editor.commit();
		} else {
			flag = false;
		}
		return flag;
	}
	
	public static String formatNumberDecimalAndThousand(double number, boolean showTwoDecimals) {
		// The separators are set explicitly: ',' for decimals and '.' for thousands. Example:
		// 1234.5 gives "1.234,50" with two decimals and "1.234,5" without; 1234 without decimals
		// gives "1.234".
		Locale currentLocale = new Locale("it", "IT");
		DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(currentLocale);
		customSymbols.setDecimalSeparator(',');
		customSymbols.setGroupingSeparator('.');
		DecimalFormat formatter = null;
		if (showTwoDecimals) {
			formatter = new DecimalFormat("#,##0.00", customSymbols);
		} else {
			formatter = new DecimalFormat("#,##0.##", customSymbols);
		}
		String yourFormattedString = formatter.format(number);
		// If the number formats as "NaN", zero is formatted instead, giving "0,00" or "0".
		if (yourFormattedString.equals("NaN")) {
			yourFormattedString = formatter.format(0);
		}
		return yourFormattedString;
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkPlayServices(Activity a) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(a);
		// Returns false for any result other than SUCCESS, and shows the dialog only when the user
		// can resolve the error.
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(a, result, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
			}
			return false;
		}
		return true;
	}
}
