/*
 * Builds a JavaScript-enabled WebView whose progress bar is visible from page start to page
 * finish. It then loads the URL from getPageUrl, which subclasses override to build their own URL;
 * GanntViewFragment does this. loadPage may be called again later to reload, and onDestroyView
 * releases the WebView.
 */
package me.twig.twigme.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import me.twig.twigme.R;

/**
 * A web page inside the app, such as the account activation page a link opens: the "url"
 * argument in a WebView. Links it follows open in the same view.
 */
public class WebViewFragment extends Fragment {

    WebView webView;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.web_view_progress);
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load the link itself instead of passing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // This runs last, so that webView and its client are set before the first load.
        loadPage();
        return view;
    }

    /**
     * Loads getPageUrl(); nothing when there is none.
     */
    void loadPage() {
        String url = getPageUrl();
        // webView is null before onCreateView and after onDestroyView, so a call in those phases
        // loads nothing.
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Returns null when there are no arguments or no "url" key, and loadPage then skips the load.
     */
    String getPageUrl() {
        return getArguments() != null ? getArguments().getString("url") : null;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            // Clearing the field makes later loadPage calls skip the destroyed view.
            webView = null;
        }
        super.onDestroyView();
    }
}
