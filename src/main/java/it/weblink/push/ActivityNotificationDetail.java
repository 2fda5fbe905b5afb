/*
 * Shows a notification's text in a dialog over an otherwise empty screen, offering to close it or
 * to open the app's launcher activity. It is started from the pending intent built by
 * NotificaPushLocaleDettaglio, which supplies the text as the "testo" extra.
 */
package it.weblink.push;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.weblink.uppordinilibreria.R;

public class ActivityNotificationDetail extends AppCompatActivity {

    private String testo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_notification_detail);

        Bundle extras = getIntent().getExtras();
        // Requires the starting intent to carry extras; without them getExtras returns null and
        // this line throws.
        testo = extras.getString("testo");

        visualizzaDialog();
    }

    private void visualizzaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it; each button ends the
        // activity itself.
        builder.setMessage(testo)
                .setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.avvia, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String packageName = getApplicationContext().getPackageName();
                        // The app's own main entry, the same activity the launcher opens.
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                        startActivity(LaunchIntent);
                        finish();
                    }
                    });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
