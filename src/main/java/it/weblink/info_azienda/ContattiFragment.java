/*
 * Builds the contacts screen from an Info instance: the logo goes into its ImageView, and each
 * text row (address, e-mails, sites, position) is filled through setRow. setRow hides a row whose
 * text is empty and tints the text with the main theme color. When the host activity implements
 * the listener, onAttach keeps it. A press on the website button then hands that activity a
 * WebViewFragment carrying the main site.
 */
package it.weblink.info_azienda;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.weblink.Utils.WebViewFragment;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

/**
 * The company's contacts from the catalogue root, through Info: logo, address, e-mails, web sites
 * and location. The website button asks the host to show the site in a WebViewFragment.
 */
public class ContattiFragment extends Fragment {

    /**
     * Implemented by the host activity, which decides how to show the fragment it receives.
     */
    public interface OnFragmentInteractionListener {
        void onWebSiteButtonPressed(Fragment fragment);
    }

    private OnFragmentInteractionListener mListener;

    public ContattiFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface leaves mListener null, and the website
        // button then does nothing.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach does not reach the old activity.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contatti, container, false);

        // Final so that the click listener below can read the site when the button is pressed.
        final Info info = new Info();
        int mainColor = DynamicsThemes.colorForView(DynamicsThemes.View.Main);

        info.setLogo((ImageView) view.findViewById(R.id.imageViewLogoContatti));

        setRow(view, R.id.layoutIndirizzoContatti, R.id.textViewIndirizzoContatti, info.getAddress(), mainColor);

        // One address a line, as the catalogue's comma list gives them.
        StringBuilder emails = new StringBuilder();
        for (String email : info.getEmails()) {
            if (!email.trim().equals("")) {
                if (emails.length() > 0)
                    emails.append("\n");
                emails.append(email.trim());
            }
        }
        setRow(view, R.id.layoutEmailContatti, R.id.textViewEmailContatti, emails.toString(), mainColor);

        StringBuilder siti = new StringBuilder();
        if (!TextUtils.isEmpty(info.getWebSite()))
            siti.append(info.getWebSite());
        // The second site is added only when it differs from the first, so the same URL given
        // twice shows as one line.
        if (!TextUtils.isEmpty(info.getWebSiteContatti()) && !info.getWebSiteContatti().equals(info.getWebSite())) {
            if (siti.length() > 0)
                siti.append("\n");
            siti.append(info.getWebSiteContatti());
        }
        setRow(view, R.id.layoutSitiContatti, R.id.textViewSitiContatti, siti.toString(), mainColor);

        Double lat = info.getLatitude();
        Double lon = info.getLongitude();
        String posizione = "";
        // (0.0, 0.0) counts as no position, but one zero coordinate is shown: (45.0, 0.0) gives
        // "45.0, 0.0".
        if (lat != null && lon != null && (lat != 0 || lon != 0))
            posizione = lat + ", " + lon;
        setRow(view, R.id.layoutPosizioneContatti, R.id.textViewPosizioneContatti, posizione, mainColor);

        Button sitoWeb = (Button) view.findViewById(R.id.buttonSitoWebContatti);
        // Only the main site decides the button; a contacts site alone leaves it hidden.
        if (TextUtils.isEmpty(info.getWebSite())) {
            sitoWeb.setVisibility(View.GONE);
        } else {
            sitoWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        WebViewFragment fragment = new WebViewFragment();
                        Bundle bundle = new Bundle();
                        // The URL goes to the new fragment under the argument key "link".
                        bundle.putString("link", info.getWebSite());
                        fragment.setArguments(bundle);
                        mListener.onWebSiteButtonPressed(fragment);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Fills a row's text, or hides the row when there is nothing to show.
     */
    private void setRow(View view, int rowId, int textId, String text, int color) {
        // TextUtils.isEmpty is true for both null and "", and the whole row layout is hidden, not
        // just its TextView.
        if (TextUtils.isEmpty(text)) {
            view.findViewById(rowId).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) view.findViewById(textId);
            tv.setText(text);
            tv.setTextColor(color);
        }
    }
}
