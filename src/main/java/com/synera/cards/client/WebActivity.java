package com.synera.cards.client;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * The web screen of one card ("extra.id", its number without "OL") for the signed-in account.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullwebview);
        WebView webView = findViewById(R.id.fullscreen_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ApiConfig.BASE_URL + "webcard/" + getIntent().getStringExtra("extra.id")
                + "?token=" + ApiClient.getToken(this) + "&uuid=" + ApiClient.getUuid(this));
    }
}
