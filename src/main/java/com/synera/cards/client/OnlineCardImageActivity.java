/*
 * Shows one online card's image full screen. The "cardid" extra is looked up in the online cards
 * table, the stored image path is prefixed with the CDN address, and the result goes to
 * ImageLoader with a loading drawable as placeholder; close and layout listeners are attached
 * before the query runs.
 */
package com.synera.cards.client;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import app.support.ApiConfig;
import app.support.ImageLoader;

/**
 * An online card's image ("cardid") turned to fill the screen, with a button to close it.
 */
public class OnlineCardImageActivity extends BaseAppActivity {
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlinecardimage);
        imageView = findViewById(R.id.onlinecard_image);
        findViewById(R.id.onlinecard_close).setOnClickListener(new OnlineCardImageCloseListener(this));
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new OnlineCardImageLayoutListener(this));

        String imageUrl = null;
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"image"},
                "_id = ?", new String[]{getIntent().getStringExtra("cardid")}, null);
        // A null cursor, no matching row or a null image column all leave imageUrl null, and that
        // null is still passed to ImageLoader; the cursor is closed in every case where it exists.
        if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
            imageUrl = ApiConfig.CDN_HOME_URL + cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        ImageLoader.with(this).load(imageUrl, imageView,
                ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), 0, 0);
    }
}
