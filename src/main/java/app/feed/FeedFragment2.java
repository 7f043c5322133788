/*
 * Shows the feed for one card in a RecyclerView and turns taps on its rows into other screens,
 * likes, comments and shares. queryFeeds reads rows from CardProvider. For ids starting with "OL"
 * it returns one cursor for the adapter and keeps a second, wider cursor in feedCursor, which
 * FeedCallback and its click listeners read by the same row index. For other ids it returns
 * comment feeds and gives the callback no cursor. onCreateView sets up the adapter's per-type
 * layouts and the tap dispatch, while refreshFeeds either asks the account sync adapter for a sync
 * or runs FeedRefreshTask.
 */
package app.feed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.ImageFullViewActivity;
import com.synera.cards.client.MApplication;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.PhotoFullActivity;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.GridSpacingDecoration;
import com.synera.cards.client.view.LoadmoreTextView;
import com.synera.cards.client.view.ResizableImageView;
import com.synera.cards.shwepalin.R;

import app.adapter.FeedAdapter;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

import app.task.FeedRefreshTask;
import app.task.FeedSyncTask;

/**
 * Registers itself as an item touch listener in attachAdapter. Its touch callbacks only log and
 * never intercept, so taps still reach the item click listener set in onCreateView.
 */
public class FeedFragment2 extends FeedFragment implements
        RecyclerView.OnItemTouchListener {

    /**
     * Created by the first queryFeeds call and reused afterwards. Later queries swap its cursor
     * instead of replacing the object, so the like, comment and share listeners already attached
     * to rows keep working.
     */
    protected FeedCallback feedCallback;

    // Grayscale matrix for expired cards and coupons
    float[] grayMatrix = new float[]{
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0, 0, 0, 1, 0
    };
    /**
     * With this matrix, red, green and blue each become 0.3R + 0.3G + 0.33B and alpha is kept. For
     * example, a pure red pixel of 255 turns into a grey of about 77 on all three channels. The
     * filter is applied to an expired card cover and to used or expired coupon images.
     */
    private ColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
    /**
     * Read from remote config on each onCreateView and sent as the "location" parameter of every
     * analytics event this class logs, so events can be split by the flag's value.
     */
    private boolean shareColorEnabled=false;
    /**
     * Stores the row index used to move the shared cursor, and the view that shows the like count,
     * so a like click can change the shown number without rebinding the row.
     */
    class LikeTag { // a tag for like button
        int position;
        TextView		likeCountView;
    };
    /**
     * Caches a post row's views under the row tag keyed by R.id.feed_like_button. Recycled rows
     * then skip the findViewById lookups and the share icon setup done on first bind.
     */
    class FeedViewHolder
    {
        Button likeButton;
        Button commentButton;
        ImageButton shareButton;
        TextView likeCountView;
        TextView commentCountView;
        LoadmoreTextView detailView;
        ImageView imageView;
    }
    /**
     * Wider cursor that holds like, comment, link, status and expiry columns for "OL" cards.
     * queryFeeds closes the previous cursor only after the callback has been pointed at the new
     * one.
     */
    Cursor feedCursor;
    /**
     * Set in onCreateView. attachAdapter does nothing while this is still null.
     */
    View coverView;
    public static final int ZERO_INDEX;

    static {
        ZERO_INDEX = 0;
    }

    /**
     * A count of zero or less clears the text, so nothing like "0 likes" is shown. A positive
     * count picks the plural form from R.plurals.like and also makes the view visible, which
     * setCommentCount does not do.
     */
    static void setLikeCount(FeedFragment2 fragment, TextView view, int count)
    {
        Log.d("mymy setlike", count + ";");
        if (count <= 0) {
            view.setText("");
        } else {
            view.setText(fragment.getResources().getQuantityString(R.plurals.like, count, new Object[] { Integer.valueOf(count) }));
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the same rule as setLikeCount, using R.plurals.comment, but leaves the view's
     * visibility as it is.
     */
    static void setCommentCount(FeedFragment2 fragment, TextView view, int count)
    {
        Log.d("mymy setlike", count + ";");
        if (count <= 0) {
            view.setText("");
        } else {
            view.setText(fragment.getResources().getQuantityString(R.plurals.comment, count, new Object[] { Integer.valueOf(count) }));
        }
    }

    /**
     * Re-queries and hands the new cursor to both the adapter and the parent's swapCursor, then
     * broadcasts DATA_UPDATED so other screens can reload. If the query returns null or there is
     * no adapter yet, nothing changes and no broadcast is sent.
     */
    @Override
    public void notifyDataChanged() {
        Cursor c=queryFeeds();
        if ((c!=null)&&(adapter != null)) {
            adapter.changeCursor(c);
            swapCursor(c);
            AppUtils.broadcastAction(context, "com.synera.cards.client.DATA_UPDATED");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Two paths depending on untilTime. When it is -1, the loading indicator is stopped and, if
     * sync is enabled, a sync is requested through the platform sync framework. Otherwise
     * FeedRefreshTask fetches feeds from 0 up to untilTime. onRefresh sets untilTime to 0, so a
     * pull-to-refresh always takes the task path.
     */
    @Override
    protected void refreshFeeds() {
        Log.d("mymy update task", untilTime+";");

        // A connection type of -1 means no network. The method then returns before the loading
        // indicator is changed.
        if (AppUtils.getConnectionType(getActivity()) == -1) {
            return;
        }
        if (untilTime == -1) {
            setLoading(false);

			if (AppUtils.isSyncEnabled(getContext())) {
				AccountManager am 	= AccountManager.get(context);
				// Only the first account of the app's account type is synced. With no such
				// account, no sync is requested at all.
				Account[] accounts	= am.getAccountsByType(context.getResources().getString(R.string.account_type));
				if (accounts.length > 0) {
					// Run feed sync in the sync adapter
					Bundle extras = new Bundle();
					// Expedited and manual extras ask the sync framework to run now instead of
					// waiting for its own schedule.
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					ContentResolver.requestSync(
							accounts[0],
							context.getResources().getString(R.string.account_authority),
							extras
					);
				}
			}
        } else {
            setLoading(true);
            super.refreshFeeds();

			Log.d("mymy update task", String.valueOf(untilTime));

			// Bundle keys read by FeedRefreshTask. "from" is always 0 and "to" is the current
			// untilTime.
			Bundle params = new Bundle();
			params.putString("card_id", cardId);
			params.putLong("from", 0);
			params.putLong("to", untilTime);
			params.putInt("apps", 0);
			Log.d("mymy checktask", "update feed task0");
			executeTask(params, new FeedRefreshTask(context, listener));
        }
    }

    /**
     * Returns the cursor the adapter displays, and as a side effect refreshes feedCursor and
     * feedCallback. For "OL" cards both queries use the same selection and the "pin asc" order, so
     * index n in one matches index n in the other. Every click branch in onCreateView relies on
     * that match. Rows with status 'D' are excluded in both branches.
     */
    public Cursor queryFeeds() {
        Cursor crs;
        if (cardId.startsWith("OL")) {
            crs =context.getContentResolver().query(CardProvider.FEEDS_URI,
					new String[]{
							"feed_id",
							"detail",
							"created",
							"image_url",
							"type",
					},
                    "card_id like ? and status <> 'D'",
                    new String[]{cardId},
                    "pin asc");
            // The old cursor is saved first so it can be closed only after feedCallback has been
            // moved to the new one.
            Cursor oldFeedCursor = feedCursor;
            feedCursor =context.getContentResolver().query(CardProvider.FEEDS_URI,
					new String[]{
							"detail",
							"image_url",
							"feed_id",
							"liked",
							"commented",
							"like_count",
							"comment_count",
							"link",
							"mliked",
							"status",
							"expired",
							"card_id",
							"source_id"
					},
                    "card_id like ? and status <> 'D'",
                    new String[]{cardId},
                    "pin asc");
            // Updates the existing callback in place when there is one. Creating a new one would
            // leave rows holding listeners that point at a closed cursor.
            if (feedCallback != null)
                feedCallback.setCursor(feedCursor);
            else
                feedCallback = new FeedCallback(feedCursor);
            // Closing last means no listener ever holds a closed cursor, even briefly, during this
            // update.
            if (oldFeedCursor != null) oldFeedCursor.close();
        } else {
            crs=context.getContentResolver().query(CardProvider.COMMENT_FEEDS_URI,
					new String[]{
							"feed_id",
							"detail",
							"created",
							"image_url",
							"type",
					},
                    "card_id like ? and status <> 'D'",
                    new String[]{cardId},
                    "created desc");
            // Comment feeds have no wide cursor. The callback's null cursor makes bindView skip
            // the card-name and post binding, and makes the point, credits, shop_buy and post tap
            // branches do nothing.
            if (feedCallback != null)
                feedCallback.setCursor(null);
            else
                feedCallback = new FeedCallback(null);
        }

        return crs;
    }

    /**
     * Overridden with an empty body, so whatever the parent would set up here does not run for
     * this fragment.
     */
    @Override
    protected void initLongClickListener() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 102 is the shop purchase screen started from a shop_buy tap. A result code of 2
		// from it opens checkout for this card, which is itself started for result 3478. Every
		// result is still passed to the parent.
		if ((requestCode == 102) && (resultCode == 2)) {
			Intent intent = new Intent(getContext(), CheckoutActivity.class);
			intent.putExtra("cardid", cardId);
			intent.putExtra("cardname", callback.getCardTitle());
			startActivityForResult(intent, 3478);
		}

		super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty hook, called at the end of binding each post row with the cursor already on that row.
     */
    protected void bindExtraItem(int pos, Cursor cursor, View row) {
    }

    /**
     * Attaches only after coverView exists. onCreateView inflates coverView before calling this,
     * so the adapter and touch listener are attached once from there.
     */
    protected void attachAdapter() {
        if (coverView != null) {
			recyclerView.addOnItemTouchListener(this);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Re-queries and swaps the adapter's cursor. Unlike notifyDataChanged, it sends no broadcast
     * and skips the null check on the new cursor.
     */
    public void refreshAdapter() {
        if (adapter != null)
            adapter.swapCursor(queryFeeds());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Names the task slot this fragment uses when it runs tasks through executeTask.
        setTaskName("TASK_FEED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads the remote config flag on every view creation. Whatever value the config holds at
        // that moment decides the flag for this view's lifetime.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (mFirebaseRemoteConfig.getBoolean("share_color")) {
            shareColorEnabled = true;
            Log.d("myremote", "true");
        } else {
            shareColorEnabled = false;
            Log.d("myremote", "false");
        }
        // Records the flag as a user property so the analytics events logged by the click
        // listeners can be grouped by it.
        MApplication.analytics.setUserProperty("share_color", String.valueOf(shareColorEnabled));
        // Runs the query before the parent builds the view, so feedCallback already exists when it
        // is handed to the adapter further down.
        swapCursor(queryFeeds());

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter.setPlaceholder(callback.getIconUrl(), R.drawable.ic_card_placeholder);

        coverView = inflater.inflate(R.layout.cover_image, null);

        // Expiry dates are compared in seconds, so the current time is divided from milliseconds
        // to seconds to match.
        long curTime = System.currentTimeMillis() / 1000;
        long endTime = 0;

        if (cardId.startsWith("OL") ) {
            Cursor cursor = getActivity().getContentResolver().query(CardProvider.CARDS_URI,
                    new String[]{"expire_date"}, "card_id LIKE ?",
                    new String[]{cardId}, "card_id asc limit 1");
            // If no card row is found, endTime stays 0, which counts as never expiring.
            if (cursor.moveToNext()) {
                endTime = cursor.getLong(0);
            }
        }
        // Only "OL" cards can expire. For example, endTime 1000 with curTime 2000 is expired,
        // while endTime 0 never is. An expired card shows a grey cover with no click listener, and
        // any other card gets a tappable cover.
        boolean isExpire=cardId.startsWith("OL")&& endTime > 0&&endTime<curTime;
        if(!isExpire) {
            recyclerView.setCoverClickListener(new CoverClickListener());
        }
        else {

            ResizableImageView cardImage = coverView.findViewById(R.id.card_cover);
            cardImage.setColorFilter(grayFilter);
        }

        // These three arrays are matched by index, so they must keep the same length and order.
        // For example, index 3 is "comment", with flag false and layout item_feeds_comment, and
        // index 1 is "post", with flag true and layout item_message.
        adapter.setContentTypes(
                new String[] {
						"coupon",
						"post",
						"message",
                        "comment",
                        "credits",
                        "point",
                        "shop",
                        "shop_buy"
                }
        );
        adapter.setTypeFlags(
                new Boolean[] { false, true,true, false, false, false,false,false }
        );
        adapter.setTypeLayouts(
                new Integer[] {
						R.layout.item_coupons,
						R.layout.item_message,
                        R.layout.item_feeds,
                        R.layout.item_feeds_comment,
                        R.layout.item_feeds,
                        R.layout.item_feeds,
                        R.layout.item_feeds,
                        R.layout.item_feeds,
                }
        );

        // The callback binds rows of every type and holds the listeners for like, comment and
        // share buttons.
        adapter.setCallback(feedCallback);
		    attachAdapter();

        Context context = getContext();
        int columnCount =1;

		int spacing=10;
        // A single column with 10 units of spacing. The last argument is passed as true.
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(context, columnCount, spacing, true);
		    recyclerView.addItemDecoration(itemDecoration);


        // Sends each tap by the row's content type. Most branches read the callback cursor at the
        // same index, which works only because queryFeeds keeps adapter rows and cursor rows in
        // the same order.
        recyclerView.setOnItemClickListener( new AdapterView.OnItemClickListener()

                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, final int index, final long rid) {
                                String itemType = FeedFragment2.this.adapter.getContentType(index);
                                if (itemType.contentEquals("coupon")) {
                                    String msgId = (String) FeedFragment2.this.adapter.getItem(index);
                                    // The adapter's item for a coupon is a fallback id. When the
                                    // wide cursor has rows, the row's source_id is used instead as
                                    // the detail id.
                                    if(feedCursor != null&&feedCursor.getCount() > 0){
                                        feedCursor.moveToPosition(index);
                                        msgId=feedCursor.getString(feedCursor.getColumnIndex("source_id"));
                                    }
										Intent intent = new Intent(FeedFragment2.this.getContext(), WebActivity.class);
										intent.putExtra("extra.view", 2);
										intent.putExtra("extra.detail_id", msgId);
										intent.putExtra("extra.id", cardId);
										// If a WebActivity already exists, it is told to load the
										// new page before the intent is sent, so the screen
										// brought forward shows this item and not the previous
										// one.
										WebActivity webActivity = WebActivity.instance;
										if (webActivity != null) {
                                            webActivity.loadCard(cardId, msgId, 2);
                                        }
										startActivity(intent);

                                } else {

                                    // A point row opens view 4 for the row's own card, with the
                                    // "OL" prefix removed. For example, "OL42" becomes "42".
                                    if(itemType.contentEquals("point"))
                                    {
                                        Cursor crs= feedCallback.getCursor();
                                        if (crs != null) {
                                            crs.moveToPosition(index);
                                            Intent intent = new Intent(FeedFragment2.this.getContext(), WebActivity.class);
                                            int cardIndex = crs.getColumnIndex("card_id");
                                            String tcardId= crs.getString(cardIndex);
                                            tcardId=tcardId.replace("OL","");

                                            intent.putExtra("extra.view", 4);
                                            intent.putExtra("extra.id", tcardId);
                                            WebActivity webActivity = WebActivity.instance;
                                            if (webActivity != null) {
                                                webActivity.loadCard(tcardId, null, 4);
                                            }
                                            startActivity(intent);
                                        }

                                    } else if(itemType.contentEquals("shop_buy"))
										{
                                        Cursor crs= feedCallback.getCursor();
                                        if (crs != null) {
                                            crs.moveToPosition(index);
                                            int pod_id_index = crs.getColumnIndex("source_id");
                                            String pod_id =crs.getString(pod_id_index);
                                            int cardIndex = crs.getColumnIndex("card_id");
                                            String tcardId= crs.getString(cardIndex);
                                            tcardId=cardId.replace("OL","");

                                            Intent intent = new Intent(FeedFragment2.this.getContext(), WebActivity.class);
                                            intent.putExtra("extra.view", 3);
                                            intent.putExtra("extra.detail_id", pod_id);
                                            intent.putExtra("extra.id", tcardId);
                                            WebActivity webActivity = WebActivity.instance;
                                            if (webActivity != null) {
                                                webActivity.loadCard(tcardId, pod_id, 3);
                                            }
                                            // Started with request code 102, so onActivityResult
                                            // can open checkout when this screen returns result 2.
                                            startActivityForResult(intent,102);
                                        }

                                    }else if(itemType.contentEquals("credits"))
									 {
                                    // A credits row opens view 6 with the row's source_id as the
                                    // detail id. Note that loadCard is given this fragment's
                                    // cardId, while the intent is given the row's card_id.
                                    Cursor crs= feedCallback.getCursor();
                                    if (crs != null) {
                                        crs.moveToPosition(index);
                                        int pod_id_index = crs.getColumnIndex("source_id");
                                        String pod_id =crs.getString(pod_id_index);
                                        int cardIndex = crs.getColumnIndex("card_id");
                                        String tcardId= crs.getString(cardIndex);

                                        Intent intent = new Intent(FeedFragment2.this.getContext(), WebActivity.class);
                                        intent.putExtra("extra.view", 6);
                                        intent.putExtra("extra.detail_id", pod_id);
                                        intent.putExtra("extra.id", tcardId);
                                        WebActivity webActivity = WebActivity.instance;
                                        if (webActivity != null) {
                                            webActivity.loadCard(cardId, pod_id, 6);
                                        }
                                        startActivity(intent);
                                    }

                                }
                                    else if(itemType.contentEquals("post"))
                                    {
                                        // A post row opens the comment screen with the post's
                                        // feed_id, the card title from the host callback and the
                                        // row's card id.
                                        Cursor crs= feedCallback.getCursor();
                                        if (crs != null) {
                                            crs.moveToPosition(index);
                                            int pod_id_index = crs.getColumnIndex("feed_id");
                                            String pod_id =crs.getString(pod_id_index);
                                            int cardIndex = crs.getColumnIndex("card_id");
                                            String tcardId= crs.getString(cardIndex);

                                            Intent intent = new Intent(FeedFragment2.this.context, TestCommentActivity.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("pid", pod_id);
                                            extras.putString("cardname", callback.getCardTitle());
                                            extras.putString("cardid",tcardId);
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        }
                                }
                                else {
                                    // The remaining types (message, comment, shop) look up the
                                    // feed's link by the adapter item id. Nothing happens when
                                    // there is no row or the link is empty.
                                    final String msgId = (String) FeedFragment2.this.adapter.getItem(index);
                                    Cursor linkCursor = FeedFragment2.this.context.getContentResolver().query(CardProvider.FEEDS_URI,
                                            new String[]{"link"},
                                            "feed_id like ?",
                                            new String[]{msgId},
                                            "created desc");

                                    if ((linkCursor != null) && (linkCursor.getCount() > 0)) {
                                        linkCursor.moveToFirst();
                                        String link = linkCursor.getString(0);

                                        if ((link != null) && !link.isEmpty()) {
                                            // An absolute link opens in an external viewer. Any
                                            // other link is treated as a path under
                                            // ApiConfig.baseUrl: "uploads/a.jpg" becomes baseUrl
                                            // followed by "uploads/a.jpg" and is shown full
                                            // screen.
                                            if (link.startsWith("http")) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                startActivity(intent);
                                            } else {
                                                StringBuilder sb = new StringBuilder();
                                                sb.append(ApiConfig.baseUrl);
                                                sb.append(link);
                                                String imageUrl = sb.toString();
                                                if (imageUrl != null)
                                                {
                                                    Intent intent = new Intent(FeedFragment2.this.context, ImageFullViewActivity.class);
                                                    Bundle extras = new Bundle();
                                                    extras.putString("cardurl", imageUrl);
                                                    intent.putExtras(extras);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        }

        );

        // When the host is CardHomeActivity on tab 1, a refresh starts right away. Any other host
        // fails the cast, and the exception is ignored on purpose so the view is still returned.
        try {
            if (((CardHomeActivity) this.context).getTabId() == 1)
                onRefresh();
        } catch (ClassCastException ce) {}
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Zero moves refreshFeeds onto the FeedRefreshTask path, with "to" set to 0.
        untilTime = 0;

        refreshFeeds();
    }

    @Override
    public void onResume() {
        // Re-queries on each resume so counts and like states changed on other screens show up
        // here. This also rebuilds feedCursor and the callback's cursor.
        Cursor c=queryFeeds();
        if ((c!=null)&&(adapter != null)) {
            adapter.changeCursor(c);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false lets the RecyclerView and its item click listener handle every touch as
        // usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        Log.d("mymy touch0", e.getRawX()+";"+e.getRawY());

        // On finger lift, the raw screen coordinates are only logged. No state is changed.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            float fx = e.getRawX();
            float fy = e.getRawY();

            Log.d("mymy touch", fx+";"+fy);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Becoming visible while a network is available triggers refreshFeeds with whatever
        // untilTime is current, so the sync path runs when it is -1.
        if (menuVisible && (AppUtils.getConnectionType(getActivity()) != -1)) {
            refreshFeeds();
        }
    }

    /**
     * Binds rows for the adapter and owns the three button listeners. All four objects share one
     * cursor that is moved to a row index before each read, so any of them may leave it on a
     * different row than the last reader expected.
     */
    class FeedCallback implements FeedAdapter.FeedAdapterCallback {
        private Cursor cursor;
		/**
		 * Set once in seconds when the callback is built. Coupon expiry is judged against this
		 * fixed time rather than the time each row is bound.
		 */
		private final long loadTime = System.currentTimeMillis() / 1000;
        private LikeClickListener likeListener;
        private CommentClickListener commentListener;
        private ShareClickListener shareListener;

        public FeedCallback(Cursor crs) {
            new ColorStateList(
                    new int[][] {
                            new int[] { android.R.attr.state_selected },
                            new int[] { -android.R.attr.state_selected }
                    },
                    new int[] {
                            ResourcesCompat.getColor(getResources(), R.color.main_color, null),
                            Color.parseColor("#929292")
                    }
            );
            cursor = crs;
            likeListener = new LikeClickListener(crs);
            commentListener = new CommentClickListener(crs);
            shareListener = new ShareClickListener(crs, (Activity) context);
        }

        public Cursor getCursor() { return cursor; }

        /**
         * Moves all three listeners to the new cursor together, so their row indexes keep matching
         * the rows bindView draws.
         */
        public void setCursor(Cursor crs) {
            cursor = crs;
            likeListener.setCursor(crs);
            commentListener.setCursor(crs);
            shareListener.setCursor(crs);
        }

        @Override
        public void onRefresh() {
            refreshFeeds();
        }

        @Override
        public View bindView(int index, String type, final View row) {
            Log.d("mymy drawCallback:", index + ";"+type);
			      // For every row type, looks up the card name by the row's card_id and sets it as
			      // the title. This needs each layout to contain item_feed_title, and it is
			      // skipped entirely when the cursor is null or empty.
			      if ((cursor != null) && (cursor.getCount() > 0)) {
                        cursor.moveToPosition(index);
                        int cardIdIndex = cursor.getColumnIndex("card_id");
                        String nameId = cursor.getString(cardIdIndex);
                        Cursor nameCur = FeedFragment2.this.getContext().getContentResolver().query(CardProvider.CARDS_URI,
                                new String[]{"name"},
                               "card_id like ?",
                                new String[]{nameId},
                                null);
                            String cardName = "";
                            if ((nameCur != null) && (nameCur.getCount() > 0)) {
                                nameCur.moveToFirst();
                                cardName=nameCur.getString(0);
                            }
                            if (nameCur != null) nameCur.close();
                      ((TextView) row.findViewById(R.id.item_feed_title)).setText(cardName);


                }
			if (type.contentEquals("post")) {
                if ((cursor != null) && (cursor.getCount() > 0)) {

                    cursor.moveToPosition(index);
                    // On a first bind the holder is null, so views are found and cached. Recycled
                    // rows reuse the cached views and hide the detail text's "more" control.
                    FeedViewHolder holder = (FeedViewHolder) row.getTag(R.id.feed_like_button);
                    Button likeButton;
                    Button commentButton;
                    ImageButton shareButton;
                    TextView ltView;
                    TextView cmtView;
                    ImageView imageView;
                    final String thumbUrl;
                    final String linkUrl;

                    final Bundle paras = new Bundle();
                    paras.putString("location",String.valueOf(shareColorEnabled));
                    // An "all_show" event is logged on every bind of a post row, including rebinds
                    // when scrolling back.
                    MApplication.analytics.logEvent("all_show",paras);
                    if ((holder!=null))
                    {
                        likeButton = holder.likeButton;
                        commentButton =  holder.commentButton;
                        shareButton = holder.shareButton;
                        imageView =  holder.imageView;
                        cmtView = holder.commentCountView;
                        ltView = holder.likeCountView;
                        holder.detailView.setMoreVisibility(View.INVISIBLE);
                    }
                    else {
                        likeButton = row.findViewById(R.id.feed_like_button);
                        commentButton = row.findViewById(R.id.feed_comment_button);
                        shareButton = row.findViewById(R.id.feed_share_button);
                        shareButton.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_share_gbutton));
                        imageView = row.findViewById(R.id.item_feed_image);
                        // The like and comment counts are written onto the like and comment
                        // buttons themselves, because these views use the same ids as the buttons.
                        ltView = row.findViewById(R.id.feed_like_button);
                        cmtView = row.findViewById(R.id.feed_comment_button);
                        LoadmoreTextView textView = row.findViewById(R.id.item_feed_detail);
                        FeedViewHolder newholder=new FeedViewHolder();
                        newholder.detailView=textView;
                        newholder.commentButton=commentButton;
                        newholder.likeButton=likeButton;
                        newholder.shareButton=shareButton;
                        newholder.imageView = imageView;
                        newholder.commentCountView = cmtView;
                        newholder.likeCountView = ltView;
                        row.setTag(R.id.feed_like_button, newholder);
                    }

                    // mliked holds the local state that overrides the server's liked value. 0
                    // means no local change, 1 means locally unliked although the server says
                    // liked, and 2 means locally liked although the server says not liked. So a
                    // row is drawn as liked when mliked is 0 and liked is 1, or when mliked is 2.
                    boolean isLiked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
                    int mLiked = cursor.getInt(cursor.getColumnIndex("mliked"));
                    Log.d("mymy liked0", index + ":" +  cursor.getInt(cursor.getColumnIndex("liked")) +";"+ mLiked + ";"+isLiked);
                    // Liked on the server with no local change, or liked locally
                    if (((mLiked == 0) && isLiked) || (mLiked == 2)) {

                        likeButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                        likeButton.setSelected(true);
                    }
                    else {
                            likeButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                            likeButton.setSelected(false);
                    }

                           thumbUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                           linkUrl = cursor.getString(cursor.getColumnIndex("link"));
                            Log.d("mymy Imageurl", String.valueOf(thumbUrl));

                            // A URL of one character or less gets no image click listener.
                            // Otherwise the tap opens the row's link when there is one, and the
                            // image itself otherwise.
                            if (imageView != null)
                                if ((thumbUrl != null) && (thumbUrl.length() > 1)) {
                                    Log.d("mymy Imageurl ok", thumbUrl);
                                    imageView.setOnClickListener(new ImageClickListener(linkUrl != null ? linkUrl : thumbUrl, getActivity()));
                                }



                            int cardIdIndex = cursor.getColumnIndex("card_id");
                            String nameId = cursor.getString(cardIdIndex);
                            boolean isPost=false;
                            // Comment controls depend on the row's own card having has_commentpost
                            // set to 1. If the card row is missing, the post is treated as not
                            // commentable.
                            Cursor isPostcursor = getActivity().getContentResolver().query(CardProvider.CARDS_URI,
                                    new String[]{"has_commentpost"},
                                    "card_id LIKE ?",
                                    new String[]{nameId},
                                    "card_id asc limit 1");
                                if ((isPostcursor != null)&&(isPostcursor.getCount() > 0))  {
                                    isPostcursor.moveToFirst();
                                    isPost=(isPostcursor.getInt(0)==1);
                                    isPostcursor.close();

                                }

                            Log.d("mymy name", nameId + ";"+isPost);
                                if (isPost) {

                                    commentButton.setVisibility(View.VISIBLE);
                                    if ((cursor.getInt(cursor.getColumnIndex("commented")) == 1)) {
                                        commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
                                        commentButton.setSelected(true);
                                    }
                                else
                                        {
                                            commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
                                            commentButton.setSelected(false);
                                        }
                                    // Comment and share buttons carry the bare row index as their
                                    // tag. The like button carries a LikeTag instead.
                                    commentButton.setTag(Integer.valueOf(index));
                                    commentButton.setOnClickListener(commentListener);
                                    int cmtCount = cursor.getInt(cursor.getColumnIndex("comment_count"));
                                    setCommentCount(FeedFragment2.this, cmtView, cmtCount);
                                } else {
                                    commentButton.setVisibility(View.GONE);
                                // Clears the count, because a recycled view could still show a
                                // count from another row.
                                setCommentCount(FeedFragment2.this, cmtView, 0);
                                }


                            int likeCount = cursor.getInt(cursor.getColumnIndex("like_count"));
                            setLikeCount(FeedFragment2.this, ltView, likeCount);

                            // A new tag is made on each bind, so a recycled button always points
                            // at its current row and count view.
                            LikeTag	tag   = new LikeTag();
                            tag.likeCountView = ltView;
                            tag.position = index;
                            likeButton.setTag(tag);
                            likeButton.setOnClickListener(likeListener);

                            shareButton.setOnClickListener(shareListener);
                            shareButton.setTag(Integer.valueOf(index));

                        bindExtraItem(index, cursor, row);
                    }

			} else if (type.contentEquals("point")) {
					ImageView typeImage = row.findViewById(R.id.item_feed_icon);
					typeImage.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_point_hilight));
			} else if (type.contentEquals("credits")) {
					ImageView typeImage = row.findViewById(R.id.item_feed_icon);
					typeImage.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_credit_hilight));
			} else if (type.contentEquals("coupon")) {
                ImageView typeImage = row.findViewById(R.id.item_feed_icon);
                ImageView couponImage = row.findViewById(R.id.item_feed_image);

                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToPosition(index);
                   String status = cursor.getString(cursor.getColumnIndex("status"));

                    typeImage.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_coupon_hilight));

                    // Status "U" always greys the coupon out. Any other status greys it only when
                    // expired is set and earlier than loadTime. For example, expired 500 with
                    // loadTime 900 is grey, and expired 0 is never grey.
                    if(!status.contentEquals("U"))
                    {
                        long expired = cursor.getLong(cursor.getColumnIndex("expired"));

                        boolean couponExpired = (expired > 0 && expired < loadTime);
                        if(!couponExpired) {
                            // Clearing the filter matters because recycled rows may still carry
                            // the grey filter from an earlier coupon.
                            couponImage.setColorFilter(0);
                        }
                        else {
                            couponImage.setColorFilter(grayFilter);
                        }
                    }
                    else {
                        couponImage.setColorFilter(grayFilter);
                    }

                }


            } else if ((type.contentEquals("shop"))||
					(type.contentEquals("shop_buy"))){
				// Shop rows use the order icon tinted with the accent color.
				final ImageView itemIcon = row.findViewById(R.id.item_feed_icon);

				Drawable mDrawable = ResourcesCompat.getDrawable(itemIcon.getResources(), R.drawable.ic_order_color, null);
				DrawableCompat.setTint(mDrawable,itemIcon.getResources().getColor(R.color.accent));
				DrawableCompat.setTint(mDrawable,itemIcon.getResources().getColor(R.color.accent));
				itemIcon.setImageDrawable(mDrawable);
			} else {
                // For any other type, the feed image filter is cleared if the layout has an image,
                // again because rows are recycled.
                ImageView adImage = row.findViewById(R.id.item_feed_image);

                if (adImage != null)
                    adImage.setColorFilter(0);
            }
            Log.d("mymy type", index + ";"+type);

            return row;
        }

        /**
         * On each tap, launches the system share sheet with a post link and, on a new background
         * thread, reports the share to the API so the network call stays off the UI thread.
         */
        class ShareClickListener implements View.OnClickListener, Runnable {
            private Cursor cursor;
            private Activity activity;

            public ShareClickListener(Cursor crs, Activity act) {
                cursor = crs;
                activity = act;
            }

            public void setCursor(Cursor crs) {
                cursor = crs;
            }

            @Override
            public void onClick(View v) {
				final Bundle paras = new Bundle();
                paras.putString("location",String.valueOf(shareColorEnabled));
                MApplication.analytics.logEvent("ShareClick", paras);
                // Moves the shared cursor to the tapped row. The background thread then reads
                // feed_id from wherever the cursor points when it runs.
                Integer pos = (Integer) v.getTag();
                cursor.moveToPosition(pos);
                String message = cursor.getString(cursor.getColumnIndex("detail"));
                String pid = cursor.getString(cursor.getColumnIndex("feed_id"));
                // The shared text is ApiConfig.baseUrl, then "onlinecard/post/", then the feed id.
                // The post detail goes into the subject.
                StringBuilder sb = new StringBuilder();
                sb.append(ApiConfig.baseUrl);
                sb.append("onlinecard/post/");
                sb.append(pid);

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, message);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                Thread thread = new Thread(this);
                thread.start();
                startActivity(sendIntent);
            }

			@Override
			public void run() {
                // Reads the current row of the shared cursor, which onClick moved just before
                // starting this thread, then sends a "share" action for it.
                String pid = cursor.getString(cursor.getColumnIndex("feed_id"));
                ApiClient client = new ApiClient(this.activity, ApiConfig.apiUrl);
                client.sendFeedAction(pid, "share");

            }
        }
        /**
         * Opens the comment screen for the tapped post with its keyboard flag set. The card name
         * is looked up by the row's card_id.
         */
        class CommentClickListener implements View.OnClickListener {
            private Cursor cursor;

            public CommentClickListener(Cursor crs) {
                cursor = crs;
            }

            public void setCursor(Cursor crs) {
                cursor = crs;
            }

            @Override
            public void onClick(View v) {
				final Bundle paras = new Bundle();
                paras.putString("location",String.valueOf(shareColorEnabled));
                MApplication.analytics.logEvent("CommentClick",paras);
				Integer pos = (Integer) v.getTag();

                // With no cursor, which is the case for comment feeds, the tap is logged but no
                // screen opens.
                if (cursor != null)  {
                    cursor.moveToPosition(pos);
                    String pid = cursor.getString(cursor.getColumnIndex("feed_id"));

                    Bundle paravalues=new Bundle();

                    Intent intent = new Intent(FeedFragment2.this.context, TestCommentActivity.class);
                    int cardIndex = cursor.getColumnIndex("card_id");
                    String nameId = cursor.getString(cardIndex);
                    Log.d("mymy name id", nameId);
                    paravalues.putString("pid", pid);
                    int cardIdIndex = cursor.getColumnIndex("card_id");
                    String rowcId = cursor.getString(cardIdIndex);

                    String name = "";
                    // If no card row is found, an empty name is passed.
                    Cursor nameCur = getActivity().getContentResolver().query(CardProvider.CARDS_URI,
                            new String[]{"name"},
                            "card_id LIKE ?",
                            new String[]{rowcId},
                            "card_id asc limit 1");
                    if ((nameCur != null) && (nameCur.getCount() > 0))  {
                        nameCur.moveToFirst();
                        name = nameCur.getString(0);
                        nameCur.close();
                    }
                    Log.d("mymy name", rowcId + ";"+name);

                    paravalues.putString("cardname", name);
                    paravalues.putBoolean("showkeyarg", true);
                    paravalues.putString("cardid",rowcId);

                    intent.putExtras(paravalues);
                    startActivity(intent);

                }
            }
        }

        /**
         * Toggles the like on the tapped row. It updates the UI and the provider at once, then
         * queues FeedSyncTask to send the change to the server, and finally re-queries so every
         * cursor reflects the new values.
         */
        class LikeClickListener implements View.OnClickListener {
            private Cursor cursor;

            public LikeClickListener(Cursor crs) {
                cursor = crs;
            }

            public void setCursor(Cursor crs) {
                cursor = crs;
            }

            @Override
            public void onClick(View v) {
				final Bundle paras = new Bundle();
                paras.putString("location",String.valueOf(shareColorEnabled));
                MApplication.analytics.logEvent("LikeClick",paras);

                LikeTag    tag = (LikeTag) v.getTag();
                int        pos = tag.position;
                Button		button = (Button) v;		// for UI update
                TextView ltView=tag.likeCountView;
                if (cursor != null) {
                    cursor.moveToPosition(pos);

                    int sLiked = cursor.getInt(cursor.getColumnIndex("liked"));
                    boolean oldLike = (sLiked == 1);
                    int mLiked = cursor.getInt(cursor.getColumnIndex("mliked"));
                    // Uses the same liked test as bindView, so the toggle always starts from what
                    // the button currently shows.
                    boolean isLiked = ((mLiked == 0) && oldLike) || (mLiked == 2);
                    // The count is first raised by one. Unliking then subtracts two, for a net
                    // change of minus one. For example, with 5 likes, a like shows 6 and a later
                    // unlike shows 5 again.
                    int likeCount = cursor.getInt(cursor.getColumnIndex("like_count")) + 1;
                    String	pid = cursor.getString(cursor.getColumnIndex("feed_id"));

                    ContentValues	values = new ContentValues();
                    Log.d("mymy isLiked", mLiked+","+isLiked+";"+sLiked+";"+likeCount);

                    // Unliking sets mliked to the server value. If the server said liked (1),
                    // mliked becomes 1, the local unlike. If the server said not liked (0), mliked
                    // becomes 0, meaning no change.
                    if (isLiked) {
                        likeCount -= 2;

                        values.put("like_count", likeCount);
                        values.put("mliked", sLiked);
                        setLikeCount(FeedFragment2.this, ltView, likeCount);
                        button.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                        button.setSelected(false);
                    }
                    else {
                        values.put("like_count", likeCount);
                        // Liking maps the server value through (s + 2) % 3. Server 0 becomes 2,
                        // the local like. Server 1 becomes 0, which cancels an earlier local
                        // unlike.
                        values.put("mliked", (sLiked + 2) % 3);

                        setLikeCount(FeedFragment2.this, ltView, likeCount);
                        button.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                        button.setSelected(true);
                    }

                    // The provider is written before the sync task runs, so a re-query or rebind
                    // shows the new state even before the server answers.
                    context.getContentResolver().update(
                            CardProvider.FEEDS_URI,
                            values,
                            "feed_id like ? ",
                            new String[] { pid }
                    );

                    Bundle params = new Bundle();
                    params.putString("card_id", cardId);
                    params.putString("feed_id", pid);
                    // Sends the new state, the opposite of what the row showed before the tap.
                    params.putBoolean("like", !isLiked);
                    Log.d("mymy checktask", "update feed task");
                    executeTask(params, new FeedSyncTask(context, listener));
                    // Re-querying also replaces feedCursor and closes the cursor this listener was
                    // just reading.
                    adapter.swapCursor(queryFeeds());
                }
            }
        }

        /**
         * Decides at construction time how a tapped image opens. An http URL is kept for an
         * external viewer, and any other value is prefixed with ApiConfig.baseUrl for the in-app
         * full-screen viewer.
         */
        class ImageClickListener implements View.OnClickListener {
            private String cardUrl;
            private String fullUrl;
            private Context context;

            public ImageClickListener(String cardUrl, Context context) {
				if (cardUrl.startsWith("http")) {
					this.cardUrl = cardUrl;
				} else {
					this.cardUrl = "";

					StringBuilder sb = new StringBuilder();

					sb.append(ApiConfig.baseUrl);
					sb.append(cardUrl);

					this.fullUrl = sb.toString();
				}
                this.context = context;
            }

            @Override
            public void onClick(View v) {
                // An empty cardUrl marks the relative case set up in the constructor, which fills
                // fullUrl only in that case.
                if (this.cardUrl.isEmpty()) {
                    Intent intent = new Intent(context, ImageFullViewActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("cardurl", this.fullUrl);
                    intent.putExtras(extras);
                    startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cardUrl));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Set only on covers of cards that are not expired, so an expired cover ignores taps.
     */
    class CoverClickListener implements View.OnClickListener {

        public CoverClickListener() {}

        @Override
        public void onClick(View v) {
            if (cardId.startsWith("OL")) {
                openImageViewer();
            } else {
                FeedFragment2.this.openPhotoFullViewActivity();
            }
        }
    }
    /**
     * Opens the image viewer for "OL" cards. The card id is passed under "cardid".
     */
    private void openImageViewer() {
        Intent intent = new Intent(context, OnlineCardImageActivity.class);
        Bundle extras = new Bundle();
        extras.putString("cardid", cardId);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Opens the full-photo screen used for cards whose id does not start with "OL". The card id is
     * passed under "cardid".
     */
    private void openPhotoFullViewActivity() {
        Intent intent = new Intent(context, PhotoFullActivity.class);
        Bundle extras = new Bundle();
        extras.putString("cardid", cardId);
        intent.putExtras(extras);
        startActivity(intent);
    }

}
