/*
 * A RecyclerView whose flings start at twice the requested velocity.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothRecyclerView extends RecyclerView {

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean fling(int velocityX, int velocityY) {
        // 1500 px/s becomes 3000; RecyclerView still caps the value at its maximum fling velocity.
        return super.fling(velocityX * 2, velocityY * 2);
    }

}
