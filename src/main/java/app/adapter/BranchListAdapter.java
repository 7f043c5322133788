/*
 * Shows branch rows from a shared list, then an optional footer view. filter resets the state and
 * asks the listener for offset 0. Each bind of the footer asks for the next page at offset
 * branches.size() while endReached is false. Answers come back through appendBranches and
 * setEndReached, which drop pages tagged with another keyword, so late answers to an earlier query
 * cannot mix in. Row count and view types are derived from the list size, endReached and whether a
 * footer is set.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.Branch;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

/**
 * The branches of a card for one keyword, ending with the footer: its showing asks the listener
 * for the next page until the end is reached. A keyword without any branch shows the empty
 * message instead. Tapping a branch is the list's item click.
 */
public class BranchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MyRecyclerView.ItemClickAdapter {

    /**
     * Implemented by the host; offset is the number of branches already held, so it grows by each
     * page's length.
     */
    public interface BranchAdapterListener {
        void loadBranches(int offset, String keyword);
    }

    private static final int TYPE_BRANCH = 0;
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_FOOTER = 2;

    private final Context context;
    /**
     * The list is the caller's; filter clears it in place rather than replacing it.
     */
    private final ArrayList<Branch> branches;
    private final BranchAdapterListener listener;
    private AdapterView.OnItemClickListener itemClickListener;
    private View footer;
    private String keyword;
    /**
     * Set through setEndReached; while false, every bind of the footer row asks for another page.
     */
    private boolean endReached;

    public BranchListAdapter(Context context, String cardId, ArrayList<Branch> branches, BranchAdapterListener listener) {
        this.context = context;
        this.branches = branches;
        this.listener = listener;
    }

    /**
     * Empties the list and asks for the first page of the query's branches.
     */
    public void filter(String query) {
        keyword = query;
        branches.clear();
        endReached = false;
        notifyDataSetChanged();
        // Called after notifyDataSetChanged, so the list already shows empty while the first page
        // loads.
        listener.loadBranches(0, query);
    }

    public void setFooter(View footer) {
        this.footer = footer;
    }

    /**
     * Pages of another keyword than the list's are ignored.
     */
    public void setEndReached(boolean endReached, String keyword) {
        if (isKeyword(keyword)) {
            this.endReached = endReached;
        }
    }

    public void appendBranches(ArrayList<Branch> more, String keyword) {
        if (isKeyword(keyword)) {
            branches.addAll(more);
        }
    }

    /**
     * The branch at the position, or null for the other rows.
     */
    public Object getItem(int position) {
        // Positions past the branches are the empty row or the footer.
        return position < branches.size() ? branches.get(position) : null;
    }

    @Override
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private boolean isKeyword(String keyword) {
        // TextUtils.equals treats two nulls as equal, so before any filter call only pages tagged
        // null are accepted.
        return TextUtils.equals(keyword, this.keyword);
    }

    @Override
    public int getItemCount() {
        int count = branches.size();
        // The empty row appears only when the end is known and nothing came back; for example,
        // endReached with 0 branches and a footer gives 2 rows, the empty row and then the footer.
        if (endReached && branches.isEmpty()) {
            count++;
        }
        return footer != null ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < branches.size()) {
            return TYPE_BRANCH;
        }
        // With a footer the last position is the footer, and any other position past the branches
        // is the empty row.
        return footer != null && position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_EMPTY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_BRANCH) {
            view = LayoutInflater.from(context).inflate(R.layout.item_branch, parent, false);
        } else if (viewType == TYPE_EMPTY) {
            view = LayoutInflater.from(context).inflate(R.layout.item_branch_empty, parent, false);
        } else {
            // One footer view serves every footer holder. A view can have only one parent, so it
            // is detached from its previous one first.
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
        if (type == TYPE_FOOTER) {
            // Binding the footer means it came into view, which is the page trigger; the offset
            // equals the branches held.
            if (!endReached) {
                listener.loadBranches(branches.size(), keyword);
            }
        } else if (type == TYPE_BRANCH) {
            Branch branch = branches.get(position);
            ((TextView) holder.itemView.findViewById(R.id.branch_name)).setText(branch.name);
            ((TextView) holder.itemView.findViewById(R.id.branch_address)).setText(branch.address);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The listener gets a null AdapterView. The position is read at click
                        // time, so it stays correct after rows shift.
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
        }
    }
}
