/*
 * Tracks a two-finger twist. Each move measures how the direction from the first pointer to the
 * second has turned since the previous move, and passes that delta in degrees to
 * LongRouteActivity.applyRotation. A down event resets the angle and marks a first move. An up
 * event clears the matching pointer slot, which stops the computation until it is set again.
 */
package com.synera.cards.client;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

public class RotationGestureDetector {
    private RotationListener listener;
    private boolean firstMove;
    /**
     * Hold the results of findPointerIndex, used directly as indexes for getX and getY; -1 means
     * that slot is clear.
     */
    private int primaryPointerId;
    private int secondaryPointerId;

    private float rotation;
    /**
     * Positions from the previous event, used as the reference for the next angle.
     */
    private float startX, startY, pivotX, pivotY;

    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
        primaryPointerId = -1;
        secondaryPointerId = -1;
    }

    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float nextX, nextY, previousX, previousY, pivotX, pivotY;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.pivotX = event.getX();
                this.pivotY = event.getY();
                primaryPointerId = event.findPointerIndex(event.getPointerId(0));

                rotation = 0;
                firstMove = true;
                break;
            case MotionEvent.ACTION_UP:
                primaryPointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.startX = event.getX();
                this.startY = event.getY();
                this.secondaryPointerId = event.findPointerIndex(event
                        .getPointerId(event.getActionIndex()));

                rotation = 0;
                firstMove = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (primaryPointerId != -1 && secondaryPointerId != -1
                        && event.getPointerCount() > secondaryPointerId) {
                    pivotX = event.getX(primaryPointerId);
                    pivotY = event.getY(primaryPointerId);

                    nextX = event.getX(secondaryPointerId);
                    nextY = event.getY(secondaryPointerId);

                    // A first move only records positions; rotation stays 0, but it is still
                    // passed on below.
                    if (firstMove) {
                        rotation = 0;
                        // Starting rotation uninitialized, wait till having a full set of points to calculate
                        firstMove = false;
                    } else {
                        previousX = this.startX;
                        previousY = this.startY;

                        float previousDiffX = previousX - this.pivotX;
                        float previousDiffY = previousY
                                - this.pivotY;
                        float nextDiffX = nextX - pivotX;
                        float nextDiffY = nextY - pivotY;
                        float angle = (float) Math.atan2(previousDiffY, previousDiffX);
                        angle = (float) Math.toDegrees(angle);
                        float angle2 = (float) Math.atan2(nextDiffY, nextDiffX);
                        angle2 = (float) Math.toDegrees(angle2);

                        // atan2 gives degrees in -180..180, so the difference spans -360..360 and
                        // one wrap is enough; for example, 170 then -170 gives -340, wrapped to
                        // 20.
                        rotation = ((angle2 % 360) - (angle % 360));
                        if (rotation < -180f) {
                            rotation = rotation + 360f;
                        } else if (rotation > 180f) {
                            rotation = rotation - 360f;
                        }
                    }

                    // The listener must be a LongRouteActivity.RotationHandler; the cast fails for
                    // any other type.
                    if (listener != null) {
                        LongRouteActivity.RotationHandler handler = (LongRouteActivity.RotationHandler) listener;
                        LongRouteActivity tryActivity = handler.activity;
                        LongRouteActivity.applyRotation(tryActivity, rotation, tryActivity.firstLayer, handler.activity.secondLayer);
                    }

                    // Saving the current positions makes the next angle relative to this move, so
                    // each call applies an increment, not a total.
                    this.startX = nextX;
                    this.startY = nextY;
                    this.pivotX = pivotX;
                    this.pivotY = pivotY;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                secondaryPointerId = -1;
                break;
        }
        // Every event is reported as handled.
        return true;
    }

    public interface RotationListener {

    }

    public static class DefaultRotationListener implements RotationListener {

    }
}
