/*
 * Shows a search box over a catalogue document and lists the pages whose text matches it. Each
 * edit of the box starts a RicercaTestoPDF task with the trimmed text and the "path" extra from
 * the launching intent. The task calls ricercaCatalogoCompletata on the UI thread, which hides the
 * spinner and installs the returned RicercaCatalogoCella as the list's adapter. Tapping a row
 * moves the shared DocViewFragment to that page and closes the activity.
 */
package it.weblink.catalogo.Ricerca;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.alessio.struttura_cataloghi.Catalogo;
import it.weblink.Utils.SharedData;
import it.weblink.catalogo.DocViewFragment;
import it.weblink.uppordinilibreria.R;

public class RicercaCatalogoActivity extends Activity implements RicercaCatalogoListener
{

    private RicercaCatalogoListener listener;
    private RicercaCatalogoCella adapterPopover;
    private ListView listaPopover;
    /**
     * Static and read again at every edit rather than captured at launch, so each search task gets
     * the value current at that moment; it lets result rows carry bookmark titles.
     */
    public static Catalogo catalogo;
    private DocViewFragment doc;

    private Context ctx;
    private ProgressBar progress;
    private RelativeLayout header;
    private String path;
    private EditText txt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popover_lista_ricerca);
        SharedData.disattivaRefresh = true;

        Bundle bundle = this.getIntent().getExtras();
        // The intent must carry a "path" extra; it scopes the search and is the base of the
        // thumbnail folder.
        path = bundle.getString("path");

        doc = SharedData.docDaPassare;
        ctx = this;
        listener = this;
        progress = (ProgressBar) findViewById(R.id.progressBarListaPopover);
        header = (RelativeLayout) findViewById(R.id.header);

        listaPopover = (ListView) findViewById(R.id.listaPopover);
        listaPopover.setAdapter(adapterPopover);
        listaPopover.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int pagina = adapterPopover.getPagina(position);
                // Result page numbers are shifted down by one before goToPage, e.g. a row for page
                // 8 calls goToPage(7).
                doc.goToPage(pagina - 1);
                finish();
            }
        });
        txt = (EditText) findViewById(R.id.editTextSearchPopover);
        txt.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            
            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit launches its own task, even for text shorter than two characters,
                // which the task answers with a null adapter that empties the list.
                if (progress != null)
                {
                    RicercaTestoPDF rpdf = new RicercaTestoPDF(ctx, getScreenDensity(), listener, catalogo);
                    String testo = txt.getText().toString().trim();
                    progress.setVisibility(View.VISIBLE);
                    rpdf.execute(testo, path);
                }
            }
        });
    }

    /**
     * Returns the display's density scale, e.g. 2.0 on an xhdpi screen; it is forwarded to each
     * task and on to its adapter.
     */
    private float getScreenDensity()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.density;
    }

    @Override
    public void ricercaCatalogoCompletata(RicercaCatalogoCella adapter)
    {
        // result is null for a short query, no hits or an unreadable response; a null adapter
        // leaves the list with no rows.
        progress.setVisibility(View.INVISIBLE);
        this.adapterPopover = adapter;
        this.listaPopover.setAdapter(adapter);

    }

}
