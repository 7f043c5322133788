/*
 * Shows a web page in a WebView, loading the URL passed under ARG_URL and showing load progress in
 * a progress bar. If the page fails to load, the view switches to a bundled error page and a
 * network error toast appears. reloadPage lets callers reload the current page.
 */
package app.feed

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.support.AppUtils
import com.synera.cards.shwepalin.R

class WebFragment : AnalyticsFragment() {

    private var webView: WebView? = null
    lateinit var url: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val rootView = inflater.inflate(R.layout.fragment_web, container, false)

        val progressBar = rootView.findViewById<ProgressBar>(R.id.ProgressBarWeb)

        val mWebView = rootView.findViewById<WebView>(R.id.webview).also { webView = it }

        // A missing or null argument leaves url as an empty string.
        url = arguments?.getString("ARG_URL", "") ?: ""

        mWebView?.run {

            settings.run {
                // Remote debugging of web contents is turned on only when the app is debuggable.
                // This is a static setting that applies to every WebView in the process.
                WebView.setWebContentsDebuggingEnabled(
                        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                javaScriptEnabled = true

                // Pages are always fetched from the network, never served from the cache.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }

            loadUrl(this@WebFragment.url)

            webChromeClient = object : WebChromeClient() {
                // Progress arrives in the range 0 to 100, which matches the progress bar's default
                // maximum.
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    progressBar.progress = newProgress
                    super.onProgressChanged(view, newProgress)
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String) {
                    progressBar.visibility = View.GONE
                    super.onPageFinished(view, url)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progressBar.visibility = View.VISIBLE
                    super.onPageStarted(view, url, favicon)
                }

                // Returns when the fragment is detached, since getString and the toast need it
                // attached. Otherwise it stops the failed load and shows the local error page in
                // its place.
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    if (activity == null || !isAdded) return
                    view?.stopLoading()
                    view?.loadUrl("file:///android_asset/error.html")
                    AppUtils.showToast(getString(R.string.MSG_NETWORK_ERROR), activity)
                }
            }
        }

        return rootView
    }

    /**
     * Does nothing before onCreateView has set webView.
     */
    fun reloadPage() {
        webView?.reload()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
