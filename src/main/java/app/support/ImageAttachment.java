/*
 * Wraps an image's uri and decodes the file at the uri's path as a full bitmap. A static helper
 * makes square thumbnails from a file path.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

/**
 * An image attached to a message, by its uri. toString gives back the uri, so the attachment can
 * be kept in saved state and rebuilt from it.
 */
public class ImageAttachment {
    private final Context context;
    private final Uri uri;

    public ImageAttachment(Context context, String uriString) {
        this.context = context;
        this.uri = Uri.parse(uriString);
    }

    /**
     * A square thumbnail of the image file at path, size pixels wide.
     */
    public static Bitmap createThumbnail(String path, int size) {
        // extractThumbnail center-crops the decoded image to size by size, e.g. a 1200×800 image
        // at size 200 gives its middle 800×800 scaled to 200×200.
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), size, size);
    }

    public Bitmap getBitmap() {
        return BitmapFactory.decodeFile(getPath());
    }

    public String getUri() {
        return uri.toString();
    }

    /**
     * The local file path of the image.
     */
    public String getPath() {
        return uri.getPath();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
