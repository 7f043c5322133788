/*
 * Follows each gesture in onTouchEvent. A long press asks the factory for a DragItem; moves then
 * report the row under the finger to it and are consumed, and lifting or cancelling ends the drag.
 * Without a drag, a lift ends a swipe when the gesture had more than two counted touch events and
 * went over a third of the width sideways; the factory then makes a fresh DragItem for the row
 * first touched and removes it. With no factory set, neither happens.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place after a long press, or swiped sideways to
 * remove them. What a drag or swipe does to a row is up to the DragItem the factory makes for it.
 */
public class DragAndSwipeListView extends ListView {
    /** Touch events of the current gesture, counted by DragTouchListener. */
    int touchCount;
    private DragItemFactoryListener factory;
    private DragItem dragItem;
    /**
     * Where the gesture began; the swipe distance and the swiped row are both taken from this
     * point.
     */
    private float downX;
    private float downY;

    public interface DragItemFactoryListener {
        DragItem createDragItem(DragAndSwipeListView dsListView, int position);
    }

    public interface DragItem {
        /** The dragged row is now over position. */
        void moveTo(int position);

        /** The row was swiped away. */
        void remove();
    }

    public DragAndSwipeListView(Context context) {
        this(context, null);
    }

    public DragAndSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new DragTouchListener(this));
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (factory == null) {
                    // Returning false lets the list handle the long press as usual.
                    return false;
                }
                dragItem = factory.createDragItem(DragAndSwipeListView.this, position);
                // Consumed, so no other long-click handling follows the start of a drag.
                return true;
            }
        });
    }

    public void setDragItemFactory(DragItemFactoryListener factory) {
        this.factory = factory;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchCount = 1;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragItem != null) {
                    int position = pointToPosition((int) event.getX(), (int) event.getY());
                    if (position != INVALID_POSITION) {
                        dragItem.moveTo(position);
                    }
                    // Consumed without calling super, even off the rows, so the list doesn't
                    // scroll while a row is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A swipe is a moving gesture that went a third of the width sideways.
                int position = pointToPosition((int) downX, (int) downY);
                // A drag that just ended is never also a swipe, because dragItem is checked before
                // it is cleared below. For example, on a 900 px wide list the finger must lift
                // more than 300 px left or right of where it went down.
                if (dragItem == null && factory != null && touchCount > 2
                        && Math.abs(event.getX() - downX) > getWidth() / 3f && position != INVALID_POSITION) {
                    factory.createDragItem(this, position).remove();
                }
                dragItem = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the drag so it can't carry into the next one.
                dragItem = null;
                break;
        }
        return super.onTouchEvent(event);
    }
}
