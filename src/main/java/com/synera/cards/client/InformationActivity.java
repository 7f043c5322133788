/*
 * Detail screen for one card, shown through InformationFragment, with the card id normalised to an
 * "OL" prefix and kept in the static cardId. Each resume registers a logout receiver and runs
 * CardFeedFetchTask with "autorefresh"; its onCardFetched either jumps straight to WebActivity,
 * when the card is held and the screen was opened from a URL, or pushes the card into the
 * fragment. The activity also acts as payment and subscribe callback: it shows the progress
 * dialog, an SMS code dialog that calls ApiClient.confirmOtp, and registers an SMS receiver while
 * a code is awaited. It answers the fragment's queries for card title, icon URL and account uid
 * from the content provider and AccountManager.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.shwepalin.R;

import callbacks.CardInformationInterface;
import app.feed.TaskFragment;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import tasks.CardEvents.CardEventListener;
import tasks.CardFeedFetchTask;
import tasks.CardFeedFetchTask.StoreTaskListener;
import tasks.PaymentTask.PaymentListener;
import tasks.SubscribeTask.SubscribeListener;

public class InformationActivity extends BaseAppActivity implements InformationFragment.InformationListener,
		CardEventListener, StoreTaskListener, CardInformationInterface, PaymentListener, SubscribeListener {
	private TaskFragment taskFragment;
	PaymentReceiver paymentReceiver;

	BroadcastReceiver receiver;
	private boolean pending = false;
	private int onlineStatus = 0;
	/**
	 * Read from the "auto-buy" extra and passed to the fragment with every card update.
	 */
	private boolean autoBuy = false;
	/**
	 * When set and the fetched card is held, the detail screen is skipped.
	 */
	private boolean fromUrl = false;
	private String logoutAction;
	public ProgressDialog progressDialog;
	/**
	 * Set to this in onCreate; the dialog listener casts it to PaymentListener, and onCardDeleted
	 * builds a category string from it.
	 */
	public Context context;
	@Override
	public void loadSubscribeSuccess(String cardId, String result) {
		openWebPage(cardId);
		setResult(RESULT_OK, new Intent().putExtra("cardid", cardId));
		finish();
		
	}
	@Override
	public void onCardFetched(String cardId, boolean held,
			boolean authFlag, String action, OnlineCard onlineCard) {
		if (held && fromUrl) {
			openWebPage(cardId);
			finish();
		} else {
			InformationFragment fragment = ((InformationFragment) getSupportFragmentManager()
					.findFragmentById(R.id.headlines_fragment));
			if (fragment != null) {
				fragment.setCard(cardId, held, autoBuy);
				fragment.refreshViews();
				// Only a "fragmentrefresh" fetch clears the fragment's loading state; the resume
				// fetch uses "autorefresh" and leaves it alone.
				if (action.contentEquals("fragmentrefresh")) {
					fragment.setLoading(false);
				}
			}
		}
	}
	@Override
	public int getOnlineStatus() {
		return onlineStatus;
	}
	@Override
	public void onCardResult(String cardId, String action,
			ResultResponse response) {
		if (action.contentEquals("fragmentrefresh")) {
			((InformationFragment) getSupportFragmentManager()
					.findFragmentById(R.id.headlines_fragment)).setLoading(false);
                }
		
	}
	@Override
	public void onCardDeleted(String cardId) {
		// The same intent, carrying the account authority category, is sent twice: first with the
		// delete action, then with the update-online action.
		Intent intent = new Intent();
		this.getString(R.string.account_authority);
		intent.addCategory(context.getString(R.string.account_authority));
		intent.setAction(this.getString(R.string.action_delete));
		this.sendBroadcast(intent);	
		intent.setAction(this.getResources().getString(R.string.action_update_online));
		this.sendBroadcast(intent);
		InformationFragment fragment = (InformationFragment) getSupportFragmentManager()
				.findFragmentById(R.id.headlines_fragment);
		// The fragment is reset to a not-held card before the screen closes.
		fragment.setCard(cardId, false, false);
		fragment.refreshViews();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			cardId = extras.getString("cardid");
			onlineStatus = extras.getInt("onlinestatus");
			autoBuy = extras.getBoolean("auto-buy", false);
			fromUrl = extras.getBoolean("fromurl_arg", false);
			// Example: "123" becomes "OL123", while "OL123" is kept; extras without "cardid" make
			// startsWith throw NullPointerException.
			if (!cardId.startsWith("OL")) cardId = "OL" + cardId;
			extras.getBoolean("flag");
		}

		FragmentManager fm = getSupportFragmentManager();
		// Reuses the fragment kept across recreation instead of adding a second one under the same
		// tag.
		taskFragment = (TaskFragment) fm.findFragmentByTag("task");
		if (taskFragment == null) {
			taskFragment = new TaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}
		setContentView(R.layout.activity_information);
		Toolbar mToolbar = findViewById(R.id.mToolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		getContentResolver();
		// Cached because the receiver compares actions against it with exact equality.
		logoutAction = getString(R.string.action_logout);
		getString(R.string.action_progress_dismiss);
		getString(R.string.action_sms_send);
		getString(R.string.action_sms_deliver);
		context = this;
	}
	@Override
	public void onPostExecute(Object result) {
		Bundle res = (Bundle)result;
	}
	/**
	 * Callers pass a card id: it is reported through trackCard and then handed to WebActivity as
	 * "extra.id".
	 */
	public void openWebPage(String url) {
		ApiClient client = new ApiClient(this, ApiConfig.DEFAULT);
		client.trackCard(url);
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("extra.id", url);
		this.startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

		supportInvalidateOptionsMenu();
		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter.addAction(logoutAction);
		logoutFilter.addCategory(getString(R.string.account_authority));
		// The receiver of an earlier resume goes first; the new one stays while paused.
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.contentEquals(logoutAction)) {
					finish();
				}
			}
		};

		pending = false;
		registerReceiver(receiver, logoutFilter);
		// Refetches the card on every resume, so returning from payment or the web page shows its
		// current state.
		new CardFeedFetchTask(this, cardId, true, "autorefresh").execute(0);

	}
	
    @Override
    protected void onPause() {
	    super.onPause();
	}
    @Override
    public void onDestroy() {
    if (receiver != null)
    	unregisterReceiver(receiver);
    // dismisProgress may already have unregistered this receiver; the second unregister throws
    // IllegalArgumentException, which is caught here.
    if (paymentReceiver != null)
    	try {
    		unregisterReceiver(paymentReceiver);
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	}
	    super.onDestroy();
    }


	@Override
	public Bundle getPaymentParams() {
		return null;
	}
	/**
	 * OK sends the order, code, service key, phone and the typed text to confirmOtp with this
	 * activity as listener; Cancel only closes the progress dialog and the SMS receiver.
	 */
	@Override
	public void confirmSMS(String orderId, String code, String phone, String svckey) {
		String title = getString(R.string.MSG_SMS_CONFIRM_TITLE);
		String msgText = getString(R.string.MSG_SMS_CONFIRM_MSG, phone);
		String button1String = getString(R.string.ok);
		String button2String = getString(R.string.cancel);
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msgText)
			.setView(editText)
			.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApiClient apiClient = new ApiClient(context, ApiConfig.DEFAULT);
					apiClient.confirmOtp((PaymentListener) context , orderId, code, svckey, phone, editText.getText().toString());
				}
			})
			.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismisProgress();
				}
			})
			.show();
	}
	@Override
	public void watingSMS(String orderId, String code, String phone) {
		AppUtils.prepareSmsWait(this);
		// Each call creates a new receiver in the field; it is unregistered by dismisProgress or
		// onDestroy.
		paymentReceiver = new PaymentReceiver();
		IntentFilter filter = new IntentFilter();
	    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
	    // The highest priority puts this receiver first in the ordered SMS broadcast.
	    filter.setPriority(Integer.MAX_VALUE);
	    registerReceiver(paymentReceiver, filter);

		
	}
	
	@Override
	public void onAllFinished() {
		
	}
	@Override
	public void showConsent(String cardId) {
		
	}
	@Override
	public String getDescription() {
		return null;
	}
	@Override
	public void onPreExecute() {
		
	}
	@Override
	public void onProgressUpdate(Bundle values) {
		
	}
	@Override
	public void onAttatchAgain() {
		
	}
	@Override
	public void onCancelled() {
		
	}
	@Override
	public void createProgress() {
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.MSG_WAITING));
		
	}
	@Override
	public void dismisProgress() {
		// Closes the dialog and also stops listening for payment SMS, catching the error when the
		// receiver is already gone.
		if (progressDialog != null) progressDialog.dismiss(); 
		if (paymentReceiver != null)
	    	try {
	    		unregisterReceiver(paymentReceiver);
	    	} catch (IllegalArgumentException e) {
	    		e.printStackTrace();
	    	}
	}
	@Override
	public void onPaymentFailed(String orderId, String message) {
	}

	@Override
	public String getCardTitle() {
		String cardName = null;
		// Looks up the name by card_id in the stored cards first, then by _id in the online cards;
		// null when neither has a row.
		Cursor cardsCursor = getContentResolver().query(CardProvider.CARDS_URI, new String[] {
				"name"
		}, "card_id LIKE ?", new String[] {
				cardId
		}, null);
		if (cardsCursor != null && cardsCursor.moveToNext()) {
			cardName = cardsCursor.getString(cardsCursor.getColumnIndex("name"));
		}
		cardsCursor.close();
		if (cardName == null) {
			cardsCursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[] {
					"name"
			}, "_id LIKE ?", new String[] {
					cardId
			}, null);
			if (cardsCursor != null && cardsCursor.moveToNext()) {
				cardName = cardsCursor.getString(cardsCursor.getColumnIndex("name"));
			}
			cardsCursor.close();
		}
		return cardName;
	}
	@Override
	public String getIconUrl() {
		String image = null;
		Cursor cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[] {
				"image"
		}, "_id = ?", new String[] {
				cardId
		}, null);
		if (cursor != null && cursor.moveToNext()) {
			image = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		// Example: an image path "cards/full/5.png" gives CDN_HOME_URL + "cards/icon/5.png"; every
		// "full" in the path is replaced.
		return image == null ? null : ApiConfig.CDN_HOME_URL + image.replace("full", "icon");
	}
	@Override
	public String getUid() {
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType(getString(R.string.account_type));
		// Uses the first account of the app's type; null when there is none.
		return accounts.length > 0 ? manager.getUserData(accounts[0], "uid") : null;
	}
	@Override
	public Bundle getPendingResult() {
		return null;
	}
	@Override
	public void removeItem(String task, String id) {
		// this screen lists no items
	}
	/**
	 * Static, so all instances share one value and the latest onCreate with extras overwrites it.
	 */
	public static String cardId;




}
