/*
 * Shows a card's first photo full screen, then on a tap loads every photo of the card into the
 * temporary image table and opens ImageFullActivity with the same card id. photos() is read again
 * at the tap, so the pager gets the current list. The loading runs on a pool thread and only the
 * activity start returns to the UI thread.
 */
package com.synera.cards.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.support.ImageLoader;

/**
 * The first photo of one of the user's own cards ("cardid"), full screen. A tap pages through all
 * the card's photos in ImageFullActivity, which reads them from the temporary image table.
 */
public class PhotoFullActivity extends BaseAppActivity {
    private String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photofull);
        ImageView imageView = findViewById(R.id.photofull_image);
        cardId = getIntent().getStringExtra("cardid");

        List<String> photos = photos();
        // A card with no photos passes null to ImageLoader with the loading drawable as
        // placeholder.
        ImageLoader.with(this).load(photos.isEmpty() ? null : photos.get(0), imageView,
                ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), 0, 0);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPager();
            }
        });
    }

    /** The addresses (or local files) of the card's photos, in their order. */
    private List<String> photos() {
        List<String> photos = new ArrayList<>();
        Cursor cursor = getContentResolver().query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"},
                "card_id = ?", new String[]{cardId}, "defaultOrder desc, img_order asc");
        while (cursor != null && cursor.moveToNext()) {
            photos.add(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        return photos;
    }

    /** Puts the photos in the temporary image table, off the main thread, then opens the pager. */
    private void openPager() {
        final List<String> photos = photos();
        final ContentResolver resolver = getContentResolver();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The temporary table is emptied first, so it holds only this card's photos.
                resolver.delete(CardProvider.IMAGE_TMP_URI, null, null);
                for (String photo : photos) {
                    // Paths starting with "/" are read as local files; anything else is opened as
                    // a URL.
                    try (InputStream in = photo.startsWith("/") ? new FileInputStream(photo) : new URL(photo).openStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // Each photo is read fully into memory and stored as one blob row.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        ContentValues values = new ContentValues();
                        values.put("img", bytes.toByteArray());
                        resolver.insert(CardProvider.IMAGE_TMP_URI, values);
                    } catch (IOException e) {
                        Log.d("PhotoFullActivity", photo + ": " + e);
                    }
                }
                // startActivity is done on the UI thread after all inserts, so the table is filled
                // before ImageFullActivity opens.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PhotoFullActivity.this, ImageFullActivity.class);
                        intent.putExtra("card_id", cardId);
                        startActivity(intent);
                    }
                });
            }
        });
    }
}
