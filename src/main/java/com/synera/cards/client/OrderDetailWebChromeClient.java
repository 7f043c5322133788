/*
 * Copies the WebView's load progress, from 0 to 100, into the order detail activity's progress
 * bar, then passes the event on to the default WebChromeClient.
 */
package com.synera.cards.client;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class OrderDetailWebChromeClient extends WebChromeClient {
    final OrderDetailActivity activity;

    OrderDetailWebChromeClient(OrderDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
        super.onProgressChanged(view, progress);
    }
}
