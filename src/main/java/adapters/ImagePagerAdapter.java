/*
 * Builds one ImageFullFragment per pager page. Each fragment gets the image's row id from the
 * cursor, plus the shared image url and card id. Without a cursor the pager has exactly one page,
 * and only the url and card id are passed.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.feed.ImageFullFragment;

/**
 * Pages of full-screen card images: one per row (_id) of the cursor over the temporary image
 * table, or a single page for an image url.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private final Cursor cursor;
    private final String imageUrl;
    private final String cardId;

    public ImagePagerAdapter(FragmentManager fm, Context context, Cursor cursor, String imageUrl, String cardId) {
        // With this behaviour only the visible page reaches the resumed state, and its neighbours
        // stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.cursor = cursor;
        this.imageUrl = imageUrl;
        this.cardId = cardId;
    }

    @Override
    public int getCount() {
        // A null cursor means a single image given by url, so there is one page; an empty cursor
        // gives zero pages.
        return cursor != null ? cursor.getCount() : 1;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // ImageFullFragment reads the image's row id under "positon".
        if (cursor != null && cursor.moveToPosition(position)) {
            args.putInt("positon", cursor.getInt(cursor.getColumnIndex("_id")));
        }
        // When moveToPosition fails the "positon" key is left out, but url and card id are always
        // set.
        args.putString("image_url", imageUrl);
        args.putString("card_id", cardId);
        ImageFullFragment fragment = new ImageFullFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
