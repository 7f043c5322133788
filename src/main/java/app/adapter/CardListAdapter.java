/*
 * Lays out positions over two lists. In main mode with nearby cards, position 0 is a header,
 * positions 1 to n are nearbyCards, then come the store cards and one show-all row. Outside main
 * mode only the keyword's cards appear, then an empty row when nothing came back, then the footer,
 * whose binding calls loadNext with the count already held. getItem maps positions to cards and
 * getItemViewType builds on it, so both must agree with getItemCount. Pages return through
 * addCards and setNoMoreResults, which ignore any keyword but the current one.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

import tasks.CardFeedFetchTask;
import tasks.PaymentTask;

/**
 * The online cards of the store. In main mode the cards near the device come first and a "show
 * all" row ends the list; otherwise the list ends with the footer, whose showing asks the item
 * listener for the next page of the keyword's cards until none are left. Tapping a card opens it
 * (through the host's CardFeedFetchTask callbacks); its button is the list's item click.
 */
public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MyRecyclerView.ItemClickAdapter {

    /**
     * offset is the number of cards already held; key is the keyword the page is for, to be passed
     * back to addCards.
     */
    public interface CardItemListener {
        void loadNext(int offset, String key);
    }

    private static final int TYPE_CARD = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SHOWALL = 2;
    private static final int TYPE_EMPTY = 3;
    private static final int TYPE_FOOTER = 4;

    private final Activity activity;
    private final ArrayList<OnlineCard> cards;
    /**
     * Replaced wholesale by setNearbyCards, and counted only while in main mode.
     */
    private ArrayList<OnlineCard> nearbyCards = new ArrayList<>();
    private final CardItemListener itemListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private View footer;
    private boolean mainMode;
    private String keyword;
    private boolean noMoreResults;
    /**
     * Nothing in this class clears it, so after cancel no later keyword or footer bind asks for
     * pages.
     */
    private boolean cancelled;

    public CardListAdapter(Activity activity, ArrayList<OnlineCard> cards, CardItemListener itemListener,
                           PaymentTask.PaymentListener paymentListener, boolean mainMode) {
        this.activity = activity;
        this.cards = cards;
        this.itemListener = itemListener;
        this.mainMode = mainMode;
    }

    /**
     * Stops asking for further pages.
     */
    public void cancel() {
        cancelled = true;
    }

    public void setMainMode(boolean mainMode) {
        this.mainMode = mainMode;
        notifyDataSetChanged();
    }

    /**
     * A new keyword empties the list and asks for its first page.
     */
    public void setKeyword(String keyword) {
        // Setting the same keyword again keeps the loaded cards and asks for nothing.
        if (isKeyword(keyword)) {
            return;
        }
        this.keyword = keyword;
        cards.clear();
        noMoreResults = false;
        notifyDataSetChanged();
        // A null keyword still clears the list but asks for no page.
        if (keyword != null && !cancelled) {
            itemListener.loadNext(0, keyword);
        }
    }

    /**
     * The view shown at the end of the full list while pages load or fail.
     */
    public void setFooter(View footer) {
        this.footer = footer;
    }

    public void setNearbyCards(ArrayList<OnlineCard> nearbyCards) {
        this.nearbyCards = nearbyCards;
        notifyDataSetChanged();
    }

    /**
     * Results for another keyword than the list's are ignored.
     */
    public void setNoMoreResults(boolean noMoreResults, String keyword) {
        if (isKeyword(keyword)) {
            this.noMoreResults = noMoreResults;
        }
    }

    public void addCards(ArrayList<OnlineCard> more, String keyword) {
        if (isKeyword(keyword)) {
            cards.addAll(more);
        }
    }

    public void updateSubscription(String id, boolean subscribed, int status) {
        // Both lists are searched, and every card with the id is updated in each.
        for (ArrayList<OnlineCard> list : new ArrayList[]{cards, nearbyCards}) {
            for (OnlineCard card : list) {
                if (card.id.equals(id)) {
                    card.isSubscribed = subscribed;
                    card.onlineStatus = status;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The card at the position, or null for the other rows.
     */
    public Object getItem(int position) {
        int nearby = nearbyCount();
        // Example with 3 nearby cards: position 0 is the header, positions 1 to 3 map to
        // nearbyCards 0 to 2, and position 4 maps to cards index 0.
        if (nearby > 0 && position > 0 && position <= nearby) {
            return nearbyCards.get(position - 1);
        }
        // Without nearby rows, or outside main mode, the offset is 0 and positions map straight to
        // cards.
        int index = position - (nearby > 0 ? nearby + 1 : 0);
        return index >= 0 && index < cards.size() ? cards.get(index) : null;
    }

    @Override
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private boolean isKeyword(String keyword) {
        return TextUtils.equals(keyword, this.keyword);
    }

    private int nearbyCount() {
        return mainMode ? nearbyCards.size() : 0;
    }

    @Override
    public int getItemCount() {
        int nearby = nearbyCount();
        // Example in main mode with 2 nearby and 5 cards: 1 header + 2 + 5 = 8, plus the show-all
        // row gives 9.
        int count = (nearby > 0 ? nearby + 1 : 0) + cards.size();
        if (mainMode) {
            // Main mode has neither the empty row nor the footer.
            return count + 1;
        }
        // The empty row is shown only once the end is known and nothing was found.
        if (noMoreResults && cards.isEmpty()) {
            count++;
        }
        return footer != null ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        int nearby = nearbyCount();
        if (nearby > 0 && position == 0) {
            return TYPE_HEADER;
        }
        // The header position maps to no card, so it is checked first; any other position that
        // maps to a card is a card row, and the rest are the trailing rows.
        if (getItem(position) != null) {
            return TYPE_CARD;
        }
        // In main mode the only row left after the cards is show-all.
        if (mainMode) {
            return TYPE_SHOWALL;
        }
        return footer != null && position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_EMPTY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        switch (viewType) {
            case TYPE_CARD:
                return new CardHolder(inflater.inflate(R.layout.item_onlinecard, parent, false));
            case TYPE_HEADER:
                view = inflater.inflate(R.layout.item_onlinecard_header, parent, false);
                break;
            case TYPE_SHOWALL:
                view = inflater.inflate(R.layout.item_onlinecard_showall, parent, false);
                break;
            case TYPE_EMPTY:
                view = inflater.inflate(R.layout.item_onlinecard_empty, parent, false);
                break;
            default:
                // The footer view is shared by all footer holders, so it is detached from its old
                // parent before reuse.
                view = footer;
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_SHOWALL) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
        } else if (type == TYPE_FOOTER) {
            // The footer coming into view asks for the next page at offset cards.size().
            if (!noMoreResults && !cancelled) {
                itemListener.loadNext(cards.size(), keyword);
            }
        } else if (type == TYPE_CARD) {
            final OnlineCard card = (OnlineCard) getItem(position);
            CardHolder row = (CardHolder) holder;
            row.name.setText(card.name);
            // Held cards show as open, priced cards show the price and offer buy, and the rest
            // show as free and offer subscribe.
            if (card.isSubscribed) {
                row.status.setText(R.string.information_held);
                row.action.setText(R.string.onlinecard_open);
            } else if (card.price > 0) {
                row.status.setText(activity.getString(R.string.information_price, String.valueOf(card.price)));
                row.action.setText(R.string.information_buy);
            } else {
                row.status.setText(R.string.onlinecard_free);
                row.action.setText(R.string.information_subscribe);
            }
            row.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row runs the fetch task with the card id and "store"; the
                    // action button is routed separately, to the item click listener.
                    new CardFeedFetchTask(activity, card.id, false, "store").execute(0);
                }
            });
            row.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is taken at click time, so the listener gets the card's
                        // current adapter position.
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
        }
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final Button action;

        CardHolder(View view) {
            super(view);
            name = view.findViewById(R.id.onlinecard_name);
            status = view.findViewById(R.id.onlinecard_status);
            action = view.findViewById(R.id.onlinecard_action);
        }
    }
}
