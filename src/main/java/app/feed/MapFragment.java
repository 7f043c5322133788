/*
 * Shows a store map for one card in a WebView. The page URL is built from the card id plus an ooi
 * id or tags, read first from the online cards table and then from the local one. A LocationHelper
 * started in onAttach delivers a fix: onLocationUpdate reloads the page with lat and lon, stops
 * updates and saves the coordinates, so that after requestRecenter the next onPageFinished can
 * call the page's moveTo script. Page scripts call back through the "android" JavaScript
 * interface. The share item runs getStore() in the page and hands the JSON to onData, which offers
 * map apps and a text share in one chooser. The search item opens BranchesActivity and is hidden
 * when no usable tags exist.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.synera.cards.client.BranchesActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.LocationHelper;

/**
 * Fragment for Card Map.
 * Main map display screen.
 */
public class MapFragment extends BaseFragment implements LocationHelper.LocationCallbacks {

    /**
     * Points at the most recently created instance; it is set only in newInstance.
     */
    private static MapFragment instance;
    View rootView;
    private WebView mapView;
    private LocationHelper locationHelper;
    private String cardId;
    /**
     * From the CARDOOI argument; when non-null it decides the page URL ahead of the values read
     * from the database.
     */
    String cardOoi = null;
    private ProgressBar progressBar;
    private ContentResolver contentResolver;
    /**
     * Both are filled in onCreateView and reused by onLocationUpdate to rebuild the URL with
     * coordinates.
     */
    String ooiFromDb, tag;
    /**
     * Set by requestRecenter and cleared by onPageFinished after it calls moveTo.
     */
    private boolean pendingRecenter;
    /**
     * Last fix from onLocationUpdate; it stays 0.0 until a fix arrives.
     */
    private double pendingLat;
    private double pendingLon;
    private Context context;

    /**
     * Reads the tags column for cardId from the online cards table. It falls back to the local
     * cards table when that result is null, empty or the text "null". When several rows match the
     * last one wins.
     */
    private String getTags() {
        String stags = "";
        Cursor c = contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"tags"},
                String.format("%s like ?", "_id"),
                new String[]{cardId}, null);

        while (c.moveToNext()) {
            stags = c.getString(0);
        }
        c.close();
        if (stags == null || (stags != null && (stags.contentEquals("null") || stags.length() < 1))) {
            c = contentResolver.query(CardProvider.CARDS_URI, new String[]{"tags"},
                    String.format("%s like ?", "card_id"),
                    new String[]{cardId}, null);
            // Reset so a "null" text from the first query is not returned when the fallback has no
            // rows.
            stags = "";
            while (c.moveToNext()) {
                stags = c.getString(0);
            }
            c.close();
        }

        return stags;
    }

    /**
     * onCreateView reads these arguments back and needs them, so the fragment must be created
     * through this method.
     */
    public static MapFragment newInstance(String cardId, String cardOoi) {
        instance = new MapFragment();

        Bundle args = new Bundle();
        args.putString("CARDID", cardId);
        args.putString("CARDOOI", cardOoi);
        instance.setArguments(args);

        return instance;
    }

    /**
     * The flag is consumed in onPageFinished, which calls moveTo with the coordinates saved by
     * onLocationUpdate.
     */
    public void requestRecenter() {
        // Restarting updates makes onLocationUpdate reload the page with a fresh fix, and
        // onPageFinished then moves the map there. If a page finishes before that fix arrives,
        // moveTo uses the previously saved coordinates.
        if (locationHelper != null) {
            locationHelper.startUpdates();
        }
        pendingRecenter = true;
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude) {
        // A fix that arrives before the view exists is dropped and updates keep running, so the
        // next fix is tried again.
        if (mapView == null) return;

        String loaduri = "";
        // Same precedence as onCreateView: cardOoi, then ooiFromDb longer than 4 characters, then
        // tag longer than 2. For example, with no cardOoi, ooiFromDb "abc" fails and tag "food"
        // gives &tag=food.
        if(cardOoi!=null){
            String url = ApiConfig.BASE_URL
                    + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=";
            loaduri = url + cardId + "&ooi=" + cardOoi;
        } else if (ooiFromDb != null && ooiFromDb.length() > 4 && !ooiFromDb.contentEquals("null")) {

            String url = ApiConfig.BASE_URL
                    + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=";
            loaduri = url + cardId + "&ooi=" + ooiFromDb;
        } else if (tag != null && tag.length() > 2 && !tag.contentEquals("null")){
            String url = ApiConfig.BASE_URL
                    + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=";
            loaduri = url + cardId + "&tag=" + tag;
        }
        loaduri += "&lat=" + latitude + "&lon=" + longitude+"&locale="+ AppUtils.getLocale(getContext());
        mapView.loadUrl(loaduri);
        pendingLat = latitude;
        pendingLon = longitude;
        // Stopping after the first fix keeps each new position from reloading the whole page.
        if (locationHelper != null) {
            locationHelper.stopUpdates();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        // Stops any helper left from an earlier attach before creating a new one, so only one
        // source of updates runs.
        if (locationHelper != null) {
            locationHelper.stopUpdates();
        }
        locationHelper = new LocationHelper(context, this);
        locationHelper.startUpdates();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentResolver = getActivity().getContentResolver();
        // The inflated root is kept in a field. If it still has a parent from an earlier
        // container, it is detached and reused with its loaded page; otherwise a new root is
        // inflated and mapView is cleared so the setup below runs again.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_mmap, container, false);
            mapView = null;
        }
        cardId = getArguments().getString("CARDID");
        cardOoi = getArguments().getString("CARDOOI");
        // The WebView is set up and loaded once per inflated root; later calls return the page already loaded.
        if (mapView == null) {
            mapView = rootView.findViewById(R.id.maplayout);
            progressBar = rootView.findViewById(R.id.ProgressBarWeb);

            final WebSettings webSettings = mapView.getSettings();

            // Remote debugging of the page is on only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled(
                    (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            String uri = null;
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(false);
            webSettings.setSupportZoom(false);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setDomStorageEnabled(true);
            // Exposes this fragment to page scripts as window.android; onData is its one method
            // marked @JavascriptInterface.
            mapView.addJavascriptInterface(this, "android");

            tag = getTags();

            // Same two-table fallback as getTags, applied to the ooi_id column.
            Cursor c = contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"ooi_id"},
                    String.format("%s like ?", "_id"),
                    new String[]{cardId}, null);

            while (c.moveToNext()) {
                ooiFromDb = c.getString(0);
            }
            if (ooiFromDb == null || (ooiFromDb != null && (ooiFromDb.contentEquals("null") || ooiFromDb.length() < 1))) {
                c = contentResolver.query(CardProvider.CARDS_URI, new String[]{"ooi_id"},
                        String.format("%s like ?", "card_id"),
                        new String[]{cardId}, null);
                ooiFromDb = "";
                while (c.moveToNext()) {
                    ooiFromDb = c.getString(0);
                }
            }

            String url = ApiConfig.BASE_URL
                    + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=";
            String loaduri = "";

            String locale = AppUtils.getLocale(getContext());
            // The order is the same as in onLocationUpdate, but this URL has the locale and no
            // coordinates.
            if (cardOoi != null) {
                loaduri = url + cardId + "&ooi=" + cardOoi+ "&locale="+locale;
            } else if (ooiFromDb != null && ooiFromDb.length() > 4 && !ooiFromDb.contentEquals("null")) {
                loaduri = url + cardId + "&ooi=" + ooiFromDb+ "&locale="+locale;
            } else if (tag != null && tag.length() > 2 && !tag.contentEquals("null")){
                loaduri = url + cardId + "&tag=" + tag+ "&locale="+locale;
            }
            Log.d("show map", loaduri);

            uri = loaduri;

            String path = getActivity().getFilesDir().getPath();
            webSettings.setGeolocationDatabasePath(path);
            String ua = "Mozilla/5.0 (Linux; U; Android 4.0.3; de-ch; HTC Sensation Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
            // A fixed mobile browser user agent replaces the WebView default for every request.
            webSettings.setUserAgentString(ua);
            mapView.loadUrl(uri);

            mapView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Progress runs from 0 to 100; the bar is shown in onPageStarted and hidden in
                    // onPageFinished.
                    progressBar.setProgress(progress);
                    super.onProgressChanged(view, progress);
                }
            });

            mapView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                    if (pendingRecenter) {
                        // Runs the page's moveTo function: with pendingLon 100.5 and pendingLat
                        // 13.7 this loads javascript:moveTo({lon:100.5,lat:13.7}).
                        mapView.loadUrl("javascript:moveTo({lon:" + pendingLon + ",lat:" + pendingLat + "}" + ")");
                        pendingRecenter = false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Every link the page navigates to is handed to another app as a browsable
                    // ACTION_VIEW intent. Clearing the component and selector leaves resolution to
                    // the system, and returning true stops the WebView from loading the link
                    // itself.
                    Context context = webView.getContext();
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    viewIntent.setComponent(null);
                    viewIntent.setSelector(null);
                    context.startActivity(viewIntent);
                    return true;
                }
            });

            mapView.setOnTouchListener(new View.OnTouchListener() {
                float startX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // While a finger is down the parent may not intercept, so a scrolling
                        // container does not take map pans. A move beyond the touch slop reasserts
                        // this, and lifting the finger releases it. Returning false lets the
                        // WebView still handle the event.
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                mapView.getParent().requestDisallowInterceptTouchEvent(true);
                                startX = event.getRawX();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (Math.abs(startX - event.getRawX()) > ViewConfiguration.get(context).getScaledTouchSlop())
                                    mapView.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_UP:
                                mapView.getParent().requestDisallowInterceptTouchEvent(false);
                                startX = 0;
                                break;
                        }
                    } catch (Exception e) {

                    }

                    return false;
                }
            });
        }

        return rootView;
    }

    @JavascriptInterface
    public void onData( final String json) {
        // Called from page script on a WebView background thread. Expects JSON with lat, lon, name
        // and id, and optionally showlevel and name_en; a missing key throws JSONException, which
        // is only logged.
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(json);

                String location;
                if (jsonObj.has("showlevel")) {
                    // showlevel becomes the zoom: lat 13.7, lon 100.5, name "A B", showlevel 15
                    // and id 42 give geo:13.7,100.5?q=A%20B&z=15&ooiid=42.
                    location = String.format("geo:%s,%s?q=%s&z=%s&ooiid=%s", jsonObj.getString("lat"),
                            jsonObj.getString("lon"),
                            Uri.encode(jsonObj.getString("name")),
                            jsonObj.getString("showlevel"),
                            jsonObj.getString("id"));
                } else {
                    location = String.format("geo:%s,%s?q=%s&ooiid=%s", jsonObj.getString("lat"),
                            jsonObj.getString("lon"),
                            Uri.encode(jsonObj.getString("name")),
                            jsonObj.getString("id"));
                }

                // The share text is a web link built from the place id.
                String web = String.format("https://map.synera.com/p/%s", jsonObj.getString("id"));

                Intent intent;
                // name_en is used whenever present and the locale is not "th"; that intent carries
                // only the coordinates and the name, without zoom or id.
                if (jsonObj.has("name_en") && !AppUtils.getLocale(getContext()).equalsIgnoreCase("th")) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format("geo:%s,%s?q=%s", jsonObj.getString("lat"),
                                    jsonObj.getString("lon"), Uri.encode(jsonObj.getString("name_en")))));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                }
                PackageManager pm = getActivity().getPackageManager();
                Intent shareIntent= new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,web);
                // Each app that can open the geo intent becomes an explicit LabeledIntent with its
                // own label and icon. They appear in the chooser next to the targets for the
                // plain-text share; with no such app, only share targets are offered.
                List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
                Intent[] intentArray = new Intent[resInfo.size()];
                int index=0;
                for (int i = 0; i < resInfo.size(); i++) {
                    // Repackage each map app's view intent as a LabeledIntent
                    ResolveInfo ri = resInfo.get(i);
                    String packageName = ri.activityInfo.packageName;
                    intentArray[index] = new Intent(Intent.ACTION_VIEW,intent.getData());
                    intentArray[index].setComponent(new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name));
                    CharSequence label= ri.loadLabel(pm);
                    intentArray[index] = new LabeledIntent(intentArray[index],packageName,label,ri.icon);
                    index++;
                }
                Intent chooserIntent =  Intent.createChooser(shareIntent, "Share");

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivity(chooserIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // Search passes freshly read tags and the card id to BranchesActivity.
            case R.id.action_search:
                i = new Intent(getContext(), BranchesActivity.class);
                Bundle arg = new Bundle();
                arg.putString("tags", getTags());
                arg.putString("cardid", cardId);
                i.putExtras(arg);
                startActivity(i);
                break;
            case R.id.action_share:
                // Share asks the page to call back onData with its getStore() result.
                mapView.loadUrl("javascript:android.onData(getStore())");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Updates restart only through a new attach or requestRecenter.
        if (locationHelper != null) {
            locationHelper.stopUpdates();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);

        // Tags are re-read on every menu preparation. Search is hidden when they are null, shorter
        // than 2 characters or "null"; a 2-character tag keeps search visible, although the page
        // URL uses only tags longer than 2.
        tag = getTags();
        if (tag == null ||
                (tag != null && (tag.length() < 2 ||
                        tag.contentEquals("null")))) {
            item.setVisible(false);
        }
    }

}
