/*
 * Loads a payment page in a WebView with JavaScript on and watches every page start. The first
 * navigation whose path ends in "linepay/result" ends the screen. Its full address, query
 * included, goes back to the caller with RESULT_OK, and finish is called.
 */
package com.synera.cards.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.synera.cards.shwepalin.R

/**
 * The LINE Pay page of "extra.url" in a WebView. When LINE Pay sends the member back to the shop
 * (linepay/result), the screen answers that address as "url".
 */
class LineSandboxActivity : BaseAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_sandbox)
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Only the path is compared, so the host and query string do not matter. An
                // address without a path never matches.
                if (Uri.parse(url).path?.endsWith("linepay/result") == true) {
                    answer(url)
                } else {
                    super.onPageStarted(view, url, favicon)
                }
            }
        }
        webView.loadUrl(intent.getStringExtra("extra.url") ?: "")
    }

    fun answer(url: String) {
        val result = Intent()
        result.putExtra("url", url)
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
