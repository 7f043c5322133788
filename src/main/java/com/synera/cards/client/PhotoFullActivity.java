package com.synera.cards.client;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import app.support.ImageLoader;

/**
 * The first photo of one of the user's own cards ("cardid"), full screen.
 */
public class PhotoFullActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photofull);
        ImageView imageView = findViewById(R.id.photofull_image);

        String imageUrl = null;
        Cursor cursor = getContentResolver().query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"},
                "card_id = ?", new String[]{getIntent().getStringExtra("cardid")}, "defaultOrder desc, img_order asc");
        if (cursor != null && cursor.moveToFirst()) {
            imageUrl = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        ImageLoader.with(this).load(imageUrl, imageView,
                ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), 0, 0);
    }
}
