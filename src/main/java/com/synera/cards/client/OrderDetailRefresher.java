/*
 * Runnable that calls refresh() on the order detail activity each time it is run.
 */
package com.synera.cards.client;

class OrderDetailRefresher implements Runnable {
    final OrderDetailActivity activity;

    OrderDetailRefresher(OrderDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refresh();
    }
}
