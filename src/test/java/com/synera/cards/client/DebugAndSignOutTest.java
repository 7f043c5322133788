/*
 * Drives the debug screen, the app's image loading and three sign-out paths under Robolectric,
 * against the local test server that each test signs in to first. The debug screen writes into
 * ApiConfig's static addresses, so tearDown puts them back from the address captured for this test
 * instance and stops any second server a test started. Each sign-out test reaches a logout
 * control, the account tab, the card-list menu or the drawer, and confirms its dialog. It then
 * checks that the account, the provider rows and the open screens are gone and counts the welcome
 * screens started. welcomesStarted drains the application's record of started screens, so each
 * call sees only starts made after the previous drain.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.AccountAuthenticatorService;
import com.synera.cards.shwepalin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;

import app.feed.ProfileFragment;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.DrawerHelper;
import app.support.AppUtils;
import stubs.server.CardServer;

/**
 * The debug screen's addresses and shop mode, the app's image loading through its Glide module,
 * and signing out from the account page.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugAndSignOutTest {
    private Context context;
    private CardServer second;
    /**
     * Read when JUnit builds the instance for each test; tearDown writes it back so later tests
     * find the address they expect.
     */
    private final String base = ApiConfig.baseUrl;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Every test here needs a signed-in account, because the card screens and the sign-out
        // paths all start from one.
        TestServer.signIn(context);
    }

    @After
    public void tearDown() {
        // The addresses are the app's static state: every other test talks to the first stand-in.
        ApiConfig.rebase(ApiConfig.homeUrl, base + "api/");
        ApiConfig.rebase(ApiConfig.baseUrl, base);
        // Only the first test starts a second server; in the others the field stays null.
        if (second != null) {
            second.stop();
        }
    }

    @Test
    public void theDebugScreenShowsTheAddressesAndApplyingANewBaseMovesTheCardFetchThere() throws Exception {
        // setup() runs create, start and resume, so the fields are already filled from ApiConfig
        // when they are read.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertEquals(ApiConfig.homeUrl, ((EditText) debug.findViewById(R.id.basehomeurl)).getText().toString());
        assertEquals(base, ((EditText) debug.findViewById(R.id.baseurl)).getText().toString());
        assertEquals(ApiConfig.loginBaseUrl, ((EditText) debug.findViewById(R.id.baseloginurl)).getText().toString());

        // The second server loads the same seed file, named by the synera.seed system property, so
        // it answers the card requests the same way; start(0) returns the port it listens on.
        second = new CardServer(new FileInputStream(System.getProperty("synera.seed")));
        String moved = "http://127.0.0.1:" + second.start(0) + "/";
        ((EditText) debug.findViewById(R.id.baseurl)).setText(moved);
        ((Switch) debug.findViewById(R.id.switch1)).setChecked(true);
        // Apply closes the screen, sets apiUrl to the typed base plus "api/", and stores shop mode
        // from the checked switch1, as the three assertions after it show.
        debug.findViewById(R.id.button2).performClick();
        assertTrue(debug.isFinishing());
        assertEquals(moved + "api/", ApiConfig.apiUrl);
        assertTrue(AppUtils.isShopMode(context));

        Robolectric.buildActivity(MycardsActivity.class).setup();
        // The trailing space matters: request lines are path then a space, so "/api/cards "
        // matches only that exact path, not longer ones under it.
        TestServer.waitFor(() -> second.requests().stream().anyMatch(request -> request.startsWith("/api/cards ")));
        // A fresh debug screen reads shop mode back from storage, so the checked state outlived
        // the activity that set it.
        assertTrue(((Switch) Robolectric.buildActivity(DebugActivity.class).setup().get().findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void theCardHomesImagesLoadThroughTheAppsGlideModuleWithOkHttp() throws Exception {
        // Glide is a process-wide singleton: a new process starts without the images of earlier tests.
        Glide.tearDown();
        CardServer server = TestServer.get();
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        // The app's UrlModelLoader must come first among the loaders for a GlideUrl; otherwise
        // Glide's default loader would fetch the images.
        assertEquals("com.synera.cards.client.utils.UrlModelLoader",
                Glide.get(context).getRegistry().getModelLoaders(new GlideUrl(base)).get(0).getClass().getName());
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 1 is the card home's feed tab.
        RecyclerView feed = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1")
                .getView().findViewById(R.id.feedlist);
        // Three posts come from the seed data; waiting for them means the feed has bound its data
        // before any image can be requested.
        TestServer.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 3);
        // Without a measure and a layout RecyclerView creates no rows, and no post icon would ever
        // be requested.
        feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        feed.layout(0, 0, 1080, 4000);
        // The card's cover, and the icons of its posts, come from the server through OkHttp.
        for (String image : new String[]{"/cdn/cards/1001/cover/", "/client/getcardimg/1001/icon"}) {
            // The request log keeps the user agent, and " okhttp/" in it shows that OkHttp made
            // the call rather than another HTTP stack.
            TestServer.waitFor(() -> server.requests().stream().anyMatch(request -> request.startsWith(image) && request.contains(" okhttp/")));
        }
    }

    @Test
    public void signingOutOnTheAccountPageRemovesTheAccountWipesTheCardsAndShowsTheWelcomeScreen() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        RecyclerView grid = CardScreens.grid(home);
        // Grid item 3 opens the shop screen; the intent it starts is then built into a real
        // ShopList so its extras carry over.
        grid.getChildAt(3).performClick();
        ShopList shop = Robolectric.buildActivity(ShopList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager tabs = shop.findViewById(R.id.shop_tab);
        tabs.setCurrentItem(3);
        // Idling lets the pager attach the fragment for tab 3 before it is looked up by its
        // switcher tag.
        ShadowLooper.idleMainLooper();
        ProfileFragment account = (ProfileFragment) shop.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + tabs.getId() + ":3");

        // Logout only opens the confirm dialog; removedAsAndroidRemovesIt answers it and finishes
        // the removal.
        account.getView().findViewById(R.id.profile_logout).performClick();
        removedAsAndroidRemovesIt();

        // The cards table must be empty after sign-out; try-with-resources closes the cursor even
        // when the assertion fails.
        try (Cursor cards = context.getContentResolver().query(CardProvider.CARDS_URI, null, null, null, null)) {
            assertEquals(0, cards.getCount());
        }
        assertTrue(home.isFinishing());
        // The card home opens the welcome screen; the card list below it only closes.
        assertEquals(1, welcomesStarted());
    }

    /** How many welcome screens were started since the screens started were last looked at. */
    private static int welcomesStarted() {
        // Reads started intents until the record is empty, so the screens counted are also
        // consumed and the next call starts from zero.
        int welcomes = 0;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Adds one only for the welcome screen; other started screens are dropped without
            // being counted.
            welcomes += WelcomeActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        return welcomes;
    }

    @Test
    public void signingOutFromTheCardListClosesItWipesTheCouponsAndShowsTheWelcomeScreen() throws Exception {
        MycardsActivity list = CardScreens.cardList("Shwe Palin Member Card");
        ContentValues coupon = new ContentValues();
        // A coupon row with only a feed id is inserted directly, so there is something for the
        // sign-out wipe to remove.
        coupon.put("feed_id", "C7");
        context.getContentResolver().insert(CardProvider.COUPON_FEEDS_VALID_URI, coupon);
        // The menu item with id 0 is the card list's sign-out.
        shadowOf(list).clickMenuItem(0);
        removedAsAndroidRemovesIt();

        // The valid-coupon query must now return no rows, whatever was stored before sign-out.
        try (Cursor coupons = context.getContentResolver().query(CardProvider.COUPON_FEEDS_VALID_URI, null, null, null, null)) {
            assertEquals(0, coupons.getCount());
        }
        assertTrue(list.isFinishing());
        assertEquals(1, welcomesStarted());
    }

    /** The sign-out dialog answered yes: the accounts are gone; Android asks the app's authenticator before it removes the account. */
    private void removedAsAndroidRemovesIt() throws Exception {
        // The positive button is the dialog's yes; idling after it runs the work the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // No account of the app's type may be left once the removal has run.
        assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
        // AbstractAccountAuthenticator checks the caller for ACCOUNT_MANAGER before it handles a
        // call, so it is granted before the binder is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Binds the authenticator service with the authenticator action and wraps the returned
        // binder, as Android does when it asks whether an account may be removed.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AccountAuthenticatorService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // The callbacks do nothing: only the side effects of the authenticator's removal check are
        // tested, through the assertions the callers make afterwards.
        authenticator.getAccountRemovalAllowed(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        }, new Account("aye@example.com", context.getString(R.string.account_type)));
        // Runs whatever the authenticator posted to the main looper before the caller queries the
        // provider.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signingOutFromTheBrandedAppsDrawerRemovesTheAccount() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        // The branded build's card home sets its drawer up so; this build is the cards app.
        new DrawerHelper(home).setup(home.getLayoutInflater());
        // The drawer's logout opens the same confirm dialog, answered yes on the next line.
        home.findViewById(R.id.drawer_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
    }

    /** A new API address moves only the API's addresses; the server's pages and images stay. */
    @Test
    public void applyingOnlyANewApiAddressLeavesTheOtherAddresses() {
        // Captured before apply so it can be compared afterwards.
        String cdn = ApiConfig.CDN_HOME_URL;
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ((EditText) debug.findViewById(R.id.basehomeurl)).setText("http://127.0.0.1:9/v2/");
        debug.findViewById(R.id.button2).performClick();
        // The home field is taken as is: unlike the base field in the first test, no "api/" is
        // added.
        assertEquals("http://127.0.0.1:9/v2/", ApiConfig.apiUrl);
        assertEquals(base, ApiConfig.baseUrl);
        assertEquals(base, ApiConfig.loginBaseUrl);
        assertEquals(cdn, ApiConfig.CDN_HOME_URL);
    }

    /** With the mock switch on, the device and user fields show, and apply takes them; off, they stay hidden and unused. */
    @Test
    public void theMockSwitchActsAsTheDeviceAndUserGiven() {
        // Kept so the next steps can show that apply with the mock switch off leaves the device id
        // alone.
        String uuid = ApiClient.getUuid(context);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ((EditText) debug.findViewById(R.id.uuid)).setText("debug-device");
        debug.findViewById(R.id.button2).performClick();
        // With switch2 off, the typed device id is ignored and the old one stays.
        assertEquals(uuid, ApiClient.getUuid(context));

        debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The user field stays hidden until the mock switch is turned on.
        assertEquals(View.GONE, debug.findViewById(R.id.uid_view).getVisibility());
        ((Switch) debug.findViewById(R.id.switch2)).setChecked(true);
        // Checking the switch shows the field at once, before any apply.
        assertEquals(View.VISIBLE, debug.findViewById(R.id.uid_view).getVisibility());
        ((EditText) debug.findViewById(R.id.uuid)).setText("debug-device");
        ((EditText) debug.findViewById(R.id.uid)).setText("200009");
        debug.findViewById(R.id.button2).performClick();
        assertEquals("debug-device", ApiClient.getUuid(context));
        assertEquals("200009", ApiClient.getUid(context));
    }
}
