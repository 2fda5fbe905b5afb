package it.weblink.Utils;

import android.text.Editable;
import android.text.NoCopySpan;
import android.view.View;

/**
 *
 * Interfaccia per creare un TextWatcher evoluto per poter inserire la view che sta cambiando
 */
public interface TextWatcherExtendedListener extends NoCopySpan {
    /**
     * Same callbacks as TextWatcher plus the View, so one listener can tell which field changed.
     */
    public void beforeTextChanged(View view, CharSequence charSequence, int start, int before, int after);

    public void onTextChanged(View view, CharSequence charSequence, int start, int before, int count);

    public void afterTextChanged(View view, Editable editable);

}
