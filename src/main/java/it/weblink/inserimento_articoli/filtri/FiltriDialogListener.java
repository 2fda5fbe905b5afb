package it.weblink.inserimento_articoli.filtri;

import android.graphics.drawable.Drawable;

/**
 * Receives from FiltriDialog the SQL condition to add to the product search (starting with " AND",
 * or "" for no filter) and the icon that shows whether a filter is on.
 */
public interface FiltriDialogListener {

    public void applyFilter(String filter);

    public void changeFilterIcon(Drawable drawable);
}
