/*
 * Runs the online card store screen: it hosts the store list fragment, feeds debounced search
 * keywords into it, and creates a local draft photo card from the menu. A purchase starts with
 * setPayment, which keeps the card and transaction reference and listens for incoming SMS. A
 * progress-dismiss broadcast later closes the dialog, unregisters that SMS listener and hands the
 * message to handlePaymentResult, which confirms the purchase, syncs and broadcasts an update. The
 * broadcast receiver is rebuilt on each resume and also finishes on logout and marks cards
 * subscribed or unsubscribed. Card taps open a web or information screen for request code 200,
 * whose returned card id updates the visible list.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.shwepalin.R;

import app.feed.OnlineCardFragment;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import tasks.CardFeedFetchTask;

public class StoreActivity extends BaseAppActivity implements OnlineCardFragment.OnlineCardListener, CardFeedFetchTask.StoreTaskListener{
    private ProgressDialog progressDialog;
    /**
     * Read from string resources in onCreate, before onResume builds its filter from them;
     * updateAction is also the action that handlePaymentResult broadcasts.
     */
    private String progressDismissAction,updateAction,logoutAction,smsSendAction, smsDeliverAction;
    private BroadcastReceiver actionReceiver;
    /**
     * The purchase in progress: set by setPayment and cleared by handlePaymentResult, so at most
     * one reference is checked per dismissal.
     */
    private PaymentRequest payment;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Holds the fragment's main mode from when the search view expanded, so that collapsing it can
     * restore that mode.
     */
    boolean mainModeBeforeSearch = false;

    /**
     * Prefers the "storefragment" list while it is visible and otherwise falls back to
     * "allfragment"; the result is null when neither tag is found.
     */
    private OnlineCardFragment getCurrentFragment() {
        OnlineCardFragment fragment = null;
        FragmentManager fm = getSupportFragmentManager();
        fragment = (OnlineCardFragment) fm.findFragmentByTag("storefragment");
        if (fragment == null || !fragment.isVisible()) {
            fragment = (OnlineCardFragment) fm.findFragmentByTag("allfragment");
        }
        return fragment;
    }

    @Override
    public void onCardResult(String id, String action, ResultResponse response) {
        
    }

    /**
     * Constructing a request registers a new SMS receiver on the activity; dismisProgress is the
     * only place that unregisters it.
     */
    class PaymentRequest
    {
        String cardId,cardName, transactionRef;
        PaymentReceiver smsReceiver;
        public PaymentRequest(String cardId,String cardName, String transactionRef)
        {
            this.cardId = cardId;
            this.cardName = cardName;
            this.transactionRef = transactionRef;
            this.smsReceiver = new PaymentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            // The highest priority puts this receiver first among ordered receivers of incoming
            // SMS.
            filter.setPriority(Integer.MAX_VALUE);
            StoreActivity.this.registerReceiver(smsReceiver, filter);
        }
    }

    /**
     * Three outcomes, and in every one the pending payment is cleared afterwards: the message
     * contains the reference (success), there is some other message (shown as is), or there are no
     * extras (a waiting notice). For example, with reference "R7" the message "Paid R7" counts as
     * success, while "Failed" is simply shown to the user.
     */
    static void handlePaymentResult(final StoreActivity activity, Bundle extras)
    {
        if (activity.payment != null) {
            if (extras != null && extras.getString("msg").contains(activity.payment.transactionRef)) {
                new ApiClient(activity, ApiConfig.DEFAULT).confirmPurchase(activity.payment.cardId);
                String cardId = activity.payment.cardId;
                // Tells observers of the online cards URI to reload, so the purchased card's new
                // state appears.
                activity.getContentResolver().notifyChange(CardProvider.CARDS_ONLINE_URI, null);
                Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getResources().getString(R.string.account_type));
                // A sync runs only when an account of the app's type exists, and it uses the first
                // one; the expedited and force flags ask for it to run at once.
                if (accounts.length > 0) {
                    Bundle settings = new Bundle();
                    settings.putBoolean("expedited", true);
                    settings.putBoolean("force", true);
                    ContentResolver.requestSync(accounts[0], activity.getResources().getString(R.string.account_authority), settings);
                }
                // The broadcast carries no id or status extras, so in this activity's own receiver
                // the status check skips the fragment update.
                Intent i = new Intent();
                i.setAction(activity.updateAction);
                i.addCategory(activity.getString(R.string.account_authority));
                activity.sendBroadcast(i);
                AppUtils.showAlert(activity.getString(R.string.alert_success_payment, new Object[]{activity.payment.cardName}), activity);
            } else if (extras != null) {
                AppUtils.showAlert(extras.getString("msg"), activity);
            } else {
                AppUtils.showAlert(activity.getString(R.string.alert_waiting_payment), activity);
            }
            activity.payment = null;
        }
    }

    public void setPayment(String cardId,String cardName, String ref){
        this.payment = new PaymentRequest(cardId,cardName, ref);
    }
    
    @Override
    public void createProgress() {
        // Kept in a field so that dismisProgress can close the same dialog later.
        this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.onlinecard_progress));
    }

    @Override
    public void dismisProgress() {
        if (this.progressDialog != null){
            this.progressDialog.dismiss();
        }
        // The receiver is unregistered but payment stays set, because handlePaymentResult, called
        // right after this by the action receiver, still needs its card id and reference.
        if(payment != null) {
            this.unregisterReceiver(payment.smsReceiver);
        }
    }

    @Override
    public void onCardFetched(String id, boolean held,boolean authFlag, String action, OnlineCard card) {
        // Held cards open in WebActivity and all others in InformationActivity; both use request
        // code 200, which onActivityResult reads.
        if(held) {
            Intent launch = new Intent(this, WebActivity.class);
            launch.putExtra("extra.id", id);
            startActivityForResult(launch,200);
        } else {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("cardid", id);
            intent.putExtra("flag", authFlag);
            if(card != null) {
                intent.putExtra("onlinestatus", card.onlineStatus);
            }
            this.startActivityForResult(intent, 200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request-200 result whose extras are present is reported as a subscription success
        // for its "cardid", whatever the result code; for example, a returned "cardid" of "42"
        // becomes loadSubscribeSuccess("42", "").
        if(requestCode == 200) {
            if(data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String cardId = extras.getString("cardid");
                    OnlineCardFragment currentFragment = getCurrentFragment();
                    if(currentFragment != null) {
                        currentFragment.loadSubscribeSuccess(cardId, "");
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation has to be set after the back action starts the finish.
        this.overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateAction = this.getString(R.string.action_update_online);
        progressDismissAction = this.getString(R.string.action_progress_dismiss);
        logoutAction = this.getString(R.string.action_logout);
        smsSendAction = this.getString(R.string.action_sms_send);
        smsDeliverAction = this.getString(R.string.action_sms_deliver);
        setContentView(R.layout.activity_store);
        Toolbar myToolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start, because on recreation the fragment manager
        // restores the tagged fragment and adding it again would duplicate it.
        if (savedInstanceState == null) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            OnlineCardFragment store  = new OnlineCardFragment();
            ft.replace(R.id.store_container, store, "storefragment");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onlinecard, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The expand, close and query listeners are attached only when the menu item has a
        // SearchView as its action view.
        if (searchView != null) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    OnlineCardFragment fragment = getCurrentFragment();
                    // Main mode is switched off for the whole search, and its previous value is
                    // kept for the collapse.
                    mainModeBeforeSearch = fragment.isMainMode();
                    fragment.setMainMode(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing restores the saved mode, reloads the list, resets the saved flag
                    // and drops the keyword.
                    OnlineCardFragment fragment = getCurrentFragment();
                    fragment.setMainMode(mainModeBeforeSearch);
                    fragment.reload();
                    mainModeBeforeSearch = false;
                    fragment.setKeyword(null);
                    return true;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    getCurrentFragment().setKeyword(null);
                    // Returning false keeps SearchView's own close handling.
                    return false;
                }
            });
            searchView.setOnQueryTextListener(new QueryTextListener());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(actionReceiver != null) {
            this.unregisterReceiver(actionReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case android.R.id.home:
                FragmentManager fm = this.getSupportFragmentManager();
                // Up first pops the fragment back stack and closes the screen only when that stack
                // is empty.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    this.finish();
                    this.overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);

                }
                return true;
            case R.id.action_add_photo:

                // Builds a draft row whose id comes from the clock; for example, 5000 ms gives
                // card_id "TMP5000", with created and changed both 5 seconds and unique_id 5000.
                long timeInMillis = System.currentTimeMillis();
                String uid = "TMP" + timeInMillis;
                ContentValues values = new ContentValues();
                values.put("card_id", uid);
                values.put("created", timeInMillis / 1000);
                values.put("changed", timeInMillis / 1000);
                values.put("category", "others");
                values.put("cat_id", 8);
                values.put("unread_feeds", 0);
                values.put("card_description", "");
                values.put("has_helpdesk", 0);
                values.put("card_type", 1);
                values.put("name", getResources().getString(R.string.activity_photocard_edit_untitled_card_name));
                values.put("status", "D");
                values.put("flag", "D");
                values.put("expire_date", 0);
                values.put("unique_id", timeInMillis);

                // The row is inserted before the editor starts, so that PhotoCardEdit can find it
                // by the card_id it is given.
                getContentResolver().insert(CardProvider.CARDS_URI, values);

                Intent intent = new Intent(this, PhotoCardEdit.class);
                Bundle bundle = new Bundle();
                bundle.putString("card_id", uid);
                intent.putExtras(bundle);
                startActivity(intent);
                this.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Both of the first two results must be granted; for example, [GRANTED, DENIED] shows
            // the message instead of notifying the fragment.
            case 1237:
            {
                // an interrupted permission request delivers no results
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    OnlineCardFragment fragment = getCurrentFragment();
                    if(fragment != null) {
                        fragment.onSmsPermissionGranted();
                    }
                }
                else
                {
                    AppUtils.showMessage("For purchase card please allow sms permission", this);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // App event logging is activated again on every resume, using the configured app id.
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

        final IntentFilter filter = new IntentFilter();
        filter.addAction(logoutAction);
        filter.addAction(updateAction);
        filter.addAction(progressDismissAction);
        filter.addAction(smsSendAction);
        filter.addAction(smsDeliverAction);
        // handlePaymentResult adds this same category to the update broadcast it sends.
        filter.addCategory(getString(R.string.account_authority));

        // The receiver of an earlier resume goes first; the new one stays while paused.
        if (actionReceiver != null) {
            this.unregisterReceiver(actionReceiver);
        }
        // Logout finishes the screen; an update with status "d" or "a" marks the card unsubscribed
        // or subscribed in the store list, and any other status is ignored; progress-dismiss
        // closes the dialog and settles the payment.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.contentEquals(logoutAction)) {
                    StoreActivity.this.finish();
                } else if (action.contentEquals(updateAction)) {
                    String id = intent.getStringExtra("id");
                    String status = intent.getStringExtra("status");
                    Log.d("mymy delete", updateAction + ";" + status);
                    if (status != null) {
                        if (status.contentEquals("d")) {
                            // Looks the store list up by tag directly, not through
                            // getCurrentFragment, so only that list is updated.
                            OnlineCardFragment f = (OnlineCardFragment) StoreActivity.this.getSupportFragmentManager().findFragmentByTag("storefragment");
                            if(f != null) {
                                f.updateUnsubscribed(id);
                            }
                        } else if (status.contentEquals("a")) {
                            OnlineCardFragment f = (OnlineCardFragment) StoreActivity.this.getSupportFragmentManager().findFragmentByTag("storefragment");
                            if(f != null) {
                                f.updateSubscribed(id);
                            }
                        }
                    }

                } else if(intent.getAction().contentEquals(progressDismissAction)) {
                    Bundle extras = intent.getExtras();
                    // The order matters: dismisProgress unregisters the SMS receiver while payment
                    // is still set, and handlePaymentResult then clears it.
                    StoreActivity.this.dismisProgress();
                    StoreActivity.handlePaymentResult(StoreActivity.this, extras);
                }
            }
        };
        this.registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Applies a keyword to whichever list getCurrentFragment picks at the moment it runs, not at
     * the moment it was posted.
     */
    class QueryRunnable implements Runnable
    {
        private String query;
        public QueryRunnable(String query)
        {
            this.query = query;
        }
        @Override
        public void run() {
            OnlineCardFragment fragment = getCurrentFragment();
            if(fragment != null) {
                fragment.setKeyword(query);
            }
        }
    }
    class QueryTextListener implements SearchView.OnQueryTextListener {
        private QueryRunnable pendingSearch = null;
        /**
         * Created while the menu is being built on the main thread, so posted searches also run on
         * the main thread.
         */
        private Handler handler = new Handler();

        @Override
        public boolean onQueryTextChange(String newText) {
            // Debounce: while the search view is expanded, each change cancels the pending search
            // and posts a new one for 1000 ms later. Typing "a" and then "ab" within a second
            // applies only "ab", one second after the last keystroke.
            if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                pendingSearch = new QueryRunnable(newText);
                handler.postDelayed(pendingSearch, 1000);
            }
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (searchView != null) {
                // Submitting only clears focus; the keyword itself arrives through the debounced
                // text change.
                searchView.clearFocus();
            }
            return false;
        }
    }

}
