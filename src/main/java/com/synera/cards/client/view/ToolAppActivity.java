/*
 * Screens extending this activity treat the action bar's up arrow as the back button, and return
 * true to mark the event handled.
 */
package com.synera.cards.client.view;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that show the theme's action bar with a back arrow.
 */
public class ToolAppActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
