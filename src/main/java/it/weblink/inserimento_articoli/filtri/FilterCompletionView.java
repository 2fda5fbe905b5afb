/*
 * Token-entry text field whose tokens are plain strings. Each token is drawn as an inflated filter
 * label showing the token's text, and text typed without picking a suggestion becomes a token as
 * it is.
 */
package it.weblink.inserimento_articoli.filtri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import it.weblink.uppordinilibreria.R;

public class FilterCompletionView extends TokenCompleteTextView {

    private boolean changeText = false;

    public FilterCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent with attachToRoot false resolves layout parameters from the
        // parent without adding the view to it, because the token library places the view itself.
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.textview_filtri, (ViewGroup)getParent(), false);
        ((TextView)view.findViewById(R.id.label)).setText(object.toString());

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {

        // Free text turns into a token unchanged, so values that are not among the suggestions can
        // still be entered.
        return completionText;
    }
}
