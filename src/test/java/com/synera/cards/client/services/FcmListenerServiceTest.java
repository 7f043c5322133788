/*
 * Robolectric tests that hand FcmListenerService push messages built from plain key/value data and
 * then check what the app did with them: state on TestServer, broadcasts sent, notifications
 * posted, and the screens a notification tap opens. Every test starts from setUp, which signs a
 * member in and syncs that member's cards before the service exists. Messages therefore name cards
 * such as OL1001 that are already known. receive delivers a message and drains the main looper.
 * notifications and opens then read the results back through Robolectric shadows.
 */
package com.synera.cards.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.TestServer;
import com.synera.cards.client.UpdateActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Push messages as Firebase delivers them to the service; everything after that is the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {
    private Context context;
    private FcmListenerService service;

    /**
     * Runs before each test in this order: sign in, sync cards through ApiClient, then create the
     * service. The cards a message names are therefore already stored locally when the service
     * handles it.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context);
        new ApiClient(context, ApiConfig.apiUrl).syncCards();
        service = Robolectric.buildService(FcmListenerService.class).create().get();
    }

    /**
     * Takes its arguments as alternating key, value pairs. For example, ("command", "news", "msg",
     * "x") adds command=news and msg=x. An odd count throws ArrayIndexOutOfBoundsException at
     * data[i + 1].
     */
    private void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("cards@fcm");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
        // Drains work the service posted to the main thread, such as broadcasts and notifications,
        // so the assertions see it.
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> notifications() {
        // Returns every notification posted so far in the test, not only the latest one.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screens a notification's tap opens, parent first. */
    private Intent[] opens(Notification notification) {
        // Reads the intent array the notification's PendingIntent was built from.
        return shadowOf(notification.contentIntent).getSavedIntents();
    }

    @Test
    public void aHelpdeskMessageBroadcastsAndOpensTheCardsHelpDesk() throws Exception {
        receive("command", "helpdesk", "id", "OL1001", "msg", "We answered you");
        assertTrue(TestServer.get().helpdeskUnread("200001", "OL1001"));
        assertEquals("updatehelpdesk", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        Notification notification = notifications().get(0);
        assertEquals("Shwe Palin Member Card", shadowOf(notification).getContentTitle());
        assertEquals("We answered you", shadowOf(notification).getContentText());
        Intent[] screens = opens(notification);
        // Index 1 is the helpdesk screen itself, and index 0 is its parent.
        assertEquals(HelpdeskList.class.getName(), screens[1].getComponent().getClassName());
        assertEquals("OL1001", screens[1].getStringExtra("card_id"));
    }

    @Test
    public void gotPointOpensThePointsViewOfTheCardsWebPage() throws Exception {
        receive("command", "got_point", "id", "OL1001", "msg", "You got 10 points");
        Intent web = opens(notifications().get(0))[1];
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Starts the web screen from the tap's own intent, so the URL it loads is the one that
        // intent leads to. For card OL1001 the URL carries 1001.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.fullscreen_webview)).getLastLoadedUrl();
        // startsWith lets the URL carry more parameters after view=4.
        assertTrue(url, url.startsWith(ApiConfig.BASE_URL + "webcard/1001?view=4"));
        assertEquals("updatepoint", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aPointUseToConfirmOpensTheCardsWebPage() {
        // A point use to confirm starts the web screen at once instead of posting a notification.
        // The screen gets the card's number 1001 in extra.id.
        receive("command", "use_point_confirm", "id", "OL1001", "tid", "T1", "point", "30", "remark", "Shop counter");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("1001", web.getStringExtra("extra.id"));
    }

    @Test
    public void aMerchantSubscribingACardAddsItOnTheServerAndLocally() throws Exception {
        // Checks both sides: the server now lists OL1003 for member 200001, and the local card
        // store holds exactly one row for it.
        receive("command", "subscribe_by_merchant", "id", "OL1003");
        assertTrue(TestServer.get().holds("200001", "OL1003"));
        try (Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, null, "card_id = ?",
                new String[]{"OL1003"}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void newsOpensTheUpdatesAndALinkOpensItsAddress() {
        receive("command", "news", "msg", "New cards this week");
        // A news notification's tap opens UpdateActivity as the first and outer screen.
        assertEquals(UpdateActivity.class.getName(), opens(notifications().get(0))[0].getComponent().getClassName());
        receive("command", "link", "msg", "Read more", "title", "Offers", "link", ApiConfig.BASE_URL + "offers");
        // The news notification from above is still posted, so the link notification is picked out
        // by its title.
        Notification offers = notifications().stream()
                .filter(n -> "Offers".equals(shadowOf(n).getContentTitle())).findFirst().get();
        Intent link = opens(offers)[0];
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(ApiConfig.BASE_URL + "offers", link.getDataString());
    }

    @Test
    public void aCardWithNotificationsOffPostsNothing() {
        // Matches on the message text rather than counting notifications, because other
        // notifications may be present.
        receive("command", "got_point", "id", "OL1002", "msg", "You got 10 points");
        // (An earlier test's notification may come again here, once its card icon has loaded.)
        assertTrue(notifications().stream().noneMatch(n -> "You got 10 points".equals(shadowOf(n).getContentText())));
    }
}
