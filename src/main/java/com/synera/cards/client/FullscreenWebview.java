package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmRegisterService;
import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.shwepalin.R;

import app.feed.TaskFragment;
import app.support.AppUtils;
import tasks.CardEvents.CardEventListener;
import tasks.SyncRequest;

public class FullscreenWebview extends AccountAuthenticatorActivity implements CardEventListener {
	WebView webView;
	/**
	 * Cleared as soon as a login address is seen, so onStop no longer logs out.
	 */
	private boolean logOutOnStop = true;
	/**
	 * Headless fragment under tag "task" that runs the SyncRequest built in saveAccount.
	 */
	private TaskFragment taskFragment;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullwebview);
        webView = findViewById(R.id.fullscreen_webview);
        WebSettings settings = webView.getSettings();
        // Remote debugging of page content is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onPageStarted(WebView view, String url,	Bitmap fav) {
        		// onPageStarted runs before the custom-scheme address would be loaded, so the
        		// login data is caught here rather than in a navigation error.
        		if (url.startsWith("synera://card/login")) {
        			logOutOnStop = false;
        			// remainder after "synera://card/login/" is account/token/id
        			String[] args = url.substring(20).split("/");
        			String acc = args[0];
        			String token = args[1];
        			String id = args[2];
        			// saveAccount takes the id before the token, so the order here differs from
        			// the path order.
        			saveAccount(acc, id, token);
        			view.stopLoading();

        		}
        	}  
        });
        settings.setJavaScriptEnabled(true);
        FragmentManager fm = getSupportFragmentManager();
		// Looking up by tag first lets a recreated activity reuse its fragment instead of adding a
		// second one.
		taskFragment = (TaskFragment) fm.findFragmentByTag("task");
		if (taskFragment == null) {
			taskFragment = new TaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}
		// Without data on the intent nothing is loaded and the view stays blank.
		Uri uri = getIntent().getData();
		if (uri != null) {
			webView.loadUrl(uri.toString());
		}
    }

	@Override
	public void onPreExecute() {
		
	}
	@Override
	public void onProgressUpdate(Bundle values) {
		
	}
	@Override
	public void onPostExecute(Object result) {
		// Only a successful "getcards" result acts; any other status or task is ignored and the
		// screen stays open.
		Bundle bundle = (Bundle)result;
		if (bundle.getBoolean("status") && bundle.getString("task").contentEquals("getcards")) {
			String token = bundle.getString("token");
			Intent intent = new Intent(getApplicationContext(), MycardsActivity.class);
			intent.putExtra("token", token);
			startActivity(intent);
            // The caller gets RESULT_OK with "webcall" set to true, after the card list has been
            // started.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("webcall", true);
			setResult(Activity.RESULT_OK,returnIntent);
            finish();
		}
		
	}
	@Override
	public void onAttatchAgain() {
		
	}
	@Override
	public void onCancelled() {
		
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
    }

	@Override
	protected void onStop() {
		// Still true only if no login address was intercepted while this screen was shown.
		if (logOutOnStop) {
			LoginManager.getInstance().logOut();
		}
		super.onStop();
	}
	
	@Override
	public void onAllFinished() {
		
	}

	/**
	 * addAccountExplicitly returns false when the account already exists; then the stored token
	 * and uid are left as they were and no authenticator result is set, but the services, sync
	 * setup and sync request below still run.
	 */
	public void saveAccount(String acc, String id, String token) {
		AppUtils.setLoginFlag(this, true);
		boolean newAccount = true;
		String accountType = getString(R.string.account_type);
		Account mAccount = new Account(acc, accountType);
		AccountManager mAccountManager = AccountManager.get(this);
		if (mAccountManager.addAccountExplicitly(mAccount,  "",  null)) {
			mAccountManager.setUserData(mAccount, "token", token);
			mAccountManager.setUserData(mAccount, "uid", id);
			newAccount = true;
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, mAccount.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccount.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, token);
			setAccountAuthenticatorResult(result);
		} else {
			newAccount = false;
		}
		
		// Push registration starts only for a newly added account, while the version check starts
		// on every login.
		if (newAccount) {
			startService(new Intent(this, GcmRegisterService.class));
		}
		startService(new Intent(this, CheckVersionService.class));
    	
        // The account is marked syncable with automatic sync, then given a periodic sync with
        // empty extras.
        ContentResolver.setIsSyncable(mAccount, accountType, 1);
		ContentResolver.setSyncAutomatically(mAccount, accountType, true);
		// 5 * 60 = 300 seconds between periodic syncs.
		long freq = 5*60L; //5 minutes in seconds
		Bundle extras = new Bundle();
		ContentResolver.addPeriodicSync(mAccount, accountType, extras, freq);
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		// This activity is both context and listener, so the result arrives in onPostExecute
		// above; if taskFragment is null the request is built but never run.
		SyncRequest req = new SyncRequest(FullscreenWebview.this, FullscreenWebview.this);
		if (taskFragment != null)
			taskFragment.executeTask(bundle, req);			
	}
}
