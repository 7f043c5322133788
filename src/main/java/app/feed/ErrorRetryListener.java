/*
 * Each click makes all three view model calls, whichever request had failed, in the order
 * products, categories, cart.
 */
package app.feed;

import android.view.View;

/**
 * The RETRY action of the product list's connection error: the products, categories and cart are
 * asked for again.
 */
class ErrorRetryListener implements View.OnClickListener {
    final OrderListFragment fragment;

    ErrorRetryListener(OrderListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.viewModel.refresh();
        fragment.viewModel.updateCategory();
        fragment.viewModel.updateCart();
    }
}
