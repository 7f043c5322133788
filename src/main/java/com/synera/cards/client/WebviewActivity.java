/*
 * Opens the given address in a full-screen WebView with JavaScript on. No token or other
 * parameters are added, and links keep opening in the same view because of the plain
 * WebViewClient.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

/**
 * Shows the web page given as "extra.url".
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullwebview);
        WebView webView = findViewById(R.id.fullscreen_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("extra.url"));
    }
}
