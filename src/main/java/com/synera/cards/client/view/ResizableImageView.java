/*
 * An image view whose measured height is recomputed from its drawable's aspect ratio on every
 * measure pass.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Fills its width and takes the height the image's aspect ratio gives.
 */
public class ResizableImageView extends AppCompatImageView {

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // An intrinsic width of 0 or less, or no drawable at all, falls back to the normal
        // measure; this also keeps the division below from dividing by zero.
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a width of 300 and a 400x200 image give 300*200/400 = 150. Multiplying
            // first keeps integer precision, and the height spec is ignored.
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
