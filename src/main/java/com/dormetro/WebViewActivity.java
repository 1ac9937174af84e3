/*
 * Loads either a web address or an HTML string from the intent extras into a WebView with
 * JavaScript turned on, and shows a progress bar while the page loads; a non-empty URL extra
 * always takes precedence over the HTML.
 */
package com.dormetro;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a web page ("URL") or, when the URL is empty, an HTML chat message ("html").
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The close icon replaces the back arrow but still arrives as android.R.id.home, which
            // onOptionsItemSelected handles by finishing.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        Bundle extras = getIntent().getExtras();
        // Both default to empty, so an intent without extras falls through to loading an empty
        // HTML document.
        String szHtml = "";
        String szURL = "";
        if (extras != null) {
            szHtml = extras.getString("html", "");
            szURL = extras.getString("URL", "");
        }

        final ProgressBar pg = (ProgressBar) findViewById(R.id.pbProgress);
        WebView wv = (WebView) findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);
        // Links keep loading inside this screen.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pg.setProgress(newProgress);
                // The bar hides on reaching 100 and shows again when a later page starts below
                // 100.
                pg.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        if (szURL.length() > 0) {
            wv.loadUrl(szURL);
        } else {
            // With a null base URL, relative links in the markup have nothing to resolve against.
            wv.loadDataWithBaseURL(null, szHtml, "text/html", "UTF-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
