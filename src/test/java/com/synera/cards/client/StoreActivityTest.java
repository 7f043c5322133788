/*
 * Drives the online store screen end to end under Robolectric against the card server that
 * TestServer runs. Each test first sets up an account through TestServer. It then opens
 * StoreActivity from the intent the card list's store menu item starts, and reads the store's
 * RecyclerView through list, rows and row. Server answers reach the screen through the main
 * looper, so checks go through TestServer.waitFor, which idles that looper until the condition
 * holds. holds reads CardProvider to see which cards a flow left in the local database.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.support.ApiClient;
import app.support.ApiConfig;
import stubs.server.CardServer;

/**
 * The online card store opened from the card list: browsing, nearby cards, the full list, search,
 * a card's information with subscribing, buying by carrier billing (which never answers here) and
 * renewing a card from its home.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /**
     * The application context, set fresh by setUp for each test; holds and the system services
     * read through it.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }
    /**
     * Builds a fully set-up card list, clicks its store item, and takes the resulting for-result
     * record off the shadow before reading the started intent. The store is then built from that
     * same intent, so any extras the card list put on it reach the store.
     */
    private StoreActivity openStore() {
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        shadowOf(cards).clickMenuItem(R.id.action_store);
        shadowOf(cards).getNextStartedActivityForResult();
        Intent intent = shadowOf(cards).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper first so pending fragment transactions commit. It reads the full list
     * ("allfragment") once that is visible, and the start page ("storefragment") otherwise.
     * Robolectric lays nothing out by itself, so the list is measured and laid out at 1080 by
     * 4000. Only then does RecyclerView create child rows, and only for rows that fit in those
     * 4000 pixels.
     */
    private RecyclerView list(StoreActivity store) {
        ShadowLooper.idleMainLooper();
        Fragment all = store.getSupportFragmentManager().findFragmentByTag("allfragment");
        Fragment shown = all != null && all.isVisible() ? all : store.getSupportFragmentManager().findFragmentByTag("storefragment");
        RecyclerView list = shown.getView().findViewById(R.id.fragment_onlinecard);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The list's rows: "name: button" for a card, the text of the other rows. */
    private List<String> rows(StoreActivity store) {
        RecyclerView list = list(store);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.onlinecard_name);
            if (name != null) {
                // A row with a name view is taken to be a card row, so its action view is read as
                // a TextView next to it, e.g. "Yangon Coffee Club: Subscribe".
                rows.add(name.getText() + ": " + ((TextView) row.findViewById(R.id.onlinecard_action)).getText());
            } else if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
            }
        }
        return rows;
    }

    /**
     * Returns the first laid-out card row whose name matches exactly. Where a name appears twice,
     * as the member card does in the nearby section, the earlier row wins. The failure message
     * lists every row that was visible.
     */
    private View row(StoreActivity store, String name) {
        RecyclerView list = list(store);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.onlinecard_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + rows(store));
    }

    /**
     * Waits for the footer row, so the first page is bound and the showall view exists inside the
     * list. It then clicks that view and waits for the priced cinema card, which only the full
     * list shows.
     */
    private void showAll(StoreActivity store) throws Exception {
        TestServer.waitFor(() -> rows(store).contains("Show all cards"));
        list(store).findViewById(R.id.showall).performClick();
        TestServer.waitFor(() -> rows(store).contains("Mandalay Cinema Club: Buy"));
    }

    /**
     * Waits for the first page before touching the toolbar menu. The query is set with submit
     * false, so any filtering must come from the screen reacting to typed text, not from a
     * submitted search.
     */
    private SearchView search(StoreActivity store, String query) throws Exception {
        TestServer.waitFor(() -> rows(store).contains("Show all cards"));
        MenuItem item = ((Toolbar) store.findViewById(R.id.mToolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        view.setQuery(query, false);
        return view;
    }

    /**
     * Message of the most recent AlertDialog the shadow recorded, whether or not it is still
     * showing.
     */
    private String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * True only when exactly one local card row has that card_id; no row or a duplicate row both
     * give false.
     */
    private boolean holds(String cardId) {
        try (Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"card_id"},
                "card_id = ?", new String[]{cardId}, null)) {
            return cursor.getCount() == 1;
        }
    }

    @Test
    public void theStoreOpensFromTheCardListWithNearbyCardsAndTheFullListPageByPage() throws Exception {
        TestServer.signIn(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(16.79);
        here.setLongitude(96.15);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        StoreActivity store = openStore();
        TestServer.waitFor(() -> rows(store).contains("Cards near you"));
        assertEquals(Arrays.asList("Cards near you", "Yangon Coffee Club: Subscribe", "Shwe Palin Member Card: Open",
                "Shwe Palin Member Card: Open", "Yangon Coffee Club: Subscribe", "Show all cards"), rows(store));
        showAll(store);
        assertEquals(Arrays.asList("Shwe Palin Member Card: Open", "Yangon Coffee Club: Subscribe",
                "Mandalay Cinema Club: Buy"), rows(store));
    }

    @Test
    public void searchingCoffeeFindsYangonCoffeeClubOnceTheTypingRestsForASecond() throws Exception {
        TestServer.signIn(context);
        StoreActivity store = openStore();
        CardScreens.resumeAgain(store, store.getString(R.string.action_progress_dismiss));
        search(store, "coffee");
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertTrue(rows(store).contains("Shwe Palin Member Card: Open"));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        TestServer.waitFor(() -> rows(store).equals(Arrays.asList("Yangon Coffee Club: Subscribe")));
    }

    @Test
    public void aSearchWithNoMatchShowsTheEmptyMessage() throws Exception {
        TestServer.signIn(context);
        StoreActivity store = openStore();
        search(store, "submarine");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestServer.waitFor(() -> rows(store).equals(Arrays.asList("No cards found.")));
    }

    @Test
    public void anOpenedFreeCardIsSubscribedOnItsInformationAndThenHeld() throws Exception {
        TestServer.newUser(context);
        StoreActivity store = openStore();
        TestServer.waitFor(() -> rows(store).contains("Yangon Coffee Club: Subscribe"));
        row(store, "Yangon Coffee Club").performClick();
        TestServer.waitFor(() -> shadowOf(store).peekNextStartedActivity() != null);
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), opened.getComponent().getClassName());
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, opened).setup().get();
        TextView name = info.findViewById(R.id.information_name);
        TestServer.waitFor(() -> "Yangon Coffee Club".contentEquals(name.getText()));
        assertEquals("Every tenth coffee is free.", ((TextView) info.findViewById(R.id.information_description)).getText().toString());
        info.findViewById(R.id.information_subscribe).performClick();
        TestServer.waitFor(info::isFinishing);
        assertTrue(holds("OL1003"));
        assertEquals(WebActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // Robolectric does not return results between activities, so the information screen's
        // result intent is delivered to the store by hand.
        shadowOf(store).receiveResult(opened, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertTrue(rows(store).contains("Yangon Coffee Club: Open"));
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        ListView list = cards.findViewById(R.id.mycards_list);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @Test
    public void buyingAPricedCardWaitsForTheCarrierWhoNeverAnswersSoItIsNotAdded() throws Exception {
        TestServer.signIn(context);
        StoreActivity store = openStore();
        showAll(store);
        CardServer server = TestServer.get();
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            row(store, "Mandalay Cinema Club").findViewById(R.id.onlinecard_action).performClick();
            TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing() && latestAlert().equals("Enter the code sent by SMS to pay 30."));
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        TestServer.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Sending the alarm's PendingIntent runs the check the app scheduled, which is what
        // produces the no-answer alert and the toast below.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestServer.waitFor(() -> latestAlert().equals("No answer to the payment yet. You will be told when it arrives."));
        assertEquals("The payment goes on in the background. You will be told when it is done.", ShadowToast.getTextOfLatestToast());
        new ApiClient(context, ApiConfig.apiUrl).syncCards();
        assertFalse(holds("OL1004"));
        // Cancel confirmed nothing: only OK's confirmation reached the server.
        assertEquals(1, server.requests().stream().filter(request -> request.startsWith("/api/payment/confirm ")).count());
    }

    /** The home of Mandalay Cinema Club, held for a week, opened from the card list: it asks to renew it, answered yes. */
    private CardHomeActivity renewalAnsweredYes(String email) throws Exception {
        // Bills the account for card OL1004 for 7 days, so the card list holds two cards. The row
        // click uses the adapter position of the row whose card_id matches, because the list's
        // order is not fixed here. The card's home is built from the intent that click started.
        // The subscribe question is recognised by its dialog title before Yes is pressed.
        TestServer.get().bill(email, "OL1004", 7);
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        ListView list = cards.findViewById(R.id.mycards_list);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if ("OL1004".equals(row.getString(row.getColumnIndex("card_id")))) {
                list.performItemClick(null, i, 0);
            }
        }
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class, shadowOf(cards).getNextStartedActivity()).setup().get();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Subscribe to Mandalay Cinema Club?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return home;
    }

    @Test
    public void aCardRunningOutAsksOnItsHomeToBeRenewedAndTheRenewalEndsUnpaid() throws Exception {
        String email = TestServer.newUser(context).name;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        CardHomeActivity home = renewalAnsweredYes(email);
        TestServer.waitFor(() -> latestAlert().equals("Enter the code sent by SMS to pay 30."));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("No answer to the payment yet. You will be told when it arrives.", latestAlert());
        assertFalse(home.isFinishing());
    }

    /** Closing the consent page, by its button or its link, renews nothing; approving it lets the server go on with the renewal. */
    @Test
    public void renewingWhileTheServerLacksTheConsentOpensTheConsentPageFirst() throws Exception {
        String email = "member" + System.nanoTime() + "@example.com";
        new ApiClient(context, ApiConfig.apiUrl).register("New Member", email, "secret12");
        TestServer.signIn(context, email, "secret12");
        CardServer server = TestServer.get();
        for (String answer : new String[]{"button", "close", "approve"}) {
            CardHomeActivity home = renewalAnsweredYes(email);
            TestServer.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            ConsentActivity consent = CardScreens.start(ConsentActivity.class, shadowOf(home).getNextStartedActivity());
            assertEquals(View.VISIBLE, consent.findViewById(R.id.close_button).getVisibility());
            WebView page = consent.findViewById(R.id.webview);
            // Built for each answer as BASE_URL plus privateweb/consent/<answer> plus the user's
            // token; the "button" pass never requests it.
            String link = ApiConfig.BASE_URL + "privateweb/consent/" + answer + "?token=" + app.support.AppUtils.getUserToken(context);
            if (answer.equals("button")) {
                consent.findViewById(R.id.close_button).performClick();
            } else {
                // The link is first requested directly, as a web page would, so the server records
                // the answer. The same URL is then given to the WebViewClient, as if the page had
                // navigated to it, so the screen reacts.
                new URL(link).openStream().close();
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CardScreens.request(link));
            }
            assertTrue(consent.isFinishing());
            ShadowLooper.idleMainLooper();
            if (!answer.equals("approve")) {
                assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
                assertFalse(server.hasConsent(email));
                assertTrue(server.requests().stream().noneMatch(request -> request.startsWith("/api/payment/report ")));
            }
        }
        assertTrue(server.hasConsent(email));
        TestServer.waitFor(() -> server.requests().stream().anyMatch(request -> request.startsWith("/api/payment/report ")));
    }

    @Test
    public void aStoreThatCannotBeReachedOffersToTryAgain() throws Exception {
        TestServer.signIn(context);
        String server = ApiConfig.apiUrl;
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/";
        StoreActivity store;
        try {
            store = openStore();
            View retry = store.findViewById(R.id.activity_store_reconnect);
            TestServer.waitFor(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, store.findViewById(R.id.activity_store_msg).getVisibility());
        } finally {
            ApiConfig.apiUrl = server;
        }
        store.findViewById(R.id.activity_store_reconnect).performClick();
        TestServer.waitFor(() -> rows(store).contains("Yangon Coffee Club: Subscribe"));
    }
}
