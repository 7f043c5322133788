/*
 * Lets a WebView take part in nested scrolling, so a coordinating parent can consume vertical
 * drags before and after the page scrolls. onTouchEvent gives each event to WebView first, then
 * works on a shifted copy. On that copy it starts the nested scroll on down, offers each move to
 * the parent in two steps, and stops on up or cancel. All the NestedScrollingChild methods go to
 * one NestedScrollingChildHelper.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class MyWebView extends WebView implements NestedScrollingChild {
	/**
	 * Output arrays reused across move events; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
	private NestedScrollingChildHelper nestedHelper=new NestedScrollingChildHelper(this);;
	/**
	 * Sum of the view's window moves since the last down. Each copy is offset by it so its
	 * position still lines up after the view has moved.
	 */
	private int totalOffsetY;
	private int lastTouchY;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
		// The helper's start and dispatch calls do nothing unless nested scrolling is enabled.
		this.setNestedScrollingEnabled(true);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		this.setNestedScrollingEnabled(true);
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// WebView sees the original event first. The copy is then shifted by what the parent has
		// taken. scrolledY is what the page itself scrolled for this event.
		int scrollYBefore = getScrollY();
		boolean result = super.onTouchEvent(event);
		int scrolledY = getScrollY() - scrollYBefore;
        MotionEvent motionEvent= MotionEvent.obtain(event);
        final int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            totalOffsetY = 0;
        }
        final int currentY = (int) motionEvent.getY();
        motionEvent.offsetLocation(0, totalOffsetY);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = currentY;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				break;

			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up: a last y of 300 and a current y of 280 give
				// 20. If the parent takes 15, 5 is left, and a page scroll of 3 is then sent as 3
				// consumed and 2 unconsumed.
				int deltaY = lastTouchY - currentY;
				// By argument position, scrollConsumed receives the parent's consumed distance and
				// scrollOffset receives the view's move in the window.
				if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
					deltaY -= this.scrollConsumed[1];
					// The view itself moved by scrollOffset[1], so the stored y is shifted to
					// match the finger's new place relative to it.
					this.lastTouchY = currentY - this.scrollOffset[1];
					motionEvent.offsetLocation(0, -this.scrollOffset[1]);
					this.totalOffsetY += this.scrollOffset[1];
				}
				// The page's own scroll is reported as consumed and the rest of deltaY is offered to
				// the parent; scrollOffset is refilled with the window move.
				if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, this.scrollOffset)) {
					motionEvent.offsetLocation(0, this.scrollOffset[1]);
					this.totalOffsetY += this.scrollOffset[1];
					this.lastTouchY -= this.scrollOffset[1];
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The shifted copy goes to WebView a second time, and its result replaces the
				// first one.
				result = super.onTouchEvent(motionEvent);
				stopNestedScroll();
				break;
			default:
				// Other actions, such as extra pointers going down or up, return false whatever
				// WebView returned.
				return false;
		}
		return result;
	}

    @Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		nestedHelper.stopNestedScroll();
	}
}
