/*
 * Shows a paged list of online cards in a MyRecyclerView, fetched by OnlineCardLoader instances
 * run through the fragment's LoaderManager. onCreateView builds the views and list footer and
 * calls reload, which starts a loader under a new id with ListLoaderCallbacks in main mode or the
 * fragment itself otherwise; the first non-null result builds the CardListAdapter, and later pages
 * come through loadNext or KeywordLoaderCallbacks via restartLoader and are appended by
 * showResults. A shared loading flag keeps requests from overlapping, and showState switches
 * between spinner, list and error views. Tapping an unsubscribed card starts a PaymentTask whose
 * callbacks drive the SMS confirmation and progress dialogs.
 */
package app.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.CardListAdapter;
import app.loader.OnlineCardLoader;
import app.support.AppUtils;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.LocationHelper;
import tasks.PaymentTask;
import com.synera.cards.client.StoreActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

/**
 * Serves at once as loader callbacks for list mode, item listener for its adapter, payment
 * listener for PaymentTask and location callbacks.
 */
public class OnlineCardFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<OnlineCard>>,
        CardListAdapter.CardItemListener, PaymentTask.PaymentListener, LocationHelper.LocationCallbacks {
    private ProgressBar progressBar;
    private TextView messageView;
    private Button reconnectButton;

    /**
     * Set to this in onCreateView so the reconnect button's anonymous listener can pass the
     * fragment to restartLoader as the callbacks.
     */
    private OnlineCardFragment fragment;

    /**
     * Declares no methods; onAttach only checks that the host activity implements it and throws
     * ClassCastException otherwise.
     */
    public interface OnlineCardListener {
    }

    ;
    private OnlineCardListener listener;
    private MyRecyclerView recyclerView;
    private ProgressDialog progressDialog;
    /**
     * Footer view inflated in onCreateView and given to each new adapter through setFooter; its
     * spinner, error and reconnect children are toggled between the loading and failed states.
     */
    private View listProgressLayout;
    private View listProgress;
    private View listError;
    private View reconnectView;

    /**
     * Puts the list footer into its loading state: the spinner is shown and the reconnect and
     * error views are hidden.
     */
    final void showFooterLoading() {
        Log.d("mymy", "show reconnect");
        if (listProgressLayout != null) {
            listProgressLayout.setVisibility(View.VISIBLE);
            if (reconnectView != null) {
                reconnectView.setVisibility(View.GONE);

                listError.setVisibility(View.GONE);
            }
            if (listProgress != null) {
                listProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    public void cancelAdapterWork() {
        if (adapter != null) adapter.cancel();
    }

    public boolean isMainMode() {
        return mainMode;
    }

    /**
     * Runs only in main mode with no load pending. It sets loading and nearMode, and nearMode
     * stays set until SubscribeLoaderCallbacks delivers its result.
     */
    public void loadNearby() {
        if (mainMode && !loading) {
            loading = true;
            nearMode = true;
            Bundle bundle = new Bundle();
            // Marks the request as a nearby one; the fragment's onCreateLoader only tests that
            // this entry is non-empty, and SubscribeLoaderCallbacks builds its loader without
            // reading the bundle.
            bundle.putString("near", "yo");
            if (recyclerView != null) showFooterLoading();

            if (loaderManager == null) {
                loaderManager = getLoaderManager();
            }
            // initLoader returns an existing loader for a known id, so the earlier nearby loader
            // is destroyed to make the next call create a fresh one.
            if (nearLoaderId != 0) {
                loaderManager.destroyLoader(nearLoaderId);
            }
            // nearby cards use a loader id apart from the list loaders
            nearLoaderId = this.loaderId + 10000;
            // After the first reload loaderId is 1, so the nearby loader gets id 10001.
            loaderManager.initLoader(nearLoaderId, bundle, new SubscribeLoaderCallbacks());
        }
    }

    /**
     * Request code 200 is the one onActivityResult matches to mark the returned card as
     * subscribed.
     */
    public void openDetail(String id) {
        Intent intent = new Intent(this.context, WebActivity.class);
        intent.putExtra("extra.id", id);
        startActivityForResult(intent, 200);
    }


    /**
     * Keyword search paging in main mode. It keeps its own loading flag and loaderManager,
     * separate from the fragment's. Every call uses restartLoader, so each new offset and keyword
     * reaches onCreateLoader (initLoader would hand back the main list's loader, which has this id).
     */
    class KeywordLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<ArrayList<OnlineCard>>,
            CardListAdapter.CardItemListener {
        /**
         * Last key passed to loadNext; onLoadFinished reads this field, not the bundle, to choose
         * between showing results and clearing the keyword.
         */
        String keyword = null;
        /**
         * Separate from the fragment's loading flag, so keyword paging is not blocked by list or
         * nearby loads and the reverse.
         */
        boolean loading = false;
        LoaderManager loaderManager;

        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            String keyword = args.getString("keyword");
            int offset = args.getInt("offset");
            // Offset and keyword come from the bundle built in loadNext; mainMode is read from the
            // fragment when the loader is created.
            return new OnlineCardLoader(getActivity(), offset, keyword, filter, mainMode);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<OnlineCard>> loader, ArrayList<OnlineCard> data) {
            ArrayList<OnlineCard> cards = data;
            loading = false;
            // A null or empty keyword drops the results and clears the keyword in the fragment and
            // adapter through setKeyword(null).
            if (keyword != null && !keyword.isEmpty()) {
                showState(1);
                recyclerView.setVisibility(View.VISIBLE);
                showResults(cards, keyword);
            } else {
                setKeyword(null);
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<OnlineCard>> loader) {

        }

        @Override
        public void loadNext(int offset, String key) {
            if (!loading && key != null) {
                this.keyword = key;
                // Writes the fragment's nextOffset, the same field list-mode loadNext writes.
                nextOffset = offset;
                loading = true;
                Bundle bundle = new Bundle();
                bundle.putInt("offset", offset);
                bundle.putString("keyword", key);
                if (recyclerView != null) {
                    showFooterLoading();
                }
                Log.d("mymy keyword0", "a:" + key);
                if (loaderManager == null) {
                    loaderManager = getLoaderManager();
                    loaderManager.restartLoader(loaderId, bundle, this);
                } else {
                    loaderManager.restartLoader(loaderId, bundle, this);
                }

            }
        }
    }

    /**
     * True while a list request is pending. Failure paths leave it true as well, so loadNext
     * ignores page requests until reload or the reconnect button starts a new load.
     */
    boolean loading = false;
    int nextOffset = 0;

    /**
     * Passed unchanged to every OnlineCardLoader built here; nothing in this class changes it.
     */
    private String filter = "0";
    /**
     * True for the main feed and false for the full list opened from the showall item. It picks
     * the callbacks in reload, decides whether the fragment's loadNext pages, and gates
     * loadNearby.
     */
    private boolean mainMode = true;

    /**
     * The showall path calls this before the fragment is attached, when adapter is still null, so
     * only the field changes and the adapter later gets the value through its constructor.
     */
    public void setMainMode(boolean mainMode) {
        this.mainMode = mainMode;
        if (adapter != null) adapter.setMainMode(mainMode);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if (adapter != null) adapter.setKeyword(keyword);
    }

    /**
     * reload increments the id before use, so setLoaderId(789123) makes the first loader 789124.
     */
    public void setLoaderId(int id) {
        this.loaderId = id;
    }

    ;

    /**
     * 0 means no list loader yet; reload skips destroyLoader while it is 0.
     */
    private int loaderId = 0;
    private String keyword = null;

    private LoaderManager loaderManager;

    public OnlineCardFragment() {
        // Required empty public constructor
    }

    /**
     * The activity is kept as the context openDetail uses for its Intent.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            listener = (OnlineCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnlineCardListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d("onfragment resume", "isfeature" + mainMode);
        super.onResume();
    }

    /**
     * The receiver StoreActivity registered for the payment SMS gets it from now on.
     */
    public void onSmsPermissionGranted() {
    }

    public void updateSubscribed(String id) {
        if (adapter != null) adapter.updateSubscription(id, true, 2);
    }

    public void updateUnsubscribed(String id) {
        if (adapter != null) adapter.updateSubscription(id, false, 0);
    }


    /**
     * Used when the fragment itself is the callbacks. A non-empty near entry gives offset -1 with
     * main mode off while nearMode is set, otherwise offset 0; without it the offset comes from
     * the bundle, and getInt yields 0 when the key is absent.
     */
    @Override
    public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
        Log.d("mymy loader", "load");
        String key = args.getString("keyword");
        Log.d("mymy keyword1", "a:" + key);
        if (!args.getString("near", "").isEmpty()) {
            if (nearMode) {
                return new OnlineCardLoader(getActivity(), -1, key, filter, false);
            } else {
                return new OnlineCardLoader(getActivity(), 0, key, filter, mainMode);
            }
        } else {
            return new OnlineCardLoader(getActivity(), args.getInt("offset"), key, filter, mainMode);
        }
    }

    /**
     * Main-mode callbacks for the first page. The adapter is built with keywordLoader as its item
     * listener, so paging and search requests from the adapter go to KeywordLoaderCallbacks
     * instead of the fragment's loadNext.
     */
    class ListLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<OnlineCard>> {
        Activity activity;
        PaymentTask.PaymentListener listener;
        KeywordLoaderCallbacks keywordLoader = null;

        public ListLoaderCallbacks(Activity activity, PaymentTask.PaymentListener listener) {
            this.activity = activity;
            this.listener = listener;
            keywordLoader = new KeywordLoaderCallbacks();
        }

        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            // Ignores args: always offset 0, no keyword and main mode on, whatever the mainMode
            // field holds.
            return new OnlineCardLoader(getActivity(), 0, null, filter, true);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<OnlineCard>> loader, ArrayList<OnlineCard> data) {
            ArrayList<OnlineCard> cards = data;
            loading = false;
            if (cards != null) {
                showState(1);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new CardListAdapter(activity, cards, keywordLoader, listener, mainMode);
                adapter.setFooter(listProgressLayout);
                recyclerView.setAdapter(adapter);
                // Nearby cards are loaded only when AppUtils.getScreenWidth reports less than 900;
                // a width of 720 loads them, 1080 does not.
                if (AppUtils.getScreenWidth(getContext()) < 900) {
                    loadNearby();
                }

            } else {
                // On failure loading stays true to block paging, the loader is reset only if no
                // list exists yet, and state 2 shows the message and reconnect button.
                loading = true;
                if (adapter == null) loader.reset();
                showState(2);
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<OnlineCard>> loader) {

        }
    }

    ;

    /**
     * Loads nearby cards with offset -1 and main mode off and hands them to the existing adapter;
     * a null result or a missing adapter leaves the list unchanged.
     */
    class SubscribeLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<OnlineCard>> {


        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            return new OnlineCardLoader(getActivity(), -1, null, filter, false);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<OnlineCard>> loader, ArrayList<OnlineCard> data) {
            ArrayList<OnlineCard> cards = data;
            // Cleared on any result, so the fragment's onLoadFinished appends pages again.
            nearMode = false;
            showState(1);
            if (adapter != null && cards != null) {
                // only the first three nearby cards are shown
                if (cards.size() > 3) {
                    cards = new ArrayList<>(cards.subList(0, 3));
                }
                adapter.setNearbyCards(cards);
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<OnlineCard>> loader) {

        }
    }


    /**
     * State 0 shows the full-screen spinner, 1 the list and 2 the message and reconnect button.
     * State 2 acts only while adapter is null, because failures after the first page show in the
     * footer through showResults instead. Other values do nothing.
     */
    public void showState(int state) {
        switch (state) {
            case 0: {
                progressBar.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
            }
            break;
            case 1: {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
            }
            break;
            case 2: {
                if (adapter == null) {
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    reconnectButton.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    /**
     * Expects adapter to be set. An empty list tells the adapter there are no more results for the
     * keyword and hides the footer, null turns the footer into its error view with reconnect, and
     * anything else is appended.
     */
    public void showResults(ArrayList<OnlineCard> cards, String keyword) {
        if (cards != null && cards.size() == 0) {
            adapter.setNoMoreResults(true, keyword);
            if (listProgressLayout != null) {
                listProgressLayout.setVisibility(View.GONE);
            }
        } else if (cards == null) {
            loading = false;
            Log.d("mymy", "show reconnect");
            if (listProgressLayout != null) {
                listProgressLayout.setVisibility(View.VISIBLE);
                Log.d("mymy1", "show reconnect");
                if (reconnectView != null) {
                    Log.d("mymy2", "show reconnect");
                    reconnectView.setVisibility(View.VISIBLE);
                    listError.setVisibility(View.VISIBLE);
                }
                if (listProgress != null) {
                    listProgress.setVisibility(View.GONE);
                }

            }
            // Ends with loading true so paging stays blocked while the footer shows the error.
            loading = true;
        } else {
            adapter.addCards(cards, keyword);
        }
        // Runs in all three cases so the footer and any added rows redraw.
        adapter.notifyDataSetChanged();
    }

    private CardListAdapter adapter;

    /**
     * Drops the adapter, shows the full-screen spinner and starts a fresh first page. Requires
     * loaderManager, which onCreateView sets before calling this. On the first call loaderId goes
     * from 0 to 1 with nothing destroyed; later calls destroy the old id and use the next one, so
     * initLoader always creates a new loader.
     */
    public void reload() {
        adapter = null;

        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loading = true;
        Bundle bundle = new Bundle();
        // May be null; onCreateLoader then passes a null keyword to the loader.
        bundle.putString("keyword", keyword);
        bundle.putInt("offset", 0);
        if (loaderId != 0) {
            loaderManager.destroyLoader(loaderId);
        }
        loaderId++;
        if (mainMode) {
            loaderManager.initLoader(loaderId, bundle, new ListLoaderCallbacks(getActivity(), this));
        } else {
            loaderManager.initLoader(loaderId, bundle, this);
        }
    }

    /**
     * Pages only in list mode and only when no load is pending. restartLoader is used so each new
     * offset reaches onCreateLoader.
     */
    @Override
    public void loadNext(int offset, String key) {
        Log.d("mymy loadNext", "" + offset + ";" + key);
        if (!mainMode && !loading) {
            nextOffset = offset;
            loading = true;
            Bundle bundle = new Bundle();
            bundle.putInt("offset", offset);
            // Left out when null, so onCreateLoader reads null for the keyword.
            if (key != null) bundle.putString("keyword", key);
            if (recyclerView != null) {
                showFooterLoading();
            }
            if (loaderManager == null) loaderManager = getLoaderManager();
            ;

            Log.d("mymy keyword0", "a:" + key);
            loaderManager.restartLoader(loaderId, bundle, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<OnlineCard>> loader) {

    }

    /**
     * Starts SMS waiting through AppUtils and gives the order details to the host; when the host
     * is not a StoreActivity the cast fails, the exception is swallowed and the details are not
     * stored.
     */
    @Override
    public void watingSMS(String orderId, String phoneNo, String amount) {
        AppUtils.waitForSms(getActivity());
        try {
            ((StoreActivity) getActivity()).setPayment(orderId, phoneNo, amount);
        } catch (ClassCastException e) {
        }
    }

    /**
     * True from loadNearby until the nearby result arrives; while set, onLoadFinished does not
     * append pages to an existing adapter.
     */
    private boolean nearMode = false;
    private Context context;
    /**
     * 0 means no nearby loader has been created yet.
     */
    int nearLoaderId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("mymy", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        // The fragment instance and its fields survive configuration changes; the view is rebuilt
        // and this method's reload call starts the list again.
        setRetainInstance(true);
        recyclerView = view.findViewById(R.id.fragment_onlinecard);

        // Inflated against recyclerView for its layout params but not attached; the adapter
        // receives it through setFooter.
        listProgressLayout = inflater.inflate(R.layout.list_progress, recyclerView, false);
        listProgress = listProgressLayout.findViewById(R.id.list_progress);
        listError = listProgressLayout.findViewById(R.id.list_error);
        reconnectView = listProgressLayout.findViewById(R.id.activity_onlinecard_reconnect);
        reconnectView.setOnClickListener(new OnlineCardRetryClickListener(this));

        fragment = this;
        progressBar = view.findViewById(R.id.activity_store_progress);
        messageView = view.findViewById(R.id.activity_store_msg);
        reconnectButton = view.findViewById(R.id.activity_store_reconnect);
        // Restarts the first page with a new id, offset 0 and no keyword, using the fragment
        // itself as callbacks even in main mode, so the result is handled by onLoadFinished below
        // and the new adapter gets the fragment as its listener. It acts only when loaderManager
        // is set, which onCreateView does before any click.
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading = false;
                showState(0);
                if (loaderManager != null) {
                    if (loaderManager == null) {
                        loaderManager = getLoaderManager();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", null);
                    bundle.putInt("offset", 0);
                    loaderId++;
                    loading = true;
                    loaderManager.restartLoader(loaderId, bundle, fragment);

                }
            }
        });
        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }
        // In main mode the showall item opens a list-mode copy of this fragment in store_container
        // on the back stack; any other item opens detail if subscribed or starts payment. Both
        // paths need the host to be a StoreActivity.
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                int viewid = view.getId();
                if (mainMode && viewid == R.id.showall) {
                    FragmentTransaction ft = ((StoreActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    OnlineCardFragment list = new OnlineCardFragment();
                    list.setMainMode(false);
                    list.setLoaderId(789123);
                    ft.replace(R.id.store_container, list, "allfragment");
                    ft.commit();
                } else {
                    // Position i indexes the adapter's items.
                    OnlineCard card = (OnlineCard) adapter.getItem(i);
                    if (card.isSubscribed) {
                        openDetail(card.id);
                    } else {
                        PaymentTask task = new PaymentTask(getActivity(), card.id, card.name, String.valueOf(card.price), null, OnlineCardFragment.this);
                        task.execute(0);
                    }
                }
            }
        });
        reload();
        return view;

    }

    /**
     * Results arriving while loading is false are dropped. With the current adapter attached and
     * no nearby load pending the page is appended; with no usable adapter but data a new adapter
     * is built; otherwise the failure path runs.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<OnlineCard>> loader, ArrayList<OnlineCard> data) {
        ArrayList<OnlineCard> cards = data;

        if (loading) {
            loading = false;
            if (adapter != null && recyclerView.getAdapter() == adapter) {
                if (!nearMode) {
                    showState(1);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The keyword is taken from the loader that produced this data, so each page
                    // is filed under its own query.
                    OnlineCardLoader ldr = (OnlineCardLoader) loader;
                    showResults(cards, ldr.keyword);
                }
            } else if (cards != null) {
                showState(1);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new CardListAdapter(getActivity(), cards, this, this, mainMode);
                adapter.setFooter(listProgressLayout);
                recyclerView.setAdapter(adapter);
                if (AppUtils.getScreenWidth(getContext()) < 900) {
                    loadNearby();
                }
            } else {
                loading = true;
                if (adapter == null) loader.reset();
                showState(2);
            }
        }
    }

    @Override
    public void showConsent(String cardId) {

    }

    /**
     * OK confirms the OTP through ApiClient with this fragment as callback; Cancel only dismisses
     * the progress dialog through dismisProgress.
     */
    @Override
    public void confirmSMS(String orderId, String phoneNo, String amount, String extraObj) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.MSG_SMS_CONFIRM_TITLE))
                .setMessage(getString(R.string.MSG_SMS_CONFIRM_MSG, amount))
                .setPositiveButton(getString(R.string.ok),
                        new SmsPositiveListener(this,
                                orderId, phoneNo, amount, extraObj))
                .setNegativeButton(getString(R.string.cancel),
                        new SmsNegativeListener(getActivity(),
                                orderId, phoneNo, amount, extraObj, this))
                .show();
    }

    class SmsPositiveListener implements DialogInterface.OnClickListener {
        String orderId;
        String phoneNo;
        String amount;
        String extra;
        PaymentTask.PaymentListener callback;

        public SmsPositiveListener(PaymentTask.PaymentListener callback,
                                   String orderId, String phoneNo, String amount, String extraObj) {
            this.callback = callback;
            this.orderId = orderId;
            this.phoneNo = phoneNo;
            this.amount = amount;
            this.extra = extraObj;

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // confirmOtp takes extra before amount, the reverse of this listener's constructor
            // order.
            ApiClient client = new ApiClient(getActivity(), ApiConfig.DEFAULT);
            client.confirmOtp(callback, orderId, phoneNo, extra, amount, null);
        }
    }

    class SmsNegativeListener implements DialogInterface.OnClickListener {
        String orderId;
        String phoneNo;
        String amount;
        String extra;
        PaymentTask.PaymentListener callback;
        Context context;

        public SmsNegativeListener(Context context, String orderId, String phoneNo, String amount, String extraObj,
                                   PaymentTask.PaymentListener callback) {
            this.orderId = orderId;
            this.phoneNo = phoneNo;
            this.amount = amount;
            this.extra = extraObj;
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.dismisProgress();
        }
    }


    /**
     * Each call replaces progressDialog, so dismisProgress closes only the most recent dialog.
     */
    @Override
    public void createProgress() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.onlinecard_progress));
    }

    @Override
    public void dismisProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Also reached from onActivityResult when the detail screen returns a card id.
     */
    @Override
    public void loadSubscribeSuccess(String cardId, String extraObj) {
        if (adapter != null)
            adapter.updateSubscription(cardId, true, 2);
        ;
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude) {

    }

    /**
     * Request 200 comes from openDetail; the cardid extra is marked subscribed whatever resultCode
     * is, and super still runs afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String cardId = bundle.getString("cardid");
                loadSubscribeSuccess(cardId, "");
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
