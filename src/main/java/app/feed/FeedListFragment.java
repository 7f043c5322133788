/*
 * Lists posts from all cards, newest first, in the list provided by FeedFragment2, adding each
 * post's card name and a card icon loaded over the network. refreshFeeds queues a FeedLoadTask
 * through executeTask once untilTime is known. queryFeeds returns one cursor and gives
 * feedCallback a second cursor with more columns over the same rows, which is used for binding.
 */
package app.feed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.support.ApiConfig;
import app.support.ImageLoader;
import app.task.FeedLoadTask;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

public class FeedListFragment extends FeedFragment2 {

    public static final int TASK_ID = 1;
    ImageLoader imageLoader;

    public FeedListFragment() {

    }


    @Override
    protected void refreshFeeds() {
        super.refreshFeeds();
        // When untilTime is -1 no load is queued; otherwise posts for cardId from time 0 up to
        // untilTime are requested.
        if (untilTime != -1) {
            Log.d("mymy update task", String.valueOf(untilTime));
            Bundle arguments = new Bundle();

            arguments.putString("card_id", cardId);
            arguments.putLong("from", 0);
            arguments.putLong("to", untilTime);

            Log.d("mymy checktask", "update feed task");
            executeTask(arguments, new FeedLoadTask(context, listener));

        }
    }

    @Override
    protected void bindExtraItem(int position, Cursor cursor, View rootView) {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }

        ImageView icon = rootView.findViewById(R.id.item_feed_icon);
        String cardId = cursor.getString(cursor.getColumnIndex("feeds.card_id"));
        // replace removes every occurrence of OL from the card id, not only a leading one, before
        // the id goes into the icon URL.
        String iconUrl = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/icon";
        TextView titleText = rootView.findViewById(R.id.item_feed_title);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(cursor.getString(cursor.getColumnIndex("card.name")));

        if (iconUrl != null)
            imageLoader.load(iconUrl, icon, ContextCompat.getDrawable(context, R.drawable.ic_profile), 0, 0);

    }

    @Override
    public Cursor queryFeeds() {
        final ContentResolver cr = context.getContentResolver();
        // Both queries use the same filter and order: type post, status other than D, newest
        // first. The cursor returned here has fewer columns than the one given to feedCallback.
        Cursor cursor = cr.query(CardProvider.FEEDS_JOIN_URI, new String[]{"feeds.feed_id", "feeds.detail", "feeds.created"
                , "feeds.image_url", "feeds.type"}, "feeds.type like ? and feeds.status <> 'D'", new String[]{"post"}, "feeds.created desc");

        Cursor feedImageCursor = context.getContentResolver().query(CardProvider.FEEDS_JOIN_URI, new String[]{"feeds.detail"
                , "feeds.image_url", "feeds.feed_id", "feeds.liked", "feeds.commented", "feeds.like_count"
                , "feeds.comment_count", "feeds.link", "feeds.mliked", "feeds.status", "feeds.expired", "feeds.card_id", "card.name"}, "feeds.type like ? and feeds.status <> 'D'", new String[]{"post"}, "feeds.created desc");
        // An existing callback gets the new cursor swapped in instead of being replaced.
        if (feedCallback != null) {
            feedCallback.setCursor(feedImageCursor);
        } else {
            feedCallback = new FeedCallback(feedImageCursor);
        }

        return cursor;
    }

    @Override
    protected void attachAdapter() {
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first load as soon as the view has been created.
        refreshFeeds();
    }
}
