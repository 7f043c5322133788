/*
 * Prepares each test's application before the app's own startup: onCreate resets static state,
 * restarts the test server, clears two singleton fields by reflection and creates every provider
 * in the manifest, and only then runs MApplication.onCreate, while onTerminate waits for
 * outstanding work before the application ends.
 */
package com.synera.cards.client;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import com.synera.cards.client.services.AccountAuthenticatorService;

import app.feed.HelpDeskFragment;
import app.support.AppUtils;
import app.support.CardDatabaseHelper;

/**
 * The application under Robolectric. Android creates every content provider of the manifest
 * before the application starts, and the libraries start there (Facebook, Firebase,
 * WorkManager); Robolectric creates one only when it is first used, so this does it first.
 * Robolectric keeps static fields from test to test, so the app's own singletons are dropped.
 */
public class HostApplication extends MApplication {
    @Override
    public void onCreate() {
        // Each test is a new process for the app: its singletons start again.
        AppUtils.clearSession();
        HelpDeskFragment.clearInstance();
        // Facebook's app events wait for the advertising-id service, which isn't here: refused at
        // once, they don't hold the app's task threads.
        org.robolectric.Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            // The server restarts before the app starts, so the app's startup talks to a fresh
            // server; the IOException is rethrown unchecked because onCreate cannot declare it.
            TestServer.restart();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            // Both fields are set to null so no instance built for an earlier test's application
            // is reused in this one.
            for (Field singleton : new Field[]{CardDatabaseHelper.class.getDeclaredField("instance"),
                    AccountAuthenticatorService.class.getDeclaredField("authenticator")}) {
                singleton.setAccessible(true);
                singleton.set(null, null);
            }
            for (ProviderInfo provider : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // create(provider) passes the manifest's provider info, so each provider gets the
                // authority it is declared with.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The app's own startup runs last, once the providers and the server exist.
        super.onCreate();
    }

    /** The test ends: what it started finishes first, so no result reaches the next test's looper. */
    @Override
    public void onTerminate() {
        try {
            // An interrupt while waiting is rethrown unchecked, since onTerminate cannot declare
            // it.
            TestServer.settle();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }
}
