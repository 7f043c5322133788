/*
 * Robolectric tests that go from a signed-in card home, through its information tab, into
 * MapActivity. They check the URL that the map's WebView last loaded, and read the store list
 * embedded in the page at that URL over HTTP. openMap builds the screens in order, shown reads the
 * WebView's last URL, and stores parses the page behind that URL. openBranches and rows drive the
 * branch search list that the map's search action opens. setUp must run before openMap, because
 * the card home needs the signed-in account and the location test needs the permissions granted
 * there.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synera.cards.shwepalin.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.feed.MapFragment;
import app.support.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * Store map path relative to ApiConfig.BASE_URL; each test appends the query parameters it
     * expects (tag, lat and lon, ooi, locale) and compares the whole URL.
     */
    private static final String PAGE = "sites/all/modules/longdocard/card_v2/store_map.php?card_id=OL1001";
    private Application context;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application, kept so the location and package manager shadows of the
        // same process can be reached later.
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context);
        // Both location permissions are granted before any screen is built, since the location
        // test depends on the map receiving a simulated location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Shwe Palin Member Card's home from the card list, its information tab, its map entry tapped. */
    private MapActivity openMap() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        ((BottomNavigationView) home.findViewById(R.id.bottom_bar)).setSelectedItemId(2);
        ShadowLooper.idleMainLooper();
        View entry = home.findViewById(R.id.information_map);
        // Asserting visibility first makes a hidden entry fail here, rather than later as a
        // missing started activity.
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        // CardScreens.next gives the intent the home started for MapActivity; setup() runs create,
        // start and resume, so the map has loaded its first URL by the time it is returned.
        return Robolectric.buildActivity(MapActivity.class, CardScreens.next(home, MapActivity.class)).setup().get();
    }

    private static String shown(MapActivity map) {
        // Robolectric keeps only the most recent loadUrl, so after a javascript: call this returns
        // that call and not the page.
        return shadowOf((WebView) map.findViewById(R.id.maplayout)).getLastLoadedUrl();
    }

    /** The stores of the page at the url, in its order (the first is the one getStore() gives). */
    private static JSONArray stores(String url) throws Exception {
        // The page is fetched with plain java.net, so the URL must be reachable from the test JVM
        // itself.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // 13 is the length of "var stores = ", so start points at the array's first character,
            // and the array ends at the first ";\n" after it; without the marker, indexOf gives -1
            // and start becomes 12, so parsing fails instead of yielding an empty array.
            int start = page.indexOf("var stores = ") + 13;
            return new JSONArray(page.substring(start, page.indexOf(";\n", start)));
        }
    }

    /** The branch list opened by the map's search, with its first page loaded. */
    private BranchesActivity openBranches(MapActivity map) throws Exception {
        shadowOf(map).clickMenuItem(R.id.action_search);
        Intent intent = CardScreens.next(map, BranchesActivity.class);
        // The tags extra carries the same card tag that the map URL carries as tag=shwepalin.
        assertEquals("shwepalin", intent.getStringExtra("tags"));
        BranchesActivity branches = Robolectric.buildActivity(BranchesActivity.class, intent).setup().get();
        RecyclerView list = branches.findViewById(R.id.fragment_onlinecard);
        // Returns once the list has an adapter; rows then waits for the item count, since the
        // first page may still be loading.
        TestServer.waitFor(() -> list.getAdapter() != null);
        return branches;
    }

    /** The rows' texts once the list holds the count of rows (branches, empty message, footer). */
    private static RecyclerView rows(BranchesActivity branches, int count) throws Exception {
        RecyclerView list = branches.findViewById(R.id.fragment_onlinecard);
        // The condition lays the list out on every check, because a RecyclerView binds children
        // only during layout; count includes the footer row, so seven branches give 8, and one
        // match or the empty message gives 2.
        TestServer.waitFor(() -> layout(list).getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    private static RecyclerView layout(RecyclerView list) {
        // measure(0, 0) passes UNSPECIFIED specs; the fixed 4000 pixel height makes room for all
        // eight rows to be bound as children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        // Child index equals adapter position only because the list sits at its top and every row
        // fits in the laid-out height.
        return ((TextView) list.getChildAt(position).findViewById(R.id.branch_name)).getText().toString();
    }

    private static SearchView searchView(View view) {
        // Depth-first walk of the view tree; returns the first SearchView met, or null when the
        // tree has none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theInformationPagesMapEntryLoadsTheCardsStores() throws Exception {
        MapActivity map = openMap();
        // Before any location arrives, the URL has the card tag and locale but no lat or lon.
        assertEquals(ApiConfig.BASE_URL + PAGE + "&tag=shwepalin&locale=en", shown(map));
        JSONArray stores = stores(shown(map));
        assertEquals(7, stores.length());
        assertEquals("Shwe Palin Bahan", stores.getJSONObject(0).getString("name"));
        // Its view made again, as on a return from the back stack, the map shows the page again.
        MapFragment fragment = (MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detach then attach destroys and recreates the fragment's view while keeping the same
        // fragment; commitNow runs each step at once, so the assertion sees the recreated view.
        map.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        map.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals(ApiConfig.BASE_URL + PAGE + "&tag=shwepalin&locale=en", shown(map));
    }

    @Test
    public void aLocationFixReloadsTheMapNearIt() throws Exception {
        MapActivity map = openMap();
        // A GPS location with an accuracy and the current time, delivered through the shadow
        // LocationManager; idling the main looper runs the listener callbacks it queued.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(16.8047);
        fix.setLongitude(96.1328);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The coordinates go between tag and locale, with the same digits they were set with.
        assertEquals(ApiConfig.BASE_URL + PAGE + "&tag=shwepalin&lat=16.8047&lon=96.1328&locale=en", shown(map));
        // With a location, a different store comes first on the page than in the first test.
        assertEquals("Shwe Palin Sanchaung", stores(shown(map)).getJSONObject(0).getString("name"));
    }

    @Test
    public void shareOffersTheStoresGeoLinkAndItsWebPage() throws Exception {
        // Registers an activity that resolves ACTION_VIEW intents with a geo: scheme, so the share
        // chooser has a handler for the navigation intent it offers.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapsActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maps, geo);
        MapActivity map = openMap();
        // Captured before sharing, since the share action replaces the last loaded URL with a
        // javascript: call.
        String page = shown(map);
        shadowOf(map).clickMenuItem(R.id.action_share);
        assertEquals("javascript:android.onData(getStore())", shown(map));
        // The page answers with getStore(), which the WebView can't run here.
        MapFragment fragment = (MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.container);
        // The first store's JSON is passed straight to onData, taking the place of the page's
        // answer.
        fragment.onData(stores(page).getJSONObject(0).toString());
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser shares the store's web link as text and offers exactly one extra intent, a
        // geo URI built from the store's coordinates, its URL-encoded name as q, and its id as
        // ooiid.
        assertEquals("https://map.synera.com/p/SP1", share.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] navigate = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, navigate.length);
        assertEquals("geo:16.8133,96.1535?q=Shwe%20Palin%20Bahan&ooiid=SP1", ((Intent) navigate[0]).getDataString());
    }

    @Test
    public void theMapsSearchListsTheSeededBranchesPageByPage() throws Exception {
        BranchesActivity branches = openBranches(openMap());
        // Five a page: the footer's showing loads the last two, then finds the end.
        RecyclerView list = rows(branches, 8);
        assertEquals("Shwe Palin Bahan", name(list, 0));
        assertEquals("Shwe Palin Mandalay", name(list, 6));
        // Child 7 is the footer; it stays in the list but turns GONE once the end is found, and
        // the condition lays the list out again on each check.
        TestServer.waitFor(() -> layout(list).getChildAt(7) != null && list.getChildAt(7).getVisibility() == View.GONE);
    }

    @Test
    public void sanchaungFiltersToThatBranchAndATapOpensItsMap() throws Exception {
        BranchesActivity branches = openBranches(openMap());
        rows(branches, 8);
        // The SearchView is found by walking the whole window; setQuery with submit set to true
        // runs the search as a keyboard submit would.
        searchView(branches.getWindow().getDecorView()).setQuery("Sanchaung", true);
        // Two rows: the single matching branch and the footer.
        RecyclerView list = rows(branches, 2);
        assertEquals("Shwe Palin Sanchaung", name(list, 0));
        list.getChildAt(0).performClick();
        Intent intent = CardScreens.next(branches, MapActivity.class);
        // The tapped branch's id travels as ooi_arg; the new map's URL then carries ooi in place
        // of tag, and its page puts that branch first.
        assertEquals("SP2", intent.getStringExtra("ooi_arg"));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals(ApiConfig.BASE_URL + PAGE + "&ooi=SP2&locale=en", shown(map));
        assertEquals("SP2", stores(shown(map)).getJSONObject(0).getString("id"));
    }

    @Test
    public void aSearchWithNoMatchShowsTheEmptyMessage() throws Exception {
        BranchesActivity branches = openBranches(openMap());
        rows(branches, 8);
        searchView(branches.getWindow().getDecorView()).setQuery("Naypyidaw", true);
        RecyclerView list = rows(branches, 2);
        // With no match, row 0 is itself a TextView holding the empty message, followed by the
        // footer.
        assertEquals(context.getString(R.string.branch_empty), ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void aFailedFirstPageOffersReconnectWhichLoadsTheList() throws Exception {
        MapActivity map = openMap();
        String api = ApiConfig.apiUrl;
        // apiUrl is a static field, pointed at a port where no server is expected to listen, so
        // the first page request fails.
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/";
        BranchesActivity branches;
        try {
            shadowOf(map).clickMenuItem(R.id.action_search);
            branches = Robolectric.buildActivity(BranchesActivity.class, CardScreens.next(map, BranchesActivity.class)).setup().get();
            View reconnect = branches.findViewById(R.id.activity_store_reconnect);
            TestServer.waitFor(() -> reconnect.getVisibility() == View.VISIBLE);
        } finally {
            // Restored in finally, so a failed wait cannot leave other tests on the unreachable
            // URL; it is restored before the reconnect tap so that tap reaches the real server.
            ApiConfig.apiUrl = api;
        }
        branches.findViewById(R.id.activity_store_reconnect).performClick();
        assertEquals("Shwe Palin Bahan", name(rows(branches, 8), 0));
        // After the reconnect load, the list is visible again in place of the reconnect view.
        assertTrue(branches.findViewById(R.id.fragment_onlinecard).getVisibility() == View.VISIBLE);
    }
}
