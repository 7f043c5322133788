/*
 * Lists the coupons of one card, switchable between a valid and an invalid set. queryCoupons picks
 * the content URI from validOnly, computes status flags in SQL and keeps the cursor in
 * couponCursor. bindView later reads that cursor by position to show the live label, clear
 * overlays and draw the available count. refreshFeeds starts a CouponRefreshTask bounded by
 * untilTime and tagged with the filter, and the popup filter, pull-to-refresh and
 * onRefreshRequested all lead back to it. The layouts, placeholder flag and cursor are set before
 * FeedFragment builds the view, and the default item tap is replaced by one that opens
 * CouponActivity.
 */
package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;

import app.adapter.FeedAdapter;
import app.support.AppUtils;
import app.task.CouponRefreshTask;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import java.util.Calendar;

public class CouponFragment extends FeedFragment implements FeedAdapter.FeedAdapterCallback, View.OnClickListener {
    /**
     * Last cursor returned by queryCoupons; bindView reads its extra columns by adapter position,
     * so it must hold the same rows the adapter binds.
     */
    private Cursor couponCursor;
    public Activity hostActivity;
    /**
     * true selects COUPON_FEEDS_VALID_URI and isvalid 1 in refresh tasks; false selects the
     * invalid URI and isvalid 2. The ARG_VALID argument can override it.
     */
    private boolean validOnly = true;
    private TextView filterLabel;
    @Override
    public void notifyDataChanged() {
        final Cursor cursor = queryCoupons();
        adapter.setCursor(cursor);
        adapter.notifyDataSetChanged();
    }

    /**
     * Both branches use the same projection and selection; only the URI differs. The time flags
     * compare strftime('%s','now'), the current Unix time in seconds, with created and expired.
     * is_new holds for status 'A' rows created under 86400 seconds ago. is_expiring holds for
     * status 'A' rows whose expiry has not passed and falls within the next 604800 seconds: with
     * now 1000000 and expired 1500000, 1604800 > 1500000, so the row is expiring.
     * is_used_or_expired adds two 0/1 tests and is 1 when either holds.
     */
    private Cursor queryCoupons() {
        if(validOnly) {
            couponCursor = context.getContentResolver().query(CardProvider.COUPON_FEEDS_VALID_URI,
                    new String[]{"feed_id", "detail", "received", "image_url", "expired", "status","limited",
                            "(strftime('%s','now') - created < 86400 AND status LIKE 'A' ) as is_new",
                            "(strftime('%s','now') > expired) as is_expired",
                            "(((strftime('%s','now') + 604800)  > expired) AND (status LIKE 'A') AND (strftime('%s','now') <= expired)) as is_expiring",
                            "( (status <> 'A') + ((strftime('%s','now') > expired)) ) > 0 as is_used_or_expired",
                            "avaiable",
                            "live_begin",
                            "created",
                            "duration",
                            "duration_type"},"card_id like ? and status <> 'D' and type like 'coupon'   ", new String[]{cardId}, "received DESC");
        }else{
            couponCursor = context.getContentResolver().query(CardProvider.COUPON_FEEDS_INVALID_URI,
                    new String[]{"feed_id", "detail", "received", "image_url", "expired", "status","limited",
                            "(strftime('%s','now') - created < 86400 AND status LIKE 'A' ) as is_new",
                            "(strftime('%s','now') > expired) as is_expired",
                            "(((strftime('%s','now') + 604800)  > expired) AND (status LIKE 'A') AND (strftime('%s','now') <= expired)) as is_expiring",
                            "( (status <> 'A') + ((strftime('%s','now') > expired)) ) > 0 as is_used_or_expired" ,
                            "avaiable",
                            "live_begin",
                            "created",
                            "duration",
                            "duration_type"},"card_id like ? and status <> 'D' and type like 'coupon'   ", new String[]{cardId}, "received DESC");
        }
        return couponCursor;
    }

    @Override
    protected void refreshFeeds() {
        super.refreshFeeds();
        Log.d("mymy setRef to",untilTime+";");
        // At -1, super.refreshFeeds did not start the spinner, and setLoading(false) stops any
        // spinner still showing and restores the empty text.
        if(untilTime != -1 ) {
            Bundle b = new Bundle();
            b.putString("card_id", cardId);
            b.putLong("from",0);
            b.putLong("to", untilTime);
            // Tells the task which set to fetch, 1 for valid coupons and 2 for the rest, over the
            // range from 0 up to untilTime.
            b.putInt("isvalid",validOnly?1:2);
            executeTask(b, new CouponRefreshTask(context, listener));
        }else{
            setLoading(false);
        }
    }

    /**
     * Resetting untilTime to 0 clears a -1 stop marker, so the refresh task runs again.
     */
    public void resetUntilTime(){
        untilTime = 0;
        refreshFeeds();
        adapter.setLoadingVisible(false);
    }

    @Override
    public void onRefreshRequested() {
        refreshFeeds();
    }

    @Override
    public View bindView(int position,String feedid, View view){
        TextView countView = view.findViewById(R.id.coupon_count);
        TextView liveLabel = view.findViewById(R.id.live_label);

        ImageView is_expired = view.findViewById(R.id.item_feed_expired);
        ImageView is_used = view.findViewById(R.id.item_feed_used);
        ImageView feedImage = view.findViewById(R.id.item_feed_image);

        // Without a cursor the row is returned untouched. The column names read here must match
        // the projection in queryCoupons exactly.
        if(couponCursor != null) {
            couponCursor.moveToPosition(position);
            int available = couponCursor.getInt(couponCursor.getColumnIndex("avaiable"));
            int live_begin = couponCursor.getInt(couponCursor.getColumnIndex("live_begin"));
            long  current_time = System.currentTimeMillis() / 1000;
            String duration_type = couponCursor.getString(couponCursor.getColumnIndex("duration_type"));
            int duration = couponCursor.getInt(couponCursor.getColumnIndex("duration"));
            long live_end_compute = 0;
            long begin_compute = live_begin;
            // A duration_type of "S" counts duration in seconds from live_begin. Any other type
            // counts calendar days ending at 23:59:00 local time on the last day: a live_begin at
            // 10:00 on day D with duration 3 ends at 23:59:00 on D+2, and duration 1 ends the same
            // day.
            if(duration_type.contentEquals("S")){
                live_end_compute = duration+begin_compute;
            } else{
                Calendar liveEnd = Calendar.getInstance();
                liveEnd.setTimeInMillis( begin_compute * 1000);
                liveEnd.add(Calendar.DAY_OF_MONTH,duration-1);
                liveEnd.set(Calendar.HOUR_OF_DAY, 23);
                liveEnd.set(Calendar.MINUTE, 59);
                liveEnd.set(Calendar.SECOND, 00);
                liveEnd.set(Calendar.MILLISECOND, 00);
                live_end_compute = liveEnd.getTime().getTime()/1000;
                Log.d("mymy","yoyo");
            }



            // The live label shows only strictly inside the window and only in the valid view; a
            // live coupon also loses its expired and used overlays and its image tint.
            if(live_begin > 0 && begin_compute < current_time && current_time < live_end_compute && validOnly){
                liveLabel.setVisibility(View.VISIBLE);
                is_expired.setVisibility(View.GONE);
                is_used.setVisibility(View.GONE);
                feedImage.setColorFilter(0);

            }else{
                liveLabel.setVisibility(View.GONE);
            }
            // In the valid view, any coupon with a live_begin also has its overlays and tint
            // cleared outside its window, while the label stays hidden.
            if(live_begin > 0  && validOnly){
                is_expired.setVisibility(View.GONE);
                is_used.setVisibility(View.GONE);
                feedImage.setColorFilter(0);
            }
            // A count of 0 or 1 shows no badge, 2 to 9 show the number, and 10 or more show "9+".
            if(available <=1){
                countView.setVisibility(View.GONE);
            }else{
                countView.setVisibility(View.VISIBLE);
                if(available < 10) {
                    countView.setText(String.valueOf(available));
                }else{
                    countView.setText(Html.fromHtml("9+"));
                }
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.filter_coupons, popup.getMenu());


        // Each choice acts only when it changes validOnly: it updates the label and reruns
        // onRefresh with the new filter. Picking the current filter only consumes the click.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.coupon_all:
                        if(!validOnly) {
                            validOnly = true;
                            filterLabel.setText(getString(R.string.filter_coupon_all));
                            onRefresh();

                        }
                        return true;
                    case R.id.coupon_valid:
                        if(validOnly) {
                            validOnly = false;
                            filterLabel.setText(getString(R.string.filter_coupon_valid));
                            onRefresh();
                        }
                        return true;

                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    public CouponFragment() {
        long current_time = System.currentTimeMillis()/1000;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if(args!= null){
            // Bundle.getBoolean yields false when the key is absent, so arguments without
            // ARG_VALID select the invalid set; with no arguments at all the default true stays.
            validOnly = args.getBoolean("ARG_VALID");
        }
        setTaskName("TASK_COUPON");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // FeedFragment.onCreateView reads these settings and the swapped-in cursor, so they must
        // be set before the super call.
        setLayoutRes(R.layout.fragment_mcoupon);
        setItemLayoutRes(R.layout.item_coupon);
        setPlaceholderEnabled(true);
        final Cursor cursor = queryCoupons();
        swapCursor(cursor);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // callback is assigned in FeedFragment.onAttach, which runs before onCreateView.
        adapter.setPlaceholder(callback.getIconUrl(), R.drawable.feed_placeholder);
        TextView loadingView = (new TextView(getActivity()));
        loadingView.setText("Loading");
        recyclerView.setEmptyView(loadingView);
        // Registers this fragment as the adapter's FeedAdapterCallback.
        adapter.setCallback(this);
        recyclerView.setAdapter(adapter);
        // Kept so the tap handler can set the transition after starting the activity.
        hostActivity = getActivity();
        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String touchedFeedId = (String) adapter.getItem(position);
              /// GO TO COUPON
                Intent i = new Intent( context,CouponActivity.class);
                i.putExtra("feedid",touchedFeedId);
                i.putExtra("cardid",cardId);
                startActivity(i);
                hostActivity.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);

            }
        };
        // Replaces the image-viewer listener that FeedFragment.onCreateView installed.
        recyclerView.setOnItemClickListener(mMessageClickedHandler);

        filterLabel = view.findViewById(R.id.tvFilter);
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_filter_results_button);
        filterLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        view.findViewById(R.id.filter).setOnClickListener(this);

        // -1 means no network is available
        if(AppUtils.getConnectionType(getActivity()) != -1){
            refreshFeeds();
        }
        return view;
    }

    /**
     * Left empty so coupons get no long-press remove dialog from FeedFragment.
     */
    @Override
    protected void initLongClickListener() {

    }

    @Override
    public void onRefresh() {
        Log.d("mymy setRef onrefresh","coupon");
        untilTime = 0;
        refreshFeeds();
        adapter.setLoadingVisible(false);
    }
}
