/*
 * When an animation ends, this listener posts an AnimationRunnable for the held OrderListFragment.
 * A Handler on the current thread's looper runs it one second later.
 */
package app.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

class AnimationEndListener extends AnimatorListenerAdapter {
    final OrderListFragment fragment;

    AnimationEndListener(OrderListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        new Handler().
                postDelayed(new AnimationRunnable(this.fragment), 1000);
    }
}
