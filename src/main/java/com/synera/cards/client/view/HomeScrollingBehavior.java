/*
 * Slides a LinearLayout child away by its own height while content scrolls forward, and back into
 * place when it scrolls backward, driven by vertical nested scroll events. visible holds the
 * current state, so each change of direction starts one 100 ms animation instead of one per scroll
 * event.
 */
package com.synera.cards.client.view;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class HomeScrollingBehavior extends CoordinatorLayout.Behavior {
    private int headerHeight;
    private boolean visible=true;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        LinearLayout layout = (LinearLayout)child;
        // Read before super lays the child out, so it holds the height from the last completed
        // layout.
        headerHeight = layout.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, View child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        LinearLayout layout = (LinearLayout)child;
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        LinearLayout layout = (LinearLayout)child;
        Log.d("mymy change",dyUnconsumed+";"+dyConsumed);
        // Any positive consumed or unconsumed distance counts as forward scroll; an event where
        // both are zero changes nothing.
        if(dyUnconsumed>0||dyConsumed>0){
            if(visible) {
                visible = false;
                layout.clearAnimation();
                layout.animate().translationY(headerHeight).setDuration(100);
            }
        }else if(dyUnconsumed<0||dyConsumed<0){
            if(!visible) {
                visible = true;
                layout.clearAnimation();
                layout.animate().translationY(0).setDuration(100);
            }
        }
    }
}
