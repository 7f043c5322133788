/*
 * Shows a consent web page in a WebView and turns what the page does into a result for the caller.
 * onCreate reads the stored token and the mode from the shared ConsentViewmodel. The mode decides
 * whether the close button shows, and the consent URL is then loaded with token, uuid, locale and
 * client parameters. Link clicks are intercepted: an approve path records acceptance, calls setOK
 * and finishes with RESULT_OK; a close path calls setCancel and finishes with RESULT_CANCELED; any
 * other link opens outside the app. While the screen is resumed, a logout broadcast sends the user
 * to WelcomeActivity and clears the session.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.ClientInfo;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.shwepalin.R;

public class ConsentActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Static handle to the live instance; onCreate sets it, finish clears it, and it is passed to
     * the view model on approval.
     */
    public static ConsentActivity current;
    /**
     * Logout listener created in each onResume; onDestroy unregisters whichever one is left.
     */
    private BroadcastReceiver receiver;
    View closeButton;
    private ConsentViewmodel viewModel;
    @Override
    public void finish() {
        current = null;
        super.finish();
    }

    /**
     * Called by page script through the "Android" bridge off the UI thread, so the WebView work is
     * posted; the answer returns by calling the page's backCallback with true or false.
     */
    @JavascriptInterface
    public void canGoBack() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // call javascript
                webView.loadUrl("javascript:backCallback(" + webView.canGoBack() + ")");
            }
        });
    }

    /**
     * Back only walks the WebView history and never calls super, so the back key alone never
     * closes this screen.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        current = this;
        super.onCreate(savedInstanceState);
        String token = ApiClient.getToken(this);
        if (token == null || token.isEmpty()) {
            finish();
        }
        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_consent);
        viewModel = ConsentViewmodel.getInstance();
        // Defaults to 1, which hides the close button and leaves out close=1, when no view model
        // instance exists.
        int mode = 1;
        if(viewModel == null) {
            finish();
        } else {
            mode = viewModel.getMode();
        }
        closeButton = findViewById(R.id.close_button);
        webView = findViewById(R.id.webview);
        // Page debugging is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // In modes 0 and 1 only the page itself can end the flow; other modes show the button,
        // which cancels just like the page's close link.
        if(mode == 0 || mode == 1) {
            closeButton.setVisibility(View.GONE);
        } else{
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelConsent();
                }
            });
        }
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Add javascript interface
        webView.addJavascriptInterface(this, "Android");
        webView.callOnClick();
        webSettings.setLightTouchEnabled(false);
        webSettings.setTextZoom(100);
        webView.setOnTouchListener(null);
        webSettings.setSupportZoom(false);
        // Canceled is the default so that every exit except approval reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // Replaces the plain client set above; all page navigation now passes through here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("overid url0",  request.toString());
                Log.d("overid url1",  String.valueOf(request.getUrl().getPath()));

                // The test is a substring match on the path, so "/a/privateweb/consent/approve/2"
                // also counts as approval.
                if(String.valueOf(request.getUrl().getPath()).contains("/privateweb/consent/approve")) {
                    AppUtils.setConsentAccepted(getApplicationContext(), Boolean.TRUE);

                    setResult(RESULT_OK);
                    // current still refers to this activity here because finish(), which clears
                    // it, runs on the next line.
                    viewModel.setOK(current);
                    finish();

                } else if(String.valueOf(request.getUrl().getPath()).contains("/privateweb/consent/close")) {
                    setResult(RESULT_CANCELED);
                    viewModel.setCancel();
                    finish();
                }  else {
                    // Other links open outside the app
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse( request.getUrl().toString()) );

                    startActivity( browse );
                    return true;

                }
                return super.shouldOverrideUrlLoading(view, request); //Allow WebView to load URL
            }

            // String-based callback kept for older WebViews; it only logs and leaves loading to
            // the default.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("overid url2",  url);

                return super.shouldOverrideUrlLoading(view, url); //Allow WebView to load URL
            }
        });
        // Runs only on a fresh start; after recreation the page history comes back through
        // onRestoreInstanceState instead.
        if(savedInstanceState==null) {

            String args = "&channel=C&customapp_id=" + AppUtils.getCustomAppId(this);
            // For example, mode 3 gives "&channel=C&customapp_id=<id>&close=1", while mode 1 stops
            // before "&close=1".
            if(mode == 2 || mode == 3 || mode == 4) {
                args = args + "&close=1";
            }


            webView.loadUrl(ApiConfig.BASE_URL + "privateweb/consent?token=" + ApiClient.getToken(this) + "&uuid=" + ApiClient.getUuid(this) + "&locale=" +
                    AppUtils.getLocale(this) + args + "&client=" + ClientInfo.getClientName());


        }


    }

    @Override
    public void onDestroy() {
        if(receiver != null){
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the history written by onSaveInstanceState.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String token = ApiClient.getToken(this);
        if(token == null || token.isEmpty()) {
            finish();
        }

        final String action = this.getResources().getString(R.string.action_logout);

        AppEventsLogger.activateApp(getApplication());

        supportInvalidateOptionsMenu();
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        // A broadcast must carry both the logout action and the account authority category, and
        // RECEIVER_NOT_EXPORTED lets only this app deliver it.
        filter.addCategory(getString(R.string.account_authority));

        // Drop the receiver of an earlier resume so only one stays registered
        if(receiver != null){
            unregisterReceiver(receiver);
            receiver = null;
        }
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Checks the action again even though the filter already matched it.
                if(intent.getAction().contentEquals(action)){
                    Intent i =new Intent(ConsentActivity.this, WelcomeActivity.class);
                    startActivity(i);
                    AppUtils.clearSession();
                    ConsentActivity.this.finish();
                }
            }

        };
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
    /**
     * Unlike the page's close link this does not call setResult, so the RESULT_CANCELED set in
     * onCreate is what the caller gets.
     */
    public void cancelConsent() {
        viewModel.setCancel();
        finish();
    }
}
