/*
 * Robolectric tests of the card home screen, reached the way a user gets there: CardScreens opens
 * the card list, taps a card and builds the home from the recorded intent. The tests cover the
 * title in the toolbar, the bottom bar and pager pages, and the menu grid with the screens its
 * entries start. They also cover the pin toggle as written to CardProvider, two-step back
 * navigation, and an expired card being sent to its information screen. setUp signs in through
 * TestServer before every test, so each test starts signed in; one test removes that account and
 * signs in as another user.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.feed.CardHomeFragment2;
import app.feed.FeedListFragment;
import app.feed.WebFragment;
import app.support.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class CardHomeActivityTest {
    private Context context;
    /**
     * Kept so a test can remove the signed-in account and sign in a different user.
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        account = TestServer.signIn(context);
    }

    /**
     * Reads the pin and flag columns of card OL1001 from CardProvider and joins them as text, so
     * one string carries both columns.
     */
    private String pin() {
        try (Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"pin", "flag"},
                "card_id = ?", new String[]{"OL1001"}, null)) {
            cursor.moveToFirst();
            // The long is concatenated with the string, so a pin of 0 with flag "U" gives "0U",
            // and a pinned card gives a nonzero number followed by "P".
            return cursor.getLong(0) + cursor.getString(1);
        }
    }

    @Test
    public void aTappedCardShowsItsHomeWithTitleTabsAndMenuGrid() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        // Pausing and resuming must leave the number of receivers for "updatehelpdesk" unchanged,
        // so the home unregisters on pause whatever it registers on resume.
        CardScreens.resumeAgain(home, "updatehelpdesk");
        assertEquals("Shwe Palin Member Card", home.getSupportActionBar().getTitle());
        // The header draws it: the toolbar's title has its room on the cover.
        Toolbar toolbar = home.findViewById(R.id.mToolbar);
        // Every TextView in the toolbar is checked, and its nonzero width proves the title was
        // given room when laid out.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                assertEquals("Shwe Palin Member Card", ((TextView) toolbar.getChildAt(i)).getText().toString());
                assertTrue(toolbar.getChildAt(i).getWidth() > 0);
            }
        }
        BottomNavigationView bar = home.findViewById(R.id.bottom_bar);
        assertEquals(4, bar.getMenu().size());
        assertEquals("Home", bar.getMenu().getItem(0).getTitle());
        // The pager opens on item 1 even though the bar's first item is Home.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_viewpager)).getCurrentItem());
        // Page 0 is still found while item 1 is current, because the pager keeps the neighbouring
        // page created.
        assertTrue(CardScreens.page(home, 0) instanceof CardHomeFragment2);
        RecyclerView grid = CardScreens.grid(home);
        // Seven entries: positions 0 to 4 match the screens array of the next test, and position 6
        // is the entry with its own web address.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals("Points", ((TextView) grid.getChildAt(0).findViewById(R.id.menu_title)).getText().toString());
    }

    @Test
    public void eachMenuEntryOpensItsScreenForTheCard() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        RecyclerView grid = CardScreens.grid(home);
        // The order must match grid positions 0 to 4, because each index is both clicked and
        // compared.
        Class<?>[] screens = {PointList.class, CouponList.class, CreditList.class, ShopList.class, HelpdeskList.class};
        for (int i = 0; i < screens.length; i++) {
            grid.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is read
            // before the next click.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // ShopList receives the card under "card_arg", while the other screens receive it
            // under "card_id".
            String card = screens[i] == ShopList.class ? intent.getStringExtra("card_arg") : intent.getStringExtra("card_id");
            assertEquals("OL1001", card);
            // Building the target with the intent checks that the screen gets through its setup
            // with what the entry passed.
            assertNotNull(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup().get());
        }
        // The entry with an address of its own opens that page, as the server serves it.
        grid.getChildAt(6).performClick();
        WebviewActivity news = CardScreens.start(WebviewActivity.class, shadowOf(home).getNextStartedActivity());
        String page = shadowOf((WebView) news.findViewById(R.id.fullscreen_webview)).getLastLoadedUrl();
        assertEquals(ApiConfig.BASE_URL + "cardweb/1001/news", page);
        // The test fetches the loaded address itself and checks the body, proving the server
        // serves that page.
        try (java.io.InputStream in = new java.net.URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Our new shop in Bahan is open."));
        }
    }

    @Test
    public void pinThenUnpinWritesThePinColumnAndBackLeaves() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        // The star action toggles: the first call pins, and the second call below unpins.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_star));
        // pin() is passed as the failure message, so a failed check shows the value that was read.
        assertTrue(pin(), pin().endsWith("P") && !pin().startsWith("0"));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_star));
        assertEquals("0U", pin());
        home.onBackPressed();
        // The first back does not finish the home; it only returns the pager to page 0.
        assertEquals(0, ((ViewPager) home.findViewById(R.id.home_viewpager)).getCurrentItem());
        assertTrue(!home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theFeedAndInformationTabsShowTheirPages() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        BottomNavigationView bar = home.findViewById(R.id.bottom_bar);
        assertTrue(CardScreens.page(home, 1) instanceof FeedListFragment);
        // The value 2 is passed as an item id, not a position; idling the looper lets the
        // resulting page change finish before the check.
        bar.setSelectedItemId(2);
        ShadowLooper.idleMainLooper();
        assertTrue(CardScreens.page(home, 2) instanceof InformationFragment);
    }

    @Test
    public void aPointsEntryWithAnAddressShowsItsPageInTheWebTab() throws Exception {
        // Swapping accounts makes the card list hold the second user's cards, including the one
        // opened below.
        AccountManager.get(context).removeAccountExplicitly(account);
        TestServer.signIn(context, "min@example.com", "silver123");
        CardHomeActivity home = CardScreens.cardHome("Yangon Coffee Club");
        // For this card the Points entry has an address, so PointList hosts a WebFragment in its
        // container instead of a list.
        CardScreens.grid(home).getChildAt(0).performClick();
        PointList points = CardScreens.start(PointList.class, shadowOf(home).getNextStartedActivity());
        Fragment web = points.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(web instanceof WebFragment);
        assertEquals(ApiConfig.BASE_URL + "cardweb/1003/points", shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void anExpiredCardOpensItsInformationInstead() throws Exception {
        // cardHome still returns the home, but for this card the home is already finishing and has
        // started InformationActivity.
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Gold");
        assertTrue(home.isFinishing());
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        // The information screen takes the card under "cardid", not the "card_id" key the menu
        // screens use.
        assertEquals("OL1002", info.getStringExtra("cardid"));
    }
}
