/*
 * Base fragment for card feed lists backed by a cursor. Subclasses set the layout resources,
 * placeholder flag, task name and cursor before calling super.onCreateView. That call inflates the
 * layout, wires the SwipeRefreshLayout to onRefresh and builds a FeedAdapter from those settings.
 * onAttach requires the host activity to implement CardInformationInterface, which handles
 * long-press removal, and onCreate takes the card id from the arguments. An untilTime of -1 keeps
 * refreshFeeds from starting the spinner, and setLoading switches the empty view between the
 * loading text and the saved empty text.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.FeedAdapter;
import callbacks.CardInformationInterface;
import app.support.ApiConfig;
import app.support.AppUtils;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;

public class FeedFragment extends TaskFragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Built in onCreateView and null until then.
     */
    protected FeedAdapter adapter;
    private TextView emptyView;
    private String emptyText;
    private SwipeRefreshLayout swipeLayout;
    protected Context context;
    protected CardInformationInterface callback;
    protected MyRecyclerView recyclerView;
    protected String cardId;
    /**
     * Passed with the feed id to callback.removeItem on long-press removal; subclasses replace it
     * through setTaskName.
     */
    private String taskName = "FEED_TASK";
    private int layoutRes = R.layout.fragment_mfeed;
    private int itemLayoutRes = R.layout.item_feeds;
    private boolean placeholderEnabled = false;
    /**
     * Cursor owned by this fragment: swapCursor closes the previous one, and onCreateView hands
     * the current one to the adapter.
     */
    private Cursor cursor;
    protected float density = 0;
    /**
     * Upper bound for refreshes; -1 stops refreshFeeds from showing the spinner.
     */
    public long untilTime = 0;
    protected void initLongClickListener(){
        // A long press asks for confirmation; only the positive button removes the item, which is
        // looked up by position when the button is pressed.
        recyclerView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(context)
                        .setMessage("Remove")
                        .setPositiveButton(AppUtils.getLocalizedString(context, R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String touchedFeedId = (String) adapter.getItem(position);
                                callback.removeItem(taskName,touchedFeedId);
                            }
                        })
                        .setNegativeButton(AppUtils.getLocalizedString(context,R.string.no),null)
                        .show();
                return false;
            }
        });
    }

    /**
     * Negative offsets count as 0; for example, 10 items with offset 2 scroll to position 7, and
     * an empty list is not scrolled.
     */
    public void scrollToOffsetFromEnd(int offset) {
        if (offset < 0) {
            offset = 0;
        }
        if (recyclerView != null) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            if (itemCount > 0)
                recyclerView.scrollToPosition(itemCount - 1 - offset);
        }
    }
    public void scrollToTop(){
        if(recyclerView!= null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Subclasses call this before super.onCreateView so that the new adapter gets this cursor.
     */
    protected void swapCursor(Cursor cursor) {
        if (this.cursor != null)
            this.cursor.close();
        this.cursor = cursor;
    }

    public void showAdapterLoading() {
        adapter.setLoadingVisible(true);
    }
    public void setPlaceholderEnabled(boolean enabled) {
        placeholderEnabled = enabled;
    }

    public void setItemLayoutRes(int resId) {
        itemLayoutRes = resId;
    }
    protected void setLayoutRes(int resId) {
        layoutRes = resId;
    }

    /**
     * Before onCreateView swipeLayout is null and this does nothing. Once it is set, emptyView is
     * set as well. The empty text is saved before "loading" is first shown and restored afterwards,
     * falling back to no_feed.
     */
    public void setLoading(boolean loading) {
        Log.d("mymy oldString bool","yo"+loading);
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(loading);
            if (loading) {
                // The current text is saved only if it is not already the loading text, so
                // repeated setLoading(true) calls keep the original.
                if (!getString(R.string.loading).contentEquals(emptyView.getText())) emptyText = emptyView.getText().toString();
                Log.d("mymy oldString",emptyText);
                Log.d("mymy String","Loading");
                    emptyView.setText(getString(R.string.loading));

            } else {
                if(emptyText == null) emptyText = getString(R.string.no_feed);
                Log.d("mymy String",emptyText);
                emptyView.setText(emptyText);
            }
        }
    }
    protected void setTaskName(String name) {
        taskName = name;
    }
    /**
     * Only the spinner is started here; subclasses call super and then launch their own task.
     */
    protected void refreshFeeds(){
        if(untilTime != -1 ) {
            swipeLayout.setRefreshing(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message naming the activity that lacks the interface.
            callback = (CardInformationInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implements CardInformationInterface");
        }
        if(activity instanceof CardHomeActivity) {
            CardHomeActivity homeActivity = (CardHomeActivity) activity;

        }
    }

    //CALLED AUTOMATICALLY WHEN FRAGMENT CREATION
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is available from here on, including for subclasses' queries in onCreateView.
        context = getActivity();
        density = context.getResources().getDisplayMetrics().density;
        Bundle args = getArguments();
        if (args != null) {
            // Without a card_id argument, cardId stays null.
            cardId = args.getString("card_id");
        }
    }

    // SETS UP THE REFRESH LAYOUT, THE RECYCLER VIEW AND ITS ADAPTER
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutRes, container, false);

        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        swipeLayout.setColorSchemeResources(R.color.accent, R.color.accent,
                R.color.accent, android.R.color.white);
        swipeLayout.setOnRefreshListener(this);

        recyclerView = v.findViewById(R.id.feedlist);
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);
        final FeedAdapter feedAdapter = new FeedAdapter(getActivity());
        // The base URL is followed by three %s slots, and the last two are the token and uuid
        // query values.
        final String fmt = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
        feedAdapter.setPlaceholderEnabled(placeholderEnabled);
        feedAdapter.setUrlFormat(fmt);
        feedAdapter.setCursor(cursor);
        feedAdapter.setItemLayouts(new Integer[]{itemLayoutRes});
        this.adapter = feedAdapter;
        emptyView = v.findViewById(R.id.feed_empty);
        // The layout's own empty text is kept so that setLoading(false) can restore it.
        emptyText = emptyView.getText().toString();
        adapter.setEmptyView(emptyView);
        // The default tap opens the item's image; subclasses may replace it after this call.
        recyclerView.setOnItemClickListener(new FeedItemClickListener(this));
        // Overridable hook, called once recyclerView exists.
        initLongClickListener();
        return v;
    }

    @Override
    public void onRefresh() {
        Log.d("mymy setRef onrefresh","all");
        // Hides the adapter's loading row and shows the spinner with the loading text; no task is
        // started here.
        adapter.setLoadingVisible(false);
        setLoading(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
