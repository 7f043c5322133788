/*
 * Shows a card's web page in a WebView with JavaScript on, passing the account's token and uuid in
 * the query. onCreate opens the card's default page, or opens a given page through loadCard when
 * "extra.view" is not zero. The public static instance lets code elsewhere call loadCard on the
 * screen that is already open.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * The web screen of one card ("extra.id", its id with or without "OL") for the signed-in account.
 */
public class WebActivity extends AppCompatActivity {
    /**
     * The open web screen, or null.
     */
    public static WebActivity instance;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_fullwebview);
        webView = findViewById(R.id.fullscreen_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links opening inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        int view = getIntent().getIntExtra("extra.view", 0);
        // Zero, which is also the default when the extra is missing, means no particular page.
        if (view != 0) {
            loadCard(getIntent().getStringExtra("extra.id"), getIntent().getStringExtra("extra.detail_id"), view);
            return;
        }
        webView.loadUrl(ApiConfig.BASE_URL + "webcard/" + getIntent().getStringExtra("extra.id").replace("OL", "")
                + "?token=" + ApiClient.getToken(this) + "&uuid=" + ApiClient.getUuid(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, because a newer WebActivity may already have set
        // itself.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Shows the card's page of the given view (1 booking, 2 coupon, 3 shop order, 4 points, 6 credits, 7 feed) for
     * the item detailId, which may be null.
     */
    public void loadCard(String cardId, String detailId, int view) {
        // Example: card "OL12", detail null and view 2 give BASE_URL +
        // "webcard/12?view=2&token=…&uuid=…"; a detail id adds "&detail=" before the token.
        webView.loadUrl(ApiConfig.BASE_URL + "webcard/" + cardId.replace("OL", "") + "?view=" + view
                + (detailId != null ? "&detail=" + detailId : "")
                + "&token=" + ApiClient.getToken(this) + "&uuid=" + ApiClient.getUuid(this));
    }
}
