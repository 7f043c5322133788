/*
 * Keeps the activity that resumed most recently in a static field that every subclass shares. Code
 * without a context of its own can then reach the foreground screen through getCurrentActivity.
 */
package com.synera.cards.client;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens; it remembers the screen in front.
 */
public class BaseAppActivity extends AppCompatActivity {
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    protected void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrentActivity(this);
    }
}
