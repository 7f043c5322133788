/*
 * Retry action of the order-error snackbar: reaches the fragment through its OrderErrorObserver
 * owner and asks the view model to reload the order.
 */
package app.feed;

import android.view.View;

class RetryReloadListener implements View.OnClickListener {
    final OrderDetailFragment.OrderErrorObserver owner;

    RetryReloadListener(OrderDetailFragment.OrderErrorObserver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        OrderDetailFragment fragment = owner.fragment;
        fragment.orderViewModel.reloadOrder(fragment.getContext(), "true");
    }
}
