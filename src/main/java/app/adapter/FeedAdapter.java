/*
 * Adapts a cursor of feed rows to a RecyclerView. A row's view type is itself the layout resource
 * to inflate, chosen through typeIndex from either contentTypes with typeLayouts or typeCodes with
 * itemLayouts. Each bind sets the coupon marks, lets the callback bind the row, then fills detail,
 * image and avatar, and the date when present, from the cursor, so the adapter's values replace
 * what the callback set in those views. Binding the last row asks the callback for more, once per
 * row count, unless loadingVisible is set. A data observer keeps the empty view in step after each
 * full change.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.view.LoadmoreTextView;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;

import java.util.Locale;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.ImageLoader;

/**
 * Rows of a feed cursor. Column 0 is the item id. The row layout is chosen by the "type" column
 * (content types), by the "usertype" column (type codes) or is the first item layout. The columns
 * detail, created and image_url (or image) are bound here; the callback binds the rest.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MyRecyclerView.ItemClickAdapter, MyRecyclerView.ItemLongClickAdapter {

    /**
     * Implemented by the screen that owns the feed; bindView is called for every data row before
     * the standard columns are filled in.
     */
    public interface FeedAdapterCallback {
        /**
         * The last row was shown: more rows may be fetched.
         */
        void onRefresh();

        /**
         * Asked when the last row is shown; unless overridden, onRefresh.
         */
        default void onRefreshRequested() {
            onRefresh();
        }

        View bindView(int position, String type, View row);

        /**
         * The rows were all taken away.
         */
        default void onListCleared() {
        }
    }

    /**
     * Negative, so it cannot clash with a layout resource id, which is what the other view types
     * are.
     */
    private static final int FOOTER_TYPE = -1;

    private final Context context;
    private final ImageLoader imageLoader;
    /**
     * May be null or closed; rowCount treats both as no rows, and reads check the position against
     * it first.
     */
    private Cursor cursor;
    private String urlFormat = "%s?token=%s&uuid=%s";
    private boolean placeholderEnabled = false;
    private String placeholderUrl;
    private int placeholderRes = 0;
    private String userId;
    private int avatarRes = 0;
    /**
     * Must hold at least one layout whenever rows exist, since getItemViewType falls back to
     * itemLayouts[0].
     */
    private Integer[] itemLayouts = new Integer[0];
    private String[] contentTypes;
    private Boolean[] typeFlags;
    private Integer[] typeLayouts;
    private String[] typeCodes;
    private FeedAdapterCallback callback;
    private TextView emptyView;
    private boolean loadingVisible = false;
    private boolean showFooter = false;
    /**
     * The row count for which more rows were last asked; it stops repeated asks when the last row
     * is rebound with no new rows.
     */
    private int requestedCount = -1;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    public FeedAdapter(Context context) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance(context);
        // Only onChanged is handled, so the empty view follows notifyDataSetChanged, as swapCursor
        // sends, but not item-range notices.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        });
    }

    public void setPlaceholderEnabled(boolean enabled) {
        placeholderEnabled = enabled;
    }

    /**
     * The format takes the image path, the token and the uuid, in that order.
     */
    public void setUrlFormat(String format) {
        urlFormat = format;
    }

    /**
     * Unlike swapCursor, this sends no change notice and leaves the old cursor open.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Closes the cursor held before.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        // Passing the current cursor again leaves it open.
        if (old != null && old != cursor) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor cursor) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        notifyDataSetChanged();
        return old;
    }

    public void setItemLayouts(Integer[] layouts) {
        itemLayouts = layouts;
    }

    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * True once the last page has come (a short page): the last row then no longer asks the
     * callback for more, until this is set false again, as a full refresh does.
     */
    public void setLoadingVisible(boolean visible) {
        loadingVisible = visible;
    }

    /**
     * An empty row below the last one, so it is not hidden under the views beneath the list.
     */
    public void setShowFooter(boolean show) {
        showFooter = show;
    }

    /**
     * The card image shown where a row has no image of its own, or the drawable when there is
     * none.
     */
    public void setPlaceholder(String imageUrl, int drawableRes) {
        placeholderUrl = imageUrl;
        placeholderRes = drawableRes;
    }

    public void setUserAvatar(String userId, int drawableRes) {
        this.userId = userId;
        avatarRes = drawableRes;
    }

    public void setContentTypes(String[] types) {
        contentTypes = types;
    }

    /**
     * Per content type: true shows the whole detail with "read more", false a two-line summary.
     */
    public void setTypeFlags(Boolean[] flags) {
        typeFlags = flags;
    }

    public void setTypeLayouts(Integer[] layouts) {
        typeLayouts = layouts;
    }

    /**
     * "usertype" values, paired by index with the item layouts.
     */
    public void setTypeCodes(String[] codes) {
        typeCodes = codes;
    }

    public void setCallback(FeedAdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void setItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener) {
        itemLongClickListener = longClickListener;
    }

    private int rowCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public int getItemCount() {
        int count = rowCount();
        // The footer is added only when there are rows, so an empty cursor shows nothing at all.
        return count > 0 && showFooter ? count + 1 : count;
    }

    private String getString(int position, String column) {
        // moveToPosition moves the one shared cursor, so every column read goes through this
        // check; a position past the rows gives null.
        if (position >= rowCount() || !cursor.moveToPosition(position)) {
            return null;
        }
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for an absent column, which also reads as null.
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * The item id, column 0 of the row.
     */
    public Object getItem(int position) {
        if (position >= rowCount() || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor.getString(0);
    }

    public String getContentType(int position) {
        return getString(position, "type");
    }

    /**
     * The full address of the row's image, or null when it has none.
     */
    public String getImageUrl(int position) {
        String path = getString(position, "image_url");
        if (path == null) {
            path = getString(position, "image");
        }
        // Paths of zero or one character count as no image.
        if (path == null || path.length() <= 1) {
            return null;
        }
        // For example, the default format turns path img/1.jpg into img/1.jpg?token= followed by
        // the token, then &uuid= and the uuid.
        return String.format(urlFormat, path, ApiClient.getToken(context), ApiClient.getUuid(context));
    }

    private int indexOf(String[] values, String value) {
        // A null array or value gives -1; contentEquals compares the text only.
        for (int i = 0; values != null && value != null && i < values.length; i++) {
            if (value.contentEquals(values[i])) {
                return i;
            }
        }
        return -1;
    }

    private int typeIndex(int position) {
        // When content types are set they decide alone; the usertype column is used only without
        // them.
        if (contentTypes != null) {
            return indexOf(contentTypes, getContentType(position));
        }
        return indexOf(typeCodes, getString(position, "usertype"));
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= rowCount()) {
            return FOOTER_TYPE;
        }
        int index = typeIndex(position);
        // typeLayouts applies only to content types; when it is missing or too short, the same
        // index falls back to itemLayouts.
        if (contentTypes != null && typeLayouts != null && index >= 0 && index < typeLayouts.length) {
            return typeLayouts[index];
        }
        if (index >= 0 && index < itemLayouts.length) {
            return itemLayouts[index];
        }
        // Unmatched rows use the first layout; for example, a usertype absent from typeCodes gives
        // index -1 and so itemLayouts[0].
        return itemLayouts[0];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View footer = new View(context);
            // The spacer is 16dp tall; on a screen with density 3.0 that is 48 px.
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (16 * context.getResources().getDisplayMetrics().density)));
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        // The view type is the layout resource itself, so it is inflated directly.
        View row = LayoutInflater.from(context).inflate(viewType, parent, false);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, and NO_POSITION, a row being removed, is
                // ignored; the position is also passed as the id.
                int position = holder.getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(null, v, position, position);
                }
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Returns false, so the long click is not consumed, when there is no listener or
                // no position.
                return itemLongClickListener != null && position != RecyclerView.NO_POSITION
                        && itemLongClickListener.onItemLongClick(null, v, position, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer spacer has nothing to bind.
        if (position >= rowCount()) {
            return;
        }
        View row = holder.itemView;
        String type = getContentType(position);
        // The marks come first and bindColumns comes last, after the callback.
        bindMarkers(position, row);
        if (callback != null) {
            callback.bindView(position, type, row);
        }
        bindColumns(position, row);

        int count = rowCount();
        // Example: with 20 rows, binding position 19 asks once and sets requestedCount to 20;
        // rebinding it asks nothing until the count changes, for example to 40.
        if (position == count - 1 && callback != null && !loadingVisible && requestedCount != count) {
            requestedCount = count;
            // Posted, since the callback may change the list, which can't happen while it binds.
            row.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRefreshRequested();
                }
            });
        }
    }

    /**
     * A coupon row's marks, from its "is_expired" and "is_used_or_expired" columns: the expired
     * or the used mark, and its image greyed with either. Rows without the columns are left alone.
     */
    private void bindMarkers(int position, View row) {
        String usedOrExpired = getString(position, "is_used_or_expired");
        ImageView expiredView = row.findViewById(R.id.item_feed_expired);
        ImageView usedView = row.findViewById(R.id.item_feed_used);
        if (usedOrExpired == null || expiredView == null || usedView == null) {
            return;
        }
        // The used mark is hidden when the row is expired, so at most one mark shows.
        boolean expired = "1".equals(getString(position, "is_expired"));
        boolean marked = "1".equals(usedOrExpired);
        expiredView.setVisibility(expired ? View.VISIBLE : View.GONE);
        usedView.setVisibility(marked && !expired ? View.VISIBLE : View.GONE);
        ImageView imageView = row.findViewById(R.id.item_feed_image);
        if (imageView != null) {
            ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0);
            // Saturation 0 turns the image to greyscale; unmarked rows clear the filter, so a
            // recycled view drops an earlier grey.
            imageView.setColorFilter(marked ? new ColorMatrixColorFilter(grey) : null);
        }
    }

    private void bindColumns(int position, View row) {
        String detail = getString(position, "detail");
        // When there is no detail column, the msg column is used.
        if (detail == null) {
            detail = getString(position, "msg");
        }
        TextView detailView = row.findViewById(R.id.item_feed_detail);
        if (detailView != null) {
            int index = typeIndex(position);
            // Without flags every row shows in full; with flags, a row whose type is unmatched or
            // past the array's end gets the two-line summary.
            boolean full = typeFlags == null || (index >= 0 && index < typeFlags.length && typeFlags[index]);
            // LoadmoreTextView rows keep their own line limit.
            if (!(detailView instanceof LoadmoreTextView)) {
                detailView.setMaxLines(full ? Integer.MAX_VALUE : 2);
            }
            detailView.setText(detail == null ? "" : detail);
        }

        String created = getString(position, "created");
        if (created == null) {
            created = getString(position, "timestamp");
        }
        TextView dateView = row.findViewById(R.id.item_feed_date);
        if (dateView != null && created != null) {
            // The created or timestamp text must parse as an int; formatFeedDate gets that number.
            dateView.setText(AppUtils.formatFeedDate(Integer.parseInt(created), Locale.getDefault()));
        }

        ImageView imageView = row.findViewById(R.id.item_feed_image);
        if (imageView != null) {
            String url = getImageUrl(position);
            Drawable placeholder = placeholderEnabled && placeholderRes != 0 ? ContextCompat.getDrawable(context, placeholderRes) : null;
            // The order of choice is the row's image, then the placeholder url, then the drawable
            // alone; with none, the image view is hidden.
            if (url != null) {
                imageView.setVisibility(View.VISIBLE);
                imageLoader.load(url, imageView, placeholder, 0, 0);
            } else if (placeholderEnabled && placeholderUrl != null) {
                imageView.setVisibility(View.VISIBLE);
                imageLoader.load(placeholderUrl, imageView, placeholder, 0, 0);
            } else if (placeholder != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(placeholder);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        ImageView avatarView = row.findViewById(R.id.item_user_avatar);
        if (avatarView != null && avatarRes != 0) {
            // avatarRes also serves as the drawable passed to the loader; the avatar address is
            // built from BASE_URL and userId.
            imageLoader.load(ApiConfig.BASE_URL + "client/getuserimg/" + userId + "/icon", avatarView,
                    ContextCompat.getDrawable(context, avatarRes), 0, 0);
        }
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // Counts data rows only, so the footer spacer never keeps the empty view hidden.
            emptyView.setVisibility(rowCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
