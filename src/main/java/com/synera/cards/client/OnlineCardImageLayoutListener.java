/*
 * After layout, moves the card image by half the gap between its width and height: left on X, and
 * down on Y plus 24dp.
 */
package com.synera.cards.client;

import android.view.ViewTreeObserver;

class OnlineCardImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final OnlineCardImageActivity activity;

    OnlineCardImageLayoutListener(OnlineCardImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        int w = activity.imageView.getWidth();
        int h = activity.imageView.getHeight();
        // 24dp converted to pixels
        int style_h = (int)(activity.getResources().getDisplayMetrics().density * 24 + 0.5f);

        // For example, a 600x400 px view at density 2 moves 100 px left and 100 + 48 = 148 px
        // down; a square view only moves down by the 24dp offset.
        activity.imageView.setTranslationX(-1*(w-h)*0.5f);
        activity.imageView.setTranslationY((w-h)*0.5f+style_h);

    }
}
