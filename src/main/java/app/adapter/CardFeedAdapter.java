/*
 * Reads a card's menu_config column once, in the constructor, and parses it into FeedItem entries.
 * Each entry is bound to a grid cell whose tap hands the item to the listener. Each entry's icon
 * string is matched against ICONS, and the same index picks from TITLES and ICON_RES, so the three
 * arrays must stay aligned in length and order. The list is fixed after construction; nothing here
 * reloads it.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of a card's menu entries, read from the card's menu_config: a JSON array of
 * {name, icon, uri}. The icon names the feature an entry opens; an entry with another icon opens
 * its uri.
 */
public class CardFeedAdapter extends RecyclerView.Adapter<CardFeedAdapter.EntryHolder> {

    public interface FeedClickListener {
        void openCardTab(FeedItem item);
    }

    /**
     * url and customName come straight from the entry; titleRes stays 0 when the icon matches none
     * of ICONS.
     */
    public static class FeedItem {
        public int titleRes;
        public int iconRes;
        public String url;
        public String customName;
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        EntryHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.menu_icon);
            title = view.findViewById(R.id.menu_title);
        }
    }

    /**
     * Index k pairs with TITLES[k] and ICON_RES[k]; for example, "coupon" is index 1, giving
     * R.string.tab_coupons and R.drawable.ic_coupon.
     */
    private static final String[] ICONS = {"point", "coupon", "credit", "feed", "shop", "helpdesk", "booking", "notes", "info"};
    private static final int[] TITLES = {R.string.tab_point, R.string.tab_coupons, R.string.tab_credit, R.string.tab_feed,
            R.string.tab_order, R.string.tab_helpdesk, R.string.tab_booking, R.string.tab_notes, R.string.tab_info};
    private static final int[] ICON_RES = {R.drawable.ic_point, R.drawable.ic_coupon, R.drawable.ic_credit, R.drawable.ic_feed,
            R.drawable.ic_order, R.drawable.ic_helpdesk, R.drawable.ic_note, R.drawable.ic_note, R.drawable.ic_info};

    private final List<FeedItem> items = new ArrayList<>();
    private final FeedClickListener listener;

    public CardFeedAdapter(String cardId, Context context, FeedClickListener listener) {
        this.listener = listener;
        Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"menu_config"},
                "card_id = ?", new String[]{cardId}, null);
        String config = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read; no row, or a null cursor, leaves config
                // null.
                config = cursor.getString(0);
            }
            cursor.close();
        }
        try {
            // A missing config parses as an empty array, which gives an empty grid.
            JSONArray entries = new JSONArray(config == null ? "[]" : config);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                FeedItem item = new FeedItem();
                // optString yields an empty string for a missing key, so every field is non-null.
                item.customName = entry.optString("name");
                item.url = entry.optString("uri");
                // Default icon for entries whose icon matches nothing in ICONS.
                item.iconRes = R.drawable.ic_home;
                String icon = entry.optString("icon");
                for (int k = 0; k < ICONS.length; k++) {
                    if (ICONS[k].equals(icon)) {
                        item.titleRes = TITLES[k];
                        item.iconRes = ICON_RES[k];
                    }
                }
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, int position) {
        final FeedItem item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        // The title shown is always the entry's name, not titleRes.
        holder.title.setText(item.customName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openCardTab(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
