/*
 * Shows a web page inside a fragment. createInstance packs the URL, inline HTML, JavaScript flag,
 * title and fit-to-width flag into the arguments bundle, and onCreateView reads them back to set
 * up the title bar and the WebView. The URL wins over the HTML when both are given, and with
 * neither the view stays blank.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.twig.twigme.R;

/**
 * Shows a web page: the "url" argument is loaded, or else the "data" argument is shown as HTML.
 */
public class WebViewFragment extends Fragment {

    public static Fragment createInstance(String url, String data, boolean javaScriptEnabled, String title, boolean fitToWidth) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("data", data);
        args.putBoolean("javaScriptEnabled", javaScriptEnabled);
        args.putString("title", title);
        args.putBoolean("fitToWidth", fitToWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        // A fragment built without arguments gets an empty bundle, which gives the defaults: no
        // title, JavaScript on, no fit-to-width and nothing loaded.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        TextView txtTitle = (TextView) rootView.findViewById(R.id.txt_web_view_title);
        String title = args.getString("title");
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(args.getBoolean("javaScriptEnabled", true));
        if (args.getBoolean("fitToWidth", false)) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        String url = args.getString("url");
        if (url != null) {
            webView.loadUrl(url);
        } else if (args.getString("data") != null) {
            // With a null base URL, the HTML is loaded against about:blank.
            webView.loadDataWithBaseURL(null, args.getString("data"), "text/html", "utf-8", null);
        }
        return rootView;
    }
}
