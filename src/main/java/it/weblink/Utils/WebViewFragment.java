package it.weblink.Utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import it.weblink.uppordinilibreria.R;

/**
 * Shows the page named by the "link" argument inside the app, with back, forward and refresh in
 * the toolbar. It shares its layout and menu with NewsFragment.
 */
public class WebViewFragment extends Fragment {

    private WebView web;
    private ProgressBar pgb;

    public WebViewFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        web = (WebView) rootView.findViewById(R.id.webViewFragment);
        pgb = (ProgressBar) rootView.findViewById(R.id.progressBarWebViewFragment);

        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);

        // Links open inside this view, so back and forward walk through them.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pgb.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }
        });

        String link = getArguments() != null ? getArguments().getString("link") : null;
        if (link != null && !link.equals("")) {
            // An address without a scheme is taken as a web address.
            if (!link.contains("://"))
                link = "http://" + link;
            web.loadUrl(link);
        } else {
            pgb.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_webview, menu);

        menu.findItem(R.id.action_back).setEnabled(web != null && web.canGoBack());
        menu.findItem(R.id.action_forward).setEnabled(web != null && web.canGoForward());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_back) {
            if (web.canGoBack())
                web.goBack();
            return true;
        } else if (itemId == R.id.action_forward) {
            if (web.canGoForward())
                web.goForward();
            return true;
        } else if (itemId == R.id.action_refresh) {
            web.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
