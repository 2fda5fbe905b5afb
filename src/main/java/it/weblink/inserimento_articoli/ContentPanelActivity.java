/*
 * Hosts a ContentPanelFragment under a themed toolbar. The launching intent's "codice" string and
 * "fromPDF" flag (false when absent) are passed on as fragment arguments. Selecting any options
 * item closes the activity with a fade-out animation.
 */
package it.weblink.inserimento_articoli;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

public class ContentPanelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_contentpanel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The colour is applied before setSupportActionBar. getSupportActionBar returns the
        // toolbar only after that call, so the two lines below depend on this order.
        toolbar.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // An empty title keeps the activity label from showing in the toolbar.
        setTitle("");

        // On recreation the fragment manager restores the fragment with its state, so a new one is
        // added only on the first create. The commit is not checked against saved state.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("codice", this.getIntent().getStringExtra("codice"));
            arguments.putBoolean("fromPDF", this.getIntent().getBooleanExtra("fromPDF", false));
            Fragment fragment = new ContentPanelFragment();
            fragment.setArguments(arguments);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, not only the home arrow, ends the activity. overridePendingTransition right
        // after finish sets the exit animation, and returning true marks the item as handled.
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_shrink_fade_out_from_bottom);
        return true;
    }
}
