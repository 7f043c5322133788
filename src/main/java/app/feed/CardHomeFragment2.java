/*
 * Shows a card's menu entries as a grid and sends a tap on an entry to a list screen, a tab of the
 * hosting CardHomeActivity, or a web page. onCreateView reads the card id from the arguments, then
 * calls reloadData, onRefresh and checkRenewal in that order. reloadData creates the card object
 * that checkRenewal fills, and clears the refreshing flag so that onRefresh can start a
 * CardFeedFetchTask. When that task reports back through onPostExecute, the grid is rebuilt with a
 * new adapter. Navigation and the renewal check both need the host set in onAttach, and the
 * browser chosen for web entries is cached in a static field shared by all instances.
 */
package app.feed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CardFeedAdapter;
import app.support.AppUtils;
import tasks.CardEvents;
import tasks.CardFeedFetchTask;

import com.synera.cards.client.BookingActivity;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.WebviewActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.client.view.GridSpacingDecoration;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;
import java.util.List;

// Card home screen: a grid of the card's menu entries
public class CardHomeFragment2 extends BaseFragment implements PaymentProcess.Listener,
        CardEvents.CardEventListener, SwipeRefreshLayout.OnRefreshListener, CardFeedAdapter.FeedClickListener {

    // Card UI
    private View rootView;
    private CardFeedAdapter adapter;
    /**
     * Kept across rebuilds so the same decoration can be removed before it is added again; onStop
     * sets it to null, and onStart treats that null as the signal to rebuild.
     */
    private GridSpacingDecoration gridDecoration;
    private RecyclerView recyclerView;

    // Card data
    private String cardId;
    private OnlineCard card;
    /**
     * Set by onRefresh while a fetch is running so a second fetch is not started; only reloadData
     * clears it.
     */
    private boolean refreshing = false;
    /**
     * Null when the attaching context is not a CardHomeActivity, in which case openCardTab and
     * checkRenewal do nothing.
     */
    private CardHomeActivity host;

    /**
     * Browser package picked for Custom Tabs, shared by every instance for the life of the
     * process; it stays null when no suitable browser is found, so the lookup in openCardTab runs
     * again on the next web entry.
     */
    private static String cachedBrowserPackage;

    private void setupRecyclerView() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float widthPixels = metrics.widthPixels;
        float density = metrics.density;
        // Columns are the screen width in dp, minus 10, divided by 101, with the fraction dropped.
        // For example, a 1080 px screen at density 3 is 360 dp, and (360 - 10) / 101 = 3.47,
        // giving 3 columns.
        float columns = (widthPixels / density - 10) / 101;

        int spanCount = (int) (columns);


        // The decoration is built with the span count of the first build; on later builds the same
        // object is removed first so it is not applied twice.
        if (gridDecoration == null) {
            gridDecoration = new GridSpacingDecoration(getContext(), spanCount, 10, true);
        } else {
            recyclerView.removeItemDecoration(gridDecoration);
        }

        // Each call makes a new adapter, so the items are reread from scratch rather than updated
        // in place.
        adapter = new CardFeedAdapter(cardId, getContext(), this);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        recyclerView.addItemDecoration(gridDecoration);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Holds the uri of the dialog being shown so the positive button's listener can read it; a
     * newer dialog replaces it.
     */
    Uri pendingUri = null;

    private void showUnknownUrlDialog(Activity activity, Uri uri) {
        pendingUri = uri;
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Unknown url format")
                .setMessage(uri.toString() + "\n\nDo you want to open in others apps?")
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The chooser lets the user pick any app that handles the uri, even when
                        // no default app is set.
                        Intent viewIntent = new Intent("android.intent.action.VIEW", pendingUri);

                        startActivity(Intent.createChooser(viewIntent, "View"));

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        ad.show();
    }

    /**
     * Entries are matched on their title string resource in a fixed order. The url is used only
     * when the title matches none of the known tabs. Nothing happens without a host, or when the
     * url is null or empty.
     */
    public void openCardTab(CardFeedAdapter.FeedItem item) {
        int titleRes = item.titleRes;
        String url = item.url;
        String customName = item.customName;


        if (host != null) {
            if (titleRes == R.string.tab_point) {
                Intent i = new Intent(host, PointList.class);
                i.putExtra("card_id", this.cardId);
                i.putExtra("custom_name", customName);
                host.startActivity(i);

            } else if (titleRes == R.string.tab_coupons) {
                Intent i = new Intent(host, CouponList.class);
                i.putExtra("card_id", this.cardId);
                i.putExtra("custom_name", customName);
                host.startActivity(i);

            } else if (titleRes == R.string.tab_credit) {
                Intent i = new Intent(host, CreditList.class);
                i.putExtra("card_id", this.cardId);
                i.putExtra("custom_name", customName);
                host.startActivity(i);

            } else if (titleRes == R.string.tab_feed) {
                // Switches the host to one of its own tabs instead of starting a new screen.
                host.pushTab(1);
            } else if (titleRes == R.string.tab_order) {
                Intent i = new Intent(host, ShopList.class);
                // ShopList gets the card id under the key card_arg, while the other list screens
                // get it under card_id.
                i.putExtra("card_arg", this.cardId);
                i.putExtra("custom_name", customName);
                host.startActivity(i);
            } else if (titleRes == R.string.tab_helpdesk) {
                Intent i = new Intent(host, HelpdeskList.class);
                i.putExtra("card_id", this.cardId);
                i.putExtra("custom_name", customName);
                host.startActivity(i);
            } else if (titleRes == R.string.tab_booking) {
                Intent i = new Intent(host, BookingActivity.class);
                i.putExtra("card_id", this.cardId);
                i.putExtra("custom_name", customName);
                host.startActivity(i);
            } else if (titleRes == R.string.tab_notes) {
                host.pushTab(2);
            } else if (titleRes == R.string.tab_info) {
                host.pushTab(9);
            } else if (url != null && !url.isEmpty()) {
                // Custom Tab with sharing on, the light colour scheme and the page title shown in
                // the toolbar.
                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                        .setShowTitle(true);

                final CustomTabsIntent customTabsIntent = builder.build();

                final CardHomeActivity activity = host;

                final Uri uri = Uri.parse(url);

                // The browser lookup below runs only while no package is cached.
                String packageName = cachedBrowserPackage;
                if (packageName == null) {
                    PackageManager pm = activity.getPackageManager();
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

                    // The default browser, if the system has one
                    ResolveInfo resolveInfo = pm.resolveActivity(browser, 0);
                    String defaultBrowser = null;
                    if (resolveInfo != null) {
                        defaultBrowser = resolveInfo.activityInfo.packageName;
                    }

                    // Gets all the available browsers
                    List<ResolveInfo> intentActivities = pm.queryIntentActivities(browser, 0);
                    List<String> possibleCustomTabBrowsers = new ArrayList<>();
                    for (ResolveInfo resInfo : intentActivities) {
                        // Check if any of the available browsers
                        // has Custom Tab support
                        Intent serviceIntent = new Intent()
                                .setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                                .setPackage(resInfo.activityInfo.packageName);

                        // if the service is available
                        if (pm.resolveService(serviceIntent, 0) != null) {
                            // add the package name of the browser
                            possibleCustomTabBrowsers.add(resInfo.activityInfo.packageName);
                        }
                    }

                    // Ok, let's choose any of the available browsers
                    if (possibleCustomTabBrowsers.isEmpty()) {
                        // If there no available browser, set it to null
                        cachedBrowserPackage = null;
                    } else if (possibleCustomTabBrowsers.size() == 1) {
                        // If there is only one, choose it
                        cachedBrowserPackage = possibleCustomTabBrowsers.get(0);
                    } else {

                        // When several browsers support Custom Tabs, the default browser is used
                        // only if it is among them and no app handles the probe url through a
                        // filter that names both a host and a path. Otherwise a fixed list of
                        // package names is tried in order, and if none of them is present the
                        // cache stays null.
                        boolean defaultChosen = false;
                        if (!TextUtils.isEmpty(defaultBrowser)) {
                            boolean hasSpecializedHandlers = false;
                            try {
                                PackageManager packageManager = activity.getPackageManager();
                                // GET_RESOLVED_FILTER fills in ResolveInfo.filter so each
                                // handler's data authorities and paths can be counted. Entries
                                // with no filter, no authority or no path are skipped, so only a
                                // handler tied to a specific host and path counts.
                                List<ResolveInfo> specializedActivities = packageManager.queryIntentActivities(browser,
                                        PackageManager.GET_RESOLVED_FILTER);
                                if (specializedActivities != null && specializedActivities.size() != 0) {
                                    for (ResolveInfo resolveInfo2 : specializedActivities) {
                                        IntentFilter intentFilter = resolveInfo2.filter;
                                        if (intentFilter == null || intentFilter.countDataAuthorities() == 0 ||
                                                intentFilter.countDataPaths() == 0 ||
                                                resolveInfo2.activityInfo == null) {
                                            continue;
                                        }

                                        hasSpecializedHandlers = true;
                                        break;
                                    }
                                }
                            } catch (RuntimeException e) {
                                // After this exception hasSpecializedHandlers is still false, so
                                // the default browser can still be chosen.
                                Log.e("mymy", "Runtime exception while getting specialized handlers");
                            }

                            // The default browser is taken only when no specialized handler was found
                            if (!hasSpecializedHandlers && possibleCustomTabBrowsers.contains(defaultBrowser)) {
                                cachedBrowserPackage = defaultBrowser;
                                defaultChosen = true;
                            }

                        }

                        if (!defaultChosen) {
                            // if there's the Chrome stable, take it
                            if (possibleCustomTabBrowsers.contains("com.android.chrome")) {
                                cachedBrowserPackage = "com.android.chrome";

                                // if there's the Chrome Beta, take it
                            } else if (possibleCustomTabBrowsers.contains("com.chrome.beta")) {
                                cachedBrowserPackage = "com.chrome.beta";

                                // if there's the Chrome dev channel, take it
                            } else if (possibleCustomTabBrowsers.contains("com.chrome.dev")) {
                                cachedBrowserPackage = "com.chrome.dev";

                                // if there's the non-stable Chrome for experiments, take it
                            } else if (possibleCustomTabBrowsers.contains("com.google.android.apps.chrome")) {
                                cachedBrowserPackage = "com.google.android.apps.chrome";

                            }
                        }
                    }
                    packageName = cachedBrowserPackage;
                }

                // With no Custom Tabs browser, http and https links open in the in-app
                // WebviewActivity, and links with any other scheme go to the dialog that offers
                // other apps.
                if (packageName == null) {
                    String link = uri.toString();
                    if (link.startsWith("http://") || link.startsWith("https://")) {
                        Intent web = new Intent(activity, WebviewActivity.class);
                        web.putExtra("extra.url", uri.toString());

                        activity.startActivity(web);

                    } else {
                        showUnknownUrlDialog(activity, uri);
                    }

                } else {

                    try {
                        // Setting the package makes the tab open in the chosen browser. If that
                        // browser cannot take the intent, ActivityNotFoundException sends the user
                        // to the dialog instead.
                        customTabsIntent.intent.setPackage(packageName);
                        customTabsIntent.launchUrl(activity, uri);
                    } catch (ActivityNotFoundException e) {
                        showUnknownUrlDialog(activity, uri);

                    }

                }
            }
        }
    }

    /**
     * Both PaymentProcess outcomes reload, so the grid and the broadcast receivers see the card's
     * state after the payment attempt whether it worked or not.
     */
    @Override
    public void onSmsSent(String message) {

        reloadData();
    }

    @Override
    public void onFailed(String message) {
        reloadData();
    }

    public CardHomeFragment2() {
        // Required empty public constructor
    }

    /**
     * Broadcasts DATA_UPDATED, clears the refreshing flag so the next onRefresh can fetch again,
     * and creates an empty card if there is none. The grid is rebuilt only after the view has been
     * inflated, so a call made before onCreateView skips that step.
     */
    public void reloadData() {

        if (getContext() != null) {
            AppUtils.broadcastAction(getContext(), "com.synera.cards.client.DATA_UPDATED");
        }
        if (refreshing) {
            refreshing = false;
        }

        if (card == null) {
            card = new OnlineCard();
        }

        if (rootView != null) {
            card.id = cardId;
            setupRecyclerView();
        }



    }


    /**
     * A held online card with a price asks to be renewed once it runs out within 30 days
     * (PaymentProcess.checkSubscription).
     */
    private void checkRenewal() {
        // Needs card to be non-null, which reloadData ensures when it runs first, as it does in
        // onCreateView. Columns are read by their position in the projection: 0 is name, 1 is
        // price, 2 is subscribed.
        android.database.Cursor cursor = getContext().getContentResolver().query(com.synera.cards.client.providers.CardProvider.CARDS_ONLINE_URI,
                new String[]{"name", "price", "subscribed"}, "_id = ?", new String[]{cardId}, null);
        // Cards with no matching row, or with a price of zero or less, get no subscription check.
        if (host != null && cursor != null && cursor.moveToFirst() && cursor.getInt(1) > 0) {
            card.name = cursor.getString(0);
            card.price = cursor.getInt(1);
            card.isSubscribed = cursor.getInt(2) == 1;
            new PaymentProcess(host, card, this).checkSubscription();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context.getContentResolver();
        try {
            // Any other type of context throws ClassCastException, which is caught so the fragment
            // still works as a plain grid.
            host = ((CardHomeActivity) context);

        } catch (ClassCastException e) {
            host = null;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        long startTime = System.currentTimeMillis();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        recyclerView = rootView.findViewById(R.id.feedlist);
        // Without arguments or a card id, nothing is loaded and the view is returned with an empty
        // list.
        if (getArguments() != null) {
            cardId = getArguments().getString("arg_cardid");
            getArguments().getBoolean("arg_isowner", true);


            if (cardId != null) {
                // The order matters: reloadData creates card and clears refreshing before
                // onRefresh starts the fetch and checkRenewal fills card.
                reloadData();
                onRefresh();
                checkRenewal();
            }


        }

        // Logs how many milliseconds view creation took, including the database query in
        // checkRenewal.
        Log.d("mm ctime", (System.currentTimeMillis() - startTime) + ";");

        return rootView;


    }


    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Bundle result) {


    }

    @Override
    public void onPostExecute(Object results) {
        final Bundle arguments = (Bundle) results;

        // Rebuilds the grid with a new adapter once the fetch task has finished; the result bundle
        // is not read.
        setupRecyclerView();


    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onSucceeded(String report) {


    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onRefresh() {

        // Ignores the request while an earlier fetch is still marked as running.
        if (!refreshing) {
            refreshing = true;
            new CardFeedFetchTask(getContext(), cardId, true, "fragmentrefresh").execute(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds only after onStop has dropped the decoration, which is the one case where
        // gridDecoration is null while a grid already exists.
        if (adapter != null && recyclerView != null && gridDecoration == null) {
            setupRecyclerView();
        }
    }

    @Override
    public void onStop() {
        if (adapter != null && recyclerView != null) {
            // Removing the decoration and setting it to null makes onStart build a new one with
            // the span count worked out at that time.
            recyclerView.removeItemDecoration(gridDecoration);
            gridDecoration = null;
        }
        super.onStop();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Becoming the visible menu page reloads and fetches again; before attach getContext is
        // null, so earlier calls are ignored.
        if (menuVisible) {
            if (getContext() != null && cardId != null) {
                reloadData();
                onRefresh();
            }
        }
    }


}
