package app.feed;

import android.view.View;

/**
 * On a snackbar RETRY click, asks the fragment's shared view model, reached through the error
 * observer, to update the cart.
 */
class RetryClickListener implements View.OnClickListener {
    final CheckoutFragment.ErrorObserver observer;

    RetryClickListener(CheckoutFragment.ErrorObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onClick(View v) {
        this.observer.fragment.viewModel.updateCart();
    }
}
