package com.belroto.core.adlib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belroto.core.R;

/**
 * The in-app browser for ad click-throughs: loads the "url" extra and keeps the pages it links to
 * inside the app.
 */
public class AdBrowserActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_browser);
        webView = (WebView) findViewById(R.id.webViewAdBrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
