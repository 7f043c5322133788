/*
 * Tests the routes into the app from the welcome screen: sign-in, registration, Facebook sign-in
 * and web sign-in, all against the running card server. Screens are built with Robolectric, and
 * activities they would start are taken from the shadow and started by hand through
 * CardScreens.start. Their results are fed back through receiveResult or onActivityResult. submit
 * plays the browser's part for the server's web forms. Each flow ends by checking the app's
 * AccountManager accounts and the CardProvider row counts.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import app.support.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The application context, set fresh by setUp for each test.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    /** The welcome screen after its opening transition, when its buttons are set up. */
    private WelcomeActivity welcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return welcome;
    }

    /**
     * Returns the for-result start the click recorded, or null if the click started nothing for a
     * result.
     */
    private static ShadowActivity.IntentForResult clickFor(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Accounts of this app's account type only.
     */
    private Account[] accounts() {
        return AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
    }

    /**
     * Counts every row at the URI, with no selection.
     */
    private int rows(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** What a browser does with a form the page shows: the answer's Location, or null. */
    private static String submit(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    /** The consent page the welcome screen opened, approved as its web page does it. */
    private void approveConsent(WelcomeActivity welcome) throws Exception {
        ShadowActivity.IntentForResult consentRequest = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(11201, consentRequest.requestCode);
        ConsentActivity consent = CardScreens.start(ConsentActivity.class, consentRequest.intent);
        WebView page = consent.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("privateweb/consent?token="));
        // A mail link on the page opens outside the app, and the page stays.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CardScreens.request("mailto:privacy@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(consent).getNextStartedActivity().getAction());
        assertFalse(consent.isFinishing());
        String approve = app.support.ApiConfig.BASE_URL + "privateweb/consent/approve?token="
                + AppUtils.getUserToken(context);
        submit(approve, null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CardScreens.request(approve));
        assertTrue(consent.isFinishing());
        assertTrue(AppUtils.hasConsent(context));
    }

    @Test
    public void showsSignInRegisterAndFacebookButtons() {
        WelcomeActivity welcome = welcome();
        assertEquals(LoginActivity.class.getName(),
                clickFor(welcome, R.id.welcome_button_signin).intent.getComponent().getClassName());
        assertEquals(200, clickFor(welcome, R.id.welcome_button_newaccount).requestCode);
        assertEquals(1007, clickFor(welcome, R.id.welcome_button_weblogin).requestCode);
        assertEquals(android.view.View.VISIBLE, welcome.findViewById(R.id.authButton).getVisibility());
    }

    @Test
    public void registeringGoesThroughConsentAndFetchesTheCards() throws Exception {
        WelcomeActivity welcome = welcome();
        ShadowActivity.IntentForResult registration = clickFor(welcome, R.id.welcome_button_newaccount);
        RegisterActivity register = CardScreens.start(RegisterActivity.class, registration.intent);
        type(register, R.id.register_name, "Mya Mya");
        type(register, R.id.register_email, "mya@example.com");
        type(register, R.id.register_password, "secret12");
        register.findViewById(R.id.register_button).performClick();
        TestServer.waitFor(register::isFinishing);

        shadowOf(welcome).receiveResult(registration.intent, shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
        Account account = accounts()[0];
        assertEquals("mya@example.com", account.name);
        assertNotNull(AccountManager.get(context).getUserData(account, "uid"));
        approveConsent(welcome);
        TestServer.waitFor(welcome::isFinishing);
        Intent web = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("1001", web.getStringExtra("extra.id"));
        assertEquals(1, rows(CardProvider.CARDS_URI));
        assertEquals(1, rows(CardProvider.CARDS_ONLINE_URI));
    }

    @Test
    public void signingInGoesThroughConsentToTheCardScreen() throws Exception {
        WelcomeActivity first = welcome();
        LoginActivity login = CardScreens.start(LoginActivity.class, clickFor(first, R.id.welcome_button_signin).intent);
        type(login, R.id.login_email, "aye@example.com");
        type(login, R.id.login_password, "golden123");
        login.findViewById(R.id.login_button).performClick();
        TestServer.waitFor(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        assertNotNull(AccountManager.get(context).getUserData(accounts()[0], "token"));

        WelcomeActivity welcome = CardScreens.start(WelcomeActivity.class, shadowOf(login).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        approveConsent(welcome);
        assertTrue(TestServer.get().hasConsent("aye@example.com"));
        TestServer.waitFor(welcome::isFinishing);
        assertEquals(WebActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, rows(CardProvider.CARDS_URI));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, "aye@example.com");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().length);
    }

    @Test
    public void aSignedInAccountWithItsCardsIsRoutedStraightOn() throws Exception {
        Account account = new Account("aye@example.com", context.getString(R.string.account_type));
        AccountManager.get(context).addAccountExplicitly(account, "", null);
        AccountManager.get(context).setUserData(account, "token", new app.support.ApiClient(context,
                app.support.ApiConfig.apiUrl).login("aye@example.com", "golden123").getString("token"));
        AppUtils.setConsentAccepted(context, true);
        new app.support.ApiClient(context, app.support.ApiConfig.apiUrl).syncCards();

        WelcomeActivity welcome = welcome();
        assertTrue(welcome.isFinishing());
        Intent web = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("1001", web.getStringExtra("extra.id"));
    }

    @Test
    public void withoutAnAccountAFormerUsersRowsAreDeleted() {
        ContentValues card = new ContentValues();
        card.put("card_id", "OL1003");
        card.put("name", "Yangon Coffee Club");
        context.getContentResolver().insert(CardProvider.CARDS_URI, card);
        ContentValues online = new ContentValues();
        online.put("_id", "OL1003");
        context.getContentResolver().insert(CardProvider.CARDS_ONLINE_URI, online);
        ContentValues feed = new ContentValues();
        feed.put("feed_id", "C7");
        context.getContentResolver().insert(CardProvider.COUPON_FEEDS_VALID_URI, feed);
        context.getContentResolver().insert(CardProvider.COUPON_FEEDS_INVALID_URI, feed);
        context.getContentResolver().insert(CardProvider.POST_COMMENT_URI, feed);

        welcome();
        for (Uri uri : new Uri[]{CardProvider.CARDS_URI, CardProvider.CARDS_ONLINE_URI, CardProvider.COUPON_FEEDS_VALID_URI,
                CardProvider.COUPON_FEEDS_INVALID_URI, CardProvider.POST_COMMENT_URI}) {
            assertEquals(uri.toString(), 0, rows(uri));
        }
    }

    @Test
    public void facebookSignInLogsInALinkedUserAndSendsANewOneToTheProfile() throws Exception {
        WelcomeActivity welcome = welcome();
        welcome.accessToken = "fb-access";
        WelcomeActivity.WelcomeActivityFacebookHandler handler = welcome.new WelcomeActivityFacebookHandler() {
            public void onSuccess(com.facebook.login.LoginResult result) { }
            public void onCancel() { }
            public void onError(com.facebook.FacebookException error) { }
        };
        new FacebookProfileCallback(handler).onCompleted(new JSONObject("{\"id\":\"555\",\"email\":\"new@example.com\"}"), null);
        TestServer.waitFor(() -> shadowOf(welcome).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult profileRequest = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(100, profileRequest.requestCode);
        assertEquals("fb:555:fb-access:" + context.getString(R.string.app_id),
                profileRequest.intent.getStringExtra("socialtoken"));
        assertEquals("new@example.com", profileRequest.intent.getStringExtra("email"));

        ProfileActivity profile = CardScreens.start(ProfileActivity.class, profileRequest.intent);
        WebView page = profile.findViewById(R.id.fullscreen_webview);
        // The form's Location answer loses its first character before being joined to
        // loginBaseUrl; handing that URL to the WebViewClient is what finishes the profile screen.
        String done = app.support.ApiConfig.loginBaseUrl + submit(shadowOf(page).getLastLoadedUrl(),
                "name=Nu+Nu&email=new%40example.com").substring(1);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CardScreens.request(done));
        // The profile's result is passed to the welcome screen's onActivityResult with request
        // code 100, so the account is saved under the profile's email before consent.
        welcome.onActivityResult(100, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("new@example.com", accounts()[0].name);
        approveConsent(welcome);
        TestServer.waitFor(welcome::isFinishing);
        assertEquals(WebActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Now linked, the Facebook user is signed in straight on.
        new FacebookProfileCallback(handler).onCompleted(new JSONObject("{\"id\":\"555\"}"), null);
        TestServer.waitFor(() -> WebActivity.class.getName().equals(shadowOf(welcome).peekNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void webSignInSavesTheAccountAndOpensMyCards() throws Exception {
        WelcomeActivity welcome = welcome();
        FullscreenWebview web = CardScreens.start(FullscreenWebview.class, clickFor(welcome, R.id.welcome_button_weblogin).intent);
        WebView page = web.findViewById(R.id.fullscreen_webview);
        String login = submit(shadowOf(page).getLastLoadedUrl(), "email=aye%40example.com&password=golden123");
        assertTrue(login, login.startsWith("synera://card/login/aye@example.com/"));
        shadowOf(page).getWebViewClient().onPageStarted(page, login, (Bitmap) null);
        assertEquals(login.split("/")[5], AccountManager.get(context).getUserData(accounts()[0], "token"));
        TestServer.waitFor(web::isFinishing);
        Intent cards = shadowOf(web).getNextStartedActivity();
        assertEquals(MycardsActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals(login.split("/")[5], cards.getStringExtra("token"));
        assertEquals(2, rows(CardProvider.CARDS_URI));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }
}
