/*
 * Creates the Firebase Analytics instance once when the process starts. It keeps that instance in
 * a static field for all screens.
 */
package com.synera.cards.client;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app; it holds the analytics the screens log to.
 */
public class MApplication extends Application {
    public static FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
    }
}
