/*
 * Opens the tapped feed item's image in ImageFullViewActivity, passing the image URL and the
 * owner's card id, with the slide transition used elsewhere in the feed.
 */
package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.synera.cards.client.ImageFullViewActivity;
import com.synera.cards.shwepalin.R;

class FeedItemClickListener implements AdapterView.OnItemClickListener {
    final FeedFragment owner;

    FeedItemClickListener(FeedFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String url = owner.adapter.getImageUrl(position);
        // Items without an image URL ignore the tap. The later cast of context to Activity holds
        // because FeedFragment sets context from getActivity().
        if (url != null) {
            Intent i = new Intent(owner.context, ImageFullViewActivity.class);
            Bundle b = new Bundle();
            b.putString("cardurl", url);
            b.putString("cardid",owner.cardId);
            i.putExtras(b);
            owner.startActivity(i);
            ((Activity) owner.context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            }
    }
}
