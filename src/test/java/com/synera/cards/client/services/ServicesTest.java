/*
 * Robolectric tests for several background pieces, each against TestServer and the app's local
 * state. CheckVersionService turns a raised minimum version into a closed card list and an upgrade
 * dialog on the welcome screen. AccountAuthenticatorService is driven over its binder interface,
 * with answers captured in a Response. CardProvider is checked for batch order, rollback, observer
 * notice and single-row URIs. Push token registration is checked on the server and in AppUtils
 * flags.
 */
package com.synera.cards.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.synera.cards.client.LoginActivity;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.client.TestServer;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.support.ApiClient;
import app.support.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void anOutdatedVersionRequiresTheUpgradeDialog() throws Exception {
        // At the server's normal minimum version a run stores "upgrade" as false. getBoolean below
        // defaults to true, so the check passes only if false was actually written.
        CheckVersionService service = Robolectric.buildService(CheckVersionService.class).create().get();
        service.onHandleIntent(new Intent());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upgrade", true));

        // The member's card list is open when the server starts requiring an upgrade.
        TestServer.signIn(context);
        // The card list is opened before the minimum version is raised, so the test can see that
        // an open screen gets finished.
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        TestServer.get().set("min_version", "2");
        // The finally block puts min_version back to 1 even if the service throws, so the server
        // is not left requiring version 2.
        try {
            service.onHandleIntent(new Intent());
        } finally {
            TestServer.get().set("min_version", "1");
        }
        ShadowLooper.idleMainLooper();
        assertTrue(cards.isFinishing());
        Intent welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // A second null read shows that exactly one screen, the welcome screen, was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The welcome screen, as at any later start while the account is there, shows the dialog and routes nowhere.
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Advances the main looper by one second, so work the welcome screen posts with a delay of
        // up to that long also runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.alert_upgrade_version), shadowOf(dialog).getTitle());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The positive button does three things checked below: it opens the store page for this
        // package, removes the account and finishes the welcome screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
        assertTrue(screen.isFinishing());
    }

    /**
     * Grants ACCOUNT_MANAGER first, so binder calls that check for this permission go through. It
     * then binds the service with the authenticator action and wraps the returned binder, so calls
     * reach the authenticator as they would from AccountManager.
     */
    private IAccountAuthenticator authenticator() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AccountAuthenticatorService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /**
     * Keeps only the last bundle passed to onResult. The other callbacks do nothing, so result
     * stays null if only onError is called.
     */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        Bundle result;
        public void onResult(Bundle value) { result = value; }
        public void onRequestContinued() { }
        public void onError(int code, String message) { }
    }

    @Test
    public void addingAnAccountOpensSignInOnlyWhileThereIsNone() throws Exception {
        Response response = new Response();
        // With no account of the app's type present, the answer carries an intent for
        // LoginActivity.
        authenticator().addAccount(response, context.getString(R.string.account_type), null, null, new Bundle());
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // Once one account exists, a second addAccount call gets no intent. Instead it gets
        // ERROR_CODE_UNSUPPORTED_OPERATION, so only one account can be added.
        AccountManager.get(context).addAccountExplicitly(
                new Account("aye@example.com", context.getString(R.string.account_type)), "", null);
        response = new Response();
        authenticator().addAccount(response, context.getString(R.string.account_type), null, null, new Bundle());
        assertNull(response.result.getParcelable(AccountManager.KEY_INTENT));
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, response.result.getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void removingTheAccountWipesTheLocalCards() throws Exception {
        // A stored card and a set token flag are put in place, so the test can show that allowing
        // removal clears both.
        ContentValues card = new ContentValues();
        card.put("card_id", "OL1001");
        context.getContentResolver().insert(CardProvider.CARDS_URI, card);
        AppUtils.setTokenRegistered(context, true);

        Response response = new Response();
        authenticator().getAccountRemovalAllowed(response,
                new Account("aye@example.com", context.getString(R.string.account_type)));
        assertTrue(response.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        try (Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        assertFalse(AppUtils.isTokenRegistered(context));
    }

    /**
     * Reads the name column of the first row. With no rows, moveToFirst returns false and
     * getString throws.
     */
    private String cardName() {
        try (Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void theLocalStoreAppliesABatchInOrderWholeOrNotAtAllAndTellsItsObservers() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // Uses a one-element array so the anonymous observer can increment the count.
        int[] changes = {0};
        resolver.registerContentObserver(CardProvider.CARDS_URI, true, new ContentObserver(null) {
            public void onChange(boolean self) { changes[0]++; }
        });
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(CardProvider.CARDS_URI).withValue("card_id", "OL1001").withValue("name", "Old name").build());
        // The update matches the row inserted earlier in the same batch, so ending with "New name"
        // shows the operations ran in order.
        batch.add(ContentProviderOperation.newUpdate(CardProvider.CARDS_URI).withSelection("card_id = ?", new String[]{"OL1001"})
                .withValue("name", "New name").build());
        resolver.applyBatch("com.synera.cards.shwepalin", batch);
        ShadowLooper.idleMainLooper();
        assertEquals("New name", cardName());
        // Counts notices from here on, so the next batch of only an update must raise the count by
        // itself.
        int seen = changes[0];
        batch.remove(0);
        resolver.applyBatch("com.synera.cards.shwepalin", batch);
        ShadowLooper.idleMainLooper();
        assertTrue(changes[0] > seen);

        // Builds a batch of three: an update with no selection, which would rename every row to
        // "Lost name"; the earlier update; and a delete of OL9999 that expects one row. No such
        // row exists, so the expected count fails and applyBatch throws. "New name" surviving
        // shows the first update was rolled back.
        batch.add(0, ContentProviderOperation.newUpdate(CardProvider.CARDS_URI).withValue("name", "Lost name").build());
        batch.add(ContentProviderOperation.newDelete(CardProvider.CARDS_URI).withSelection("card_id = ?", new String[]{"OL9999"})
                .withExpectedCount(1).build());
        try {
            resolver.applyBatch("com.synera.cards.shwepalin", batch);
            fail();
        } catch (OperationApplicationException expected) {
        }
        assertEquals("New name", cardName());
    }

    @Test
    public void oneCouponAndOneNewsItemAreReadFromTheirOwnTables() {
        ContentResolver resolver = context.getContentResolver();
        ContentValues coupon = new ContentValues();
        coupon.put("feed_id", "C1");
        resolver.insert(CardProvider.COUPON_FEEDS_URI, coupon);
        // Appending "1" addresses row id 1. The coupon is the table's first row, so it has that
        // id, and a count of 1 shows the single-row URI reads the coupon table.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(CardProvider.COUPON_FEEDS_URI, "1"), new String[]{"feed_id"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        ContentValues news = new ContentValues();
        news.put("title", "Opening day");
        resolver.insert(CardProvider.NEWS_URI, news);
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(CardProvider.NEWS_URI, "1"), new String[]{"title"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void thePushTokenIsRegisteredWithTheServer() throws Exception {
        GcmRegisterServiceForground service = Robolectric.buildService(GcmRegisterServiceForground.class).create().get();
        // RegisterHandler is an inner class, so it needs a service instance to create it.
        // onSuccess is left empty.
        GcmRegisterServiceForground.RegisterHandler handler = service.new RegisterHandler() {
            public void onSuccess(Object regId) { }
        };
        // Runs the check task on this thread with a fixed token. The checks that follow see the
        // flag in AppUtils, the token stored on the server under the device's uuid, and
        // ApiClient's own answer.
        new ForegroundRegIdCheckTask(handler, "push-token-1").run();
        assertTrue(AppUtils.isTokenRegistered(context));
        assertEquals("push-token-1", TestServer.get().pushTokenOf(ApiClient.getUuid(context)));
        assertTrue(new ApiClient(context, app.support.ApiConfig.apiUrl).isRegistered());

        // With the token registered, a run ends with no instance running.
        ServiceController<GcmRegisterServiceForground> again = Robolectric.buildService(GcmRegisterServiceForground.class).create();
        // Runs once more with the token already registered, then destroys the service, before
        // checking that nothing is left marked as running.
        again.get().onHandleIntent(new Intent());
        again.destroy();
        assertFalse(GcmRegisterServiceForground.getRunning());
        // A renewal asked for is done once: the next start leaves the token be.
        AppUtils.setTokenRenewal(context, true);
        Robolectric.buildService(GcmRegisterService.class).create().get().onHandleIntent(new Intent());
        assertFalse(AppUtils.needsTokenRenewal(context));
    }
}
