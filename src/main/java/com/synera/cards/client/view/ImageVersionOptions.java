/*
 * Every instance gets its signature in the constructor, so create only wraps new and adds nothing.
 */
package com.synera.cards.client.view;

import android.content.Context;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Glide options that tie cached images to the "image_version" of the remote config, so a new
 * version loads the images again.
 */
public class ImageVersionOptions extends RequestOptions {

    public ImageVersionOptions(Context context) {
        // Only the version number varies here; the value is read once, when the options are built,
        // so a later config change needs new options.
        signature(new MediaStoreSignature("image", FirebaseRemoteConfig.getInstance().getLong("image_version"), 0));
    }

    public static ImageVersionOptions create(Context context) {
        return new ImageVersionOptions(context);
    }
}
