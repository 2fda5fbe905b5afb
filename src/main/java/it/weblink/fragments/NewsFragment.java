/*
 * Shows a news list in a WebView, built from JSON fetched in the background and from HTML
 * templates stored as assets. onCreateView configures the WebView, installs a client and starts
 * LoadNews, which fills placeholder tokens in the templates with HTML-escaped fields of each news
 * item. It joins one box per item into the body template and loads the result. For each item it
 * also stores a detail page in detailPagesHTML at the item's index. Box links use a fixed prefix
 * plus that index, which the client intercepts to load the stored page. The options menu mirrors
 * the WebView's back and forward history.
 */
package it.weblink.fragments;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import it.alessio.JSON.JSON;
import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    /**
     * Set in onCreateView and then used by the client, the task and the menu callbacks, so none of
     * those may run before the view is created.
     */
    private WebView 				web;
    private ProgressBar pgb;
    /**
     * Index i holds the detail page for the i-th news item, matching the numeric suffix of that
     * item's link.
     */
    private ArrayList<String> 		detailPagesHTML;

    public NewsFragment() {}

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        web = (WebView) rootView.findViewById(R.id.webViewFragment);
        pgb = (ProgressBar) rootView.findViewById(R.id.progressBarWebViewFragment);
        detailPagesHTML = new ArrayList<String>();

        // Wide viewport plus overview mode makes the templates open scaled to the screen width,
        // with zoom available.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);

        // Apertura, al click sull'immagine, di pagine create dinamicamente
        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if(url.contains("http://datogliere/")) {
                    url = url.replaceAll("http://datogliere/", "");
                    web.loadData(detailPagesHTML.get(Integer.valueOf(url)), "text/html", "utf-8");
                    handled = true;
                }
                return handled;
            }
            @Override
            public void onPageFinished(WebView view, String url){
                pgb.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);

                // Update the MenuItems based on whether we can go back/forward
                getActivity().invalidateOptionsMenu();
            }
        });

        // Started after the list and client exist, because onPostExecute fills the list and loads
        // into the WebView.
        new LoadNews().execute();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_webview, menu);

        menu.findItem(R.id.action_back).setEnabled(web.canGoBack());
        menu.findItem(R.id.action_forward).setEnabled(web.canGoForward());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_back) {
            if (web.canGoBack()) {
                web.goBack();
            }

        } else if (itemId == R.id.action_forward) {
            if (web.canGoForward()) {
                web.goForward();
            }

        } else if (itemId == R.id.action_refresh) {
            web.reload();
        }

        // Returns the superclass result even after handling back, forward or refresh.
        return super.onOptionsItemSelected(item);
    }

    // ################# metodi privati #################

    private class LoadNews extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs off the main thread; a null result is handled in onPostExecute.
            return JSON.getJSONobject(SharedData.httpHome + SharedData.newsUri);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // On a null result nothing is built, but the WebView is still shown and the progress
            // bar hidden.
            if(result != null) {
                String htmlBody = readTXT("bodyHTML.txt");
                String htmlBox = readTXT("newsHTML.txt");
                try {
                    // Expects an object whose "d" array has, as its first element, an object
                    // holding the "NewsItems" array. A missing key throws, and the catch below
                    // leaves the WebView content unchanged.
                    JSONArray newsItems = result.getJSONArray("d").getJSONObject(0).getJSONArray("NewsItems");
                    String box="";
                    for(int i=0; i<newsItems.length(); i++) {
                        JSONObject json = newsItems.getJSONObject(i);

                        // Aggiunge alla lista il codice HTML per la finestra di dettaglio
                        String href = "http://datogliere/" + i;
                        // Each value is escaped so markup in the data shows as text. The image
                        // path gets the httpHome prefix, and "-link-" receives the unescaped fake
                        // URL.
                        box += htmlBox.replace("-titolo-", TextUtils.htmlEncode(json.getString("Title"))).replace("-testo-", TextUtils.htmlEncode(json.getString("Text"))).replace("-immagine-", TextUtils.htmlEncode(SharedData.httpHome + json.getString("Image"))).replace("-data-", TextUtils.htmlEncode(json.getString("PublicationDate"))).replace("-link-", href);

                        // Called right after the box for item i, so the detail page lands at list
                        // index i.
                        generaPaginaDettaglio(json);

                    }
                    // All item boxes replace the single "-corpo-" token of the page template.
                    htmlBody = htmlBody.replace("-corpo-", box);
                    Log.d("HTML", htmlBody);
                    web.loadData(htmlBody, "text/html", "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            web.setVisibility(View.VISIBLE);
            pgb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reloads the detail template on every call and fills the same four tokens as the list box,
     * without a link.
     */
    private void generaPaginaDettaglio(JSONObject news) throws Exception {
        String text = readTXT("newsDetailHTML.txt");
        text = text.replace("-titolo-", TextUtils.htmlEncode(news.getString("Title")));
        text = text.replace("-testo-", TextUtils.htmlEncode(news.getString("Text")));
        text = text.replace("-immagine-", TextUtils.htmlEncode(SharedData.httpHome + news.getString("Image")));
        text = text.replace("-data-", TextUtils.htmlEncode(news.getString("PublicationDate")));

        detailPagesHTML.add(text);
    }

    /**
     * Joins the asset's lines with no separator, so template line breaks are dropped. Returns null
     * on any failure. Needs the fragment to be attached, because it calls getActivity().
     */
    private String readTXT(String fileName) {
        try {
            AssetManager am      = getActivity().getAssets();
            InputStream inStream = am.open(fileName);
            BufferedReader in    = new BufferedReader(new InputStreamReader(inStream));

            String htmlBody = "";
            String s = in.readLine();
            while(s!=null){
                htmlBody += s;
                s = in.readLine();
            }
            return htmlBody;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
