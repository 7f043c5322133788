/*
 * Uses the RecyclerView's drawing pass to tell a listener whether the adapter's last item is fully
 * on screen. onDrawOver runs after every draw, so the listener is called on each frame, not only
 * when the state changes. It is not called at all while the list has no children.
 */
package com.synera.cards.client.view;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollEdgeDecoration extends RecyclerView.ItemDecoration {

    ScrollEdgeListener listener;
    public ScrollEdgeDecoration(ScrollEdgeListener listener) {
        this.listener=listener;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int count = parent.getChildCount();
        if (count > 0) {
            View child = parent.getChildAt(count - 1);
            int pos = parent.getChildAdapterPosition(child);
            // Needs an adapter whenever children exist.
            if (pos == parent.getAdapter().getItemCount() - 1) {
                // last item is shown; check whether it is fully visible
                // Both in the list's own coordinates.
                if(child.getBottom()<=parent.getHeight()){
                    listener.onReachEnd();
                }else {
                    listener.onLeaveEnd();
                }
            } else {
                listener.onLeaveEnd();
            }
        }
        super.onDrawOver(c, parent, state);
    }


    public interface ScrollEdgeListener {
        void onReachEnd();
        void onLeaveEnd();
    }
}
