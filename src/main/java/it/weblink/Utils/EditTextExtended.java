package it.weblink.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText used in layouts (the cart's global discount field). TextWatcherExtendedListener is the
 * watcher meant for it.
 */
public class EditTextExtended extends EditText {

    public EditTextExtended(Context context) {
        super(context);
    }

    public EditTextExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextExtended(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
