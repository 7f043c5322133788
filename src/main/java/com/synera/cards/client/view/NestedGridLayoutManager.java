/*
 * Keeps RecyclerView auto-measure on for a grid, so a wrap_content list sizes itself by laying out
 * its children instead of taking the parent's height spec.
 */
package com.synera.cards.client.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid inside a scrolling parent: it measures to the height of all its rows.
 */
public class NestedGridLayoutManager extends GridLayoutManager {

    public NestedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
