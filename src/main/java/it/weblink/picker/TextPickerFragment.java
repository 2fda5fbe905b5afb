package it.weblink.picker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import it.weblink.uppordinilibreria.R;

/**
 * Dialog with one input field. OK hands the typed text and the tag to the listener.
 */
public class TextPickerFragment extends DialogFragment {

    public enum Type {
        DECIMAL_NUMBER
    }

    private Context ctx;
    private LayoutInflater inflater;
    private int titleRes;
    private Type type;
    private String value;
    private TextPickerListener listener;
    private String tag;

    /**
     * Values passed here live only in fields, as in ListPickerFragment, so a fragment that the
     * system recreates through the no-arg constructor closes in onCreate.
     */
    @SuppressLint("ValidFragment")
    public TextPickerFragment(Context ctx, LayoutInflater inflater, int titleRes, Type type, String value, TextPickerListener listener, String tag) {
        super();
        this.ctx = ctx;
        this.inflater = inflater;
        this.titleRes = titleRes;
        this.type = type;
        this.value = value;
        this.listener = listener;
        this.tag = tag;
    }

    public TextPickerFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (rotation, restored process): the field and the listener are gone.
        if (inflater == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_text_picker, null);
        final EditText input = (EditText) view.findViewById(R.id.edtTextPicker);

        if (type == Type.DECIMAL_NUMBER)
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (value != null)
            input.setText(value);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(titleRes);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.textPickerSetText(input.getText().toString().trim(), tag);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
