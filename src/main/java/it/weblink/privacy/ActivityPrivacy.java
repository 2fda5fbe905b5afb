/*
 * Shows the privacy policy and records the user's answer. The policy text is read from an asset,
 * its placeholders are filled from string resources, and it is rendered as HTML in a WebView. Two
 * of the three button handlers store accept or refuse through GestionePrivacy; the third leaves
 * the stored value alone. All three then close the screen.
 */
package it.weblink.privacy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import it.weblink.Utils.Procedure;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

public class ActivityPrivacy extends AppCompatActivity {

    private Toolbar toolbar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));
        setTitle(R.string.menu_privacy_policy);


        // English is the fallback; only the language code "it" switches to the Italian file.
        String file_name = "privacy_policy_en.txt";
        if(Procedure.getLanguage().equals("it")){
            file_name = "privacy_policy_it.txt";
        }
        String policy = Procedure.getStringFromAsset(this, file_name, "UTF-8");
        // Both placeholders are replaced at every occurrence before the text reaches the WebView.
        policy = policy.replaceAll("%nome_app_privacy%", getString(R.string.app_name));
        policy = policy.replaceAll("%nome_azienda_privacy%", getString(R.string.nome_azienda_privacy));
        webView = findViewById(R.id.webviewPrivacy);
        webView.loadData(policy, "text/html", "UTF-8");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the toolbar's up arrow included, just closes the screen without storing
        // an answer.
        finish();
        return false;
    }

    public void annulla(View view) {
        finish();
    }

    public void rifiuta(View view) {

        GestionePrivacy.setPrivacyAccepted(this, false);
        finish();
    }

    public void accetta(View view) {
        GestionePrivacy.setPrivacyAccepted(this, true);
        finish();
    }
}
