package it.weblink.picker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

/**
 * Dialog that lists the choices in lista and writes the tapped one into text.
 */
public class ListPickerFragment extends DialogFragment {

    private Context ctx;
    private CharSequence[] lista;
    private TextView text;
    private String title;

    /**
     * Values passed here live only in fields. A fragment recreated through the no-arg constructor
     * has ctx, lista and text null, and onCreateDialog needs all three, so onCreate closes it.
     */
    @SuppressLint("ValidFragment")
    public ListPickerFragment(Context ctx, CharSequence[] lista, String title, TextView text) {
        super();
        this.text = text;
        this.ctx = ctx;
        this.lista = lista;
        this.title = title;
    }

    public ListPickerFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (rotation, restored process): the choices and the field are gone.
        if (lista == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        if (title != null) builder.setTitle(title);
        builder.setItems(
                lista,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row in lista.
                        text.setText(lista[which].toString());
                    }
                }
        );

        return builder.create();
    }
}
