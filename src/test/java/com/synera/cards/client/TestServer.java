/*
 * Keeps one CardServer per JVM across Robolectric's sandboxes by storing it in the system
 * properties, since each sandbox loads its own copy of this class. get starts it on first use in a
 * sandbox, and restart stops whatever server a previous sandbox left before starting a new one
 * from the seed. The sign-in helpers put an account into AccountManager with the token and uid the
 * server hands out. waitFor and settle pump the main looper while the app's background requests
 * finish.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.synera.cards.shwepalin.R;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.function.BooleanSupplier;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import stubs.server.CardServer;

/**
 * The card server stand-in at the "synera.server" address. Each test gets it fresh, with the
 * seed's state: HostApplication restarts it as the test's application starts.
 */
public final class TestServer {
    /** The running server, kept where every Robolectric sandbox's copy of this class finds it. */
    private static final String RUNNING = "synera.server.running";
    /**
     * This class loader's handle on the server; null until get or restart runs in the current
     * sandbox.
     */
    private static CardServer server;

    public static synchronized CardServer get() throws IOException {
        if (server == null) {
            restart();
        }
        return server;
    }

    /**
     * The stored server may come from another sandbox's class loader, where CardServer is a
     * different class, so casting would fail and stop is called by reflection. Stopping comes
     * before the new start so the port is free again.
     */
    static synchronized void restart() throws IOException {
        Object running = System.getProperties().get(RUNNING);
        if (running != null) {
            try {
                running.getClass().getMethod("stop").invoke(running);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The seed file path comes from the "synera.seed" property, and the port from the
        // "synera.server" URI. URI.getPort gives -1 when that URI names no port.
        server = new CardServer(new FileInputStream(System.getProperty("synera.seed")));
        server.start(URI.create(System.getProperty("synera.server")).getPort());
        System.getProperties().put(RUNNING, server);
    }

    /** aye@example.com (uid 200001) signed in as the sign-in screen leaves the account, the consent given. */
    public static Account signIn(Context context) {
        return signIn(context, "aye@example.com", "golden123");
    }

    /** The account signed in as the sign-in screen leaves it: the server's token and uid, the consent given. */
    public static Account signIn(Context context, String email, String password) {
        // The login answer's token and uid go into the account's user data. The account itself is
        // added with an empty password.
        Bundle answer = new ApiClient(context, ApiConfig.apiUrl).login(email, password);
        Account account = new Account(email, context.getString(R.string.account_type));
        AccountManager.get(context).addAccountExplicitly(account, "", null);
        AccountManager.get(context).setUserData(account, "token", answer.getString("token"));
        AccountManager.get(context).setUserData(account, "uid", answer.getString("uid"));
        AppUtils.setConsentAccepted(context, true);
        return account;
    }

    /** A newly registered account, signed in, its consent approved on the server: it holds only the welcome card. */
    public static Account newUser(Context context) throws IOException {
        // nanoTime makes each address unique within the JVM, so repeated calls never register the
        // same member twice.
        String email = "member" + System.nanoTime() + "@example.com";
        new ApiClient(context, ApiConfig.apiUrl).register("New Member", email, "secret12");
        Account account = signIn(context, email, "secret12");
        // Opening and closing the approve URL's stream sends the request, which records the
        // consent on the server; the answer body is never read.
        new URL(ApiConfig.BASE_URL + "privateweb/consent/approve?token=" + AppUtils.getUserToken(context)).openStream().close();
        return account;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks before each 50 ms sleep, so an already-true condition returns at once. At most
        // 200 rounds give the ten-second limit. The final assertTrue evaluates the condition once
        // more, so a timeout fails as an AssertionError.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.shadowMainLooper().idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Lets the test's requests and the results they hand to the main looper finish, for at most
     * ten seconds. Android ends the app's process after a test; here its threads live on.
     */
    static void settle() throws InterruptedException {
        // quiet counts consecutive 50 ms rounds in which the server answers nothing and the main
        // looper is idle. Four such rounds in a row, 200 ms, end the wait, and any busy round
        // resets quiet to 0. After 200 rounds it returns without failing.
        for (int i = 0, quiet = 0; i < 200 && quiet < 4; i++) {
            Thread.sleep(50);
            quiet = server.answering() || !ShadowLooper.shadowMainLooper().isIdle() ? 0 : quiet + 1;
            ShadowLooper.shadowMainLooper().idle();
        }
    }
}
