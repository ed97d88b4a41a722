/*
 * Loads the web page named by the intent's url extra into a WebView, showing a progress bar while
 * each page loads. The toolbar shows the title extra, or the app name when there is none. A blank
 * or missing url shows a toast and closes the screen before anything loads. Back steps through the
 * page's history before it leaves the screen.
 */
package me.twig.twigme.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.Utils;

/**
 * Shows the web page at url (an HTML chart of a card) under title. Links open in the same view;
 * back goes back in the page's history first.
 */
public class WebViewActivity extends BaseActivity {

    WebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_web_view);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("title");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title != null ? title : Constants.APP_NAME);
        }
        progressBar = (ProgressBar) findViewById(R.id.progress_web_view);
        webView = (WebView) findViewById(R.id.web_view_page);
        // Charts are drawn by the page's scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a client keeps link taps inside this view. The bar shows when any page starts
        // loading, including pages reached by links, and hides when it finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra("url");
        // A url of only spaces counts as missing; the trimmed url is the one loaded.
        if (url == null || url.trim().length() == 0) {
            Utils.showToast(this, getString(R.string.invalid_url));
            finish();
            // finish() does not end onCreate, so this return is what keeps loadUrl from running.
            return;
        }
        webView.loadUrl(url.trim());
    }

    @Override
    public void onBackPressed() {
        // Each goBack undoes one navigation; when none is left, the activity closes as usual.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
