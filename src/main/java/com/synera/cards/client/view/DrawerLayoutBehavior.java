/*
 * Places the child below an AppBarLayout through the base scrolling behavior, then moves the
 * child's create bar vertically in step with the app bar's y. The bar's translation starts at
 * minus its own height and grows by three bar heights as the app bar's y falls by one app bar
 * height.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.synera.cards.shwepalin.R;

public class DrawerLayoutBehavior extends AppBarLayout.ScrollingViewBehavior {

    public DrawerLayoutBehavior(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        if (dependency instanceof AppBarLayout) {
            View createbar = child.findViewById(R.id.create_bar);
            int dh = ViewCompat.getMeasuredHeightAndState(dependency);
            float dy_o= ViewCompat.getY(dependency);
            if(createbar !=null) {
                int ch = ViewCompat.getMeasuredHeightAndState(createbar);
                float cy_o = ViewCompat.getY(createbar);
                // Example: app bar height 200, bar height 50 and app bar y -100 give 100/200*150 -
                // 50 = 25.
                ViewCompat.setTranslationY(createbar, -dy_o/dh*ch*3-ch);
            }
        }

        // Returning true tells the CoordinatorLayout that the child's position changed.
        return true;
    }
}
