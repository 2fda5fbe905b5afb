/*
 * Renders a startup screen showing the app's version name and version code, followed by one line
 * per data-update row read from the local "customers" database. Every text uses the dynamic
 * theme's main color. The rows are drawn once in onCreateView and redrawn whenever a local
 * broadcast with the action "mSetDatabaseVersions" arrives. The receiver is registered in
 * onCreateView and unregistered in onDestroy. setDatabaseVersions queries by language, trying the
 * current language, then English, then Italian.
 */
package it.weblink.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.io.File;

@SuppressWarnings("ResourceType")
public class StartupFragment extends Fragment {
    private ImageView img;
    /**
     * Holds one inflated TextView per update row and is emptied before each refill.
     */
    private LinearLayout containerVersions;

    public StartupFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_screen, container, false);

        // Any component can ask for a redraw by sending a local broadcast with this action while
        // the fragment exists.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mSetDatabaseVersions, new IntentFilter("mSetDatabaseVersions"));

        containerVersions = (LinearLayout) view.findViewById(R.id.containerVersions);

        int mainColor = DynamicsThemes.colorForView(DynamicsThemes.View.Main);

        TextView appVTitle = (TextView) view.findViewById(R.id.appVersionTitle);
        appVTitle.setTextColor(mainColor);
        TextView appV = (TextView) view.findViewById(R.id.appVersion);
        appV.setTextColor(mainColor);

        TextView buildVTitle = (TextView) view.findViewById(R.id.buildVersionTitle);
        buildVTitle.setTextColor(mainColor);

        TextView buildV = (TextView) view.findViewById(R.id.buildVersion);
        buildV.setTextColor(mainColor);

        // si preleva la versione dell'applicazione
        PackageInfo pInfo = null;
        try {
            // Flags 0 return just basic package data. If the lookup fails, pInfo stays null and
            // both version fields keep their layout text.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            ((TextView) view.findViewById(R.id.appVersion)).setText(version);
            ((TextView) view.findViewById(R.id.buildVersion)).setText(String.valueOf(verCode));
        }

        setDatabaseVersions();

        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, so no broadcast reaches the fragment after
        // it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSetDatabaseVersions);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The intent's content is ignored; any matching broadcast only triggers a redraw.
     */
    private BroadcastReceiver mSetDatabaseVersions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDatabaseVersions();
        }
    };

    // ################# metodi privati #################

    private void setDatabaseVersions() {
        // A broadcast can arrive while the fragment is detached, and then the method does nothing.
        if (getActivity() != null) {

            // Clearing first keeps repeated calls from stacking duplicate rows.
            containerVersions.removeAllViews();

            // If the database file is absent, the container stays empty.
            if (new File(SharedData.appDir + File.separator + "databases" + File.separator + "customers").exists()) {

                DataBaseHelper userDbHelper = new DataBaseHelper(getActivity(), "customers");
                userDbHelper.open();
                try {
                    Cursor cursor;
                    boolean contentFound = false;
                    // Se un risultato si ottiene con la lingua in uso, non si cercano più
                    cursor = userDbHelper.select("DataAggiornamento", new String[]{"Tipo", "Data"}, "Lingua = '" + Procedure.getLanguage() + "'", null, null, null);
                    // Each cursor that finds no rows is closed before the next query replaces it.
                    if (cursor.moveToFirst()) {
                        contentFound = true;
                    } else {
                        cursor.close();
                        cursor = userDbHelper.select("DataAggiornamento", new String[]{"Tipo", "Data"}, "Lingua = 'en'", null, null, null);
                        if (cursor.moveToFirst()) {
                            contentFound = true;
                        } else {
                            cursor.close();
                            cursor = userDbHelper.select("DataAggiornamento", new String[]{"Tipo", "Data"}, "Lingua = 'it'", null, null, null);
                            if (cursor.moveToFirst()) contentFound = true;
                        }
                    }

                    // contentFound means the cursor already sits on its first row, so the do-while
                    // reads that row before calling moveToNext.
                    if (contentFound) {
                        do {
                            int mainColor = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
                            TextView txt = (TextView) getLayoutInflater(null).inflate(R.layout.textview_versions, null, false);
                            // Each line reads as "<Tipo> <R.string.to> <date>". The date is
                            // converted from the "yyyy-MM-dd HH:mm:ss" format to "dd-MM-yyyy",
                            // which drops the time.
                            txt.setText(cursor.getString(cursor.getColumnIndex("Tipo")) + " " + getString(R.string.to) + " " + Procedure.convertFormatDate(cursor.getString(cursor.getColumnIndex("Data")), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"));
                            txt.setTextColor(mainColor);
                            containerVersions.addView(txt);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    // Any error ends the fill early. Rows already added stay on screen, and the
                    // finally block still closes the helper.
                    return;
                } finally {
                    userDbHelper.close();
                }
            }
        }
    }
}
