/*
 * Draws the image inside a rounded rectangle with 8 dp corners, over a white square background and
 * under a 2 dp light gray border. The bounds and clip path are built on the first draw from the
 * size at that time and are not rebuilt later.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RoundedImageView extends androidx.appcompat.widget.AppCompatImageView {
    private Path clipPath;
    private RectF bounds;
    private float cornerRadius;
    private float strokeWidth;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShape();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initShape();
    }

    private void initShape(){
        clipPath = new Path();
        // Density converts dp to pixels: at density 2 the radius is 16 px and the stroke 4 px.
        cornerRadius = 8 * getResources().getDisplayMetrics().density;
        strokeWidth = 2 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint=new Paint();
        if(bounds==null) {
            bounds= new RectF(0f, 0f, getWidth(), getHeight());
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius,
                    Path.Direction.CW);
        }
        paint.setColor(Color.WHITE);
        // Drawn before the clip, so the corners outside the rounded path show white.
        canvas.drawRect(bounds,paint);

        canvas.clipPath(clipPath);
        super.onDraw(canvas);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.parseColor("#eeeeee"));
        // The clip is still in effect, so only the inner half of the stroke, which is centered on
        // the path, is drawn.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
}
