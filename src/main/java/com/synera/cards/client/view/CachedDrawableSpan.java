package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CachedDrawableSpan extends ImageSpan {
    /**
     * Only -12 selects the centered drawing in draw. Any other value uses ImageSpan's own
     * alignment.
     */
    private int alignment;
    /** Create the ImageSpan using resolved integer resource.
     */
    public CachedDrawableSpan(Context context, @DrawableRes int resourceId, int vertAlignment) {
        super(context, resourceId);
        this.alignment = vertAlignment;
    }

    private WeakReference<Drawable> drawableRef;

    /**
     * Resolves the drawable by reusing the cached drawable or loading it again. The
     * cache is held weakly, so it is dropped when the drawable is not
     * used elsewhere in the app.
     */
    private Drawable resolveDrawable() {

        Drawable d = null;
        if (drawableRef != null) {
            d = drawableRef.get(); // might return null if GC has happened
        }

        if (d == null) {
            // The loaded drawable is cached only weakly, so it may be loaded again later.
            d = getDrawable(); // get drawable and cache it
            drawableRef = new WeakReference<>(d);
        }

        return d;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if(alignment==-12) {
            Drawable d = resolveDrawable();
            canvas.save();
            // With top 0, bottom 40 and intrinsic height 24, the drawable starts at y 8, centered
            // in the line.
            int translateY = (top+bottom)/2 - d.getIntrinsicHeight()/2;
            canvas.translate(x, (float)translateY);
            d.draw(canvas);
            canvas.restore();
        }else
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is the right edge of the drawable bounds.
        Rect rect = resolveDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt pfm=paint.getFontMetricsInt();
            // The paint's own metrics are copied, so the image does not change the line height.
            fm.ascent=pfm.ascent;
            fm.descent=pfm.descent;
            fm.top=pfm.top;
            fm.bottom=pfm.bottom;
        }
        return rect.right;
    }
}
