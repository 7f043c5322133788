/*
 * Counts each touch event a view receives in the list's touchCount, returning false so the event
 * still goes to the view.
 */
package com.synera.cards.client.view;

import android.view.MotionEvent;
import android.view.View;

class DragTouchListener implements View.OnTouchListener {
    final DragAndSwipeListView listView;

    DragTouchListener(DragAndSwipeListView lv) {
        listView = lv;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        listView.touchCount++;
        return false;
    }
}
