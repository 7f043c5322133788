/*
 * A View that draws a set of Graphic objects on each onDraw pass. Each Graphic supplies its own
 * draw(canvas). The set is read under a private lock, so any code that changes it must hold the
 * same lock.
 */
package com.synera.cards.client.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View 
{
    private final Object lock = new Object();
    private Set<T> graphics = new HashSet<>();

    public GraphicOverlay(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        synchronized(this.lock) {
            Set set = this.graphics;

            Graphic graphic;
            // The loop body assigns the next element and the update clause then draws it, so each
            // graphic is drawn exactly once. Because the set is a HashSet, the drawing order is
            // unspecified.
            for(Iterator iterator = set.iterator(); iterator.hasNext(); graphic.draw(canvas)) {
                graphic = (Graphic)iterator.next();
            }

        }
    }

    public abstract static class Graphic 
    {
        public abstract void draw(Canvas canvas);
    }
}
