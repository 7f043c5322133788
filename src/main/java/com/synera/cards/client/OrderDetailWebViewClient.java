/*
 * Shows the order detail progress bar when a page starts loading and hides it when loading
 * finishes. The finish step also stops the swipe-refresh spinner.
 */
package com.synera.cards.client;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class OrderDetailWebViewClient extends WebViewClient {
    final OrderDetailActivity activity;

    OrderDetailWebViewClient(OrderDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        // Stopping the spinner here ends a pull-to-refresh only once the reloaded page has
        // finished loading.
        activity.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }
}
