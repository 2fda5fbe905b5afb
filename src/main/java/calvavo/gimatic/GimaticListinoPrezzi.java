/*
 * Builds and immediately shows a price-list popup for the product code carried in a link. The
 * "PCODE:"/"UCODE:" markers are stripped, and the remaining code is looked up exactly in the local
 * products database. A search box re-queries by substring on each keystroke and swaps the list
 * adapter. The visible window is an AlertDialog built in createPopover; this Dialog object itself
 * gets no content here.
 */
package calvavo.gimatic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.weblink.Utils.SharedData;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import org.json.JSONArray;

public class GimaticListinoPrezzi extends Dialog {
    private Context ctx;
    private String link;

    public GimaticListinoPrezzi(Context context, String link) {
        super(context);
        this.ctx = context;
        this.link = link;
        // Construction alone shows the popup, so callers need no separate show call.
        createPopover();
    }

    private void createPopover() {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_dialog_prezzi_gimatic, null);

        LinearLayout popColoreTop = (LinearLayout) layout.findViewById(R.id.layoutTopDialogPrezzi);
        popColoreTop.setBackgroundColor(DynamicsThemes.colorForView(DynamicsThemes.View.Toolbar));
        RelativeLayout popColoreBottom = (RelativeLayout) layout.findViewById(R.id.layoutBottomDialogPrezzi);
        popColoreBottom.setBackgroundColor(DynamicsThemes.colorForCell(2));
        TextView txtPrezzo = (TextView) layout.findViewById(R.id.intestazionePrezzo);
        txtPrezzo.setTextColor(DynamicsThemes.colorForView(DynamicsThemes.View.Main));
        TextView txtDescrizione = (TextView) layout.findViewById(R.id.intestazioneDescrizione);
        txtDescrizione.setTextColor(DynamicsThemes.colorForView(DynamicsThemes.View.Main));
        TextView txtCodice = (TextView) layout.findViewById(R.id.intestazioneCodice);
        txtCodice.setTextColor(DynamicsThemes.colorForView(DynamicsThemes.View.Main));

        final ListView lista = (ListView) layout.findViewById(R.id.listViewDialogPrezzi);

        final EditText txt = (EditText) layout.findViewById(R.id.editTextDialogPrezzi);
        txt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // Each keystroke opens, queries and closes the products database. An empty box becomes
            // the pattern "%%", which lists every product.
            public void onTextChanged(CharSequence s, int start, int before, int count){
                GimaticQueryDBProducts db = new GimaticQueryDBProducts(ctx, SharedData.appDir + "/databases/products");
                JSONArray arr = db.getProducts(txt.getText().toString());
                db.close();
                lista.setAdapter(new GimaticPrezziAdapter(ctx, arr));
            }

            public void afterTextChanged(Editable s) { }
        });

        // Both markers are removed wherever they occur, not only as a prefix. Example:
        // "PCODE:AB12" becomes "AB12".
        String codice = link.replace("PCODE:","").replace("UCODE:","");

        GimaticQueryDBProducts db = new GimaticQueryDBProducts(ctx, SharedData.appDir + "/databases/products");
        JSONArray arr = db.getProduct(codice);
        db.close();
        // The first list shows only exact matches on Code. A code with no match gives an empty
        // list.
        lista.setAdapter(new GimaticPrezziAdapter(ctx, arr));

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(layout);
        AlertDialog dialog = builder.create();
        // The popup can be dismissed with back or by touching outside it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
