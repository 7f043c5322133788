package app.feed;

import android.view.View;

class DialogCloseListener implements View.OnClickListener {
    final OnlineCardFragment owner;
    DialogCloseListener(OnlineCardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Clears loading before asking again for the page at nextOffset.
        owner.showReconnect();

        owner.loading = false;
        owner.loadNext(owner.nextOffset, null);
    }
}
