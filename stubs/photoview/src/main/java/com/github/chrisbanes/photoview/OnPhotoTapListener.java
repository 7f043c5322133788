/*
 * Stand-in for PhotoView's OnPhotoTapListener (com.github.chrisbanes.photoview), which is not
 * served to this build.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /**
     * x and y are the tap's position as fractions (0 to 1) of the view's width and height.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
