/*
 * A vertical RecyclerView that swaps itself with an empty view when its adapter has no items. It
 * also passes item click and long-click listeners to adapters that accept them. dataObserver
 * follows the current adapter, because setAdapter moves it, and it calls updateEmptyView on
 * changes, insertions and removals. Listeners are stored here, so they reach the adapter whether
 * they are set before or after setAdapter.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

public class MyRecyclerView extends RecyclerView {
    private View emptyView;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private View.OnClickListener coverClickListener;
    /**
     * Moves and range changes keep the item count, so these three callbacks cover each change in
     * count.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    /**
     * Does nothing until both an empty view and an adapter are set. With zero items the list
     * becomes GONE, taking no layout space, and the empty view shows; otherwise the reverse.
     */
    void updateEmptyView() {
        if (emptyView != null && getAdapter() != null) {
            if (getAdapter().getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                this.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                this.setVisibility(View.VISIBLE);
            }

        }
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout manager is a fixed vertical LinearLayoutManager. Change animations are turned
        // off, so notifyItemChanged updates a row in place without a cross-fade.
        this.setLayoutManager(new LinearLayoutManager(context));
        ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator)
                    .setSupportsChangeAnimations(false);
        }
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLayoutManager(new LinearLayoutManager(context));
        ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator)
                    .setSupportsChangeAnimations(false);
        }
    }

    /**
     * Ignores the listener; no click handling is set up for the empty view.
     */
    public void setEmptyClickListener(View.OnClickListener listener){
    }
    /**
     * Kept for the list's cover image; this list shows no cover itself.
     */
    public void setCoverClickListener(View.OnClickListener listener) {
        this.coverClickListener = listener;
    }
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * A null listener is stored but not passed on, so the adapter keeps the listener it had.
     * Adapters that do not implement ItemClickAdapter are skipped through the caught
     * ClassCastException.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        if (getAdapter() != null && onItemClickListener != null) {
            try {
                ((ItemClickAdapter) getAdapter()).setItemClickListener(this.onItemClickListener);
            } catch (ClassCastException e) {
            }
        }
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
        // Unlike item clicks, this also passes null on, clearing the adapter's long-click
        // listener.
        if (getAdapter() != null) {
            try {
                ((ItemLongClickAdapter) getAdapter()).setItemLongClickListener(this.onItemLongClickListener);
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The observer moves from the old adapter to the new one, so updates from a replaced
        // adapter no longer toggle the empty view.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        if (onItemClickListener != null && adapter != null) {
            try {
                ((ItemClickAdapter) adapter).setItemClickListener(this.onItemClickListener);
            } catch (ClassCastException e) {
            }
        }
        if (onItemLongClickListener != null && adapter != null) {
            try {
                ((ItemLongClickAdapter) adapter).setItemLongClickListener(this.onItemLongClickListener);
            } catch (ClassCastException e) {
            }
        }
        // With a null adapter the views stay as they are, since updateEmptyView needs an adapter.
        updateEmptyView();
    }

    public interface ItemClickAdapter {
        void setItemClickListener(AdapterView.OnItemClickListener listener);

    }
    public interface ItemLongClickAdapter {
        void setItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener);

    }
}
