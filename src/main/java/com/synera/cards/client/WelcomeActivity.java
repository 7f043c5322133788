/*
 * Runs the welcome screen that signs a user in and then sends them on. Sign-in can come from a
 * login screen, a registration screen, a web login, or a Facebook login that may lead to a profile
 * screen. Results arrive in onActivityResult or onPostExecute; the account is stored in the system
 * AccountManager (addLoginAccount, or the same steps inline for registration), and a shared
 * routing step follows. With multi-sync support, sync and push registration wait for consent; the
 * web card screen then opens if the default card is stored locally, and otherwise a card feed
 * fetch runs first. Without multi-sync the user goes to the card list. loginBundle carries token,
 * uid and user name between these steps, and a broadcast receiver lets other screens close this
 * one.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmBackWorker;
import com.synera.cards.client.services.GcmRegisterServiceForground;
import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.shwepalin.R;

import app.feed.TaskFragment;
import app.support.ApiConfig;
import utils.AppFlags;
import app.support.AppUtils;
import badge.BadgeCounter;
import session.SessionManager;
import login.LoginCallback;
import loader.AuthHelper;
import tasks.CardEvents;
import tasks.CardFeedFetchTask;
import tasks.SyncRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

/**
 * Implements several listener interfaces, so login tasks, card events and the upgrade dialog all
 * call back into this one activity.
 */
public class WelcomeActivity extends AccountAuthenticatorActivity implements  CardEvents.CardEventListener, DialogInterface.OnClickListener, CardFeedFetchTask.StoreTaskListener, LoginCallback {


	/**
	 * Only the first account of this app's account type is used. If it has a stored token, the
	 * user is routed onward; an account without a token does nothing. With no account at all,
	 * preferences are cleared and leftover card data is wiped.
	 */
	public void checkAccountAndLogin() {
		AccountManager mAccountManager = AccountManager.get(this.context);
		String accountType = getResources().getString(R.string.account_type);
		Account[] accts = mAccountManager.getAccountsByType(accountType);
		if(accts!=null && accts.length > 0){
			final Account account = accts[0];
			if(account!=null){
				String token = mAccountManager.getUserData(account, "token");
				if(token!=null){
					// Starts an asynchronous instance ID request; the returned task is not kept
					// here.
					FirebaseInstanceId.getInstance().getInstanceId();
					// Multi-sync path: automatic sync and push registration start only after
					// consent; without consent the consent screen opens under request code 11201.
					if(AppUtils.hasSupportMultiSync(this)){
						if(AppUtils.hasConsent(this)){
							ContentResolver.setSyncAutomatically(account, accountType, true);
							startGcmRegistration();
							// The web screen opens directly only when the default card is stored
							// both as a card and as an online card; otherwise the card is fetched
							// first.
							if(hasLocalCards()){
								openWebActivity();
							}else {
								CardFeedFetchTask cardFeedFetchTask = new CardFeedFetchTask(this, AppUtils.getDefaultCardId(this), true, "normal");
								cardFeedFetchTask.execute(0);
							}
						}else{
							Intent intent = new Intent(this, ConsentActivity.class);
							startActivityForResult(intent,11201);
						}
					}else{
						ContentResolver.setSyncAutomatically(account, accountType, true);
						startGcmRegistration();
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
						// newsync defaults to true, so unless it was set to false the token is
						// synced through a SyncRequest run by the task fragment.
						if(settings.getBoolean("newsync",true)){
							Bundle bundle = new Bundle();
							bundle.putString("token",token);
							// The cast holds because onCreate sets context to this activity, which
							// implements CardEventListener.
							SyncRequest asyncTask = new SyncRequest(this.context, (CardEvents.CardEventListener) this.context);
							// attachTaskFragment can leave the field null when the fragment
							// manager is already destroyed, so the field is checked again before
							// the task runs.
							if(this.taskFragment == null){
								this.attachTaskFragment();
							}
							if(this.taskFragment!=null){
								this.taskFragment.executeTask(bundle, asyncTask);
							}
						}else{
							// With newsync off, the card list opens at once with the account
							// token, and this screen closes.
							Intent intent = new Intent(this.context, MycardsActivity.class);
							intent.putExtra("token",token);
							this.context.startActivity(intent);
							this.finish();
						}
					}
				}
			}
		}else{
			// No account: the badge is reset and all default preferences are cleared. Cached data
			// is deleted only when the cards table still has rows.
			BadgeCounter.setCount(this.context,0);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.clear();
			prefsEditor.commit();
			boolean hasAcount = false;
			ContentResolver contentResolver = getContentResolver();
			// Only card_id is projected, because the row count is all this check needs.
			Cursor cursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, null, null, null);
			if(cursor!=null && cursor.getCount()>0){
				hasAcount = true;
			}
			if(cursor!=null){
				cursor.close();
			}
			if(hasAcount) {
				settings = PreferenceManager.getDefaultSharedPreferences(this);
				prefsEditor = settings.edit();
				prefsEditor.clear();
				prefsEditor.commit();

				contentResolver.delete(CardProvider.CARDS_URI, null, null);
				contentResolver.delete(CardProvider.IMAGE_TMP_URI, null, null);
				contentResolver.delete(CardProvider.IMAGES_REAL_URI, null, null);
				contentResolver.delete(CardProvider.NEWS_URI, null, null);
				contentResolver.delete(CardProvider.CATEGORIES_URI, null, null);
				contentResolver.delete(CardProvider.CARDS_ONLINE_URI, null, null);
				contentResolver.delete(CardProvider.IMAGE_TMP_URI, null, null);
				contentResolver.delete(CardProvider.FEEDS_URI, null, null);
				contentResolver.delete(CardProvider.MSGS_URI, null, null);

				contentResolver.delete(CardProvider.FEEDS_URI, null, null);
				contentResolver.delete(CardProvider.COMMENT_FEEDS_URI, null, null);

				contentResolver.delete(CardProvider.COUPON_FEEDS_URI, null, null);


				// Removes the files stored in the app's offlineMap external directory.
				File offline_map = getExternalFilesDir("offlineMap");
				if(offline_map.exists()){
					if(offline_map.isDirectory()){
						File[] files = offline_map.listFiles();
						for(File f:files){
							f.delete();
						}
					}
				}
				// Also ends the Facebook login session.
				LoginManager.getInstance().logOut();

			}
		}
	}

	/**
	 * Reads token, uid and user from loginBundle and adds them as an explicit account with an
	 * empty password. Does nothing when loginBundle is null. The version check service and the
	 * periodic sync setup run whether or not the account was new.
	 */
	private void addLoginAccount() {
	    if(this.loginBundle!=null){
			String token = this.loginBundle.getString("token");
			String uid = this.loginBundle.getString("uid");
			String accountType = getString(R.string.account_type);
			String username =  this.loginBundle.getString("user");
			Account account = new Account(username, accountType);
			AccountManager am = AccountManager.get(this);
			// addAccountExplicitly returns false when an account with this name and type already
			// exists. In that case the stored token and uid are left unchanged, and no
			// authenticator result or push registration happens.
			if (am.addAccountExplicitly(account, "", null)) {
				am.setUserData(account, "token", token);
				am.setUserData(account, "uid", uid);
				Bundle resultBundle = new Bundle();
				resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				resultBundle.putString(AccountManager.KEY_AUTHTOKEN,token);
				// Hands the account name, type and token back as the authenticator result.
				this.setAccountAuthenticatorResult(resultBundle);
				startGcmRegistration();
			}
			// The platform can refuse a background service start with an exception; the failure is
			// only logged, so account setup goes on.
			try {
				this.startService(new Intent(this, CheckVersionService.class));
		    } catch (Exception e) {
				e.printStackTrace();
			}
			enablePeriodicSync(accountType,account);
	  }
	}

	/**
	 * Returns true only when the default card id matches a row in the cards table (card_id) and
	 * also a row in the online cards table (_id); it returns false when there is no default id.
	 * For example, "OL12" present only in the cards table gives false.
	 */
	private boolean hasLocalCards(){
		String id = AppUtils.getDefaultCardId(this.context);
		if(id==null){
			return false;
		}
		boolean goWeb = false;
		ContentResolver contentResolver = this.getContentResolver();
		Cursor cursor = contentResolver.query(CardProvider.CARDS_URI,new String[]{"card_id"},"card_id like ?",new String[]{id},null);
		if(cursor!=null && cursor.getCount()>0){
			goWeb = true;
		}
		cursor.close();
		cursor = contentResolver.query(CardProvider.CARDS_ONLINE_URI,new String[]{"_id"},"_id like ?",new String[]{id},null);
		// The second query can only keep goWeb true; a miss in either table gives false.
		if(goWeb && cursor!=null && cursor.getCount()>0){
			goWeb= true;
		}else {
            goWeb = false;
		}
		cursor.close();
		return goWeb;
	}
	/**
	 * Skips the work while the foreground registration service reports that it is running. From
	 * Android 12 (API S) a one-time GcmBackWorker is queued through WorkManager, since that
	 * release limits starting foreground services from the background; earlier versions start the
	 * service directly.
	 */
	@TargetApi(Build.VERSION_CODES.S)
	private void startGcmRegistration() {
		if(!GcmRegisterServiceForground.getRunning()){
			Intent intent = new Intent(this, GcmRegisterServiceForground.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(GcmBackWorker.class)
						.addTag("BACKUP_WORKER_TAG")
						.build();
				WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
			} else {
				this.startForegroundService(intent);
			}
		}

	}

	/**
	 * The single login spinner: createProgress replaces it and dismisProgress hides it.
	 */
	ProgressDialog progressDialog;
	TaskFragment taskFragment;
	/**
	 * Set to this activity at the start of onCreate, and used both as a Context and as a
	 * CardEventListener.
	 */
	Context context;

	/**
	 * Runs only without multi-sync support. It makes the account syncable, turns on automatic sync
	 * and adds a periodic sync; addPeriodicSync takes its poll interval in seconds, so 1000L means
	 * 1000 seconds, about 16.7 minutes.
	 */
	private void enablePeriodicSync(String accountType, Account account) {
		if(!AppUtils.hasSupportMultiSync(this)){
			ContentResolver.setIsSyncable(account, accountType, 1);
			ContentResolver.setSyncAutomatically(account, accountType, true);
			ContentResolver.addPeriodicSync(account, accountType, new Bundle(), 1000L);
		}
	}


	/**
	 * Opens the card list with the given string as its token extra, returns result code 1 to the
	 * caller, hides the spinner and closes this screen. The online, getcards and registration
	 * paths pass the task's msg string here as the token.
	 */
	public void openMyCards(String token) {
		Intent intent = new Intent(this.getApplicationContext(), MycardsActivity.class);
		intent.putExtra("token", token);
		startActivity(intent);
		setResult(1,null);
		this.dismisProgress();
		this.finish();
	}


	@Override
	public void dismisProgress() {
		if(this.progressDialog !=null){
			try {
				this.progressDialog.dismiss();
			} catch (IllegalArgumentException e){
				e.printStackTrace();
			} catch (Exception e){

			}
		}
	}

	@Override
	public void createProgress() {
        try{
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.login_progress));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }catch (Exception e){

        }

	}

	@Override
	public void onAttatchAgain() {

	}

	/**
	 * Reuses the view-less fragment tagged "task" or adds a new one. The commit runs later, but
	 * taskFragment already holds the new instance, so executeTask can be called right away.
	 */
	public void attachTaskFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft;
		taskFragment = (TaskFragment) fm.findFragmentByTag("task");
		if (taskFragment == null) {
			if(!fm.isDestroyed()){
				taskFragment = new TaskFragment();
				ft = fm.beginTransaction();
				ft.add(taskFragment, "task");
				ft.commit();
			}

		}
	}

	/**
	 * accessToken is set when the Facebook login succeeds. email and facebookUserId go into the
	 * social token and profile screen after a failed loginfacebook task.
	 */
	String accessToken = null;
	String email = null, facebookUserId = null;

	@Override
	public void onPreExecute() {
		this.dismisProgress();
		this.createProgress();
	}

	@Override
	public void onProgressUpdate(Bundle progress) {

	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onPostExecute(Object result) {
		Bundle bundle = (Bundle) result;
		String task = bundle.getString("task");
		boolean status = bundle.getBoolean("status");
		String message = bundle.getString("msg");
		if (status) {
			// The result bundle becomes loginBundle, so addLoginAccount can store its token, uid
			// and user; routing then follows the same consent rules as checkAccountAndLogin.
			if(task.contentEquals("loginfacebook")){
				this.loginBundle = bundle;
				this.addLoginAccount();
				if(AppUtils.hasSupportMultiSync(this)){
					if(AppUtils.hasConsent(this)){
						if(hasLocalCards()){
							openWebActivity();
						}else {
							CardFeedFetchTask cardFeedFetchTask = new CardFeedFetchTask(this, AppUtils.getDefaultCardId(this), true, "normal");
							cardFeedFetchTask.execute(0);
						}
					}else{
						Intent intent = new Intent(this, ConsentActivity.class);
						startActivityForResult(intent,11201);
					}
				}else{
					String token = this.loginBundle.getString("token");
					openMyCards(token);
				}
			}else if (task.contentEquals("online")) {
				if(AppUtils.hasSupportMultiSync(this)){
					if(hasLocalCards()){
						openWebActivity();
					}else {
						CardFeedFetchTask cardFeedFetchTask = new CardFeedFetchTask(this, AppUtils.getDefaultCardId(this), true, "normal");
						cardFeedFetchTask.execute(0);
					}
				}else{
					// Without multi-sync, msg holds the value handed to the card list as its
					// token.
					openMyCards(message);
				}
			} else if (task.contentEquals("getcards")) {
				openMyCards(message);
			}
		} else{
			if (!status) {
				// A failed Facebook login opens the profile screen with the social token "fb:<user
				// id>:<access token>:<app id>", for example "fb:42:T:A", and adds the email when
				// it is known. The result comes back under request code 100.
				if (task.contentEquals("loginfacebook")) {
					String socialToken =  String.format("%s:%s:%s:%s", "fb", this.facebookUserId, this.accessToken, getString(R.string.app_id));
					Intent intent;
					if(this.email !=null){
						intent = new Intent(this, ProfileActivity.class);
						intent.putExtra("socialtoken", socialToken);
						intent.putExtra("email", email);
						startActivityForResult(intent, 100);
					}else{
						intent = new Intent(this, ProfileActivity.class);
						intent.putExtra("socialtoken", socialToken);
						startActivityForResult(intent, 100);
					}
				} else {
					// Other failures show the task's message, or the generic network error text
					// when no message was sent.
					message = (message == null) ? getString(R.string.MSG_NETWORK_ERROR) : message;
					AppUtils.showMessage(message, this);
				}
			}
		}
		this.dismisProgress();
	}

	@Override
	public void onAllFinished() {

	}

	@Override
	public void onCardResult(String id, String action, ResultResponse result) {
		AppUtils.showMessage(result.msg,this);

	}

	@Override
	public void onCardFetched(String id, boolean held, boolean authFlag, String action, OnlineCard card) {
		openWebActivity();
	}

	/**
	 * Removes every "OL" from the default card id and passes the rest to WebActivity as extra.id;
	 * for example, "OL123" becomes "123". It expects a default card id to be set, and it closes
	 * this screen.
	 */
	public void openWebActivity() {
		String code  = AppUtils.getDefaultCardId(this.context).replace("OL","");
		Intent mIntent = new Intent(this, WebActivity.class);
		mIntent.putExtra("extra.id",code);
		startActivity(mIntent);
		this.finish();
	}


	String appId;
	/**
	 * Used in login mode; its response value decides what happens after the consent screen.
	 */
	private ConsentViewmodel consentViewModel;
	/**
	 * Wires the consent response, forwards any url or link extra to a viewer, shows the
	 * pre-animation layout and schedules the move to the final layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		appId = getString(R.string.app_id);
		consentViewModel = new ConsentViewmodel();
		consentViewModel.setModeLogin();
		// Response 1 turns on automatic sync for every account of this type, starts push
		// registration and routes to the web card screen. Response 2 ends the Facebook session,
		// removes every such account and closes. Null and other values are ignored.
		consentViewModel.getResponse().observe(this, result->{
			if(result!=null && result==1){
				AccountManager accountManager = AccountManager.get(this.getApplicationContext());
				Account[] accts = accountManager.getAccountsByType(this.getResources().getString(R.string.account_type));
				for(int i=0; i < accts.length;i++){
					ContentResolver.setSyncAutomatically(accts[i],this.getResources().getString(R.string.account_type),true);
				}
				this.startGcmRegistration();
				if(hasLocalCards()){
					this.openWebActivity();
				}else {
					CardFeedFetchTask cardFeedFetchTask = new CardFeedFetchTask(this.context, AppUtils.getDefaultCardId(this.getApplicationContext()), true, "normal");
					cardFeedFetchTask.execute( 0 );
				}
			}else if(result!=null && result==2){
				LoginManager.getInstance().logOut();
				AccountManager am = AccountManager.get(this.getApplicationContext());
				Account[] accounts = am.getAccountsByType(this.getResources().getString(R.string.account_type));
				for(int i = 0;i<accounts.length;i++) {
					am.removeAccount(accounts[i], null, null);
				}
				this.finish();
			}
		});
		// A url extra that is not empty, or otherwise a link extra, goes to an ACTION_VIEW intent
		// and this screen finishes; url wins when both are present. onCreate still runs to the end
		// afterwards, so the layout is set even then.
		final Intent intent = getIntent();
			if (intent != null) {
			    String url = intent.getStringExtra("url");
				String id = intent.getStringExtra("link");
				final Intent mIntent = new Intent(Intent.ACTION_VIEW);
			    if (url!=null && !url.isEmpty()) {
					mIntent.setData( Uri.parse(url));
					startActivity(mIntent);
					finish();
			    } else if(id!=null){
					mIntent.setData( Uri.parse(id));
					startActivity(mIntent);
					finish();
				}
			}
		// The pre layout is the starting state; AnimateTrans later moves the views to the
		// constraints of activity_welcome.
		this.setContentView(R.layout.activity_welcome_pre);
		rootView = findViewById(R.id.merge);
		// AnimateTrans and the sign-in click use this field as the Activity.
		this.activity = this;
		callbackManager = CallbackManager.Factory.create();
		sessionManager = SessionManager.getInstance(this);
		sessionManager.refresh();
		bottomBar = findViewById(R.id.bottombar);
		// Waits for the bottom bar's first layout and removes the listener so it fires only once.
		// The transition then starts 100 ms later.
		bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				bottomBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// Created on the UI thread inside onGlobalLayout, so the delayed run also happens
				// on the UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateConstraint();
					}
				},100);
			}
		});
		ViewCompat.setOnApplyWindowInsetsListener(bottomBar, new OnApplyWindowInsetsListener() {
			@NonNull
			@Override
			public WindowInsetsCompat onApplyWindowInsets(@NonNull View bottombar, @NonNull WindowInsetsCompat insets) {
				// The bottom system-window inset sets the divider height; for example, a 48 px
				// navigation bar gives a divider 10 px wide and 48 px tall, which keeps the bar's
				// content above it.
				int bottomPadding =  insets.getSystemWindowInsetBottom();
				int bottomGesture =  insets.getStableInsetBottom();
				View divider = findViewById(R.id.divider);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10,bottomPadding);
				divider.setLayoutParams(params);
				// The insets also go through the bottom bar's default handling and are returned
				// unconsumed.
				ViewCompat.onApplyWindowInsets(bottombar,insets);
				return insets;
			}
		});
	}

	private void updateConstraint() {
		AnimateTrans();
	}

	private View bottomBar;
	/**
	 * Loads the constraints of activity_welcome into set1 and applies them to the merge layout
	 * inside a 250 ms ChangeBounds transition, so the views slide from the pre-layout positions to
	 * their final ones. The interpolator pulls back a little before moving and overshoots before
	 * it settles; WelcomeTransitionListener receives the transition's events.
	 */
	private void AnimateTrans() {
		final ConstraintSet set0 = new ConstraintSet();
		final ConstraintSet set1 = new ConstraintSet();
		final ConstraintLayout mParent = findViewById(R.id.merge);
		set1.clone(activity,R.layout.activity_welcome);
		Transition changeBoundsTransition = new ChangeBounds();
		changeBoundsTransition.setDuration(250L);
		changeBoundsTransition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
		changeBoundsTransition.addListener(new WelcomeTransitionListener(activity));
		TransitionManager.beginDelayedTransition(mParent,changeBoundsTransition);
		set1.applyTo(mParent);
	}
	public static final int DEFAULT_VALUE = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the login screen closes this one.
		if (requestCode == 1) {
			if(resultCode == 1){
				this.finish();
			}
		}else if (requestCode == 1007) {
			if(resultCode == RESULT_OK){
				this.finish();
			}else{
				// A web login that does not return RESULT_OK shows a failure message.
				AppUtils.showMessage("Login Fail",this);
			}
		}else if (requestCode == 100) {
			if(resultCode == RESULT_OK){
				if(data!=null){
					Bundle bundle = data.getExtras();
					String url = bundle.getString("url");
					try {
						// The callback URL carries token, uid and user name as path segments
						String decodedUrl = URLDecoder.decode(url,"UTF-8");
						String parts[] = decodedUrl.split("/");
						String token = null;
						String userName = null;
						userName = parts[7];
						// When loginBundle already exists, its token and uid are kept and only the
						// user name comes from the URL.
						if(this.loginBundle ==null){
							this.loginBundle = new Bundle();
							token = parts[5];
							String uid = parts[6];
							this.loginBundle.putString("token",token);
							this.loginBundle.putString("uid",uid);
						}
						this.loginBundle.putString("user",userName);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				// Adds the account first; checkAccountAndLogin then finds it through the
				// AccountManager and routes the user.
				this.addLoginAccount();
				this.checkAccountAndLogin();
			}else{
				AppUtils.showMessage("Login Fail",this);
				// A profile screen that does not return RESULT_OK also ends the Facebook session.
				LoginManager.getInstance().logOut();
			}
		}else if(requestCode==200) {
			if(resultCode==RESULT_OK) {
				final Bundle bundle = data.getExtras();
				// Registration returns token, user, uid and msg in its extras; without a token
				// nothing further happens.
				if (bundle != null && bundle.getString("token") != null) {
					AppUtils.setNewAccount(this.context,true);
					String token = bundle.getString("token");
					String accountType = this.getString(R.string.account_type);
					String username = bundle.getString("user");
					String uid = bundle.getString("uid");
					Account account = new Account(username, accountType);
					AccountManager am = AccountManager.get(this);
					// Follows the same account steps as addLoginAccount, using the registration
					// extras, and also puts the uid in the authenticator result as the caller uid.
					if (am.addAccountExplicitly(account, "", null)) {
						am.setUserData(account, "token", token);
						am.setUserData(account, "uid", uid);
						Bundle resultBundle = new Bundle();
						resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
						resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
						resultBundle.putString(AccountManager.KEY_CALLER_UID, uid);
						resultBundle.putString(AccountManager.KEY_AUTHTOKEN, token);
						this.setAccountAuthenticatorResult(resultBundle);
						StringBuilder sb = new StringBuilder();
						sb.append(account.name);
						sb.append(";");
						sb.append(account.type);
						sb.append(";");
						sb.append(uid);
						sb.append(";");
						sb.append(token);
						sb.append("mymy myaccount");
						startGcmRegistration();
					}
					this.startService(new Intent(this, CheckVersionService.class));
					enablePeriodicSync(accountType, account);
					String message = bundle.getString("msg");
					if (AppUtils.hasSupportMultiSync(this)) {
						// As after any other sign-in, the new account gives consent first.
						if (!AppUtils.hasConsent(this)) {
							startActivityForResult(new Intent(this, ConsentActivity.class), 11201);
						} else if (hasLocalCards()) {
							this.openWebActivity();
						} else {
							CardFeedFetchTask cardFeedFetchTask = new CardFeedFetchTask(this, AppUtils.getDefaultCardId(this), true, "normal");
							cardFeedFetchTask.execute(0);
						}
					} else {
						// Without multi-sync, the registration msg goes to the card list as its
						// token.
						this.openMyCards(message);
					}
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		String logoutLabel = this.context.getResources().getString(R.string.action_logout);
		AppUtils.logout(this.context,logoutLabel);
		finish();
	}

	@SuppressLint("RestrictedApi")
	public void setupLoginButtons() {
		FacebookCallback<LoginResult> authCallback = new WelcomeActivityFacebookHandler() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// Stores the token string in the activity field used for the social token; the
				// local variable declared next, with the same name, hides that field for the rest
				// of the method.
				accessToken = loginResult.getAccessToken().getToken();
				AccessToken accessToken = loginResult.getAccessToken();
				Bundle params = new Bundle();
				// Asks the Graph API for the user's id, name and email.
				params.putString("fields", "id,name,email");
				GraphRequest request = GraphRequest.newMeRequest(accessToken,new FacebookProfileCallback(this));
				request.setParameters(params);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
			}

		};
		Button button = findViewById(R.id.welcome_button_signin);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =  new Intent(context, LoginActivity.class);
				View bottombar = findViewById(R.id.bottombar);
				View signin = findViewById(R.id.welcome_button_signin);
				View bg = findViewById(R.id.img_login_bg);
				// Only the bottom bar is shared, under the transition name "inputbox"; the login
				// screen needs a view with that same name for the shared-element animation.
				Pair<View, String> p0 = Pair.create(bottombar, "inputbox");
				ActivityOptionsCompat options = ActivityOptionsCompat.
						makeSceneTransitionAnimation(activity, p0);
				ActivityCompat.startActivityForResult(activity,intent,1,options.toBundle());
			}
		});
		Button button1 = findViewById(R.id.welcome_button_newaccount);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RegisterActivity.class);
				startActivityForResult(intent,200);
			}
		});
		findViewById(R.id.welcome_button_weblogin).setOnClickListener(v -> startActivityForResult(
				new Intent(context, FullscreenWebview.class).setData(Uri.parse(ApiConfig.loginBaseUrl + "weblogin")), 1007));
		LoginButton fbButton = findViewById(R.id.authButton);
		fbButton.setPermissions(Arrays.asList("public_profile", "email"));
		fbButton.registerCallback(callbackManager, authCallback);

	}


	/**
	 * The Facebook login callback; FacebookProfileCallback reaches the screen through it.
	 */
	abstract class WelcomeActivityFacebookHandler implements FacebookCallback<LoginResult> {
		final WelcomeActivity activity = WelcomeActivity.this;
	}

	AuthHelper authHelper;
	View rootView;

	void initAuthHelper() {
		authHelper = new AuthHelper(this);
	}

	private CallbackManager callbackManager;
	WelcomeActivity activity = null;
	@Override
	public void onDestroy() {
        if (this.closeReceiver != null) {
            this.unregisterReceiver(this.closeReceiver);
            this.closeReceiver = null;
        }
        super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();

		// The upgrade dialog appears on every resume for as long as the upgrade preference is
		// true.
		if (this.isUpgradeRequired()) {
			this.showUpgradeDialog();
		}
		// Reports app activation to the Facebook app events logger.
		AppEventsLogger.activateApp(this.getApplication(), this.getString(R.string.facebook_adid));
		// Listens for the "close_welcome" action under the account authority category; any
		// matching broadcast finishes this screen.
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("close_welcome");
		ifilter.addCategory(this.getString(R.string.account_authority));
		// onResume can run many times, so the earlier receiver is unregistered before a new one is
		// made; only one is ever registered at a time.
		if (this.closeReceiver != null) {
			this.unregisterReceiver(this.closeReceiver);
		}
		this.closeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}

		};
		this.registerReceiver(this.closeReceiver, ifilter);
	}
    private Bundle loginBundle;
	private SessionManager sessionManager;
	@Override
	public void onStart() {
		int startFlag = AppFlags.flag;
		super.onStart();
		// Refreshes the session on each start, in addition to the refresh in onCreate.
		if (this.sessionManager != null) {
			this.sessionManager.refresh();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns the "upgrade" flag from the default preferences, or false when it is unset.
	 */
	public boolean isUpgradeRequired() {
		Bundle extras = this.getIntent().getExtras();
		Uri data = this.getIntent().getData();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("upgrade", false);
	}

	/**
	 * The dialog shows the upgrade title and message, with an OK button.
	 */
	public void showUpgradeDialog() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(this.getString(R.string.alert_upgrade_version));
		alert.setMessage(this.getString(R.string.alert_upgrade_version_message));
		// The positive button's click goes to this activity's onClick.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.ok), this);
		alert.show();
	}

	BroadcastReceiver closeReceiver;
}
