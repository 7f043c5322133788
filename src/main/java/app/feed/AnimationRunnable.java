/*
 * A Runnable that, when run, hides the success view of the OrderListFragment it was given.
 */
package app.feed;

/**
 * Takes the product list's "added" view away again.
 */
class AnimationRunnable implements Runnable {
    final OrderListFragment fragment;

    AnimationRunnable(OrderListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.hideSuccessView();
    }
}
