/*
 * Moves a LinearLayout child down in proportion to how far an AppBarLayout has moved up. The child
 * has moved by its full height when the app bar's y reaches minus the app bar's height.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class ScrollingBehavior extends CoordinatorLayout.Behavior {
    public ScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        LinearLayout layout = (LinearLayout)child;
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        LinearLayout layout = (LinearLayout)child;
        if (dependency instanceof AppBarLayout) {
            int dh = dependency.getMeasuredHeightAndState();
            int ch = child.getMeasuredHeightAndState();
            float dy_o= dependency.getY();
            float cy_o= child.getY();
            // Example: app bar height 200, child height 60 and app bar y -100 give a translation
            // of 100/200*60 = 30.
            ViewCompat.setTranslationY(child, -dy_o/dh*ch);
        }
        return true;
    }
}
