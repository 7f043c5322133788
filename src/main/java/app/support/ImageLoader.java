/*
 * Thin wrapper over Glide. Each factory call builds a new loader around the given context, and
 * every load starts a Glide request tied to that context. Nothing is cached in this class.
 */
package app.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * Loads images into views through Glide.
 */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader getInstance(Context context) {
        return new ImageLoader(context);
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public RequestBuilder<Drawable> load(String url) {
        return Glide.with(context).load(url);
    }

    /**
     * Loads url into view, showing placeholder until it arrives; a width and height of 0 keep the
     * image's own size.
     */
    public void load(String url, ImageView view, Drawable placeholder, int width, int height) {
        // The same drawable shows while loading and on failure. The size is forced only when both
        // sides are positive, so 300×0 keeps the image's own size.
        RequestBuilder<Drawable> request = load(url).placeholder(placeholder).error(placeholder);
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        request.into(view);
    }
}
