/*
 * Click handler for retrying the online card list: it shows the footer loading view, then calls
 * loadNext for the page at nextOffset.
 */
package app.feed;

import android.view.View;

class OnlineCardRetryClickListener implements View.OnClickListener {
    final OnlineCardFragment owner;
    OnlineCardRetryClickListener(OnlineCardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Clears loading before asking again for the page at nextOffset.
        owner.showFooterLoading();

        owner.loading = false;
        owner.loadNext(owner.nextOffset, null);
    }
}
