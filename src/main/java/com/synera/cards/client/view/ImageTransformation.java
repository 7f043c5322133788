/*
 * Rounds a bitmap's corners with Glide's TransformationUtils, at a radius fixed from the screen
 * density when the object is made. equals, hashCode and updateDiskCacheKey all depend on the class
 * id and the radius, so Glide's memory and disk caches treat two instances with the same radius as
 * one transformation and reuse its output.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Gives a card image the rounded corners of a card (8dp).
 */
public class ImageTransformation extends BitmapTransformation {
    private static final String ID = "com.synera.cards.client.view.ImageTransformation";

    private final int radius;

    public ImageTransformation(Context context) {
        // 8dp in pixels, truncated: density 2.625 gives 21.
        radius = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The radius is the same for any output size.
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageTransformation && ((ImageTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // The radius goes in as one byte, after the id bytes: radius 21 adds the byte 21.
        messageDigest.update((byte) radius);
    }
}
