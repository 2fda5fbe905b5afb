/*
 * Stand-in for com.guna.libmultispinner (MultiSelectionSpinner), a multi-select spinner library
 * that is not served: a text field showing the chosen items (or the title when none is chosen)
 * that opens a multi-choice dialog on tap; OK hands the ids of the ticked items to the listener.
 */
package com.guna.libmultispinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionSpinner extends TextView implements View.OnClickListener {

    public interface OnMultipleItemsSelectedListener {
        void selectedIDs(List<String> ids);
    }

    private String title = "";
    private List<String> items = new ArrayList<String>();
    private List<String> ids = new ArrayList<String>();
    private boolean[] checked = new boolean[0];
    private OnMultipleItemsSelectedListener listener;

    public MultiSelectionSpinner(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setTitle(String title) {
        this.title = title;
        showSelection();
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<String>(items);
        this.checked = new boolean[items.size()];
        showSelection();
    }

    /** Ticks the items equal to one of the given strings and unticks the others. */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < items.size(); i++)
            checked[i] = selection.contains(items.get(i));
        showSelection();
    }

    /** One id per item, in the order of setItems. */
    public void setIDs(List<String> ids) {
        this.ids = new ArrayList<String>(ids);
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        final boolean[] choice = checked.clone();
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), choice, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        choice[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked = choice;
                        showSelection();
                        if (listener != null)
                            listener.selectedIDs(getSelectedIDs());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private List<String> getSelectedIDs() {
        List<String> selected = new ArrayList<String>();
        for (int i = 0; i < checked.length && i < ids.size(); i++)
            if (checked[i])
                selected.add(ids.get(i));
        return selected;
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(items.get(i));
            }
        }
        setText(text.length() > 0 ? text.toString() : title);
    }
}
