/*
 * Hosts the server's profile page for a social sign-in. The page address carries the "socialtoken"
 * extra and, when present, "email". When the page navigates to a profile/done/ address under
 * loginBaseUrl, that whole address is returned as "url" and the activity closes.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

import app.support.ApiConfig;

/**
 * The server's profile page for a social sign-in that has no account yet. When the page is done
 * it goes to profile/done/TOKEN/UID/NAME, and that address is returned as "url".
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullwebview);
        WebView webView = findViewById(R.id.fullscreen_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Any other address loads normally inside the WebView.
                if (!url.startsWith(ApiConfig.loginBaseUrl + "profile/done/")) {
                    return false;
                }
                setResult(RESULT_OK, new Intent().putExtra("url", url));
                finish();
                return true;
            }
        });
        // appendQueryParameter encodes the token and email, so special characters survive in the
        // query.
        Uri.Builder page = Uri.parse(ApiConfig.loginBaseUrl + "profile").buildUpon()
                .appendQueryParameter("socialtoken", getIntent().getStringExtra("socialtoken"));
        if (getIntent().getStringExtra("email") != null) {
            page.appendQueryParameter("email", getIntent().getStringExtra("email"));
        }
        webView.loadUrl(page.build().toString());
    }
}
