/*
 * Shows the comments of one card as a list and lets the user post new ones. Comment rows come from
 * CardProvider.COMMENT_FEEDS_URI for the current cardId, leaving out rows whose status is 'D',
 * newest first. onCreateView installs that cursor and a CommentPoster before the superclass builds
 * the view, then wires the send and image buttons. Network refreshes run FeedRefreshTask through
 * executeTask, on view creation when a connection exists and on every pull-to-refresh.
 * notifyDataChanged re-runs the query so the adapter shows the rows those tasks stored.
 */
package app.feed;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.AppUtils;
import app.support.OfflineView;
import app.task.CommentPoster;
import app.task.FeedRefreshTask;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

public class CommentFragment extends CardHomeFragment {
    CommentPoster commentPoster;
    public static final int INITIAL_OFFSET = 0;
    public static final int TASK_ID = 2;

    @Override
    public void notifyDataChanged() {
        Uri commen_uri = CardProvider.COMMENT_FEEDS_URI;        //SELECT FEED BASED ON CARDID
        Cursor cursor = context.getContentResolver().query(commen_uri,
                new String[]{"feed_id","detail","created","image_url"},
                "card_id like ? and status <> 'D'",new String[]{cardId}
                ,"created desc");
        // Re-querying rather than reusing the old cursor is what makes rows written since the last
        // query appear.
        adapter.setCursor(cursor);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshFeeds() {
        // The task reads its parameters from this bundle: the card whose comments are refreshed,
        // plus fixed "from" and "apps" values.
        Bundle b_long = new Bundle();
        b_long.putString("card_id", cardId);
        b_long.putLong("from",0);
        b_long.putInt("apps",1);

        Log.d("mymy checktask","update comment task");
        executeTask(b_long,new FeedRefreshTask(context,listener));

        Bundle b_long2 = new Bundle();
        b_long2.putString("card_id", cardId);
        b_long2.putLong("from",0);
        b_long2.putInt("apps",1);

        Log.d("mymy checktask","update comment task");
        executeTask(b_long2,new FeedRefreshTask(context,listener));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskName("TASK_COMMENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These must be set before super.onCreateView below, because the adapter, buttons and list
        // used after that call come from it.
        setLayoutRes(R.layout.fragment_mcomment);
        setItemLayoutRes(R.layout.item_feeds_comment);

        Uri commen_uri = CardProvider.COMMENT_FEEDS_URI;
        Cursor cursor = context.getContentResolver().query(commen_uri,
                new String[]{"feed_id","detail","created","image_url"},
                "card_id like ? and status <> 'D'",new String[]{cardId}
                ,"created desc");
        swapCursor(cursor);
        // The poster gets the same listener as the refresh tasks and is registered before the view
        // is built.
        commentPoster = new CommentPoster(context,listener);
        setPoster(commentPoster);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        sendButton.setOnClickListener(new SendCommentClickListener(this));
        addImageButton.setOnClickListener(new PickImageClickListener(this));
        adapter.setPlaceholder(null,R.drawable.feed_placeholder);
        recyclerView.setAdapter(adapter);
        final OfflineView offline = new OfflineView(getActivity(), container);
        offline.show();

        // -1 means no network is available
        if(AppUtils.getConnectionType(getActivity()) != -1){
            // Without a connection the list keeps showing the locally stored comments queried
            // above.
            refreshFeeds();
        }
        return view;
    }

    @Override
    public void onRefresh() {
        refreshFeeds();
    }


}
